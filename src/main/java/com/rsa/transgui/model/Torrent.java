/*
 * Models one torrent from a torrent-get answer and formats its fields for display by index.
 * fields, ftype and toString share one index: fields[i] is the RPC key, also read as the public
 * field by Response.format, and ftype[i] packs listing flags and display kind. state reads the
 * static rpc_version to choose between the RPC 14 status numbering and the older codes, so that
 * one value decides how every torrent's status is read, named and tested by the is* methods.
 */
package com.rsa.transgui.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Torrent
{
	// torrent-get keys of RPC 14, in the spec's order.
	public static String[] fields = { "activityDate", "addedDate", "bandwidthPriority", "comment", "corruptEver",
			"creator", "dateCreated", "desiredAvailable", "doneDate", "downloadDir", "downloadedEver", "downloadLimit",
			"downloadLimited", "error", "errorString", "eta", "files", "fileStats", "hashString", "haveUnchecked",
			"haveValid", "honorsSessionLimits", "id", "isFinished", "isPrivate", "isStalled", "leftUntilDone",
			"magnetLink", "manualAnnounceTime", "maxConnectedPeers", "metadataPercentComplete", "name", "peer-limit",
			"peers", "peersConnected", "peersFrom", "peersGettingFromUs", "peersSendingToUs", "percentDone", "pieces",
			"pieceCount", "pieceSize", "priorities", "queuePosition", "rateDownload", "rateUpload", "recheckProgress",
			"secondsDownloading", "secondsSeeding", "seedIdleLimit", "seedIdleMode", "seedRatioLimit", "seedRatioMode",
			"sizeWhenDone", "startDate", "status", "trackers", "trackerStats", "totalSize", "torrentFile",
			"uploadedEver", "uploadLimit", "uploadLimited", "uploadRatio", "wanted", "webseeds", "webseedsSendingToUs" };
	// High nibble: 0x00 shown and clickable, 0x10 shown read only, 0x20 never listed. Low nibble: Response kinds.
	public static int[] ftype = {
			0x13, 0x13, 0x00, 0x10, 0x11, 0x10, 0x13, 0x11, 0x13, 0x10, // 0-9
			0x11, 0x00, 0x00, 0x10, 0x10, 0x14, 0x20, 0x20, 0x10, 0x11, // 10-19
			0x11, 0x00, 0x10, 0x10, 0x10, 0x10, 0x11, 0x10, 0x13, 0x10, // 20-29
			0x15, 0x10, 0x00, 0x20, 0x10, 0x20, 0x10, 0x10, 0x15, 0x20, // 30-39
			0x10, 0x11, 0x20, 0x00, 0x12, 0x12, 0x15, 0x14, 0x14, 0x00, // 40-49
			0x00, 0x06, 0x00, 0x11, 0x13, 0x17, 0x20, 0x20, 0x11, 0x10, // 50-59
			0x11, 0x00, 0x00, 0x16, 0x20, 0x20, 0x10 };                 // 60-66
	/**
	 * Indexed by the RPC 14 code returned by state, 0 to 6.
	 */
	private static final String[] states = { "Stopped", "Check wait", "Checking", "Download wait", "Downloading",
			"Seed wait", "Seeding" };

	/**
	 * Static and shared by all torrents; isQueueSupported compares it with 14.
	 */
	public static long rpc_version;
	public static String download_dir;

	public long activityDate;
	public long addedDate;
	public long bandwidthPriority;
	public String comment;
	public long corruptEver;
	public String creator;
	public long dateCreated;
	public long desiredAvailable;
	public long doneDate;
	public String downloadDir;
	public long downloadedEver;
	public long downloadLimit;
	public boolean downloadLimited;
	public long error;
	public String errorString;
	public long eta;
	public List<File> files;
	public List<FileStat> fileStats;
	public String hashString;
	public long haveUnchecked;
	public long haveValid;
	public boolean honorsSessionLimits;
	public long id;
	public boolean isFinished;
	public boolean isPrivate;
	public boolean isStalled;
	public long leftUntilDone;
	public String magnetLink;
	public long manualAnnounceTime;
	public long maxConnectedPeers;
	public double metadataPercentComplete;
	public String name;
	/**
	 * The JSON key holds a dash, which a Java name can't, so Gson maps it here; Response.format
	 * makes the same swap when reading by name.
	 */
	@SerializedName("peer-limit")
	public long peer_limit;
	public List<Peer> peers;
	public long peersConnected;
	public long peersGettingFromUs;
	public long peersSendingToUs;
	public double percentDone;
	public String pieces;
	public long pieceCount;
	public long pieceSize;
	public long queuePosition;
	public long rateDownload;
	public long rateUpload;
	public double recheckProgress;
	public long secondsDownloading;
	public long secondsSeeding;
	public long seedIdleLimit;
	public long seedIdleMode;
	public double seedRatioLimit;
	public long seedRatioMode;
	public long sizeWhenDone;
	public long startDate;
	public long status;
	public List<TrackerStat> trackerStats;
	public long totalSize;
	public String torrentFile;
	public long uploadedEver;
	public long uploadLimit;
	public boolean uploadLimited;
	public double uploadRatio;
	public long webseedsSendingToUs;

	public static boolean isQueueSupported()
	{
		return rpc_version >= 14;
	}

	// Status as the RPC 14 code (0 stopped .. 6 seeding), -1 when unknown.
	static int state(long s)
	{
		// From RPC 14 the codes 0 to 6 pass through and anything else is unknown.
		if (isQueueSupported())
			return s >= 0 && s <= 6 ? (int) s : -1;
		// Older codes are folded in: 16 becomes stopped (0), 8 becomes seeding (6), and 1, 2, 4
		// keep their numbers; so an older 4 shows "Downloading" and an older 3 is unknown.
		if (s == 16)
			return 0;
		if (s == 8)
			return 6;
		return s == 1 || s == 2 || s == 4 ? (int) s : -1;
	}

	static String statusText(long s)
	{
		int st = state(s);
		// An unknown code prints as its number, for example "9".
		return st < 0 ? Long.toString(s) : states[st];
	}

	public boolean isChecking()
	{
		int st = state(status);
		// Both check wait (1) and checking (2) count as checking.
		return st == 1 || st == 2;
	}

	public boolean isDownloading()
	{
		return state(status) == 4;
	}

	public boolean isStoped()
	{
		return state(status) == 0;
	}

	public String toString(int field)
	{
		// field must be a valid index into both arrays, or the lookup throws.
		return Response.format(this, fields[field], ftype[field]);
	}
}
