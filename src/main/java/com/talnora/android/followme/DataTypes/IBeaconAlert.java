/*
 * Holds one beacon-triggered alert and decides when it may fire, records each firing and posts a
 * system notification. triggerAlert checks canBeTriggered unless override is set, then stores the
 * trigger time returned by IBeaconManger.triggerBeaconAlert in date and calls pushNotification.
 * The triggeredBeaconAlerts table, keyed by serverId and triggerDate, is shared: canBeTriggered
 * reads the latest trigger from it, and markAsRead sets the read flag on the row matching the
 * current date.
 */
package com.talnora.android.followme.DataTypes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.talnora.android.followme.IBeaconLauncher;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.ila2015.R;

import java.util.Date;

public class IBeaconAlert extends Alert {

	public String beaconServerId, rev, groupName;
	public Date startTime, endTime;
	public int minutesLong, repeatDuration;
	public long version;
	public String subject, actionUrl;
    public boolean deleted;
    public String externalId;
    public String triggerDistance;
    public String exhibitorId;
    public String extendedAttributes;

    private static final String GROUP_KEY_BEACONS = "group_key_beacons";

    @Override
    public void markAsRead(Context ctx) {
        // Matches on serverId and date in milliseconds, so date must be the trigger time set by
        // triggerAlert; when no row matches, nothing changes.
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate = ?", new String[] {serverId, Long.toString(date.getTime())});
        if(c.moveToFirst()) {
            UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredBeaconAlerts SET read = 1 WHERE serverId = ? AND triggerDate = ?", new String[]{serverId, Long.toString(date.getTime())});
        }
        c.close();
    }

    @Override
    public int compareTo(FMUserData another) {
        // The comparison is reversed so the newest sorts first; for example, 10:00 sorts before
        // 09:00.
        return another.date.compareTo(this.date);
    }

	public IBeacon getBeacon(Context ctx){
		return IBeaconManger.getBeacon(ctx, this.beaconServerId);
	}
	
	public void triggerAlert(Context ctx){
		triggerAlert(ctx, false);		
	}
	
	public void triggerAlert(Context ctx, boolean override){
		if(override) {
            // override skips both the time-window check and the repeat check.
            this.date = IBeaconManger.triggerBeaconAlert(ctx, this.serverId);
            this.pushNotification(ctx);
        }
		else if(this.canBeTriggered(ctx)){
			this.date = IBeaconManger.triggerBeaconAlert(ctx, this.serverId);
			this.pushNotification(ctx);
		}
	}
	
	/**
	 * Returns true only when now lies strictly between startTime and endTime and, if
	 * repeatDuration is non-zero, either no trigger is recorded or the latest one is more than
	 * repeatDuration minutes old. For example, with repeatDuration 5 a trigger 4 minutes ago gives
	 * 240000 ≤ 300000, so false; one 6 minutes ago gives true.
	 */
	public boolean canBeTriggered(Context ctx){			
		Date now = new Date();
		
		if(now.getTime() > this.startTime.getTime() && now.getTime() < this.endTime.getTime()) {
			if(this.repeatDuration != 0){
				Cursor previousTrigger = UserDatabase.getDatabase(ctx).rawQuery("SELECT triggerDate FROM triggeredBeaconAlerts WHERE serverId = ? ORDER BY triggerDate DESC", 
						new String[]{this.serverId});
				
				if(previousTrigger.moveToFirst()){					
					Date previousTriggerDate = new Date(previousTrigger.getLong(0));
					previousTrigger.close();
					long milliseconds = (now.getTime() - previousTriggerDate.getTime());
					if(milliseconds > (this.repeatDuration * 60000)){
						return true;
					} else {
						return false;
					}					
				} else {
					previousTrigger.close();
					return true;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
    private void pushNotification(Context ctx){

        // The same id serves as the PendingIntent request code and the notification id, which
        // pairs each notification with its own tap intent.
        int id = (int) (this.rowId + new Date().getTime());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx).setContentTitle(title).setContentText(description).setAutoCancel(true).setSmallIcon(R.drawable.icon);
        Intent notificationIntent;
        // The literal string "null" counts as no URL, the same as a Java null.
        if(this.actionUrl != null && !this.actionUrl.equals("null")){
        	notificationIntent = new Intent(ctx, IBeaconLauncher.class);
        	notificationIntent.putExtra("url", actionUrl);            	
        	// The key has the form serverId_triggerMillis, the same form used in the alert URL
        	// below.
        	notificationIntent.putExtra("id", this.serverId + "_" + this.date.getTime());
        } else {
        	notificationIntent = new Intent(ctx, ScreenRendererActivity.class);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
	        notificationIntent.putExtra("alerturl", SyncEngine.urlscheme(ctx) + "://alert?alert=" + this.serverId + "_" + this.date.getTime() + "&type=beaconAlert&fromNotification=true");
        }

        Notification notifyDetails = notificationBuilder.build();
        // FLAG_ONE_SHOT allows this pending intent to be sent only once.
        PendingIntent appIntent = PendingIntent.getActivity(ctx, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        // Sets the content and the tap intent again on the built notification, this time attaching
        // appIntent.
        notifyDetails.setLatestEventInfo(ctx, this.title, this.description, appIntent);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(id, notifyDetails);
    }

}
