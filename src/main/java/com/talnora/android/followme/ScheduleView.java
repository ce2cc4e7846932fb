package com.talnora.android.followme;

public class ScheduleView extends android.widget.LinearLayout {
	public ScheduleView(android.content.Context ctx, android.util.AttributeSet attrs) { super(ctx, attrs); }
	public static void addListener(com.talnora.android.followme.Utils.ScheduleListener a0) { }
	public java.util.ArrayList<java.util.Date> dates;
	public void setAttendeeInfo(String a0, String a1) { }
	public void setCurrentDate(java.util.Date a0) { }
	public void setDates(java.util.ArrayList<java.util.Date> a0) { }
	public void setMeetingSlots(java.util.ArrayList<com.talnora.android.followme.Utils.MeetingBlock> a0) { }
}
