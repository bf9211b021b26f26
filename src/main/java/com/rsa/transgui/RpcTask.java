/*
 * The constructor stores the URL from the license_url string in a static field. postQuery, itself
 * static, therefore depends on a RpcTask having been built first.
 */
package com.rsa.transgui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Posts a query to the licence server and returns the answer's body, or null.
public class RpcTask
{
	private static String licenseUrl;

	public RpcTask(Context c)
	{
		licenseUrl = c.getString(R.string.license_url);
	}

	public static String postQuery(String query)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(licenseUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 yields null without reading the body.
			if (conn.getResponseCode() != 200)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
}
