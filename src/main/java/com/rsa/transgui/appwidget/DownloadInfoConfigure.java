/*
 * Configures one placed widget: the user picks a saved connection, the choice is stored, and the
 * widget is refreshed. prepare() keeps both widget classes refreshing on a repeating alarm.
 * DownloadInfoWidget reads the stored choice back under the same widget_<id> key.
 */
package com.rsa.transgui.appwidget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rsa.transgui.AppUtils;
import com.rsa.transgui.HostStore;
import com.rsa.transgui.R;

public class DownloadInfoConfigure extends Activity
{
	private int widgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.setup(this);
		// Setting RESULT_CANCELED first means that leaving without a pick, or without a widget id,
		// cancels placing the widget.
		setResult(RESULT_CANCELED);
		Bundle extras = getIntent().getExtras();
		widgetId = extras == null ? AppWidgetManager.INVALID_APPWIDGET_ID
				: extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
			return;
		}
		setTitle(R.string.select_connection);
		ListView list = new ListView(this);
		String[] names = new HostStore(AppUtils.appPrefs, AppUtils.defaultPrefs).getHostNames(null);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list position is stored as the connection index; for example, widget 42
				// picking the third row writes widget_42 = 2.
				AppUtils.appPrefs.edit().putInt("widget_" + widgetId, position).commit();
				int[] ids = new int[] { widgetId };
				// Both providers are told, since this screen serves either widget size.
				sendBroadcast(updateIntent(DownloadInfoConfigure.this, DownloadInfoWidget.class, ids));
				sendBroadcast(updateIntent(DownloadInfoConfigure.this, DownloadInfoWidgetLarge.class, ids));
				setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
				finish();
			}
		});
		setContentView(list);
	}

	// An update broadcast for the given widgets; a provider ignores ids that are not its own.
	private static Intent updateIntent(Context c, Class<?> provider, int[] ids)
	{
		Intent intent = new Intent(c, provider);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		return intent;
	}

	// Schedules the periodic update of both widget kinds from the widgetRefreshPeriod setting (seconds).
	public static void prepare(Context c)
	{
		long period;
		try
		{
			// The setting is in seconds and defaults to 600, giving 600000 ms. Text that is not a
			// number gives 0, which cancels the alarms.
			period = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(c).getString("widgetRefreshPeriod", "600")) * 1000;
		}
		catch (NumberFormatException e)
		{
			period = 0;
		}
		AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		AppWidgetManager manager = AppWidgetManager.getInstance(c);
		Class<?>[] providers = { DownloadInfoWidget.class, DownloadInfoWidgetLarge.class };
		for (Class<?> provider : providers)
		{
			int[] ids = manager.getAppWidgetIds(new ComponentName(c, provider));
			// The cancel matches the alarm set earlier because PendingIntent equality ignores
			// extras, so a changed id list does not matter. FLAG_UPDATE_CURRENT stores the latest
			// ids.
			PendingIntent pi = PendingIntent.getBroadcast(c, 0, updateIntent(c, provider, ids),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// A kind with no placed widgets, or a period of 0 or less, has its alarm cancelled;
			// otherwise the first alarm comes one period from now.
			if (period > 0 && ids.length > 0)
				alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period, period, pi);
			else
				alarms.cancel(pi);
		}
	}
}
