package com.talnora.android.followme.DataTypes;

import android.content.Context;

import java.util.Date;

/**
 * A record of the user's own data that carries a date (when it happened) and can be marked read.
 */
public abstract class FMUserData implements Comparable<FMUserData> {
	public long rowId;
	public String serverId;
	public String title;
	public String description;
	public Date date;

	public abstract void markAsRead(Context ctx);
}
