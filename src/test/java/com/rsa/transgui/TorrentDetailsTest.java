/*
 * Exercises the torrent details screen. setUp starts the main screen with a single-torrent answer
 * and clicks its row; open then builds the details activity from the intent that click started. T
 * carries data for every tab: general fields, a tracker, a peer, files with wanted flags and
 * priorities, and a pieces bitmap. gets counts only the torrent-get requests sent after setUp, so
 * tests can check how many the details screen itself sent.
 */
package com.rsa.transgui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TorrentDetailsTest
{
	/**
	 * File b has priority 1 but no wanted flag and shows Skip; file d is wanted with no priority
	 * and shows Normal.
	 */
	private static final String T = "{\"torrents\":[{\"id\":1,\"name\":\"alpha\",\"status\":4,\"percentDone\":0.5,\"recheckProgress\":0.25,"
		+ "\"pieceCount\":16,\"pieces\":\"8AA=\",\"files\":[{\"name\":\"a\",\"length\":2048},{\"name\":\"b\"},{\"name\":\"c\"},{\"name\":\"d\"}],"
		+ "\"fileStats\":[{\"wanted\":true,\"priority\":1},{\"priority\":1},{\"wanted\":true,\"priority\":-1},{\"wanted\":true}],"
		+ "\"peers\":[{\"address\":\"p1\",\"port\":5,\"rateToClient\":2048}],\"trackerStats\":[{\"announce\":\"udp://t\",\"seederCount\":-1}]}]}";
	private Fixture server;
	private TransGUIActivity main;
	/**
	 * Number of torrent-get requests sent before any details screen opens; gets subtracts it.
	 */
	private int base;

	@Before
	public void setUp() throws Exception
	{
		server = new Fixture();
		server.addHost("home");
		server.answers.put("torrent-get", T);
		main = Fixture.main();
		((TableLayout) main.findViewById(R.id.tTorrents)).getChildAt(1).performClick();
		base = server.sent("torrent-get").size();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private ActivityController<TorrentDetailsActivity> open()
	{
		ActivityController<TorrentDetailsActivity> c = Robolectric.buildActivity(TorrentDetailsActivity.class, shadowOf(main).peekNextStartedActivity()).setup();
		Fixture.settle();
		return c;
	}

	private static int rows(TorrentDetailsActivity a)
	{
		return ((TableLayout) a.findViewById(R.id.tab1t)).getChildCount();
	}

	private static String row(TorrentDetailsActivity a, int table, int id)
	{
		View v = a.findViewById(table).findViewById(id);
		// Returns null when no view has that id, which tests use to see that a field row is
		// hidden.
		return v == null ? null : Fixture.text(v);
	}

	private static void pick(View row, int item)
	{
		assertTrue(row.performLongClick());
		shadowOf(Fixture.alert()).clickOnItem(item);
		Fixture.settle();
	}

	private static TableRow file(TorrentDetailsActivity a, int id)
	{
		return (TableRow) a.findViewById(R.id.tab4t).findViewById(id);
	}

	private static CheckBox box(TorrentDetailsActivity a, int id)
	{
		// Column 5 of a file row is its selection checkbox.
		return (CheckBox) file(a, id).getChildAt(5);
	}

	static void idle(long ms)
	{
		// Advances the main looper's clock so posted refresh timers fire, then settles the
		// requests they sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Fixture.settle();
	}

	private int gets()
	{
		return server.sent("torrent-get").size() - base;
	}

	@Test
	public void tabsShowTheTorrent()
	{
		TorrentDetailsActivity a = open().get();
		com.google.gson.JsonObject args = server.last("torrent-get");
		assertEquals("[1]", args.get("ids").toString());
		// The details request is for torrent 1 only, with 63 fields, none named wanted; the wanted
		// flags in T sit inside fileStats.
		assertEquals(63, args.getAsJsonArray("fields").size());
		assertFalse(args.get("fields").toString().contains("\"wanted\""));
		assertEquals("Torrent details: alpha", a.getTitle());
		// The general tab has 58 rows, and the row with id 31 shows the name.
		assertEquals(58, rows(a));
		assertEquals("name alpha", row(a, R.id.tab1t, 31));
		// The tracker row shows its announce URL, with dashes where counts are missing or -1.
		assertEquals("udp://t  - -", Fixture.text(((TableLayout) a.findViewById(R.id.tab2t)).getChildAt(1)));
		assertTrue(Fixture.text(((TableLayout) a.findViewById(R.id.tab3t)).getChildAt(1)).matches("p1 5\\s+2.0 KB/s"));
		// File 0 shows its name, 2048 bytes as 2.0 KB, 0 B done and High. For files 1 to 3 the
		// loop keeps each row's last word: an unwanted file shows Skip whatever its priority, -1
		// shows Low, and no priority shows Normal.
		assertEquals("a 2.0 KB 0 B  High", row(a, R.id.tab4t, 0));
		String p = "";
		for (int i = 1; i < 4; i++)
			p += row(a, R.id.tab4t, i).replaceAll(".* ", "");
		assertEquals("SkipLowNormal", p);
		PieceView v = (PieceView) a.findViewById(R.id.piecev);
		assertEquals(16, v.pieceCount);
		// The piece view receives the piece count, the decoded bitmap and percentDone as its
		// progress.
		assertArrayEquals(new byte[] { (byte) 0xF0, 0 }, v.pieceBytes);
		assertEquals(0.5, v.progress, 0);
	}

	@Test
	public void generalFieldRules()
	{
		ActivityController<TorrentDetailsActivity> c = open();
		TorrentDetailsActivity a = c.get();
		assertNull(row(a, R.id.tab1t, 16));
		// The name row ignores a plain click, while row 2 opens a change dialog.
		assertFalse(a.findViewById(31).performClick());
		assertTrue(a.findViewById(2).performClick());
		assertEquals("Change property", shadowOf(Fixture.alert()).getTitle());
		// Long-click item 0 shows the field's description, titled with the field name.
		pick(a.findViewById(31), 0);
		assertEquals("name", shadowOf(Fixture.alert()).getTitle());
		assertTrue(Fixture.message().startsWith("Name of the torrent."));
		// Long-click item 1 on row 66 hides that field and sends a second torrent-get. The row
		// stays hidden when the screen is opened again.
		pick(a.findViewById(66), 1);
		assertEquals(2, gets());
		assertNull(row(a, R.id.tab1t, 66));
		c.stop();
		a = open().get();
		assertNull(row(a, R.id.tab1t, 66));
		// Menu item 4 opens the field chooser. Its positive button leaves 1 row, picking item 31
		// then cancelling gives 2, and the negative button restores all 58.
		shadowOf(a).clickMenuItem(4);
		Fixture.alert().getButton(-1).performClick();
		Fixture.settle();
		assertEquals(1, rows(a));
		shadowOf(a).clickMenuItem(4);
		shadowOf(Fixture.alert()).clickOnItem(31);
		Fixture.alert().cancel();
		Fixture.settle();
		assertEquals(2, rows(a));
		shadowOf(a).clickMenuItem(4);
		Fixture.alert().getButton(-2).performClick();
		Fixture.settle();
		assertEquals(58, rows(a));
	}

	@Test
	public void filePriorityAndSelection()
	{
		TorrentDetailsActivity a = open().get();
		// With files 0 and 2 ticked, the action picked on file 1 applies to them instead. Item 1
		// sends them as wanted and high, clears the ticks and refreshes.
		box(a, 0).setChecked(true);
		box(a, 2).setChecked(true);
		pick(file(a, 1), 1);
		assertEquals("{\"ids\":[1],\"files-wanted\":[0,2],\"priority-high\":[0,2]}", server.last("torrent-set").toString());
		assertFalse(box(a, 0).isChecked() || box(a, 2).isChecked());
		assertEquals(2, gets());
		// With nothing ticked, the action applies to the pressed file: item 4 makes it unwanted,
		// item 3 sets low (and wanted) and item 2 normal.
		pick(file(a, 1), 4);
		assertEquals("{\"ids\":[1],\"files-unwanted\":[1]}", server.last("torrent-set").toString());
		pick(file(a, 3), 3);
		assertEquals("{\"ids\":[1],\"files-wanted\":[3],\"priority-low\":[3]}", server.last("torrent-set").toString());
		pick(file(a, 3), 2);
		assertEquals("[3]", server.last("torrent-set").get("priority-normal").toString());
		// Item 0 asks for a new name.
		pick(file(a, 3), 0);
		assertEquals("Rename", shadowOf(Fixture.alert()).getTitle());
		// On the files tab, menu items 2 and 3 tick and untick every file. Ticking the checkbox in
		// the table's first child ticks the files as well.
		a.getTabHost().setCurrentTab(3);
		shadowOf(a).clickMenuItem(2);
		assertTrue(box(a, 0).isChecked() && box(a, 3).isChecked());
		shadowOf(a).clickMenuItem(3);
		assertFalse(box(a, 0).isChecked() || box(a, 3).isChecked());
		((CheckBox) ((TableRow) ((TableLayout) a.findViewById(R.id.tab4t)).getChildAt(0)).getChildAt(5)).setChecked(true);
		assertTrue(box(a, 1).isChecked() && box(a, 2).isChecked());
	}

	@Test
	public void autoRefreshAndFailures()
	{
		// Refresh every 2 seconds. Status 2 makes the piece view show recheckProgress (0.25)
		// rather than percentDone.
		AppUtils.defaultPrefs.edit().putBoolean("useAutoRefresh", true).putString("refreshPeriod", "2").commit();
		server.answers.put("torrent-get", T.replace("\"status\":4", "\"status\":2"));
		ActivityController<TorrentDetailsActivity> c = open();
		// No torrent-get goes out right after opening; the first follows a short idle and then one
		// more per period.
		assertEquals(0, gets());
		idle(100);
		assertEquals(1, gets());
		assertEquals(0.25, ((PieceView) c.get().findViewById(R.id.piecev)).progress, 0);
		idle(2000);
		assertEquals(2, gets());
		// Once the screen is stopped it sends nothing more, even over 9 seconds.
		c.stop();
		idle(9000);
		assertEquals(2, gets());
		// A refreshPeriod that is not a number still lets the screen send its torrent-get on
		// opening, and the "busy" result is shown as the message.
		AppUtils.defaultPrefs.edit().putString("refreshPeriod", "x").commit();
		server.results.put("torrent-get", "busy");
		open();
		assertEquals(3, gets());
		assertEquals("busy", Fixture.message());
		// An HTTP 401 is reported as its status line.
		server.status = 401;
		open();
		assertEquals("HTTP/1.1 401 Unauthorized", Fixture.message());
	}
}
