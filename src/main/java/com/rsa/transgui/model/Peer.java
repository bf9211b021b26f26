/*
 * Holds one connected peer of a torrent, as listed in its peers field.
 */
package com.rsa.transgui.model;

public class Peer
{
	public String address;
	public long port;
	public String clientName;
	public String flagStr;
	public double progress;
	public long rateToPeer;
	public long rateToClient;
}
