/*
 * Holds an RPC request body (method, tag, arguments); getMethod maps an action index 0 to 7 onto a
 * method name.
 */
package com.rsa.transgui.model;

public class Request
{
	private static final String[] methods = { "torrent-start", "torrent-start-now", "torrent-stop", "torrent-verify",
			"torrent-reannounce", "torrent-set-location", "torrent-remove", "torrent-set" };

	public String method;
	public long tag;
	public ArgumentsReq arguments;

	public static String getMethod(int action)
	{
		return methods[action];
	}
}
