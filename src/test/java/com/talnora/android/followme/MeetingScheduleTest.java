/*
 * Robolectric tests of the meeting schedule pane. A stub show server is started and synced, and
 * the home activity is built. The schedule is then opened either by link or by adding the fragment
 * directly. The tests read the day spinner's labels and selection and the free-time rows of the
 * ScheduleView, then tap a row to check the arguments of the meeting request pane it opens.
 * settle() repeatedly drains the paused executor, lays the window out and idles the main looper.
 * tearDown restores the default time zone, destroys the activity and stops the server.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.ila2015.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MeetingScheduleTest {
	/**
	 * Expected day labels and display times are worked out in this zone. The worked comments below
	 * show that times appear in Berlin time.
	 */
	private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
	private PausedExecutorService tasks;
	private ActivityController<ScreenRendererActivity> controller;
	private FragmentActivity activity;
	/**
	 * Captured when the test object is created, so tearDown can undo
	 * attendeeScheduleStartsOnToday's change to the JVM-wide default zone. Without this the change
	 * would carry over into later tests.
	 */
	private TimeZone deviceZone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The stub server has to be running before sync is called. The sync result is not checked
		// here.
		TestShow.startServer();
		TestShow.sync(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(ScreenRendererActivity.class).setup();
		activity = controller.get();
		settle();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(deviceZone);
		controller.pause().stop().destroy();
		TestShow.stopServer();
		tasks.shutdownNow();
	}

	/** Sample EX1: two staff, three days, busy inside / covering a slot, one malformed slot. */
	@Test
	public void pooledStaffScheduleFromLink() throws Exception {
		// The link names only exhibitor EX1, so the slots of both staff members are pooled into
		// one schedule.
		PanesURILauncher.launchUri(activity, Uri.parse("ila2015://meetingSchedule?exhibitor=EX1"), current());
		settle();
		Spinner days = (Spinner) activity.findViewById(R.id.schdaypicker);
		ScheduleView view = (ScheduleView) activity.findViewById(R.id.schscheduleview);
		assertEquals("[Wednesday, May 20, Thursday, May 21, Friday, May 22]", labels(days).toString());
		// The show is over: the last day is shown.
		assertEquals(2, days.getSelectedItemPosition());
		// Rows keep only digits, ':' and '-'. '11:00-1:00' is therefore a 12-hour display of 11:00
		// to 13:00.
		assertEquals("[11:00-1:00]", rows(view).toString());

		select(days, 1);
		// The middle day has no free slot, so the view has no rows.
		assertEquals("[]", rows(view).toString());
		// Working the comment below through: Berlin is UTC+2 in May. ST1's 08-12 UTC minus the
		// busy hour leaves 10:00-11:00 and 12:00-14:00 Berlin time. ST2's 11-14 UTC becomes
		// 13:00-16:00, which overlaps and merges into 12:00-16:00, shown as 12:00-4:00.
		select(days, 0);
		// ST1 08-12 minus busy 09-10, merged with ST2 11-14 (UTC; shown in Berlin time)
		assertEquals("[10:00-11:00, 12:00-4:00]", rows(view).toString());

		// Child 1 is the merged 12:00-16:00 slot. Tapping it requests a meeting for the whole
		// span.
		view.getChildAt(1).performClick();
		settle();
		Bundle args = current().getArguments();
		assertEquals(MeetingRequestDetailFragment.class, current().getClass());
		JSONObject meeting = new JSONObject(args.getString("meetingjson"));
		// 1432116000000 ms is 10:00 UTC and 1432130400000 is 14:00 UTC on the first show day. They
		// are 14400000 ms, or 4 hours, apart, matching the merged slot.
		assertEquals(1432116000000L, meeting.getLong("start_time"));
		assertEquals(1432130400000L, meeting.getLong("end_time"));
		assertEquals("EX1", args.getString("exhibitorserverid"));
		// The link named no attendee and no backstack index, so the request pane receives no
		// attendee and the index 0.
		assertNull(args.getString("attendeeid"));
		assertEquals(0, args.getInt("initialBackstackFragment"));
	}

	/** One staff member in the message-center menu; the device clock runs in another zone. */
	@Test
	public void attendeeScheduleStartsOnToday() throws Exception {
		// The default zone is moved away from Berlin, so any use of the device zone when grouping
		// slots into days would change the results.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		Calendar c = Calendar.getInstance(BERLIN);
		// first is the offset from today to the first of three consecutive Berlin days. It is -1
		// on most days, which puts today in the middle. It is 0 on the first day of the year and
		// -2 on the last, so all three days stay within the current year.
		int first = c.get(Calendar.DAY_OF_YEAR) == 1 ? 0
				: c.get(Calendar.DAY_OF_YEAR) == c.getActualMaximum(Calendar.DAY_OF_YEAR) ? -2 : -1;
		String[] day = new String[3];
		String[] label = new String[3];
		// format() gives the yyyy pattern UTC, for dates inside the JSON, and the label pattern
		// Berlin, matching the spinner.
		SimpleDateFormat ymd = format("yyyy/MM/dd");
		SimpleDateFormat dayLabel = format("EEEE',' MMM d");
		c.add(Calendar.DAY_OF_YEAR, first);
		for (int i = 0; i < 3; i++, c.add(Calendar.DAY_OF_YEAR, 1)) {
			day[i] = ymd.format(c.getTime());
			label[i] = dayLabel.format(c.getTime());
		}
		// Days out of order; today's slot 13-15 UTC with busy 12:30-13:30.
		String json = "[{'attendee_id':'A1','meeting_slots':[" + slot(day[2], "10") + "," + slot(day[0], "10") + ","
				+ "{'start_time':'" + day[1] + " 13:00:00 +0000','end_time':'" + day[1] + " 15:00:00 +0000'}],"
				+ "'busy_slots':[{'start':'" + day[1] + " 12:30:00 +0000','end':'" + day[1] + " 13:30:00 +0000'}]}]";
		// Single quotes keep the Java literal readable and are swapped for double quotes to give
		// valid JSON. Trimming the busy half hour off the slot on day[1] leaves 13:30-15:00 UTC.
		// The file goes into the stub server's show directory under the EXT exhibitor's name.
		Files.write(new File(TestShow.showDir, "ila2015/meetings/EXT.json").toPath(), json.replace('\'', '"').getBytes("UTF-8"));

		// The fragment is built directly, not by link, so that attendeeid, menuFragment and a
		// nonzero initialBackstackFragment can be supplied.
		MeetingScheduleFragment schedule = new MeetingScheduleFragment();
		Bundle args = new Bundle();
		args.putString("exhibitorserverid", "EXT");
		args.putString("attendeeid", "A1");
		args.putBoolean("menuFragment", true);
		args.putInt("initialBackstackFragment", 5);
		schedule.setArguments(args);
		((PanesActivity) activity).addFragment(current(), schedule);
		settle();

		Spinner days = (Spinner) activity.findViewById(R.id.schdaypicker);
		ScheduleView view = (ScheduleView) activity.findViewById(R.id.schscheduleview);
		assertEquals("[" + label[0] + ", " + label[1] + ", " + label[2] + "]", labels(days).toString());
		// The selected position is today's index, -first, which is 1 on most days.
		assertEquals(-first, days.getSelectedItemPosition());
		select(days, 1);
		// hm turns the UTC expectation into Berlin h:mm, so the check holds whatever Berlin's
		// offset is that day. For example, 13:30 UTC in summer shows as 3:30.
		assertEquals("[" + hm(day[1] + " 13:30") + "-" + hm(day[1] + " 15:00") + "]", rows(view).toString());
		// With menuFragment set, the message-center navbar is visible and holds a single Schedule
		// Meeting text.
		View navbar = activity.findViewById(R.id.message_center_navbar);
		assertEquals(View.VISIBLE, navbar.getVisibility());
		assertEquals("[Schedule Meeting]", texts(navbar).toString());

		view.getChildAt(0).performClick();
		settle();
		args = current().getArguments();
		assertEquals(MeetingRequestDetailFragment.class, current().getClass());
		assertEquals("A1", args.getString("attendeeid"));
		// The backstack index 5 from the fragment's arguments is passed on to the request pane.
		assertEquals(5, args.getInt("initialBackstackFragment"));
		// ymd parses the date as midnight UTC. Adding 13 hours and 30 minutes gives the start of
		// the trimmed slot.
		assertEquals(ymd.parse(day[1]).getTime() + 13 * 3600000L + 1800000L,
				new JSONObject(args.getString("meetingjson")).getLong("start_time"));
	}

	/** A member without busy slots (alone and pooled), an unknown member, an exhibitor without meetings. */
	@Test
	public void scheduleWithoutBusySlotsOrMeetings() throws Exception {
		// EXB's one slot uses start/end keys instead of start_time/end_time and has no busy_slots
		// key. Its 08-09 UTC shows as 10:00-11:00 in Berlin.
		Files.write(new File(TestShow.showDir, "ila2015/meetings/EXB.json").toPath(), ("[{\"attendee_id\":\"B1\",\"meeting_slots\":["
				+ "{\"start\":\"2015/05/20 08:00:00 +0000\",\"end\":\"2015/05/20 09:00:00 +0000\"}]}]").getBytes("UTF-8"));
		// The cases, in order, are member B1 alone, all of EXB pooled, the unknown member B2, and
		// EX9, for which no file is written here. The first two expect one day with one row, and
		// the last two expect no days and no rows.
		String[] links = {"EXB&attendee=B1", "EXB", "EXB&attendee=B2", "EX9"};
		for (int i = 0; i < links.length; i++) {
			PanesURILauncher.launchUri(activity, Uri.parse("ila2015://meetingSchedule?exhibitor=" + links[i]), current());
			settle();
			Spinner days = (Spinner) activity.findViewById(R.id.schdaypicker);
			assertEquals(i < 2 ? 1 : 0, days.getAdapter().getCount());
			assertEquals(i < 2 ? "[10:00-11:00]" : "[]", rows((ScheduleView) activity.findViewById(R.id.schscheduleview)).toString());
		}
	}

	private static String slot(String day, String hour) {
		// Builds a half-hour slot from hour:00 to hour:30 UTC on the given day, in single-quoted
		// JSON that the caller converts before writing.
		return "{'start_time':'" + day + " " + hour + ":00:00 +0000','end_time':'" + day + " " + hour + ":30:00 +0000'}";
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		// Patterns that start with yyyy read or write UTC timestamps. Every other pattern formats
		// in Berlin time, like the screen.
		f.setTimeZone(pattern.startsWith("yyyy") ? TimeZone.getTimeZone("UTC") : BERLIN);
		return f;
	}

	/** "yyyy/MM/dd HH:mm" (UTC) as h:mm in Berlin. */
	private static String hm(String utc) throws Exception {
		SimpleDateFormat in = format("yyyy/MM/dd HH:mm");
		SimpleDateFormat out = format("h:mm");
		// For example, '2015/05/20 13:30' parses as 13:30 UTC and prints as 3:30 with Berlin at
		// UTC+2.
		return out.format(in.parse(utc));
	}

	private Fragment current() {
		// Returns the content-pane fragment at the time of the call. Callers read it again after
		// each navigation.
		return activity.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
	}

	private void select(Spinner spinner, int position) {
		// The settle lets the selection's listener and any loading it posts finish before the rows
		// are read.
		spinner.setSelection(position);
		settle();
	}

	private static List<String> labels(Spinner spinner) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			result.add(String.valueOf(spinner.getItemAtPosition(i)));
		}
		return result;
	}

	/** Row texts with only digits, ':' and '-' kept (12/24-hour marks dropped). */
	private static List<String> rows(ScheduleView view) {
		List<String> result = new ArrayList<String>();
		for (String text : texts(view)) {
			// For example, '10:00 AM - 11:00 AM' becomes '10:00-11:00'.
			result.add(text.replaceAll("[^0-9:-]", ""));
		}
		return result;
	}

	private static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		// Every child must be a TextView; any other child throws ClassCastException.
		android.view.ViewGroup group = (android.view.ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			result.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return result;
	}

	private void settle() {
		// Five rounds are used because a finished task or a layout pass can queue more work. Each
		// round runs the queued tasks, then measures and lays out the window at exactly 480x800,
		// then runs the main-looper messages. Five is a fixed bound, not a check that all work has
		// stopped.
		for (int i = 0; i < 5; i++) {
			tasks.runAll();
			View root = activity.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
