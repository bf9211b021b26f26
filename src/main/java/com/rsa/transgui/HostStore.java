/*
 * Stores connection host records in SharedPreferences under keys host_0, host_1 and so on, each
 * record a tab-terminated string of 22 fields. getHostCount counts keys from 0 up to the first
 * empty one, so every method relies on the records staying contiguous; removeHost shifts later
 * records down to keep them that way. fillConnection maps a record onto an RpcClient.
 * migrateLegacyHost moves an older single-host setting from the settings preferences into the
 * list.
 */
package com.rsa.transgui;

import android.content.SharedPreferences;

import java.net.URI;
import java.net.URISyntaxException;

public final class HostStore
{
	private SharedPreferences hostPrefs;
	private SharedPreferences settingsPrefs;

	public HostStore(SharedPreferences hp, SharedPreferences sp)
	{
		hostPrefs = hp;
		settingsPrefs = sp;
	}

	public final int getHostCount()
	{
		int hostIndex = 0;
		// A stored empty string counts as absent and ends the count.
		while (hostPrefs.getString("host_" + Long.toString(hostIndex), "").length() != 0)
			hostIndex++;
		return hostIndex;
	}

	public final String[] getHostFields(int hostIndex)
	{
		String hostDetails = hostPrefs.getString("host_" + Long.toString(hostIndex), "");
		String[] result = new String[22];
		int fieldIndex = 0;
		String text = "";
		for (int i = 0; i < hostDetails.length(); i++)
		{
			char c = hostDetails.charAt(i);
			// Character 9 is a tab, and each tab closes a field. Text after the last tab is
			// dropped, so "a\tb\t" gives "a", "b", then padding.
			if (c == 9)
			{
				result[fieldIndex++] = text;
				if (fieldIndex == 22)
					break;
				text = "";
				continue;
			}
			// Build field string
			text += c;
		}
		// Padding with empty strings lets callers index any of the 22 fields without null checks.
		while (fieldIndex < 22)
			result[fieldIndex++] = "";

		return result;
	}

	public final String[] fillConnection(int hostIndex, RpcClient connection)
	{
		String[] params = getHostFields(hostIndex);

		// Set client connection parameters from the host record
		String userName = params[3];
		String password = params[4];
		String credentials;
		// With no user name, credentials is empty, and RpcClient then sends no Authorization
		// header.
		if (userName.length() > 0)
			credentials = userName + ":" + password;
		else
			credentials = userName;
		String protocol = "http";
		// parseBoolean is true only for "true" in any case, so an empty field means plain http.
		if (Boolean.parseBoolean(params[6]))
			protocol += 's';
		int port;
		try
		{
			port = Integer.parseInt(params[2]);
		}
		catch (NumberFormatException e)
		{
			// An empty or non-numeric port falls back to 9091.
			port = 9091;
		}
		URI serverURL;
		try
		{
			serverURL = new URI(protocol, null, params[1], port, "/transmission/rpc", null, null);
		}
		catch (URISyntaxException e)
		{
			serverURL = null;
		}
		connection.url = serverURL;
		connection.credentials = credentials;
		int timeout;
		try
		{
			// Seconds become milliseconds, so "30" gives 30000. The same value is used for both
			// connect and socket timeouts, with 20000 when the field is not a number.
			timeout = Integer.parseInt(params[5]) * 1000;
		}
		catch (NumberFormatException e)
		{
			timeout = 20000;
		}
		connection.connectTimeout = timeout;
		connection.socketTimeout = timeout;
		connection.acceptAllCerts = Boolean.parseBoolean(params[7]);
		return params;
	}

	public final void saveHost(int index, String[] node)
	{
		SharedPreferences.Editor editor = hostPrefs.edit();
		String hostDetails = "";
		for (int i = 0; i < 22; i++)
		{
			// Missing fields are stored empty
			hostDetails += (i < node.length ? node[i] : "") + "\t";
		}
		editor.putString("host_" + Long.toString(index), hostDetails);
		editor.commit();
	}

	public final void removeHost(int index)
	{
		int hostCount = getHostCount();
		// An index at or beyond the count changes nothing.
		if (index < hostCount)
		{
			SharedPreferences.Editor editor = hostPrefs.edit();
			// For example, with four hosts, removing index 1 copies host_2 to host_1 and host_3 to
			// host_2, then deletes host_3, all in one commit.
			for (int i = index + 1; i < hostCount; i++)
			{
				String hostDetails = hostPrefs.getString("host_" + Long.toString(i), "");
				editor.putString("host_" + Long.toString(i - 1), hostDetails);
			}
			int lastRec = hostCount - 1;
			editor.remove("host_" + Long.toString(lastRec));
			editor.commit();
		}
	}

	public final int migrateLegacyHost()
	{
		String hostName = settingsPrefs.getString("host", "");
		if (hostName.length() > 0)
		{
			// Copy previous host settings to hosts list
			String params[] = new String[]
				{ hostName, hostName, settingsPrefs.getString("port", ""), settingsPrefs.getString("username", ""), settingsPrefs.getString("password", ""), settingsPrefs.getString("connectionTimeout", ""), "", "" };
			saveHost(getHostCount(), params);
			// Remove previous host settings
			SharedPreferences.Editor editor = settingsPrefs.edit();
			// Removing "host", the key that triggers migration, stops the copy from being repeated
			// on a later call.
			editor.remove("host");
			editor.commit();
		}
		// Return updated host count
		return getHostCount();
	}

	// Return all host names
	public final String[] getHostNames(String newHostName)
	{
		int hostCount = getHostCount();
		int adjust;
		if (newHostName != null)
			adjust = 1;
		else
			adjust = 0;
		// When a new name is given, one extra slot at the end holds it.
		String[] hostNames = new String[hostCount + adjust];
		for (int i = 0; i < hostCount; i++)
		{
			hostNames[i] = getHostFields(i)[0];
		}
		if (newHostName != null)
		{
			hostNames[hostCount] = newHostName;
		}
		return hostNames;
	}

	public final int indexOfHost(String hostName)
	{
		int index = -1;
		int hostCount = getHostCount();
		for (int i = 0; i < hostCount; i++)
		{
			String[] params = getHostFields(i);
			// Matching is exact and case-sensitive. The first match wins, and -1 means none.
			if (params[0].contentEquals(hostName))
			{
				index = i;
				break;
			}
		}
		return index;
	}
}
