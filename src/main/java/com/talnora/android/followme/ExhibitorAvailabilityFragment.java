package com.talnora.android.followme;

/**
 * The linked exhibitor staff member's meeting availability (settings "Set Availability"). Its
 * content is not implemented here.
 */
public class ExhibitorAvailabilityFragment extends TimedFragment {

	public ExhibitorAvailabilityFragment() {
		fragmentTag = "ExhibitorAvailabilityFragment";
	}
}
