/*
 * Checks the two screens opened from the main menu: server options (item 7) and app settings (item
 * 6). open starts the main screen, clicks the menu item and starts the requested activity from the
 * intent the main screen launched. The options tests cover the table, which rows react to clicks
 * and long clicks, and how RPC results and HTTP failures are reported. The settings test checks
 * the values written to default shared preferences and the preference summaries.
 */
package com.rsa.transgui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsAndSettingsTest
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

	private static <T extends Activity> T open(int item, Class<T> type)
	{
		TransGUIActivity main = Fixture.main();
		shadowOf(main).clickMenuItem(item);
		return Fixture.start(type, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void optionsTableAndChange()
	{
		TransmissionOptionsActivity a = open(7, TransmissionOptionsActivity.class);
		// The options screen's own session-get is the second one sent, after the main screen's,
		// and carries tag 0.
		assertEquals(0, server.sent("session-get").get(1).get("tag").getAsInt());
		assertEquals(49, ((TableLayout) a.findViewById(R.id.tTransOptions)).getChildCount());
		// Rows are found by view id. Row 47 shows the server version and ignores clicks, while row
		// 12 accepts a click but only opens the full-edition notice.
		assertEquals("version 4.0.5", Fixture.text(a.findViewById(47)));
		assertFalse(a.findViewById(47).performClick());
		assertTrue(a.findViewById(12).performClick());
		assertEquals("Change option", shadowOf(Fixture.alert()).getTitle());
		assertEquals(a.getString(R.string.full_edition), Fixture.message());
		// A long click lists actions: row 0 offers two, the first showing that option's
		// description from desc_session_arg, while row 9 offers one.
		a.findViewById(0).performLongClick();
		assertEquals(2, Fixture.alert().getListView().getCount());
		shadowOf(Fixture.alert()).clickOnItem(0);
		assertTrue(Fixture.message().startsWith(a.getResources().getStringArray(R.array.desc_session_arg)[0]));
		a.findViewById(9).performLongClick();
		assertEquals(1, Fixture.alert().getListView().getCount());
	}

	@Test
	public void optionsErrors()
	{
		Fixture.main();
		// A session-get result other than the usual one is shown to the user as the message text.
		server.results.put("session-get", "denied");
		TransmissionOptionsActivity a = Fixture.start(TransmissionOptionsActivity.class, null);
		assertEquals("denied", Fixture.message());
		// With HTTP status 401, menu item 1 reports the status line instead.
		server.status = 401;
		shadowOf(a).clickMenuItem(1);
		Fixture.settle();
		assertEquals("HTTP/1.1 401 Unauthorized", Fixture.message());
	}

	@Test
	public void settingsDefaultsAndSummaries()
	{
		// A value stored before the screen opens is kept. Keys not yet stored get the values
		// checked below, and each preference's summary equals its stored value.
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putString("refreshPeriod", "30").commit();
		TransGUISettingsActivity a = open(6, TransGUISettingsActivity.class);
		String[] kv = { "refreshPeriod", "30", "widgetRefreshPeriod", "600", "tableFontSize", "120", "nameLimit", "" };
		for (int i = 0; i < kv.length; i += 2)
		{
			assertEquals(kv[i + 1], String.valueOf(a.findPreference(kv[i]).getSummary()));
			assertEquals(kv[i + 1], AppUtils.defaultPrefs.getString(kv[i], null));
		}
		Preference p = a.findPreference("refreshPeriod");
		// Calling the change listener directly accepts "45" and updates the summary to match.
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, "45"));
		assertEquals("45", p.getSummary());
	}
}
