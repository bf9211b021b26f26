/*
 * Browses the file system in a vertical layout: a path label, a Select button when saveDlg is
 * true, and a list for the current folder. Browsing starts at external storage, or at / when that
 * is missing or unreadable. Tapping a folder moves into it and reports the new path to the
 * FileChooserListener. Tapping a file sets selectedName and reports it to the InputCallback. With
 * openDir set, files are left out, so only folders can be picked.
 */
package com.rsa.transgui;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OpenDialogLayout extends LinearLayout
{
	private final boolean openDir;
	private final TextView pathView;
	private final ArrayAdapter<String> adapter;
	private File current;
	private String selectedPath = "";
	private String selectedName = "";
	private InputCallback selectListener = null;
	private FileChooserListener pathListener = null;

	public OpenDialogLayout(Context context, boolean openDir, boolean saveDlg)
	{
		super(context);
		this.openDir = openDir;
		setOrientation(VERTICAL);
		pathView = new TextView(context);
		addView(pathView);
		if (saveDlg)
		{
			Button select = new Button(context);
			select.setText(R.string.select);
			select.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Select reports the folder path only; a tapped file's name is read through
					// getSelectedName.
					if (pathListener != null)
						pathListener.onPathConfirmed(getSelectedPath());
				}
			});
			addView(select);
		}
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String item = adapter.getItem(position);
				// Position 0 is the parent entry only when current has a parent; at / there is
				// none, and position 0 is the first folder.
				if (position == 0 && current.getParentFile() != null)
					changeDir(current.getParentFile());
				else if (item.endsWith("/"))
					changeDir(new File(current, item.substring(0, item.length() - 1)));
				else
				{
					selectedName = item;
					if (selectListener != null)
						selectListener.onSelected(getSelectedPath(), selectedName);
				}
			}
		});
		addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		File start = Environment.getExternalStorageDirectory();
		if (start == null || !start.canRead())
			start = new File("/");
		showDir(start);
	}

	private void changeDir(File dir)
	{
		showDir(dir);
		if (pathListener != null)
			pathListener.onPathChanged(getSelectedPath());
	}

	private void showDir(File dir)
	{
		// After this, selectedPath ends in /, e.g. /sdcard becomes /sdcard/ while / stays /.
		// Moving folders also clears selectedName.
		current = dir;
		selectedPath = dir.getAbsolutePath();
		if (!selectedPath.endsWith("/"))
			selectedPath += "/";
		selectedName = "";
		pathView.setText(selectedPath);
		ArrayList<String> dirs = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		// listFiles returns null for an unreadable folder, which then lists only the parent entry,
		// if any.
		File[] entries = dir.listFiles();
		if (entries != null)
			for (File f : entries)
			{
				if (f.isDirectory())
					dirs.add(f.getName() + "/");
				else if (!openDir)
					files.add(f.getName());
			}
		// String order is case-sensitive, so names starting with capitals come first.
		Collections.sort(dirs);
		Collections.sort(files);
		adapter.clear();
		if (dir.getParentFile() != null)
			adapter.add(getResources().getString(R.string.parent_folder));
		for (String s : dirs)
			adapter.add(s);
		for (String s : files)
			adapter.add(s);
		adapter.notifyDataSetChanged();
	}

	public void setSelectListener(InputCallback l)
	{
		selectListener = l;
	}

	public void setPathListener(FileChooserListener l)
	{
		pathListener = l;
	}

	public String getSelectedPath()
	{
		return selectedPath;
	}

	public String getSelectedName()
	{
		return selectedName;
	}
}
