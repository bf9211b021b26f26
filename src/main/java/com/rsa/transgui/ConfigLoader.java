/*
 * Runs a background license check. It gathers the app's version code, install time, screen width,
 * height and scaled density, appends a CRC32 of the installed package file, and posts the query
 * through RpcTask.postQuery. The reply is then handled on the UI thread: its first character
 * chooses between doing nothing, showing a warning or trial dialog, and finishing the activity. An
 * empty or null reply shows a trial dialog once thirty days have passed since install.
 * getSignatureHash separately returns a SHA1 digest of the package signature, or a new 20-byte
 * array when none can be read.
 */
package com.rsa.transgui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class ConfigLoader
{
	private TransGUIActivity activity;
	private AppUtils dialogs;
	private RpcTask rpcTask;
	private boolean trialStarted;

	protected ConfigLoader(Context c, Resources resources)
	{
		// The context must be a TransGUIActivity or this cast throws ClassCastException.
		activity = (TransGUIActivity) c;
		dialogs = new AppUtils(activity, resources);
	}

	public final void checkLicense()
	{
		trialStarted = true;
		if (rpcTask == null)
		{
			rpcTask = new RpcTask(activity);
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The six values become p0 to p5 in the query. Density is scaled by 100, so 1.5 is sent as
		// 150, and the last slot is always 0.
		Long[] rpcParams =
			{ Long.valueOf(AppUtils.packageInfo.versionCode), Long.valueOf(AppUtils.installDate), Long.valueOf(dm.widthPixels), Long.valueOf(dm.heightPixels), Long.valueOf((long) (dm.density * 100)),
					0L };
		new LicenseCheckTask().execute(rpcParams);
	}

	// Calculates code crc32 checksum
	public final String computeCodeCrc()
	{
		String apkName = activity.getPackageCodePath();
		Long crc = null;
		try
		{
			FileInputStream fis = new FileInputStream(new File(apkName));
			CRC32 sum = new CRC32();
			CheckedInputStream cis = new CheckedInputStream(fis, sum);
			byte[] buf = new byte[80];
			// The loop body is empty because CheckedInputStream updates the checksum as bytes pass
			// through, so reading to end of file covers the whole package; the buffer size only
			// changes how many reads it takes.
			while (cis.read(buf) >= 0)
			{
				;
			}
			crc = Long.valueOf(sum.getValue());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return Long.toHexString(crc.longValue());
	}

	public static byte[] getSignatureHash(Context c)
	{
		try
		{
			PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				byte[] b = signature.toByteArray();
				try
				{
					MessageDigest md = MessageDigest.getInstance("SHA1");
					// Returns on the first signature that digests, so any later signatures are
					// ignored.
					return md.digest(b);
				}
				catch (NoSuchAlgorithmException e2)
				{
					continue;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e1)
		{
		}
		return new byte[20];
	}

	private final class LicenseCheckTask extends AsyncTask<Object, Void, String>
	{
		@Override
		protected final String doInBackground(Object... data)
		{
			// execute hands the Long[] itself over as the varargs array, which is why this cast
			// holds.
			Long[] params = (Long[]) data;
			String rpc;
			rpc = new String();
			for (int i = 0; i < params.length; i++)
			{
				// Each value is appended as "&pN=value", so {5, 1000} gives "&p0=5&p1=1000",
				// leading ampersand included.
				rpc += "&p" + Integer.toString(i) + "=" + Long.toString(params[i].longValue());
			}
			rpc += "&cs=" + ConfigLoader.this.computeCodeCrc();
			return RpcTask.postQuery(rpc);
		}

		@Override
		protected final void onPostExecute(String data)
		{
			String result = (String) data;
			if (result != null && result.length() > 0)
			{
				try
				{
					char c = result.charAt(0);
					// The reply is a one-character code, then a title up to the first newline,
					// then the body. For example, "1Title\nBody" gives s1 "Title" and s2 "Body".
					// With no newline, indexOf returns -1, substring throws, and the catch below
					// ignores the reply.
					int i = result.indexOf('\n');
					String s1 = result.substring(1, i);
					String s2 = result.substring(i + 1);
					switch (c)
					{
					case '0':
						// All OK, do nothing
						break;
					case '1':
						// Soft warning message
						dialogs.showDetails(s1, s2, false);
						break;
					case '2':
						// Close the application
						activity.finish();
						break;
					case '3':
						// Trial message
						dialogs.showDetails(s1, s2, true);
						break;
					default:
						// Block the application
						activity.finish();
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					return;
				}
			}
			else
			{
				if (trialStarted)
				{
					long now = (new Date().getTime() / 1000);
					// Current time is taken in seconds to match installDate; 86400 * 30 is
					// 2,592,000 seconds, or thirty days.
					if (now - AppUtils.installDate > 86400 * 30)
					{
						Resources r = activity.getResources();
						dialogs.showDetails(r.getString(R.string.app_name_trial), r.getString(R.string.trial_message), true);
					}
				}
			}
		}
	}
}
