/*
 * Holds an RPC answer (result, tag, arguments) and turns raw numbers into display text. format
 * reads a public field by name through reflection and picks a formatter from the low nibble of a
 * type code. Torrent.toString supplies those names and codes, and STATUS hands back to
 * Torrent.statusText.
 */
package com.rsa.transgui.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Response
{
	// Low nibble of ftype: how format() shows a value.
	static final int PLAIN = 0, SIZE = 1, SPEED = 2, DATE = 3, DURATION = 4, PERCENT = 5, RATIO = 6, STATUS = 7;
	private static final String[] units = { "B", "KB", "MB", "GB", "TB" };

	public String result;
	public long tag;
	public ArgumentsResp arguments;

	public static String FileSize2Str(long size)
	{
		// Anything below 1024 is printed as whole bytes, negatives included; otherwise the value
		// is divided by 1024 until it drops under 1024 or reaches TB, so 1536 gives "1.5 KB" and
		// 1034 gives "1.0 KB".
		if (size < 1024)
			return size + " B";
		double v = size;
		int u = 0;
		while (v >= 1024 && u < units.length - 1)
		{
			v /= 1024;
			u++;
		}
		return String.format(Locale.US, "%.1f %s", v, units[u]);
	}

	public static String Speed2Str(long speed)
	{
		return FileSize2Str(speed) + "/s";
	}

	public static String Duration2Str(long seconds)
	{
		// Negative counts, such as an unknown eta, show a dash.
		if (seconds < 0)
			return "-";
		// Only the two largest units are shown: 90061 s gives d=1 and h=25%24=1, so "1d 1h".
		long d = seconds / 86400, h = seconds / 3600 % 24, m = seconds / 60 % 60, s = seconds % 60;
		if (d > 0)
			return d + "d " + h + "h";
		if (h > 0)
			return h + "h " + m + "m";
		if (m > 0)
			return m + "m " + s + "s";
		return s + "s";
	}

	public static String Natural2Str(long n)
	{
		return n < 0 ? "-" : Long.toString(n);
	}

	// Shows the public field of owner named name (dash read as underscore) by the low nibble of type.
	static String format(Object owner, String name, int type)
	{
		Object v;
		try
		{
			// Dashed keys map to underscored fields, so "peer-limit" reads peer_limit; a key with
			// no public field yields an empty string.
			v = owner.getClass().getField(name.replace('-', '_')).get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			return "";
		}
		if (v == null)
			return "";
		// Strings and booleans print as they are, whatever the type code.
		if (!(v instanceof Number))
			return v.toString();
		Number n = (Number) v;
		switch (type & 0x0f)
		{
		case SIZE:
			return FileSize2Str(n.longValue());
		case SPEED:
			return Speed2Str(n.longValue());
		case DATE:
			// The value is in seconds, so it is multiplied by 1000 for Date; zero or less prints
			// empty. The default time zone applies.
			return n.longValue() <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(n.longValue() * 1000));
		case DURATION:
			return Duration2Str(n.longValue());
		case PERCENT:
			// Fractions are scaled, so 0.256 prints "25.6%".
			return String.format(Locale.US, "%.1f%%", n.doubleValue() * 100);
		case RATIO:
			return n.doubleValue() < 0 ? "-" : String.format(Locale.US, "%.2f", n.doubleValue());
		case STATUS:
			return Torrent.statusText(n.longValue());
		default:
			return v.toString();
		}
	}
}
