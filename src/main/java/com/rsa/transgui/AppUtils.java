/*
 * Bundles two roles. Static fields hold process-wide state: the two SharedPreferences filled by
 * setup(), which must run before anything reads them, and the fontSize and rowScale settings that
 * size every cell built here. An instance is bound to one Activity and shows its dialogs and
 * builds its tables. fillTable clears a TableLayout and adds a header row. newRow starts a data
 * row that every add* method appends to until the next newRow. checkedIds and setAllChecked later
 * walk the rows through each row's first CheckBox.
 */
package com.rsa.transgui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rsa.transgui.model.Response;
import com.rsa.transgui.model.Torrent;

public final class AppUtils
{
	public static SharedPreferences appPrefs;
	public static SharedPreferences defaultPrefs;
	public static RpcClient rpcClient;
	public static PackageInfo packageInfo;
	public static long installDate;
	public static Activity currentActivity;
	/**
	 * fontSize is in sp, and newRow sets each row's minimum height to 1.5 font heights times
	 * rowScale; for example, 16 sp at density 2 is 32 px, giving 48 px when rowScale is 1.
	 */
	public static float rowScale = 1;
	public static int fontSize = 16;
	public static boolean pendingSave;

	private Activity activity;
	private Resources resources;
	private TableRow row;

	public AppUtils(Activity a, Resources r)
	{
		activity = a;
		resources = r;
	}

	public static void setup(Activity a)
	{
		// Mode 0 is Context.MODE_PRIVATE; the name comes from the prefs_file string, the same file
		// DeviceUuid and the widgets open.
		appPrefs = a.getSharedPreferences(a.getString(R.string.prefs_file), 0);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(a);
	}

	public static void saveSettings(boolean save)
	{
		if (save && defaultPrefs != null)
			defaultPrefs.edit().commit();
		// pendingSave is cleared even when save is false or setup has not run.
		pendingSave = false;
	}

	public static AlertDialog.Builder dialogBuilder(Context c)
	{
		return new AlertDialog.Builder(c);
	}

	public static String describeError(Exception e)
	{
		String text = e.getMessage();
		// Falls back to the class's simple name when there is no message; for example, a bare
		// NullPointerException yields "NullPointerException".
		return (text == null || text.length() == 0) ? e.getClass().getSimpleName() : text;
	}

	public static int baseRowColor()
	{
		// Plain RGB without alpha; newRow ORs in 0xFF000000, so this becomes the opaque
		// 0xFFDFDFDF.
		return 0xDFDFDF;
	}

	private static CheckBox findCheckBox(TableRow r)
	{
		for (int i = 0; i < r.getChildCount(); i++)
			if (r.getChildAt(i) instanceof CheckBox)
				return (CheckBox) r.getChildAt(i);
		return null;
	}

	public static int checkedIds(TableLayout t, Integer[] ids)
	{
		int k = 0;
		for (int i = 0; i < t.getChildCount(); i++)
		{
			View v = t.getChildAt(i);
			// A TableRow keeps View.NO_ID (-1) unless setId is called, so the header from
			// fillTable is never counted here, while rows from newRow with non-negative ids are.
			if (!(v instanceof TableRow) || v.getId() < 0)
				continue;
			CheckBox c = findCheckBox((TableRow) v);
			if (c != null && c.isChecked())
			{
				// ids may be null or short: storing stops at its length but k keeps counting. For
				// example, three checked rows and a two-slot array store two ids and return 3, so
				// a call with null gives the size to allocate.
				if (ids != null && k < ids.length)
					ids[k] = v.getId();
				k++;
			}
		}
		return k;
	}

	public static void setAllChecked(TableLayout t, boolean checked)
	{
		// Unlike checkedIds, this includes the header row; setChecked runs a box's listener when
		// its state changes, so the header listener from fillTable fires too.
		for (int i = 0; i < t.getChildCount(); i++)
		{
			View v = t.getChildAt(i);
			if (v instanceof TableRow)
			{
				CheckBox c = findCheckBox((TableRow) v);
				if (c != null)
					c.setChecked(checked);
			}
		}
	}

	public static Torrent findTorrent(Response r, int id)
	{
		// Null when any level is missing or no torrent has the id; with duplicate ids the first
		// wins.
		if (r == null || r.arguments == null || r.arguments.torrents == null)
			return null;
		for (Torrent t : r.arguments.torrents)
			if (t.id == id)
				return t;
		return null;
	}

	public static String toTorrentSource(String link)
	{
		return link == null ? "" : link.trim();
	}

	public void showDetails(String title, String html, boolean closeActivity)
	{
		AlertDialog.Builder b = dialogBuilder(activity);
		b.setTitle(title);
		b.setMessage(Html.fromHtml(html));
		b.setPositiveButton(android.R.string.ok, null);
		if (closeActivity)
		{
			// Any dismissal, by OK or by back, then finishes the activity.
			b.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface d)
				{
					activity.finish();
				}
			});
		}
		// Set after show() because the message TextView exists only once the dialog is built; it
		// makes the HTML's links clickable.
		AlertDialog d = b.show();
		TextView message = (TextView) d.findViewById(android.R.id.message);
		if (message != null)
			message.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void showError(String text)
	{
		dialogBuilder(activity).setTitle(R.string.error).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	public void showMessage(String text)
	{
		dialogBuilder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	public void showActionDialog(int labelRes)
	{
		dialogBuilder(activity).setTitle(labelRes).setMessage(R.string.full_edition).setPositiveButton(android.R.string.ok, null).show();
	}

	public void dismissProgress()
	{
		activity.setProgressBarIndeterminateVisibility(false);
	}

	public void refreshLayout()
	{
		activity.findViewById(android.R.id.content).requestLayout();
	}

	private TextView newText(String text)
	{
		TextView v = new TextView(activity);
		v.setText(text);
		v.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		v.setTextColor(Color.BLACK);
		v.setPadding(4, 2, 4, 2);
		return v;
	}

	private CheckBox newCheckBox()
	{
		CheckBox c = new CheckBox(activity);
		c.setFocusable(false);
		return c;
	}

	public TableRow fillTable(TableLayout t, String[] headers, boolean[] visible, View.OnClickListener click,
		CompoundButton.OnCheckedChangeListener check, boolean checkBoxOnLeft)
	{
		t.removeAllViews();
		TableRow header = new TableRow(activity);
		header.setBackgroundColor(0xFFBFBFBF);
		CheckBox box = null;
		if (check != null)
		{
			box = newCheckBox();
			box.setOnCheckedChangeListener(check);
			if (checkBoxOnLeft)
				header.addView(box);
		}
		for (int i = 0; i < headers.length; i++)
		{
			// A null visible shows every column; otherwise a column needs a true flag, and columns
			// past the array's end are hidden. For example, five headers with {true, false, true}
			// show columns 0 and 2.
			if (visible != null && (i >= visible.length || !visible[i]))
				continue;
			LinearLayout cell = new LinearLayout(activity);
			TextView text = newText(headers[i]);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			cell.addView(text);
			if (click != null)
				cell.setOnClickListener(click);
			header.addView(cell);
		}
		if (box != null && !checkBoxOnLeft)
			header.addView(box);
		t.addView(header);
		return header;
	}

	public TableRow newRow(int id, int colour)
	{
		// Replaces the row that every add* method targets; it is not put in any table here, so the
		// caller adds the returned row itself.
		row = new TableRow(activity);
		row.setId(id);
		row.setBackgroundColor(0xFF000000 | colour);
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, resources.getDisplayMetrics());
		row.setMinimumHeight((int) (px * 1.5f * rowScale));
		row.setGravity(Gravity.CENTER_VERTICAL);
		return row;
	}

	public TextView addText(String text)
	{
		TextView v = newText(text);
		row.addView(v);
		return v;
	}

	public TextView addField(String text, boolean clickable)
	{
		TextView v = addText(text);
		if (clickable)
		{
			v.setTextColor(Color.rgb(0, 0, 160));
			v.setPaintFlags(v.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
		}
		return v;
	}

	public CheckBox addCheckBox()
	{
		CheckBox c = newCheckBox();
		row.addView(c);
		return c;
	}

	public ProgressView addProgress(double progress)
	{
		ProgressView p = new ProgressView(activity);
		p.progress = progress;
		// The bar is one font size high and four times that wide, e.g. 32 by 128 px for 16 sp at
		// density 2.
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, resources.getDisplayMetrics());
		TableRow.LayoutParams lp = new TableRow.LayoutParams(h * 4, h);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.setMargins(4, 2, 4, 2);
		row.addView(p, lp);
		return p;
	}

	public TextView addPriority(boolean wanted, int priority)
	{
		int res = R.string.priority_normal;
		// An unwanted file shows skip whatever its priority; otherwise the sign of priority picks
		// high or low, and 0 stays normal.
		if (!wanted)
			res = R.string.priority_skip;
		else if (priority > 0)
			res = R.string.priority_high;
		else if (priority < 0)
			res = R.string.priority_low;
		return addText(resources.getString(res));
	}

	public TextView addStatusCell(Torrent t)
	{
		return addText(t.toString(55));
	}

	public void clearCheckedFiles()
	{
		// Does nothing when the current layout has no tab4t table.
		TableLayout t = (TableLayout) activity.findViewById(R.id.tab4t);
		if (t != null)
			setAllChecked(t, false);
	}
}
