package com.talnora.android.followme;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * A list of settings rows. Subclasses add the rows in populateSettings (in the order shown) and
 * hear taps on them in handleItemClick. A toggle row shows an On/Off button that calls the row's
 * listener when it is switched.
 */
public abstract class SettingsFragment extends TimedFragment {

	private final ArrayList<SettingsListItem> settings = new ArrayList<SettingsListItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setActionBarTitle(SyncEngine.localizeString(activity, "Settings"));
		settings.clear();
		populateSettings(settings);
		ListView list = new ListView(activity);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<SettingsListItem>(activity, 0, settings) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getRow(getItem(position));
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleItemClick(settings.get(position));
			}
		});
		parentView = list;
		return list;
	}

	private View getRow(final SettingsListItem item) {
		int padding = Utils.dpToPx(activity, 16);
		LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(Utils.dpToPx(activity, 48));
		row.setPadding(padding, 0, padding, 0);
		TextView title = new TextView(activity);
		title.setText(item.title);
		title.setTextSize(18);
		row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (item.isToggle) {
			ToggleButton toggle = new ToggleButton(activity);
			toggle.setTextOn(item.onText);
			toggle.setTextOff(item.offText);
			toggle.setChecked(item.checked);
			// the row stays tappable only when its button does not take the focus
			toggle.setFocusable(false);
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.checked = isChecked;
					item.listener.onCheckedChanged(buttonView, isChecked);
				}
			});
			row.addView(toggle);
		}
		return row;
	}

	/** Adds the rows to show, in order. */
	protected abstract void populateSettings(ArrayList<SettingsListItem> settings);

	/** A row was tapped. */
	protected abstract void handleItemClick(SettingsListItem selectedItem);
}
