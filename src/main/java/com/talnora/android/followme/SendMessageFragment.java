/*
 * Message to one or more friends. Its form is not implemented here: the fragment carries
 * its arguments "id" (one friend's serverId) or "ids" (ArrayList of serverIds), "message",
 * "inSidebar" and optional "initialFragmentIndex".
 */
package com.talnora.android.followme;

public class SendMessageFragment extends TimedFragment {
}
