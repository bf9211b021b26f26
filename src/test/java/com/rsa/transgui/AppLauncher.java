/*
 * Runs the app once against a real RPC daemon and prints what the main screen shows. start signs
 * the package, saves a host from the host and port system properties only when no host is stored,
 * builds the activity, then idles the main looper every 100 ms until the progress bar hides or 30
 * seconds pass. It then prints the title, filter button, the four status bar cells, each table row
 * and every alert still showing.
 */
package com.rsa.transgui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		// The host's part: a device gives every installed package a signature.
		Fixture.sign();
		HostStore hosts = Fixture.hosts();
		// An existing first host is kept; the default record gives name, host, port, empty user
		// and password, a 5-second timeout and both flags false.
		if (hosts.getHostCount() == 0)
			hosts.saveHost(0, new String[]
				{ "local", System.getProperty("host", "localhost"), System.getProperty("port", "9091"), "", "", "10", "false", "false" });

		TransGUIActivity activity = Robolectric.buildActivity(TransGUIActivity.class).setup().get();
		View busy = activity.findViewById(R.id.progressBar1);
		// Requests finish off the main thread, so the loop sleeps before each idle; the deadline
		// ends it if the progress bar never hides.
		long end = System.currentTimeMillis() + 30000;
		do
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (busy.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);

		System.out.println("Title: " + activity.getTitle());
		System.out.println("Filter: " + ((TextView) activity.findViewById(R.id.bFilter)).getText());
		System.out.println("Status: " + Fixture.text(activity.findViewById(R.id.sb0)) + " | " + Fixture.text(activity.findViewById(R.id.sb1)) + " | "
			+ Fixture.text(activity.findViewById(R.id.sb2)) + " | " + Fixture.text(activity.findViewById(R.id.sb3)));
		TableLayout table = (TableLayout) activity.findViewById(R.id.tTorrents);
		for (int i = 0; i < table.getChildCount(); i++)
			System.out.println("Row: " + Fixture.text(table.getChildAt(i)));
		// Dialogs that were shown but have since closed are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog)
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage());
	}
}
