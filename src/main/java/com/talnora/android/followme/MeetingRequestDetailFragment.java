/*
 * Meeting request for a free block chosen on the meeting schedule. Its form is not implemented
 * here: the fragment carries its arguments "meetingjson" ({"start_time", "end_time"} in epoch
 * ms), "exhibitorserverid", "attendeeid", optional "meetingid" and "initialBackstackFragment".
 */
package com.talnora.android.followme;

public class MeetingRequestDetailFragment extends TimedFragment {
}
