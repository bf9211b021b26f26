/*
 * Drives the main torrent list screen under Robolectric against a Fixture that records each RPC
 * request and replies with canned answers keyed by method name. setUp registers one host and a
 * five-torrent torrent-get answer. Each test then starts the activity and acts through buttons,
 * the options menu, row context menus and alert dialogs. Fixture.settle is called after each
 * action, before anything is asserted. The helpers find rows by torrent id, tick row checkboxes
 * and build context menus the way the activity does. Checks compare the rendered table text with
 * the request arguments the fixture recorded.
 */
package com.rsa.transgui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * Five torrents spread over the filter buckets: two with status 0, one each with 2 (also
	 * carrying an error), 4 and 6, two completed with percentDone 1. Their first trackers give two
	 * hosts under one domain (one with a port), a UDP URL with a port, a dotless host and one
	 * empty tracker list, which the tracker filter test groups.
	 */
	static final String TORRENTS = "{\"torrents\":["
		+ "{\"id\":1,\"name\":\"alpha.iso\",\"status\":4,\"percentDone\":0.5,\"rateDownload\":2048,\"trackerStats\":[{\"announce\":\"http://bt1.example.org/a\"}]},"
		+ "{\"id\":2,\"name\":\"beta\",\"status\":0,\"percentDone\":1,\"trackerStats\":[{\"announce\":\"http://bt2.example.org:8080/a\"}]},"
		+ "{\"id\":3,\"name\":\"gamma\",\"status\":2,\"error\":1,\"recheckProgress\":0.3,\"trackerStats\":[]},"
		+ "{\"id\":4,\"name\":\"delta\",\"status\":6,\"percentDone\":1,\"rateUpload\":10,\"trackerStats\":[{\"announce\":\"udp://tracker.example.net:6969\"}]},"
		+ "{\"id\":5,\"name\":\"epsilon\",\"status\":0,\"percentDone\":0.1,\"trackerStats\":[{\"announce\":\"http://btlocal/a\"}]}]}";

	/**
	 * A new Fixture per test, created in setUp and stopped in tearDown, so recorded requests and
	 * answers never carry over between tests.
	 */
	private Fixture server;

	@Before
	public void setUp() throws Exception
	{
		server = new Fixture();
		server.addHost("home");
		// Answers must be registered before Fixture.main starts the activity, because the first
		// refresh happens during start-up.
		server.answers.put("torrent-get", TORRENTS);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	static TableLayout table(TransGUIActivity activity)
	{
		return (TableLayout) activity.findViewById(R.id.tTorrents);
	}

	/** The shown torrent names in table order. */
	static String rows(TransGUIActivity activity)
	{
		// Child 0 of the table is the header row, so the loop starts at 1. Column 1 holds the
		// name, and trim drops the trailing space, giving an empty string for a table with no data
		// rows.
		String s = "";
		for (int i = 1; i < table(activity).getChildCount(); i++)
			s += Fixture.text(((TableRow) table(activity).getChildAt(i)).getChildAt(1)) + " ";
		return s.trim();
	}

	static TableRow row(TransGUIActivity activity, int id)
	{
		// Rows use the torrent id as their view id, which is how row(activity, 1) finds alpha.iso.
		return (TableRow) table(activity).findViewById(id);
	}

	static void tick(TransGUIActivity activity, int id)
	{
		// The selection checkbox is the row's last child; ticked rows are what the context and
		// menu actions act on.
		TableRow row = row(activity, id);
		((CheckBox) row.getChildAt(row.getChildCount() - 1)).setChecked(true);
	}

	/** Builds the row's context menu as the app does and picks the item. */
	static void contextItem(TransGUIActivity activity, int id, int item)
	{
		// Building the ContextMenuBuilder and calling onCreateContextMenu directly fills the same
		// menu a long press would, so an item can be picked by id without showing a dialog.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, row(activity, id), null);
		activity.onContextItemSelected(menu.findItem(item));
		Fixture.settle();
	}

	static void menu(TransGUIActivity activity, int item)
	{
		// Clicks an options menu item by id through the activity shadow, then settles so any
		// request it sends is answered before the caller asserts.
		shadowOf(activity).clickMenuItem(item);
		Fixture.settle();
	}

	static void click(AlertDialog dialog, int button)
	{
		// The button is a DialogInterface constant such as BUTTON_POSITIVE; settling afterwards
		// lets the request it triggers complete.
		dialog.getButton(button).performClick();
		Fixture.settle();
	}

	@Test
	public void refreshFillsStatusBarAndRows()
	{
		// Start-up sends four requests in a fixed order: session-get, then free-space for the
		// session's download directory, then torrent-get and session-stats.
		TransGUIActivity activity = Fixture.main();
		String methods = "";
		for (JsonObject r : server.requests)
			methods += r.get("method").getAsString() + " ";
		assertEquals("session-get free-space torrent-get session-stats ", methods);
		assertEquals("/data/dl", server.last("free-space").get("path").getAsString());
		// The status bar is four views, holding the server version, free space, download speed and
		// upload speed; they are joined here with spaces.
		assertEquals("v4.0.5 Free: 2.0 MB D: 1.5 KB/s U: 512 B/s", Fixture.text(activity.findViewById(R.id.sb0)) + " " + Fixture.text(activity.findViewById(R.id.sb1))
			+ " " + Fixture.text(activity.findViewById(R.id.sb2)) + " " + Fixture.text(activity.findViewById(R.id.sb3)));
		assertEquals("alpha.iso beta gamma delta epsilon", rows(activity));
		// Row text starts with the status word and then the name; 21 characters is exactly
		// "Downloading" (11), a space and "alpha.iso" (9).
		assertEquals("Downloading alpha.iso", Fixture.text(row(activity, 1)).substring(0, 21));
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());

		activity.findViewById(R.id.bRefresh).performClick();
		Fixture.settle();
		// Pressing refresh repeats the whole cycle, so session-get has now been sent twice.
		assertEquals(2, server.sent("session-get").size());
	}

	@Test
	public void rpcVersionOutsideTestedRangeWarnsUntilSilenced()
	{
		// rpc-version 13 is reported as older than the tested range, and no free-space request has
		// been sent while that warning is up.
		server.answers.put("session-get", "{\"version\":\"2.0\",\"rpc-version\":13,\"download-dir\":\"/d\",\"download-dir-free-space\":1024}");
		Fixture.main();
		assertTrue(Fixture.message(), Fixture.message().contains("(13) is older"));
		assertTrue(server.sent("free-space").isEmpty());

		server.answers.put("session-get", "{\"version\":\"5.0\",\"rpc-version\":17,\"download-dir\":\"/d\"}");
		// Built with a controller so this instance can be destroyed after its warning is answered.
		ActivityController<TransGUIActivity> controller = Robolectric.buildActivity(TransGUIActivity.class).setup();
		Fixture.settle();
		assertTrue(Fixture.message().contains("(17) is newer"));
		((CheckBox) shadowOf(Fixture.alert()).getView()).setChecked(true);
		click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		controller.pause().stop().destroy();

		// Clears Robolectric's record of shown alert dialogs, so the null check below only sees a
		// dialog from the next start.
		ShadowAlertDialog.reset();
		Fixture.main();
		assertNull(Fixture.alert());
	}

	@Test
	public void filtersCountAndNarrowTheTable()
	{
		TransGUIActivity activity = Fixture.main();
		activity.findViewById(R.id.bFilter).performClick();
		// Each filter shows its count over the five torrents. Completed (2) is beta and delta with
		// percentDone 1, while the name filter starts empty and matches all 5. The ID filter
		// starts at 0 and matches none.
		assertEquals("[All (5), Active (2), Idle (3), Completed (2), Not completed (3), Downloading (1), Stopped (2), Checking (1), Error (1), Name… '' (5), ID 0 (0), Tracker… '' (5)]",
			Arrays.toString(shadowOf(Fixture.alert()).getItems()));
		// Item 6 is Stopped: the table narrows to the two status-0 torrents, and the filter button
		// takes the chosen item's label.
		shadowOf(Fixture.alert()).clickOnItem(6);
		Fixture.settle();
		assertEquals("beta epsilon", rows(activity));
		assertEquals("Stopped (2)", Fixture.text(activity.findViewById(R.id.bFilter)));

		activity.findViewById(R.id.bFilter).performClick();
		// Item 9 is the name filter and asks for text. " ta " is trimmed and then matched anywhere
		// in the name, so only beta and delta remain.
		shadowOf(Fixture.alert()).clickOnItem(9);
		((EditText) shadowOf(Fixture.alert()).getView()).setText(" ta ");
		click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("beta delta", rows(activity));

		activity.findViewById(R.id.bFilter).performClick();
		// Item 11 opens the tracker list, and its item 2 is the shared domain of the first two
		// torrents' trackers, so only alpha.iso and beta remain.
		shadowOf(Fixture.alert()).clickOnItem(11);
		shadowOf(Fixture.alert()).clickOnItem(2);
		Fixture.settle();
		assertEquals("alpha.iso beta", rows(activity));

		// Context item 3 on row 2 switches to the ID filter for that torrent: the next torrent-get
		// asks for ids [2] and the button reads ID 2 (1).
		contextItem(activity, 2, 3);
		assertEquals("[2]", server.last("torrent-get").get("ids").toString());
		assertEquals("beta", rows(activity));
		assertEquals("ID 2 (1)", Fixture.text(activity.findViewById(R.id.bFilter)));
	}

	@Test
	public void trackersAreCountedByTheFirstTrackersHost()
	{
		TransGUIActivity activity = Fixture.main();
		activity.findViewById(R.id.bFilter).performClick();
		shadowOf(Fixture.alert()).clickOnItem(11);
		// Entries are sorted and counted by the first tracker's host. The two hosts under one
		// domain, one with a port, share one entry, and a dotless host stays as it is. The UDP URL
		// with a port appears whole, and an empty tracker list counts as (no tracker).
		assertEquals("[(no tracker) (1), btlocal (1), example.org (2), udp://tracker.example.net:6969 (1)]", Arrays.toString(shadowOf(Fixture.alert()).getItems()));
	}

	@Test
	public void columnChoiceChangesTheTableAndSurvivesARestart()
	{
		// Built through a controller rather than Fixture.main, so this instance can be destroyed
		// and a fresh start can read back the saved column choice.
		ActivityController<TransGUIActivity> controller = Robolectric.buildActivity(TransGUIActivity.class).setup();
		Fixture.settle();
		TransGUIActivity activity = controller.get();
		assertEquals("Status Name Size Done", Fixture.text(table(activity).getChildAt(0)));
		menu(activity, 5);
		// Menu item 5 opens a multi-choice column list, where item 17 adds ID and item 2 removes
		// Size. Cancelling the dialog still applies the change.
		shadowOf(Fixture.alert()).clickOnItem(17);
		shadowOf(Fixture.alert()).clickOnItem(2);
		Fixture.alert().cancel();
		Fixture.settle();
		assertEquals("Status Name Done ID", Fixture.text(table(activity).getChildAt(0)));
		// The torrent-get fields list ends with the visible columns' fields in table order.
		assertTrue(server.last("torrent-get").get("fields").toString().endsWith("\"status\",\"name\",\"percentDone\",\"id\"]"));
		controller.pause().stop().destroy();

		assertEquals("Status Name Done ID", Fixture.text(table(Fixture.main()).getChildAt(0)));
	}

	@Test
	public void savedColumnMaskPicksColumnsAndZeroMeansTheWidthPreset()
	{
		// longFields is a bit mask of column indexes: bits 15 and 17 give Priority and ID, shown
		// in ascending bit order.
		Fixture.app().getSharedPreferences("transgui_prefs", 0).edit().putInt("longFields", (1 << 17) | (1 << 15)).commit();
		assertEquals("Priority ID", Fixture.text(table(Fixture.main()).getChildAt(0)));
		// A mask of 0 does not mean no columns; it brings back the default set seen at start-up.
		Fixture.app().getSharedPreferences("transgui_prefs", 0).edit().putInt("longFields", 0).commit();
		assertEquals("Status Name Size Done", Fixture.text(table(Fixture.main()).getChildAt(0)));
	}

	@Test
	public void namesAreCutToTheLimitFromTheTailOrTheHead()
	{
		// Mask 2 (bit 1) shows only the name column, and nameLimit 4 keeps four characters.
		// substring(5) skips the header "Name" and its space.
		Fixture.app().getSharedPreferences("transgui_prefs", 0).edit().putInt("longFields", 2).commit();
		android.preference.PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putString("nameLimit", "4").commit();
		assertEquals("alph beta gamm delt epsi", Fixture.text(table(Fixture.main())).substring(5));
		// With cutFromHead the last four characters are kept instead, so alpha.iso becomes .iso;
		// beta is exactly four long and unchanged.
		android.preference.PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putBoolean("cutFromHead", true).commit();
		assertEquals(".iso beta amma elta ilon", Fixture.text(table(Fixture.main())).substring(5));
	}

	@Test
	public void contextActionsApplyToTickedRows()
	{
		TransGUIActivity activity = Fixture.main();
		// Rows 1 and 3 are ticked, so every action below, even one opened from row 3's menu, is
		// sent with ids [1,3].
		tick(activity, 1);
		tick(activity, 3);
		// Context items 10 to 14 in order. Item 13 (verify) is null because it asks for
		// confirmation first and is checked separately.
		String[] methods = { "torrent-start", "torrent-start-now", "torrent-stop", null, "torrent-reannounce" };
		for (int i = 0; i < methods.length; i++)
			if (methods[i] != null)
			{
				contextItem(activity, 1, 10 + i);
				assertEquals(methods[i], "[1,3]", server.last(methods[i]).get("ids").toString());
			}

		contextItem(activity, 1, 13);
		assertTrue(Fixture.message().endsWith("Verify the selected torrents?"));
		click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[1,3]", server.last("torrent-verify").get("ids").toString());

		// Item 20 removes but keeps local data and item 21 deletes it too; each is sent only after
		// its confirmation is accepted.
		contextItem(activity, 3, 20);
		assertEquals("Remove the selected torrents?", Fixture.message());
		click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("{\"ids\":[1,3],\"delete-local-data\":false}", server.last("torrent-remove").toString());
		contextItem(activity, 3, 21);
		assertEquals("Remove the selected torrents and all its data?", Fixture.message());
		click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("{\"ids\":[1,3],\"delete-local-data\":true}", server.last("torrent-remove").toString());

		// Items 30 to 32 set bandwidthPriority to -1, 0 and 1.
		int[] priorities = { -1, 0, 1 };
		for (int i = 0; i < 3; i++)
		{
			contextItem(activity, 1, 30 + i);
			assertEquals("{\"ids\":[1,3],\"bandwidthPriority\":" + priorities[i] + "}", server.last("torrent-set").toString());
		}
		// The ticks outlast all these actions: checkedIds, given null instead of an array, still
		// counts two rows.
		assertEquals(2, AppUtils.checkedIds(table(activity), null));

		// Menu items 14 and 15 start and stop everything, sending requests with no ids at all,
		// hence {}.
		menu(activity, 14);
		assertEquals("{}", server.last("torrent-start").toString());
		menu(activity, 15);
		assertEquals("{}", server.last("torrent-stop").toString());
		// Item 2 ticks every row, and checkedIds fills the given array with ids in table order;
		// item 3 clears every tick.
		menu(activity, 2);
		Integer[] ids = new Integer[5];
		assertEquals(5, AppUtils.checkedIds(table(activity), ids));
		assertArrayEquals(new Integer[] { 1, 2, 3, 4, 5 }, ids);
		menu(activity, 3);
		assertEquals(0, AppUtils.checkedIds(table(activity), null));
	}

	@Test
	public void autoRefreshGoesOnAfterAContextMenuIsDismissed()
	{
		// Auto refresh every second; TorrentDetailsTest.idle advances the main looper's clock by
		// the given milliseconds.
		android.preference.PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putBoolean("useAutoRefresh", true).putString("refreshPeriod", "1").commit();
		TransGUIActivity activity = Fixture.main();
		TorrentDetailsTest.idle(200);
		// After the context menu is shown and cancelled, another second of looper time sends at
		// least one more torrent-get, so the refresh timer is running again.
		row(activity, 1).showContextMenu();
		ShadowDialog.getLatestDialog().cancel();
		int gets = server.sent("torrent-get").size();
		TorrentDetailsTest.idle(1000);
		assertTrue(server.sent("torrent-get").size() > gets);
	}

	@Test
	public void altSpeedButtonTogglesTheSessionSetting()
	{
		// Each click flips alt-speed-enabled through session-set and swaps the button's drawable
		// between the on and light snail icons.
		TransGUIActivity activity = Fixture.main();
		View button = activity.findViewById(R.id.bAltSpeed);
		button.performClick();
		Fixture.settle();
		assertEquals("{\"alt-speed-enabled\":true}", server.last("session-set").toString());
		assertEquals(R.drawable.ico_snail_on, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		Fixture.settle();
		assertEquals("{\"alt-speed-enabled\":false}", server.last("session-set").toString());
		assertEquals(R.drawable.ico_snail_light, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void portTestShowsTheServersAnswer()
	{
		// A port-is-open answer of true is shown as the open-port message.
		server.answers.put("port-test", "{\"port-is-open\":true}");
		menu(Fixture.main(), 11);
		assertEquals(1, server.sent("port-test").size());
		assertEquals("The incoming port is open.", Fixture.message());
	}

	@Test
	public void aboutShowsVersionAndSupportLink()
	{
		// Menu item 8 shows the About dialog with the version and a support contact.
		menu(Fixture.main(), 8);
		assertEquals("About", shadowOf(Fixture.alert()).getTitle());
		assertTrue(Fixture.message(), Fixture.message().startsWith("Transmission GUI trial. Version 1.0"));
		assertTrue(Fixture.message().contains("support@mail.example"));
	}

	@Test
	public void trialOnlyActionsShowTheFullEditionDialog()
	{
		// Menu item 10 and context item 40 are limited in this edition. Each shows a dialog titled
		// with the action's name and sends no request, as the unchanged request count shows.
		TransGUIActivity activity = Fixture.main();
		menu(activity, 10);
		assertEquals("Session statistics", shadowOf(Fixture.alert()).getTitle());
		assertEquals("This action is available in the full edition.", Fixture.message());
		int sent = server.requests.size();
		contextItem(activity, 1, 40);
		assertEquals("Move to top", shadowOf(Fixture.alert()).getTitle());
		assertEquals(sent, server.requests.size());
	}
}
