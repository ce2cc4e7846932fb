package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

/**
 * The profile screen: MyProfileFragment with this activity's extras ("treasureHunt", "hunt",
 * "code", "sharedProfile") as its arguments. Back is offered to the fragment, which asks before
 * it drops unsaved changes.
 */
public class MyProfile extends FlexibleActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyProfileFragment fragment = new MyProfileFragment();
		fragment.setArguments(getIntent().getExtras());
		setFirstFragment(fragment);
	}
}
