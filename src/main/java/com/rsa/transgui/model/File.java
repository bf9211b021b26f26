package com.rsa.transgui.model;

public class File
{
	public String name;
	public long length;
	public long bytesCompleted;
	// Filled by the details screen from fileStats.
	public long id;
	public long priority;
	public boolean wanted;
}
