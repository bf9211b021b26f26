/*
 * Reads the id stored under deviceUuid in the prefs_file preferences, and creates and commits a
 * random UUID when none exists. uuid() returns the value stored by the latest constructor call,
 * and null before any call.
 */
package com.rsa.transgui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// One random id for this installation, kept in the app's preferences.
public class DeviceUuid
{
	private static String uuid;

	public DeviceUuid(Context c)
	{
		SharedPreferences prefs = c.getSharedPreferences(c.getString(R.string.prefs_file), 0);
		String id = prefs.getString("deviceUuid", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("deviceUuid", id).commit();
		}
		uuid = id;
	}

	public static String uuid()
	{
		return uuid;
	}
}
