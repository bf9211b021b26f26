package com.rsa.transgui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric, its host here, and prints what the main screen shows.
 * mvn -q test -Dtest=AppLauncher -Dhost=localhost -Dport=9091
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The host's part: a device gives every installed package a signature.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]
			{ new Signature("3082010a0282010100c0ffee") };
		HostStore hosts = new HostStore(app.getSharedPreferences(app.getString(R.string.prefs_file), 0), PreferenceManager.getDefaultSharedPreferences(app));
		if (hosts.getHostCount() == 0)
			hosts.saveHost(0, new String[]
				{ "local", System.getProperty("host", "localhost"), System.getProperty("port", "9091"), "", "", "10", "false", "false" });

		TransGUIActivity activity = Robolectric.buildActivity(TransGUIActivity.class).setup().get();
		View busy = activity.findViewById(R.id.progressBar1);
		long end = System.currentTimeMillis() + 30000;
		do
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (busy.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);

		System.out.println("Title: " + activity.getTitle());
		System.out.println("Filter: " + ((TextView) activity.findViewById(R.id.bFilter)).getText());
		System.out.println("Status: " + text(activity.findViewById(R.id.sb0)) + " | " + text(activity.findViewById(R.id.sb1)) + " | "
			+ text(activity.findViewById(R.id.sb2)) + " | " + text(activity.findViewById(R.id.sb3)));
		TableLayout table = (TableLayout) activity.findViewById(R.id.tTorrents);
		for (int i = 0; i < table.getChildCount(); i++)
			System.out.println("Row: " + text(table.getChildAt(i)));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog)
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage());
	}

	private static String text(View view)
	{
		if (view instanceof TextView)
			return String.valueOf(((TextView) view).getText());
		String s = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				s += text(((ViewGroup) view).getChildAt(i)) + " ";
		return s.trim();
	}
}
