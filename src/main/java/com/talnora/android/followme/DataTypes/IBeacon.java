package com.talnora.android.followme.DataTypes;

/**
 * A beacon of the show (FMDatabase table beacons): the iBeacon ids it advertises.
 */
public class IBeacon {
	public String serverId;
	public String uuid;
	public int major;
	public int minor;
	public String name;
}
