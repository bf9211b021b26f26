/*
 * Tests the download-info home screen widgets, in small and large layouts, with two hosts
 * configured. make creates a widget through the widget manager shadow and settles so its update is
 * drawn, and shown reads its text. configure starts the configuration activity with a given
 * intent. Picking a host there stores its index under a widget_ key with the widget id and returns
 * that id. Failure cases check that RPC results and HTTP status appear in the widget text, and
 * that a missing widget id cancels configuration.
 */
package com.rsa.transgui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rsa.transgui.appwidget.DownloadInfoConfigure;
import com.rsa.transgui.appwidget.DownloadInfoWidget;
import com.rsa.transgui.appwidget.DownloadInfoWidgetLarge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	private Fixture server;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() throws Exception
	{
		server = new Fixture();
		server.addHost("home");
		server.addHost("work");
		widgets = shadowOf(AppWidgetManager.getInstance(Fixture.app()));
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private int make(boolean large)
	{
		// Large and small widget classes are created with their own layouts.
		int id = large ? widgets.createWidget(DownloadInfoWidgetLarge.class, R.layout.download_info_widget_large)
			: widgets.createWidget(DownloadInfoWidget.class, R.layout.download_info_widget);
		Fixture.settle();
		return id;
	}

	private String shown(int id)
	{
		return Fixture.text(widgets.getViewFor(id));
	}

	private static Activity configure(Intent intent)
	{
		return Fixture.start(DownloadInfoConfigure.class, intent.setClass(Fixture.app(), DownloadInfoConfigure.class));
	}

	@Test
	public void updateConfigureAndTap()
	{
		int id = make(false);
		// A new widget shows the first host, home, followed by the speeds from session-stats.
		assertEquals("home D: 1.5 KB/s U: 512 B/s", shown(id));
		assertEquals("home D: 1.5 KB/s U: 512 B/s", shown(make(true)));
		Activity c = configure(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The configure screen's content is a list with one entry per added host.
		ListView list = (ListView) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getCount());
		// Picking position 1 stores host index 1 for this widget, finishes with RESULT_OK and the
		// widget id, and redraws the widget for the work host.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Fixture.settle();
		assertEquals(1, AppUtils.appPrefs.getInt("widget_" + id, 0));
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(id, shadowOf(c).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(shown(id).startsWith("work D: "));
		// After a fresh update of the large widget, its host text size is 12.
		new DownloadInfoWidgetLarge().onUpdate(Fixture.app(), AppWidgetManager.getInstance(Fixture.app()), new int[] { id });
		Fixture.settle();
		assertEquals(12, ((TextView) widgets.getViewFor(id).findViewById(R.id.wHost)).getTextSize(), 0);
		// Tapping the widget opens the main screen for the widget's host, passed as hostID.
		widgets.getViewFor(id).findViewById(R.id.wRoot).performClick();
		Intent tap = shadowOf(Fixture.app()).getNextStartedActivity();
		assertEquals(TransGUIActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(1, tap.getIntExtra("hostID", -1));
	}

	@Test
	public void failuresAndMissingId()
	{
		// The session-stats result, and then the HTTP 401 status line, take the place of the
		// speeds after the host name.
		server.results.put("session-stats", "busy");
		assertEquals("home busy", shown(make(false)));
		server.status = 401;
		assertEquals("home HTTP/1.1 401 Unauthorized", shown(make(true)));
		// Without EXTRA_APPWIDGET_ID, configuration finishes at once with RESULT_CANCELED.
		Activity c = configure(new Intent());
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
	}
}
