/*
 * Receives a response's arguments through Gson and turns single settings into text for the options
 * screen. Two static tables drive the text: fields lists 48 keys and ftype a type code for each.
 * toString(column) reads both by the same index, so they must keep the same length and order;
 * seven entries carry a non-zero code. Gson sets only the keys present in the response. Fields
 * whose key is missing keep 0, false or null, so a zero cannot be told from an absent key.
 */
package com.rsa.transgui.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ArgumentsResp
{
	// session-get arguments shown by the options screen.
	public static String[] fields = { "alt-speed-down", "alt-speed-enabled", "alt-speed-time-begin",
			"alt-speed-time-enabled", "alt-speed-time-end", "alt-speed-time-day", "alt-speed-up", "blocklist-url",
			"blocklist-enabled", "blocklist-size", "cache-size-mb", "config-dir", "download-dir",
			"download-dir-free-space", "download-queue-size", "download-queue-enabled", "dht-enabled", "encryption",
			"idle-seeding-limit", "idle-seeding-limit-enabled", "incomplete-dir", "incomplete-dir-enabled",
			"lpd-enabled", "peer-limit-global", "peer-limit-per-torrent", "pex-enabled", "peer-port",
			"peer-port-random-on-start", "port-forwarding-enabled", "queue-stalled-enabled", "queue-stalled-minutes",
			"rename-partial-files", "rpc-version", "rpc-version-minimum", "script-torrent-done-filename",
			"script-torrent-done-enabled", "seedRatioLimit", "seedRatioLimited", "seed-queue-size",
			"seed-queue-enabled", "speed-limit-down", "speed-limit-down-enabled", "speed-limit-up",
			"speed-limit-up-enabled", "start-added-torrents", "trash-original-torrent-files", "utp-enabled", "version" };
	// Same coding as Torrent.ftype.
	public static int[] ftype = {
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x10, // 0-9
			0x00, 0x10, 0x00, 0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 10-19
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 20-29
			0x00, 0x00, 0x10, 0x10, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00, // 30-39
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x10 };           // 40-47

	public List<Torrent> torrents;
	@SerializedName("torrent-added")
	public Torrent torrent_added;
	@SerializedName("torrent-duplicate")
	public Torrent torrent_duplicate;
	// session-stats and free-space
	public long downloadSpeed;
	public long uploadSpeed;
	@SerializedName("size-bytes")
	public long size_bytes;
	@SerializedName("port-is-open")
	public boolean port_is_open;

	/**
	 * The fields from here on follow the fields table one to one and in the same order, 48 in all.
	 * Each is named by its SerializedName key or, where the key is already a valid Java name, by
	 * itself.
	 */
	@SerializedName("alt-speed-down")
	public long alt_speed_down;
	@SerializedName("alt-speed-enabled")
	public boolean alt_speed_enabled;
	@SerializedName("alt-speed-time-begin")
	public long alt_speed_time_begin;
	@SerializedName("alt-speed-time-enabled")
	public boolean alt_speed_time_enabled;
	@SerializedName("alt-speed-time-end")
	public long alt_speed_time_end;
	@SerializedName("alt-speed-time-day")
	public long alt_speed_time_day;
	@SerializedName("alt-speed-up")
	public long alt_speed_up;
	@SerializedName("blocklist-url")
	public String blocklist_url;
	@SerializedName("blocklist-enabled")
	public boolean blocklist_enabled;
	@SerializedName("blocklist-size")
	public long blocklist_size;
	@SerializedName("cache-size-mb")
	public long cache_size_mb;
	@SerializedName("config-dir")
	public String config_dir;
	@SerializedName("download-dir")
	public String download_dir;
	/**
	 * download-dir-free-space is column 13, the only entry with type code 0x11.
	 */
	@SerializedName("download-dir-free-space")
	public long download_dir_free_space;
	@SerializedName("download-queue-size")
	public long download_queue_size;
	@SerializedName("download-queue-enabled")
	public boolean download_queue_enabled;
	@SerializedName("dht-enabled")
	public boolean dht_enabled;
	public String encryption;
	@SerializedName("idle-seeding-limit")
	public long idle_seeding_limit;
	@SerializedName("idle-seeding-limit-enabled")
	public boolean idle_seeding_limit_enabled;
	@SerializedName("incomplete-dir")
	public String incomplete_dir;
	@SerializedName("incomplete-dir-enabled")
	public boolean incomplete_dir_enabled;
	@SerializedName("lpd-enabled")
	public boolean lpd_enabled;
	@SerializedName("peer-limit-global")
	public long peer_limit_global;
	@SerializedName("peer-limit-per-torrent")
	public long peer_limit_per_torrent;
	@SerializedName("pex-enabled")
	public boolean pex_enabled;
	@SerializedName("peer-port")
	public long peer_port;
	@SerializedName("peer-port-random-on-start")
	public boolean peer_port_random_on_start;
	@SerializedName("port-forwarding-enabled")
	public boolean port_forwarding_enabled;
	@SerializedName("queue-stalled-enabled")
	public boolean queue_stalled_enabled;
	@SerializedName("queue-stalled-minutes")
	public long queue_stalled_minutes;
	@SerializedName("rename-partial-files")
	public boolean rename_partial_files;
	/**
	 * rpc-version and rpc-version-minimum are columns 32 and 33, both with code 0x10.
	 */
	@SerializedName("rpc-version")
	public long rpc_version;
	@SerializedName("rpc-version-minimum")
	public long rpc_version_minimum;
	@SerializedName("script-torrent-done-filename")
	public String script_torrent_done_filename;
	@SerializedName("script-torrent-done-enabled")
	public boolean script_torrent_done_enabled;
	/**
	 * seedRatioLimit, column 36, is the only double here and the only column with code 0x06.
	 */
	public double seedRatioLimit;
	public boolean seedRatioLimited;
	@SerializedName("seed-queue-size")
	public long seed_queue_size;
	@SerializedName("seed-queue-enabled")
	public boolean seed_queue_enabled;
	@SerializedName("speed-limit-down")
	public long speed_limit_down;
	@SerializedName("speed-limit-down-enabled")
	public boolean speed_limit_down_enabled;
	@SerializedName("speed-limit-up")
	public long speed_limit_up;
	@SerializedName("speed-limit-up-enabled")
	public boolean speed_limit_up_enabled;
	@SerializedName("start-added-torrents")
	public boolean start_added_torrents;
	@SerializedName("trash-original-torrent-files")
	public boolean trash_original_torrent_files;
	@SerializedName("utp-enabled")
	public boolean utp_enabled;
	public String version;

	/**
	 * Looks up the key and type code at the same index, so column must be 0 to 47; anything else
	 * throws ArrayIndexOutOfBoundsException. For example, toString(12) passes "download-dir" with
	 * code 0x00. How the value is read and formatted is left to Response.format.
	 */
	public String toString(int column)
	{
		return Response.format(this, fields[column], ftype[column]);
	}
}
