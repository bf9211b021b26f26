/*
 * Refreshes each of this provider's widgets with the session speeds of its chosen connection.
 * onUpdate keeps only its own ids and looks up the index saved as widget_<id>. It then builds and
 * pushes the views for each widget on a new thread. buildViews makes a tap open TransGUIActivity
 * for that connection, then shows the host text and either both speeds or an error.
 */
package com.rsa.transgui.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.Arrays;

import com.rsa.transgui.ConfigLoader;
import com.rsa.transgui.HostStore;
import com.rsa.transgui.R;
import com.rsa.transgui.RpcClient;
import com.rsa.transgui.TransGUIActivity;
import com.rsa.transgui.model.Request;
import com.rsa.transgui.model.Response;

public class DownloadInfoWidget extends AppWidgetProvider
{
	protected int layout()
	{
		return R.layout.download_info_widget;
	}

	@Override
	public void onUpdate(Context context, final AppWidgetManager manager, int[] ids)
	{
		final Context c = context.getApplicationContext();
		final SharedPreferences appPrefs = c.getSharedPreferences(c.getString(R.string.prefs_file), 0);
		int[] own = manager.getAppWidgetIds(new ComponentName(c, getClass()));
		// binarySearch needs a sorted array.
		Arrays.sort(own);
		for (final int id : ids)
		{
			// A provider ignores ids that are not its own.
			if (Arrays.binarySearch(own, id) < 0)
				continue;
			// A widget that was never configured falls back to connection 0.
			final int host = appPrefs.getInt("widget_" + id, 0);
			new Thread()
			{
				public void run()
				{
					manager.updateAppWidget(id, buildViews(c, appPrefs, id, host));
				}
			}.start();
		}
	}

	// Runs off the main thread: asks the host for its session statistics.
	private RemoteViews buildViews(Context c, SharedPreferences appPrefs, int id, int host)
	{
		RemoteViews views = new RemoteViews(c.getPackageName(), layout());
		Intent intent = new Intent(c, TransGUIActivity.class);
		intent.putExtra("hostID", host);
		// The widget id is the request code, so each widget keeps its own PendingIntent. Otherwise
		// their intents would match, and FLAG_UPDATE_CURRENT would give them all the same hostID.
		views.setOnClickPendingIntent(R.id.wRoot, PendingIntent.getActivity(c, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		RpcClient client = new RpcClient(ConfigLoader.getSignatureHash(c));
		String[] fields = new HostStore(appPrefs, PreferenceManager.getDefaultSharedPreferences(c)).fillConnection(host, client);
		views.setTextViewText(R.id.wHost, fields[0]);
		Request request = new Request();
		request.method = "session-stats";
		Response r = client.call(request);
		if (r == null)
		{
			views.setTextViewText(R.id.wDown, client.lastError);
			views.setTextViewText(R.id.wUp, "");
		}
		else if (r.arguments == null || !("success".equals(r.result) || "No error".equals(r.result)))
		{
			views.setTextViewText(R.id.wDown, r.result);
			views.setTextViewText(R.id.wUp, "");
		}
		else
		{
			views.setTextViewText(R.id.wDown, c.getString(R.string.d) + Response.Speed2Str(r.arguments.downloadSpeed));
			views.setTextViewText(R.id.wUp, c.getString(R.string.u) + Response.Speed2Str(r.arguments.uploadSpeed));
		}
		return views;
	}
}
