/*
 * Tests connection records: the first-start flow, editing and deleting hosts, moving old
 * single-host preferences into a record, switching hosts from the main screen, and how HostStore
 * fills an RpcClient. Two Fixture servers, a and b, act as two daemons, so a switch shows up as
 * which server received session-get. The edit helper takes field k at child 2k+1 of the dialog's
 * first group, so it assumes each field follows its own label.
 */
package com.rsa.transgui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest
{
	private Fixture a, b;

	@Before
	public void setUp() throws Exception
	{
		a = new Fixture();
		b = new Fixture();
	}

	@After
	public void tearDown()
	{
		a.stop();
		b.stop();
	}

	/** Field k of the connection dialog. */
	private static EditText edit(AlertDialog d, int k)
	{
		return (EditText) ((ViewGroup) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).getChildAt(2 * k + 1);
	}

	private static void save(AlertDialog d)
	{
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void firstStartAddsConnectionThenConnects()
	{
		ActivityController<TransGUIActivity> c = Robolectric.buildActivity(TransGUIActivity.class).setup();
		// With no stored host the main screen starts the host list with the addHost extra.
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		assertTrue(i.getBooleanExtra("addHost", false));
		HostListActivity h = Fixture.start(HostListActivity.class, i);
		AlertDialog d = Fixture.alert();
		// Saving with a blank name shows empty_name and leaves the dialog open for the next
		// attempt.
		save(d);
		assertEquals(h.getString(R.string.empty_name), Fixture.message());
		edit(d, 0).setText("home");
		edit(d, 1).setText("localhost");
		edit(d, 2).setText("" + a.port());
		save(d);
		assertTrue(h.isFinishing());
		// Coming back to the front makes the main screen connect to the new host, so a gets
		// exactly one session-get.
		c.pause().stop().restart().resume();
		Fixture.settle();
		assertEquals(1, a.sent("session-get").size());
		assertEquals("home", Fixture.hosts().getHostFields(0)[0]);
	}

	@Test
	public void connectionsEditDeleteAndLegacy()
	{
		a.addHost("home");
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(Fixture.app());
		// Old single-host keys: opening the host list (menu 12) turns them into a second record
		// named after the host, with timeout "7", and removes the old "host" key.
		p.edit().putString("host", "nas").putString("port", "9000").putString("username", "u").putString("password", "p").putString("connectionTimeout", "7").commit();
		TransGUIActivity m = Fixture.main();
		shadowOf(m).clickMenuItem(12);
		HostListActivity h = Fixture.start(HostListActivity.class, shadowOf(m).getNextStartedActivity());
		assertArrayEquals(new String[] { "nas", "nas", "9000", "u", "p", "7", "", "" }, Arrays.copyOf(Fixture.hosts().getHostFields(1), 8));
		assertFalse(p.contains("host"));
		ListView list = (ListView) ((ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0);
		// The list shows one row more than the stored hosts, both before and after the delete.
		assertEquals(3, list.getCount());
		list.performItemClick(null, 1, 1);
		AlertDialog d = Fixture.alert();
		edit(d, 0).setText("home");
		save(d);
		// A name already used by another record is refused with name_used.
		assertEquals(h.getString(R.string.name_used), Fixture.message());
		edit(d, 0).setText("box");
		save(d);
		// Renaming keeps the other fields, here the user "u".
		assertEquals("box u", Fixture.hosts().getHostFields(1)[0] + " " + Fixture.hosts().getHostFields(1)[3]);
		list.performItemClick(null, 0, 0);
		// The neutral button deletes record 0, "home", leaving only "box".
		Fixture.alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Fixture.settle();
		assertArrayEquals(new String[] { "box" }, Fixture.hosts().getHostNames(null));
		assertEquals(2, list.getCount());
	}

	@Test
	public void hostButtonSwitchesConnection()
	{
		a.addHost("one");
		b.addHost("two");
		a.answers.put("torrent-get", "{\"torrents\":[{\"id\":1,\"name\":\"alpha\",\"status\":4,\"trackerStats\":[]}]}");
		TransGUIActivity m = Fixture.main();
		TableLayout t = (TableLayout) m.findViewById(R.id.tTorrents);
		assertEquals(2, t.getChildCount());
		m.findViewById(R.id.bHost).performClick();
		assertArrayEquals(new CharSequence[] { "one", "two" }, shadowOf(Fixture.alert()).getItems());
		shadowOf(Fixture.alert()).clickOnItem(1);
		// The table is cleared as soon as a host is picked, before b has answered.
		assertEquals(0, t.getChildCount());
		Fixture.settle();
		// The chosen index is saved as activeHost and the title ends with the host's name.
		assertEquals(1, m.getSharedPreferences(m.getString(R.string.prefs_file), 0).getInt("activeHost", 0));
		assertEquals(1, b.sent("session-get").size());
		assertEquals(1, t.getChildCount());
		assertTrue(String.valueOf(m.getTitle()).endsWith(" - two"));
	}

	@Test
	public void hostRecords()
	{
		HostStore s = Fixture.hosts();
		String[] all = new String[22];
		for (int i = 0; i < 22; i++)
			all[i] = "f" + i;
		s.saveHost(0, new String[] { "a", "h" });
		s.saveHost(1, all);
		s.saveHost(2, new String[] { "c" });
		assertArrayEquals(all, s.getHostFields(1));
		String[] f = s.getHostFields(0);
		assertEquals(22, f.length);
		assertEquals("h", f[1]);
		assertEquals("", f[21]);
		s.removeHost(0);
		assertArrayEquals(all, s.getHostFields(0));
		assertArrayEquals(new String[] { "f0", "c", "New" }, s.getHostNames("New"));
		assertEquals(2, s.getHostCount());
		assertEquals(1, s.indexOfHost("c"));
		assertEquals(-1, s.indexOfHost("a"));
	}

	@Test
	public void connectionUrl()
	{
		HostStore s = Fixture.hosts();
		s.saveHost(0, new String[] { "a", "localhost", "x", "u", "p", "", "true", "true" });
		s.saveHost(1, new String[] { "b", "localhost", "8080", "", "p", "3", "false" });
		RpcClient c = new RpcClient(new byte[20]);
		s.fillConnection(0, c);
		// Port "x" is not a number and falls back to 9091; an empty timeout gives 20000 ms; user
		// and password are joined by a colon; both flags true give https and acceptAllCerts.
		assertEquals("https://localhost:9091/transmission/rpc u:p 20000 20000 true", c.url + " " + c.credentials + " " + c.connectTimeout + " " + c.socketTimeout + " " + c.acceptAllCerts);
		s.fillConnection(1, c);
		// An empty user gives empty credentials even with a password set, and timeout "3" becomes
		// 3000 ms.
		assertEquals("http://localhost:8080/transmission/rpc  3000 3000 false", c.url + " " + c.credentials + " " + c.connectTimeout + " " + c.socketTimeout + " " + c.acceptAllCerts);
	}
}
