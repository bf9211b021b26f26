/*
 * Holds one tracker's announce state from a torrent's trackerStats list.
 */
package com.rsa.transgui.model;

public class TrackerStat
{
	public String announce;
	public String lastAnnounceResult;
	public long nextAnnounceTime;
	public long seederCount;
}
