/*
 * Plain JUnit tests for the model's text formatting. They cover sizes, speeds, durations and
 * counts in Response, and status names per rpc version in Torrent. They also check field values by
 * field index in Torrent and ArgumentsResp, and the action-index-to-method table in Request.
 * Torrent.rpc_version is static, so tearDown resets it to 0 to keep one test's setting out of the
 * next.
 */
package com.rsa.transgui.model;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ModelTest
{
	@After
	public void tearDown()
	{
		Torrent.rpc_version = 0;
	}

	@Test
	public void sizesSpeedsDurationsAndCounts()
	{
		// Units step at 1024 with one decimal, and TB is the largest unit, so 2^50 bytes shows as
		// 1024.0 TB.
		assertEquals("1023 B|1.0 KB|1.5 KB|1.5 MB|1024.0 TB|2.0 KB/s", Response.FileSize2Str(1023) + "|" + Response.FileSize2Str(1024) + "|"
			+ Response.FileSize2Str(1536) + "|" + Response.FileSize2Str(1572864) + "|" + Response.FileSize2Str(1L << 50) + "|" + Response.Speed2Str(2048));
		// A negative duration is "-", and at most the two largest units are shown: 3725 s is 1h 2m
		// 5s, printed as 1h 2m.
		assertEquals("-|45s|1m 30s|1h 2m|1d 1h", Response.Duration2Str(-1) + "|" + Response.Duration2Str(45) + "|" + Response.Duration2Str(90) + "|"
			+ Response.Duration2Str(3725) + "|" + Response.Duration2Str(90000));
		// -1 shows as "-" and 0 as "0".
		assertEquals("-|0", Response.Natural2Str(-1) + "|" + Response.Natural2Str(0));
	}

	private static String states()
	{
		String s = "";
		// One Torrent is reused, changing only status. Field 55 gives the status text, followed by
		// whichever predicates hold.
		Torrent t = new Torrent();
		for (int status : new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 16 })
		{
			t.status = status;
			s += t.toString(55) + (t.isStoped() ? "/stopped" : "") + (t.isChecking() ? "/checking" : "") + (t.isDownloading() ? "/downloading" : "") + ",";
		}
		return s;
	}

	@Test
	public void statusFollowsTheServersRpcVersion()
	{
		// rpc_version 15 names codes 0 to 6 and prints 8 and 16 as numbers. rpc_version 13 names
		// 1, 2, 4, 8 and 16 and prints 0, 3, 5 and 6 as numbers.
		Torrent.rpc_version = 15;
		assertEquals("Stopped/stopped,Check wait/checking,Checking/checking,Download wait,Downloading/downloading,Seed wait,Seeding,8,16,", states());
		Torrent.rpc_version = 13;
		assertEquals("0,Check wait/checking,Checking/checking,3,Downloading/downloading,5,6,Seeding,Stopped/stopped,", states());
	}

	@Test
	public void fieldsShowByTheirType()
	{
		// Formatting depends on the field index. 38 is a percent with one decimal, and 63 a ratio,
		// "-" for -1 and two decimals otherwise. 15 is a duration, 44 a speed, 58 a size and 31
		// the name, while 14, left unset here, is empty.
		Torrent t = new Torrent();
		t.percentDone = 0.256;
		t.uploadRatio = -1;
		t.eta = 90;
		t.rateDownload = 2048;
		t.totalSize = 1536;
		t.name = "a";
		assertEquals("25.6%|-|1m 30s|2.0 KB/s|1.5 KB|a|", t.toString(38) + "|" + t.toString(63) + "|" + t.toString(15) + "|" + t.toString(44) + "|"
			+ t.toString(58) + "|" + t.toString(31) + "|" + t.toString(14));
		t.uploadRatio = 1.5;
		assertEquals("1.50", t.toString(63));
		ArgumentsResp a = new ArgumentsResp();
		a.download_dir = "/d";
		a.download_dir_free_space = 2048;
		// ArgumentsResp has its own indexes: 12 is the download directory and 13 its free space,
		// shown as a size.
		assertEquals("/d 2.0 KB", a.toString(12) + " " + a.toString(13));
	}

	@Test
	public void actionsMapToRpcMethods()
	{
		String s = "";
		// Action indexes 0 to 7 map to these RPC methods; 0 to 4 are in the same order as context
		// items 10 to 14 in the main screen test.
		for (int i = 0; i < 8; i++)
			s += Request.getMethod(i) + " ";
		assertEquals("torrent-start torrent-start-now torrent-stop torrent-verify torrent-reannounce torrent-set-location torrent-remove torrent-set ", s);
	}
}
