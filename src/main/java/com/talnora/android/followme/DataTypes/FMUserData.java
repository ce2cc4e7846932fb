package com.talnora.android.followme.DataTypes;

public class FMUserData implements Comparable<FMUserData> {
	public int compareTo(com.talnora.android.followme.DataTypes.FMUserData a0) { return 0; }
	public java.util.Date date;
	public String description;
	public void markAsRead(android.content.Context a0) { }
	public long rowId;
	public String serverId;
	public String title;
}
