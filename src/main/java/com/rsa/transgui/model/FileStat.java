/*
 * Holds one entry of a torrent's fileStats list: bytes done, wanted flag and priority.
 */
package com.rsa.transgui.model;

public class FileStat
{
	public long bytesCompleted;
	public boolean wanted;
	public long priority;
}
