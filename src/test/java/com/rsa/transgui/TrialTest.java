/*
 * Checks the trial period by setting the stored install time and starting the main screen. Under
 * 30 days the screen refreshes normally with no dialog. Past 30 days a trial dialog appears, and
 * the activity finishes only once its positive button is pressed.
 */
package com.rsa.transgui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Html;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialTest
{
	private Fixture server;

	@Before
	public void setUp() throws Exception
	{
		server = new Fixture();
		server.addHost("home");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Starts the main screen as installed that many days ago; the licence address gives no answer. */
	private static TransGUIActivity installed(int days)
	{
		// The install time is stored in seconds, hence the division by 1000 and 86400 seconds per
		// day; the L suffix makes the product a long.
		Fixture.app().getSharedPreferences(Fixture.app().getString(R.string.prefs_file), 0).edit().putLong("appInstallDate", System.currentTimeMillis() / 1000 - days * 86400L).commit();
		return Fixture.main();
	}

	@Test
	public void within30DaysGoesOn()
	{
		TransGUIActivity m = installed(29);
		assertNull(Fixture.alert());
		assertFalse(m.isFinishing());
		assertEquals(1, server.sent("torrent-get").size());
	}

	@Test
	public void past30DaysShowsTrialAndFinishes()
	{
		TransGUIActivity m = installed(31);
		AlertDialog d = Fixture.alert();
		assertEquals(m.getString(R.string.app_name_trial), shadowOf(d).getTitle());
		// The expected message is the trial_message resource with its HTML markup rendered to
		// plain text.
		assertEquals(Html.fromHtml(m.getString(R.string.trial_message)).toString(), Fixture.message());
		assertFalse(m.isFinishing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.settle();
		assertTrue(m.isFinishing());
	}
}
