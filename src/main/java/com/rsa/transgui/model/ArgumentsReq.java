/*
 * Holds request arguments that Gson turns into JSON. SerializedName maps each underscore field to
 * its hyphenated key, e.g. download_dir is sent as download-dir.
 */
package com.rsa.transgui.model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

// Unset (null) values are left out by Gson.
public class ArgumentsReq
{
	public ArrayList<String> fields;
	public ArrayList<Long> ids;
	@SerializedName("delete-local-data")
	public Boolean delete_local_data;
	/**
	 * Fields without SerializedName, such as bandwidthPriority and paused, go out under their Java
	 * names.
	 */
	public Long bandwidthPriority;
	public Boolean paused;
	public String filename;
	public String metainfo;
	@SerializedName("download-dir")
	public String download_dir;
	@SerializedName("alt-speed-enabled")
	public Boolean alt_speed_enabled;
	public String path;
	@SerializedName("files-wanted")
	public ArrayList<Long> files_wanted;
	@SerializedName("files-unwanted")
	public ArrayList<Long> files_unwanted;
	@SerializedName("priority-high")
	public ArrayList<Long> priority_high;
	@SerializedName("priority-normal")
	public ArrayList<Long> priority_normal;
	@SerializedName("priority-low")
	public ArrayList<Long> priority_low;
}
