/*
 * Checks the file browser opened from the add dialogs: picking a torrent file fills the source
 * field, and picking a folder fills the location field and clears the use-default box. External
 * storage is set to a temporary folder holding a dl folder and a.torrent. find walks the view tree
 * depth first and matches the exact class only, so an AutoCompleteTextView is not returned when
 * EditText is asked for.
 */
package com.rsa.transgui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The first view of exactly this class in the tree. */
	private static <T extends View> T find(View v, Class<T> c)
	{
		if (v.getClass() == c)
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null)
				return t;
		}
		return null;
	}

	private static View view(AlertDialog d)
	{
		return shadowOf(d).getView();
	}

	@Test
	public void browseFillsFileThenFolder() throws Exception
	{
		File dir = tmp.getRoot();
		new File(dir, "dl").mkdir();
		Files.write(new File(dir, "a.torrent").toPath(), "d4:infod4:name1:aee".getBytes());
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		Fixture server = new Fixture();
		server.addHost("home");
		TransGUIActivity m = Fixture.main();
		shadowOf(m).clickMenuItem(9);
		AlertDialog add = Fixture.alert();
		find(view(add), Button.class).performClick();
		AlertDialog browser = Fixture.alert();
		ListView list = find(view(browser), ListView.class);
		// At the storage root item 2 is a.torrent; choosing it closes the browser and writes its
		// full path into the source field.
		assertEquals(3, list.getCount());
		list.performItemClick(null, 2, 2);
		assertFalse(browser.isShowing());
		assertEquals(dir + "/a.torrent", find(view(add), EditText.class).getText().toString());
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.settle();
		View location = view(Fixture.alert());
		CheckBox useDefault = find(location, CheckBox.class);
		assertTrue(useDefault.isChecked());
		// The location dialog's button opens the browser in folder mode, where only two entries
		// are listed.
		find(location, Button.class).performClick();
		browser = Fixture.alert();
		list = find(view(browser), ListView.class);
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 1);
		find(view(browser), Button.class).performClick();
		server.stop();
		assertFalse(browser.isShowing());
		// Opening item 1 and accepting gives dir/dl/ with a trailing slash and clears the
		// use-default box.
		assertEquals(dir + "/dl/", find(location, AutoCompleteTextView.class).getText().toString());
		assertFalse(useDefault.isChecked());
	}
}
