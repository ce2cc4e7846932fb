package com.talnora.android.followme;

/**
 * The speakers of one speaker type (argument "speakerTypeId", a speakerTypes rowid; all speakers
 * when absent). Its own list is not implemented here: the fragment only carries its argument.
 */
public class SpeakersListFragment extends TimedFragment {
}
