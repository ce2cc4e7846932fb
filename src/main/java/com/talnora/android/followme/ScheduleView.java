/*
 * The free meeting blocks of one day: one row per block, with its start and end time in the event
 * time zone. A tapped row is reported to every registered ScheduleListener through eventScheduled,
 * together with the exhibitor and attendee set by setAttendeeInfo.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Utils.MeetingBlock;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class ScheduleView extends LinearLayout {
	// Weak, so a registration does not keep a closed screen alive; a set, so registering twice
	// reports once.
	private static final Set<Utils.ScheduleListener> listeners =
			Collections.newSetFromMap(new WeakHashMap<Utils.ScheduleListener, Boolean>());

	public ArrayList<Date> dates;
	private ArrayList<MeetingBlock> meetingSlots = new ArrayList<MeetingBlock>();
	private String exhibitorServerId;
	private String attendeeId;

	public ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public static void addListener(Utils.ScheduleListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void setDates(ArrayList<Date> dates) {
		this.dates = dates;
	}

	public void setMeetingSlots(ArrayList<MeetingBlock> meetingSlots) {
		this.meetingSlots = meetingSlots;
	}

	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}

	/** Shows the blocks that start on the day of date (in the event time zone), earliest first. */
	public void setCurrentDate(Date date) {
		removeAllViews();
		TimeZone timeZone = FMDatabase.getTimeZone(getContext());
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
		dayFormat.setTimeZone(timeZone);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
		timeFormat.setTimeZone(timeZone);
		String day = dayFormat.format(date);

		ArrayList<MeetingBlock> blocks = new ArrayList<MeetingBlock>();
		for (MeetingBlock block : meetingSlots) {
			if (dayFormat.format(block.start).equals(day)) {
				blocks.add(block);
			}
		}
		Collections.sort(blocks, new Comparator<MeetingBlock>() {
			public int compare(MeetingBlock a, MeetingBlock b) {
				return a.start.compareTo(b.start);
			}
		});

		int padding = Utils.dpToPx(getContext(), 12);
		for (final MeetingBlock block : blocks) {
			TextView row = new TextView(getContext());
			row.setText(timeFormat.format(block.start) + " - " + timeFormat.format(block.end));
			row.setTextColor(Color.BLACK);
			row.setTextSize(18);
			row.setPadding(padding, padding, padding, padding);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					notifyListeners(block);
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private void notifyListeners(MeetingBlock block) {
		ArrayList<Utils.ScheduleListener> current;
		synchronized (listeners) {
			current = new ArrayList<Utils.ScheduleListener>(listeners);
		}
		for (Utils.ScheduleListener listener : current) {
			// A screen that is not showing (e.g. one further down the back stack) is not told.
			if (listener instanceof Fragment && !((Fragment) listener).isResumed()) {
				continue;
			}
			listener.eventScheduled(block, exhibitorServerId, attendeeId);
		}
	}
}
