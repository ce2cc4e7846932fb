/*
 * Shows one exhibitor's free meeting times, grouped by day, using JSON fetched through SyncEngine.
 * An AsyncTask reads the staff list. When the arguments hold "attendeeid", it takes that person's
 * meeting slots and removes the parts covered by their busy slots. Otherwise it does this for
 * every staff member and merges the overlapping results into pooled blocks. It collects one entry
 * per distinct calendar day, hands the slots and days to the ScheduleView, and fills a day spinner
 * whose selection changes the view's current date. When the view reports a chosen slot through
 * eventScheduled, a MeetingRequestDetailFragment opens with the slot's times and ids.
 */
package com.talnora.android.followme;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.Utils.MeetingBlock;
import com.talnora.android.followme.ila2015.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingScheduleFragment extends TimedFragment implements Utils.ScheduleListener,
		AdapterView.OnItemSelectedListener {

	public MeetingScheduleFragment() {
		fragmentTag = TAG;
	}

	public static final String TAG = "MeetingScheduleFragment";
	String meetingId;
	/**
	 * onPostExecute sets the current date itself, so the first onItemSelected call, which the
	 * spinner makes after its adapter and selection are set, is skipped; only later calls switch
	 * the day.
	 */
	int onItemSelectedCount = 0;
	Bundle args;

	private String exhibitorServerId;
	/**
	 * Set by setSelectedDay to the 1-based position of the day to show; onPostExecute raises any
	 * value of 0 or less to 1 and selects position selectedDay - 1.
	 */
	int selectedDay = 0;
	MessageCenterNav messageCenterNav;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.schedule_meeting);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		args = getArguments();
		// A "menuFragment" argument turns off the action bar, so navigation goes through
		// MessageCenterNav instead.
		if (args != null && args.containsKey("menuFragment")) { 
			useActionBar = false;
		}
		if (args != null && args.containsKey("meetingid")) {
			meetingId = args.getString("meetingid");
		}
		exhibitorServerId = args.getString("exhibitorserverid");

		// The exhibitor id serves both as the key for the meeting JSON fetch and as the
		// timed-tracking id.
		this.setTimedAction("Meeting Schedule");
		this.setTimedId(exhibitorServerId);
		
		setHasOptionsMenu(true);
		// Must run after the arguments are read, because the task reads args, exhibitorServerId
		// and useActionBar.
		init();
	}
	
	private void init() {
		new InitializeMeetingScheduleTask().execute();
	}

	/**
	 * onPreExecute looks up the views on the UI thread, doInBackground builds the slots and the
	 * matching day lists, and onPostExecute binds them to the spinner; spinner position k and
	 * scheduleView.dates index k must refer to the same day.
	 */
	private class InitializeMeetingScheduleTask extends AsyncTask<Void, Void, ArrayList<Date>> {
		ArrayList<String> formattedDates;
		ScheduleView scheduleView;
		Spinner spinner;

		@Override
		public void onPreExecute() {
			scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);
			scheduleView.setBackgroundColor(Color.WHITE);
			// The static registration makes this fragment the receiver of the view's
			// eventScheduled callbacks.
			ScheduleView.addListener(MeetingScheduleFragment.this);
			spinner = (Spinner) findViewById(R.id.schdaypicker);
			if (useActionBar) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Schedule Meeting"));
			} else {
				messageCenterNav = new MessageCenterNav(MeetingScheduleFragment.this,
						parentView.findViewById(R.id.message_center_navbar),
						SyncEngine.localizeString(activity, "Schedule Meeting"),
						false);
			}			
		}			
		
		
		@Override
		protected ArrayList<Date> doInBackground (Void... params) {
			// The pattern gives weekday name, month abbreviation and day number in the event time
			// zone; the label is both the spinner text and the key that removes duplicate days.
			SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE',' MMM d");
			dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			ArrayList<Date> allDates = new ArrayList<Date>();
			formattedDates = new ArrayList<String>();
			if (args.containsKey("attendeeid")) {
				String attendeeId = args.getString("attendeeid");
				JSONObject staffMember = getAttendeeInfo(attendeeId);
				JSONArray jsonArray = staffMember.optJSONArray("meeting_slots");
				ArrayList<MeetingBlock> meetingSlots = convertToMeetingBlock(jsonArray, attendeeId);

				jsonArray = staffMember.optJSONArray("busy_slots");
				ArrayList<MeetingBlock> busySlots = convertToMeetingBlock(jsonArray, attendeeId);
				// The view receives only the free parts of the slots, but the days below come from
				// the raw meeting slots, so a day whose slots are all busy still gets an entry.
				scheduleView.setMeetingSlots(handleConflicts(meetingSlots, busySlots, attendeeId));
				Date[] startTimes = new Date[meetingSlots.size()];
				Date[] endTimes = new Date[meetingSlots.size()];
				Calendar c;
				Date start, end;
				for (int i = 0; i < meetingSlots.size(); i++) {
					c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
					start = meetingSlots.get(i).start;
					end = meetingSlots.get(i).end;
					// The calendar is moved back to midnight of the slot's day (hour and minute
					// cleared) so each day is stored once as a Date.
					c.setTime(start);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					if(start == null || end == null) { continue;}
					startTimes[i] = start;
					endTimes[i] = end;
					String startFormatted = dayFormatter.format(start);
					// allDates and formattedDates grow together, one entry per new label, so their
					// indexes stay aligned.
					if (!formattedDates.contains(startFormatted)) {
						allDates.add(c.getTime());
						formattedDates.add(startFormatted);
					}
				}
				scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
				
				// Labels are parsed back with the same formatter to sort them by time; they carry
				// no year, so the order comes from month and day only, and a ParseException counts
				// as equal.
				Collections.sort(formattedDates, new Comparator<String>() {
					public int compare(String o1, String o2) {
						int i = 0;
						try {
							i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
						} catch (ParseException e) {
						}
						return i;
					}
				});
				
				// Sorting the Dates in time order as well keeps them in the same order as the
				// sorted labels.
				Collections.sort(allDates, new Comparator<Date>() {
					public int compare(Date o1, Date o2) {
						return o1.compareTo(o2);
					}
				});
				
			} else {
				// Pooled mode: every staff member's availability is combined.
				JSONArray allStaff = getAttendeeInfo();
				ArrayList<Date> availabilityStartTimes = new ArrayList<Date>();
				ArrayList<Date> availabilityEndTimes = new ArrayList<Date>();
				JSONObject staffMember;
				ArrayList<MeetingBlock> allMeetingSlots = new ArrayList<MeetingBlock>();
				Calendar c;
				// A member whose data throws is logged and skipped, and the loop goes on with the
				// rest.
				for (int j=0; j<allStaff.length(); j++) {
					try {
						staffMember = allStaff.getJSONObject(j);

						JSONArray jsonArray = staffMember.optJSONArray("meeting_slots");
						ArrayList<MeetingBlock> meetingSlots = convertToMeetingBlock(jsonArray, staffMember.optString("attendee_id"));
						jsonArray = staffMember.optJSONArray("busy_slots");
						ArrayList<MeetingBlock> busySlots = convertToMeetingBlock(jsonArray, staffMember.optString("attendee_id"));
						// Each member's meeting slots are trimmed only by that member's own busy
						// slots before everyone's results are pooled.
						ArrayList<MeetingBlock> meetingAvailability = handleConflicts(meetingSlots, busySlots, staffMember.optString("attendee_id"));
						allMeetingSlots.addAll(meetingAvailability);
						
						Date start, end;
						for (int i = 0; i < meetingSlots.size(); i++) {
							start = meetingSlots.get(i).start;
							end = meetingSlots.get(i).end;
							c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
							c.setTime(start);
							c.set(Calendar.HOUR_OF_DAY, 0);
							if(start == null || end == null) { continue;}
							availabilityStartTimes.add(i, start);
							availabilityEndTimes.add(i, end);
							String startFormatted = dayFormatter.format(start);
							if (!formattedDates.contains(startFormatted)) {
								allDates.add(c.getTime());
								formattedDates.add(startFormatted);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Overlapping free intervals from different members become single blocks, and
				// their attendeeId is cleared, so the view shows pooled availability.
				ArrayList<MeetingBlock> mergedMeetingSlots = mergeBlocks(allMeetingSlots);
				scheduleView.setMeetingSlots(mergedMeetingSlots);
				// An empty attendee id is passed to the view in pooled mode.
				scheduleView.setAttendeeInfo(exhibitorServerId,"");
				ScheduleView.addListener(MeetingScheduleFragment.this);
				Collections.sort(formattedDates, new Comparator<String>() {
					public int compare(String o1, String o2) {
						int i = 0;
						try {
							i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
						} catch (ParseException e) {
						}
						return i;
					}
				});

				Collections.sort(allDates, new Comparator<Date>() {
					public int compare(Date o1, Date o2) {
						return o1.compareTo(o2);
					}
				});
			}
			setSelectedDay(allDates);
			return allDates;
		}
		
		@Override
		public void onPostExecute (ArrayList<Date> allDates) {
			registerForContextMenu(scheduleView);
			ArrayAdapter<String> dates = new FormattedListArrayAdapter<String>(activity,
	                android.R.layout.simple_spinner_item, formattedDates);
			// Must come before setCurrentDate below, which reads scheduleView.dates.
			scheduleView.setDates(allDates);
			dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dates);
			spinner.setOnItemSelectedListener(MeetingScheduleFragment.this);
			if (selectedDay <= 0) {
				selectedDay = 1;
			}
			spinner.setSelection(selectedDay - 1);
			// With no meeting days the view stays empty.
			if (!allDates.isEmpty()) {
				scheduleView.setCurrentDate(scheduleView.dates.get(selectedDay - 1));
			}
			helpManager.trigger("ch_tmpl_meeting_request");
		}
		
	}

	/**
	 * Linear search of the staff list by "attendee_id"; returns an empty object when nothing
	 * matches, and entries that are not JSON objects are logged and skipped.
	 */
	private JSONObject getAttendeeInfo(String attendeeId) {
		JSONArray allStaff = getAttendeeInfo();
		JSONObject staffMember;
		for (int i=0; i<allStaff.length(); i++) {
			try {
				staffMember = allStaff.getJSONObject(i);
				if (staffMember.optString("attendee_id").equals(attendeeId)) {
					return staffMember;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONObject();
	}

	/**
	 * Returns an empty array when the fetch throws, after printing the exception.
	 */
	private JSONArray getAttendeeInfo() {
		JSONArray meetingJSON = new JSONArray();
		try {
			meetingJSON = SyncEngine.getMeetingJSON(activity, exhibitorServerId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meetingJSON;
	}

	/**
	 * For each element, times are read from "start_time"/"end_time" when "start_time" is present
	 * and from "start"/"end" otherwise. Each time is tried first in slash form and then in dash
	 * form, both with a zone offset and UTC as the formatter zone. An element that is not an
	 * object or fails both forms is logged and dropped, so the result can be shorter than the
	 * input. A missing (null) array gives an empty list.
	 */
	public static ArrayList<MeetingBlock> convertToMeetingBlock(JSONArray jsonArray, String attendeeId) {
		ArrayList<MeetingBlock> convertedBlocks = new ArrayList<MeetingBlock>();
		JSONObject oneBlock;
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			Date startUTC;
			Date endUTC;

			try {
				oneBlock = jsonArray.getJSONObject(i);
				SimpleDateFormat curFormatter1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
				SimpleDateFormat curFormatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
				curFormatter1.setTimeZone(TimeZone.getTimeZone("UTC"));
				curFormatter2.setTimeZone(TimeZone.getTimeZone("UTC"));

				if(oneBlock.has("start_time")){
					try {
						startUTC = curFormatter1.parse(oneBlock.optString("start_time"));
					} catch (ParseException e) {
						startUTC = curFormatter2.parse(oneBlock.optString("start_time"));
					}
					try {
						endUTC = curFormatter1.parse(oneBlock.optString("end_time"));
					} catch (ParseException e) {
						endUTC = curFormatter2.parse(oneBlock.optString("end_time"));
					}
				} else {
					try {
						startUTC = curFormatter1.parse(oneBlock.optString("start"));
					} catch (ParseException e) {
						startUTC = curFormatter2.parse(oneBlock.optString("start"));
					}
					try {
						endUTC = curFormatter1.parse(oneBlock.optString("end"));
					} catch (ParseException e) {
						endUTC = curFormatter2.parse(oneBlock.optString("end"));
					}
				}
				MeetingBlock block = new MeetingBlock(startUTC, endUTC);
				block.attendeeId = attendeeId;
				convertedBlocks.add(block);		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return convertedBlocks;
	}

	/**
	 * Entries in either list whose attendeeId differs from the given one are ignored. Each meeting
	 * slot is treated as a window that the busy slots overlapping it cut down, one after another.
	 */
	public static ArrayList<MeetingBlock> handleConflicts(ArrayList<MeetingBlock> meetingList, ArrayList<MeetingBlock> busyList, String attendeeId) {
		ArrayList<MeetingBlock> finalSlots = new ArrayList<MeetingBlock>();
		for (MeetingBlock ms : meetingList) {
			if (!ms.attendeeId.equals(attendeeId)) continue;
			Date meetingStart = ms.start;
			Date meetingEnd = ms.end;
			
			boolean validSlot = true;
			for (MeetingBlock bs : busyList) {
				if (!bs.attendeeId.equals(attendeeId)) continue;
				Date busyStart = bs.start;
				Date busyEnd = bs.end;
				
				// Strict comparisons mean a busy slot that only touches the window, such as one
				// ending exactly at meetingStart, leaves it unchanged.
				if (busyEnd.compareTo(meetingStart) > 0 && busyStart.compareTo(meetingEnd) < 0) {
					// These slots intersect.
					if (busyStart.compareTo(meetingStart) > 0) {
						// Example: meeting 9:00–12:00 with busy 10:00–11:00 emits 9:00–10:00 and
						// continues with 11:00–12:00; busy 11:00–13:00 instead ends the window at
						// 11:00.
						if (busyStart.compareTo(meetingStart) > 0 && busyEnd.compareTo(meetingEnd) < 0) {
							// The busy slot lies inside the meeting slot.
							// So keep the meeting time up until the beginning of the busy slot,
							// but start a new slot at the end of the busy slot.
							MeetingBlock block = new MeetingBlock(meetingStart, busyStart);
							block.attendeeId = attendeeId;
							finalSlots.add(block);
							// Later busy slots are tested only against the remaining window, so
							// the result depends on the order of the busy list.
							meetingStart=busyEnd;
							continue;
						}
						// Otherwise cut the meeting slot off at the beginning of the busy slot.
						meetingEnd=busyStart;
					} else if (busyEnd.compareTo(meetingEnd) >= 0) {
						// The busy slot covers the whole meeting slot; skip this meeting altogether.
						validSlot = false;
						break;
					} else {
						meetingStart=busyEnd;
					}

				}
			}
			// The remaining window is emitted as the last piece of this meeting slot.
			if (validSlot) {
				MeetingBlock block = new MeetingBlock(meetingStart, meetingEnd);
				block.attendeeId = attendeeId;
				finalSlots.add(block);
			}
		}
		return finalSlots;
	}

	/** 
	 * mergeBlocks
	 * @param allBlocks
	 * @return - a combined list of MeetingBlocks where overlapping slots are merged. 
	 */
	private ArrayList<MeetingBlock> mergeBlocks(ArrayList<MeetingBlock> allBlocks) {
		// Only the list is new; the blocks are the caller's objects, so merging changes their
		// start, end and attendeeId in place.
		ArrayList<MeetingBlock> newBlocks = new ArrayList<MeetingBlock>();
		newBlocks.addAll(allBlocks);
		boolean intersected;
		MeetingBlock iBlock, jBlock;
		int i = 0;
		// Block i absorbs every later block that overlaps or touches it (all tests are inclusive).
		// Example: [9,10],[11,12],[10,11] first gives [9,11] by absorbing [10,11]; i is then
		// repeated because the wider block now reaches [11,12], and the result is [9,12].
		while (i < newBlocks.size() - 1) {
			intersected = false;
			iBlock = newBlocks.get(i);
			// attendeeId is cleared on every block visited; a list of one block never enters the
			// loop and keeps its id.
			iBlock.attendeeId = null;
			int j = i + 1;
			while (j < newBlocks.size()) {
				jBlock = newBlocks.get(j);
				jBlock.attendeeId = null;
				if ((iBlock.end.compareTo(jBlock.start) >= 0 && iBlock.end.compareTo(jBlock.end) <= 0)
						|| (iBlock.start.compareTo(jBlock.start) >= 0 && iBlock.start.compareTo(jBlock.end) <= 0)
						|| (jBlock.end.compareTo(iBlock.start) >= 0 && jBlock.end.compareTo(iBlock.end) <= 0)
						|| (jBlock.start.compareTo(iBlock.start) >= 0 && jBlock.start.compareTo(iBlock.end) <= 0)) {
					iBlock.start = new Date(
							Math.min(iBlock.start.getTime(), jBlock.start.getTime())
							);
					iBlock.end = new Date(
							Math.max(iBlock.end.getTime(), jBlock.end.getTime())
							);
					
					// the merged block is now covered by iBlock
					newBlocks.remove(jBlock);
					intersected = true;
					continue;
				}
				j++;
			}
			
			// if we've now extended the size of the original meeting slot, intersect loop again!
			if (!intersected) i++;
			
		}
		return newBlocks;
	}

	/**
	 * The slot times go into "start_time"/"end_time" as epoch milliseconds, and the attendee comes
	 * from the block itself; in pooled mode mergeBlocks has cleared that field.
	 */
	@Override
	public void eventScheduled(MeetingBlock meetingBlock, String exhibitorserverid, String attendeeid) {
		MeetingRequestDetailFragment meetingRequestDetailFragment = new MeetingRequestDetailFragment();    	
		Bundle args = new Bundle();
		JSONObject oneBlock = new JSONObject();
		try {
			Date startDate = meetingBlock.start;
			Date endDate = meetingBlock.end;
			oneBlock.put("start_time", startDate.getTime());
			oneBlock.put("end_time", endDate.getTime());
			args.putString("meetingjson", oneBlock.toString());
			args.putString("exhibitorserverid", exhibitorserverid);
			args.putString("attendeeid", meetingBlock.attendeeId);
			if (meetingId != null) {
				args.putString("meetingid", meetingId);
			}
			Bundle params = getArguments();
			// An existing "initialBackstackFragment" is passed on unchanged; otherwise it is the
			// index of the top back stack entry, for example 3 entries give 2 and an empty stack
			// gives 0.
			if (params.containsKey("initialBackstackFragment")) {
				args.putInt("initialBackstackFragment", params.getInt("initialBackstackFragment"));
			} else {
				FragmentManager manager = activity.getSupportFragmentManager();
				args.putInt("initialBackstackFragment", manager.getBackStackEntryCount() > 0
						? manager.getBackStackEntryCount() - 1 : manager.getBackStackEntryCount());	
			}
			meetingRequestDetailFragment.setArguments(args);
			if (useActionBar) {
				if (activity != null && activity instanceof FragmentLauncher) { 
					((PanesActivity) activity).addFragment(this, meetingRequestDetailFragment);
				}
			} else {
				// In menu mode the detail opens through the MessageCenterNav built in
				// onPreExecute.
				messageCenterNav.openInMenu(meetingRequestDetailFragment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) {
		if (onItemSelectedCount > 0) {
			ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);
			scheduleView.setCurrentDate(scheduleView.dates.get(position));
		}
		onItemSelectedCount ++;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Today and each meeting day are taken in the event time zone. Scanning from the last day
	 * back, the last index is chosen when that day is on or before today, compared by day-of-year
	 * and year separately; otherwise the first exact match found wins. With no match, the last
	 * index is used; selectedDay stores index + 1.
	 */
	private void setSelectedDay(ArrayList<Date> allDates) {
		GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		int deviceDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		int deviceYear = cal.get(Calendar.YEAR);
		Calendar c = Calendar.getInstance(FMDatabase.getTimeZone(activity));
		boolean targetReached = false;
		int meetingDayOfYear;
		int meetingYear;
		for (int i = allDates.size() - 1; i >= 0; i--) {    				 
			c.setTime(allDates.get(i));
			meetingDayOfYear = c.get(Calendar.DAY_OF_YEAR);
			meetingYear = c.get(Calendar.YEAR);
			if (i == allDates.size() - 1 && meetingDayOfYear <= deviceDayOfYear
					&& meetingYear <= deviceYear) {
				selectedDay = allDates.size();
				targetReached = true;
			} else if (meetingDayOfYear == deviceDayOfYear
					&& meetingYear == deviceYear
					&& !targetReached) {
				selectedDay = i + 1;
				targetReached = true;
			}
		}
		if (!targetReached) {
			// If not set, just set it for the last day.
			selectedDay = allDates.size();
		}
	}
}
