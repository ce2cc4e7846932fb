package com.talnora.android.followme;

/**
 * Signs an exhibitor's staff member in to link the device to the exhibitor's account (settings
 * "Link Exhibitor Account"). Its content is not implemented here.
 */
public class ExhibitorLoginFragment extends TimedFragment {

	public ExhibitorLoginFragment() {
		fragmentTag = "ExhibitorLoginFragment";
	}
}
