/*
 * Drives the add-torrent flow against a Fixture RPC server: a source dialog takes a file path or
 * link, a location dialog follows, then torrent-add is sent and checked through the JSON bodies
 * the server recorded. setUp writes a tiny bencoded torrent and its Base64 form, which the tests
 * expect as the metainfo argument, and makes torrent-add answer with id 7. The helpers read the
 * latest alert's custom view by child position, so they depend on the dialogs' layout order. Tests
 * cover local files, links with file selection, intents from other apps, and duplicate or empty
 * files.
 */
package com.rsa.transgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddTorrentTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Fixture server;
	private File torrent;
	private String metainfo;

	@Before
	public void setUp() throws Exception
	{
		server = new Fixture();
		server.addHost("home");
		torrent = folder.newFile("a.torrent");
		// A minimal bencoded dictionary with an info name, so the app has real torrent bytes to
		// read.
		Files.write(torrent.toPath(), "d4:infod4:name1:aee".getBytes());
		// The app must send the file's bytes Base64-encoded, so this string is the expected
		// metainfo.
		metainfo = Base64.getEncoder().encodeToString(Files.readAllBytes(torrent.toPath()));
		// Id 7 is the torrent that later torrent-get, torrent-set, torrent-start and
		// torrent-remove calls must target.
		server.answers.put("torrent-add", "{\"torrent-added\":{\"id\":7}}");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private static LinearLayout view()
	{
		return (LinearLayout) shadowOf(Fixture.alert()).getView();
	}

	/** Types the source into the add dialog and continues. */
	private static void source(String text)
	{
		((EditText) view().getChildAt(0)).setText(text);
		MainScreenTest.click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
	}

	private static CheckBox useDefault()
	{
		// The use-default box is the first child of the location dialog's second row.
		return (CheckBox) ((LinearLayout) view().getChildAt(1)).getChildAt(0);
	}

	private static String path()
	{
		return Fixture.text(view().getChildAt(0));
	}

	@Test
	public void localFileGoesToTheDefaultFolder()
	{
		TransGUIActivity activity = Fixture.main();
		// Menu item 9 opens the add-from-file dialog and item 4 the link dialog, as the asserted
		// prompts show.
		MainScreenTest.menu(activity, 9);
		assertEquals("Choose a torrent file on this device:", Fixture.message());
		source(torrent.getPath());
		assertEquals("Set data location", Fixture.message());
		assertTrue(useDefault().isChecked());
		assertEquals("/data/dl", path());
		((CheckBox) view().getChildAt(2)).setChecked(false);
		MainScreenTest.click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("{\"paused\":false,\"metainfo\":\"" + metainfo + "\"}", server.last("torrent-add").toString());
		String[] host = Fixture.hosts().getHostFields(0);
		// After the add the host record keeps the location and two option states in fields 19 to
		// 21.
		assertEquals("/data/dl true false", host[19] + " " + host[20] + " " + host[21]);
		assertEquals(2, server.sent("torrent-get").size());
	}

	@Test
	public void linkToTypedFolderWithFileSelectionThenLastFolder()
	{
		// Three files of 1000, 24 and 10 bytes feed the file-selection dialog that opens after
		// this add.
		server.answers.put("torrent-get", "{\"torrents\":[{\"id\":7,\"name\":\"t\",\"status\":0,\"trackerStats\":[],"
			+ "\"files\":[{\"name\":\"d/a.mkv\",\"length\":1000},{\"name\":\"d/b.txt\",\"length\":24},{\"name\":\"d/c.nfo\",\"length\":10}]}]}");
		TransGUIActivity activity = Fixture.main();
		MainScreenTest.menu(activity, 4);
		assertEquals("Enter a link or magnet URI:", Fixture.message());
		// Leading and trailing spaces must be trimmed, as the filename in the request shows.
		source(" magnet:?xt=urn:btih:abc ");
		useDefault().setChecked(false);
		((TextView) view().getChildAt(0)).setText("/mnt/x");
		MainScreenTest.click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		// A typed folder with the default box cleared is sent as download-dir, and the torrent is
		// added paused until files are chosen.
		assertEquals("{\"paused\":true,\"filename\":\"magnet:?xt=urn:btih:abc\",\"download-dir\":\"/mnt/x\"}", server.last("torrent-add").toString());
		assertEquals("{\"fields\":[\"files\"],\"ids\":[7]}", server.last("torrent-get").toString());

		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.fileList);
		assertEquals("Files: 3/3", Fixture.text(dialog.findViewById(R.id.tvFiles)));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Clearing item 1 (24 B) leaves 1000+10 = 1010 B of 1034 B, which FileSize2Str shows as
		// "1.0 KB".
		assertEquals("Size: 1010 B/1.0 KB", Fixture.text(dialog.findViewById(R.id.tvSize)));
		dialog.findViewById(R.id.bSetFLOk).performClick();
		Fixture.settle();
		// OK sends the cleared file index as files-unwanted and only then starts the torrent.
		assertEquals("{\"ids\":[7],\"files-unwanted\":[1]}", server.last("torrent-set").toString());
		assertEquals("{\"ids\":[7]}", server.last("torrent-start").toString());

		// With this preference on, the next add must prefill the last folder, /mnt/x, and leave
		// the default box cleared.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("use_last_location_as_default", true).commit();
		MainScreenTest.menu(activity, 4);
		source("http://example.org/b.torrent");
		assertEquals("/mnt/x", path());
		assertTrue(!useDefault().isChecked());
		MainScreenTest.click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		// Cancel in the file dialog removes torrent 7 but keeps its local data.
		ShadowDialog.getLatestDialog().findViewById(R.id.bSetFLCancel).performClick();
		Fixture.settle();
		assertEquals("{\"ids\":[7],\"delete-local-data\":false}", server.last("torrent-remove").toString());
	}

	@Test
	public void fileOrLinkOpenedFromAnotherApp() throws Exception
	{
		// A file Uri opens the add dialog prefilled with its path; two positive clicks pass the
		// source and location dialogs.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(torrent), Fixture.app(), TransGUIActivity.class);
		Fixture.start(TransGUIActivity.class, intent);
		assertEquals(torrent.getPath(), Fixture.text(view().getChildAt(0)));
		MainScreenTest.click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		MainScreenTest.click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(metainfo, server.last("torrent-add").get("metainfo").getAsString());

		Uri content = Uri.parse("content://files/b.torrent");
		byte[] bytes = Files.readAllBytes(torrent.toPath());
		// SequenceInputStream hands back the first 4 bytes and the rest in separate reads, so the
		// app must keep reading until the stream ends to get the whole file.
		shadowOf(Fixture.app().getContentResolver()).registerInputStream(content,
			new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 4), new ByteArrayInputStream(bytes, 4, bytes.length - 4)));
		Fixture.start(TransGUIActivity.class, new Intent(Intent.ACTION_VIEW, content, Fixture.app(), TransGUIActivity.class));
		MainScreenTest.click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		MainScreenTest.click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(metainfo, server.last("torrent-add").get("metainfo").getAsString());

		// An http link opens the link dialog prefilled instead of the file dialog.
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/c.torrent"), Fixture.app(), TransGUIActivity.class);
		Fixture.start(TransGUIActivity.class, intent);
		assertEquals("Enter a link or magnet URI:", Fixture.message());
		assertEquals("http://example.org/c.torrent", Fixture.text(view().getChildAt(0)));

		// With the add dialog disabled, the link is added at once, paused false, and no new alert
		// is shown, so the latest alert stays the same object.
		PreferenceManager.getDefaultSharedPreferences(Fixture.app()).edit().putBoolean("disableAddTorentDialog", true).commit();
		AlertDialog shown = Fixture.alert();
		Fixture.start(TransGUIActivity.class, intent);
		assertEquals("{\"paused\":false,\"filename\":\"http://example.org/c.torrent\"}", server.last("torrent-add").toString());
		assertEquals(shown, Fixture.alert());
	}

	@Test
	public void duplicateAndEmptyFileAreErrors() throws Exception
	{
		// A torrent-duplicate answer must surface as an error alert rather than a success.
		server.answers.put("torrent-add", "{\"torrent-duplicate\":{\"id\":1}}");
		TransGUIActivity activity = Fixture.main();
		MainScreenTest.menu(activity, 4);
		source("magnet:?xt=urn:btih:abc");
		MainScreenTest.click(Fixture.alert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Error: This torrent is already on the server.", shadowOf(Fixture.alert()).getTitle() + ": " + Fixture.message());

		MainScreenTest.menu(activity, 9);
		// An empty file is refused before sending, so torrent-add stays at one request.
		source(folder.newFile("empty.torrent").getPath());
		assertEquals("No file given.", Fixture.message());
		assertEquals(1, server.sent("torrent-add").size());
	}
}
