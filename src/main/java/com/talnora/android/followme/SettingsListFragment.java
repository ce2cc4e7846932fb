/*
 * Builds the app's settings menu and carries out the action for whichever row is tapped.
 * populateSettings fills the list from feature flags, device traits, stored preferences and
 * developer mode. Toggle rows write their new state to the "Prefs" shared preferences the moment
 * they flip. handleItemClick finds the action by matching the tapped row's title against the same
 * localized captions used to build the rows, so both methods must use identical caption keys.
 * Several actions first wait for a connectivity check, and badge linking calls a web endpoint on a
 * background task before clearing user assets and resyncing.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.ila2015.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited activity field being set before populateSettings or handleItemClick run,
 * since nearly every step reads feature flags, strings and preferences through it.
 */
public class SettingsListFragment extends SettingsFragment {

	public static final String TAG = "SettingsListFragment";
	
	/**
	 * fragmentTag and leftPaneFragment are not declared here, so they come from SettingsFragment;
	 * they are set on every construction before the fragment is attached.
	 */
	public SettingsListFragment() {
		super();
		fragmentTag = "SettingsListFragment";
		leftPaneFragment = false;
	}
	
	@Override
	protected void populateSettings(ArrayList<SettingsListItem> mSettings) {
		if (SyncEngine.isFeatureEnabled(activity, "onlineProfile", false)) {
			SettingsListItem loginLogOut = new SettingsListItem(
					SyncEngine.localizeString(activity, "Online Profile Login"));
			mSettings.add(loginLogOut);
		}
		if(SyncEngine.isFeatureEnabled(activity, "leadsAllowBadgeLink", false)){
			SettingsListItem linkBadge = new SettingsListItem(
					SyncEngine.localizeString(activity, "Link My Badge"));
			mSettings.add(linkBadge);
		}
		if(SyncEngine.isFeatureEnabled(activity, "myProfile", true)){
			SettingsListItem myProfile = new SettingsListItem(
					SyncEngine.localizeString(activity, "MyProfile"));
			mSettings.add(myProfile);
		}
		// Invite and Email All Notes have no condition and appear in every build of the list.
		SettingsListItem inviteYourFriends = new SettingsListItem(
				SyncEngine.localizeString(activity, "Invite your Friends"));
		mSettings.add(inviteYourFriends);
		SettingsListItem emailAllNotes = new SettingsListItem(
				SyncEngine.localizeString(activity, "Email All Notes"));
		mSettings.add(emailAllNotes);
		if(SyncEngine.isFeatureEnabled(activity, "linkExhibitorAccount", false)){
			SettingsListItem linkExhibitorAccount = new SettingsListItem(
					SyncEngine.localizeString(activity, "Link Exhibitor Account"));
			mSettings.add(linkExhibitorAccount);
		}
		if(SyncEngine.isFeatureEnabled(activity, "multidevicesync", false)){
			SettingsListItem multiDeviceSync = new SettingsListItem(
					SyncEngine.localizeString(activity, "Multi Device Sync"));
			mSettings.add(multiDeviceSync);
		}
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
		// Set Availability needs four things: a stored linkedStaffId, a non-empty value for it,
		// the exhibitorMeetings feature, and the exhibitorModuleMeetings module not being locked.
		// An empty stored id hides the row just as a missing one does.
		if (prefs.contains("linkedStaffId") && prefs.getString("linkedStaffId", "").length()>0 && SyncEngine.isFeatureEnabled(activity, "exhibitorMeetings", false) && !SyncEngine.isFeatureLocked(activity, "exhibitorModuleMeetings", true) ) {
			SettingsListItem setAvailability = new SettingsListItem(
					SyncEngine.localizeString(activity, "Set Availability"));
			mSettings.add(setAvailability);
		}
		if(SyncEngine.isFeatureEnabled(activity, "languageSelector", false)){
			SettingsListItem languageSelector = new SettingsListItem(
					SyncEngine.localizeString(activity, "Select Language"));
			mSettings.add(languageSelector);
		}
		if (SyncEngine.isExhibitorDevice(activity)) {
			SettingsListItem exhibitor = new SettingsListItem(
					SyncEngine.localizeString(activity, "Lead Scanner Settings"));
			mSettings.add(exhibitor);
		}
		
		
		SettingsListItem emailSupport = new SettingsListItem(
				SyncEngine.localizeString(activity, "Send Backup to Support"));
		mSettings.add(emailSupport);
		
		SettingsListItem privacyPolicy = new SettingsListItem(
				SyncEngine.localizeString(activity, "PrivacyPolicy"));
		mSettings.add(privacyPolicy);
		
		// Developer-only tools
		if (SyncEngine.isDevMode(activity)) {
			// Developer rows use literal captions rather than localized ones, and handleItemClick
			// compares against these same literals, so renaming one means changing both places.
			SettingsListItem customURI = new SettingsListItem("Custom URI");
			mSettings.add(customURI);
			SettingsListItem customCaptions = new SettingsListItem(
					"Custom Captions");
			mSettings.add(customCaptions);
			
			if (IBeaconManger.hasBeacons(activity)) {
				SettingsListItem iBeaconDebugScreen = new SettingsListItem(
						"Beacon Debug Screen");
				mSettings.add(iBeaconDebugScreen);
			}
			  // Reset Contextual Help is localized even though only developers see it, and its
			  // click branch localizes the same key.
			  SettingsListItem resetHelp = new SettingsListItem(
	                    SyncEngine.localizeString(activity, "Reset Contextual Help"));
			  mSettings.add(resetHelp);
		}

		// Every toggle row below shares these two labels, so they are looked up once.
		final String offText = SyncEngine.localizeString(activity, "Off");
		final String onText = SyncEngine.localizeString(activity, "On");
		
		if (Utils.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			if (SyncEngine.isFeatureEnabled(activity, "mapsAllowDropNotes", true)) {
				// The toggle constructor takes the title, a flag marking it as a switch, the on
				// and off labels, the initial checked state and a change listener. The initial
				// state reads showNotesOnMaps with a default of true, so the switch shows on until
				// the user first turns it off.
				mSettings.add(new SettingsListItem(SyncEngine.localizeString(activity, 
						"Show Notes on Maps"), true, onText, offText,
				        ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE)
				        .getBoolean("showNotesOnMaps", true), 
				        new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
				        		SharedPreferences prefs = ShellUtils
				        				.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
				        		// commit writes synchronously on the UI thread, so the new value
				        		// is stored before the listener returns and is seen by the next
				        		// read.
				        		prefs.edit().putBoolean("showNotesOnMaps", isChecked).commit();
							}
				        }));
			}
			if (SyncEngine.isFeatureEnabled(activity, "calendarsync", false)) {
				mSettings.add(new SettingsListItem(SyncEngine.localizeString(activity, 
						"Export All Events to Calendar"), true, onText, offText,
				        ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE)
				        .getBoolean("exportEventsToCalendar", false), 
				        new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
				        		SharedPreferences prefs = ShellUtils
				        				.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
				        		// Calendar export defaults to false when the key has never been
				        		// stored, unlike the map notes toggle.
				        		prefs.edit().putBoolean("exportEventsToCalendar", isChecked).commit();
							}
				        }));
			}
		}
		
		IBeaconManger.hasBeacons(activity);
		IBeaconManger.isBluetoothEnabled();
		IBeaconManger.getIncompatibilityReason(activity);
		SyncEngine.isFeatureEnabled(activity, "ibeaconProximityAlertsDisableable", false);
		
		// The proximity switch appears only when beacons exist, Bluetooth is on, and no
		// incompatibility reason is reported (null).
		if (IBeaconManger.hasBeacons(activity) && IBeaconManger.isBluetoothEnabled() && IBeaconManger.getIncompatibilityReason(activity) == null) {
			mSettings.add(new SettingsListItem(SyncEngine.localizeString(activity, 
					"Proximity Notifications"), true, onText, offText,
			        ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE)
			        .getBoolean("proximityAlertsEnabled", true), 
			        new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
			        		SharedPreferences prefs = ShellUtils
			        				.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			        		prefs.edit().putBoolean("proximityAlertsEnabled", isChecked).commit();
			        		// Besides storing the preference, flipping the switch starts or stops
			        		// beacon monitoring right away, so the stored flag and the running
			        		// monitor stay in step.
			        		if (isChecked) {
								FMApplication.startMonitoringBeacons(activity);
			        		} else {
								FMApplication.stopMonitoringBeacons(activity);
			        		}
						}
			        }));
		}
		// Exit to show list is offered only when slug returns a non-empty string. The caption key
		// ExitToShell falls back to the given English text.
		if(SyncEngine.slug(activity).length() > 0){
			SettingsListItem exitToShell = new SettingsListItem(
					SyncEngine.localizeString(activity, "ExitToShell", "Exit to show list"));
			mSettings.add(exitToShell);
		}
		// Tablet Mode needs both multi-pane to be allowed and the device to be a tablet.
		if (Utils.isMultiPaneAllowed(activity) && Utils.isTablet(activity)) {
			SettingsListItem tabletMode = new SettingsListItem(
					SyncEngine.localizeString(activity, "Tablet Mode"), true, onText, offText,
			        ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE)
			        .getBoolean("multiPane", false), 
					new CompoundButton.OnCheckedChangeListener() {
	
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
								prefs.edit().putBoolean("multiPane", isChecked).commit();
								// Restarts the hosting activity with its own intent so the layout
								// is rebuilt under the new multiPane value. The old instance is
								// finished before the new one is started.
								Intent i = activity.getIntent();
								activity.finish();
								activity.startActivity(i);
							}
					});
			mSettings.add(tabletMode);
		}
		
	}
	
	@Override
	protected void handleItemClick(SettingsListItem selectedItem) {
		String caption = selectedItem.title;
		
    	if(caption.equals(SyncEngine.localizeString(activity, "Online Profile Login"))){
    		Utils.onlineProfileLogin(activity, this);
		} else if(caption.equals(SyncEngine.localizeString(activity, "MyProfile"))) {
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://myProfile"), this);
		} else if(caption.equals(SyncEngine.localizeString(activity, "Invite your Friends"))) {
			inviteYourFriends();
		} else if(caption.equals(SyncEngine.localizeString(activity, "Email All Notes"))){
			Utils.emailShowNotes(activity);
		} else if(caption.equals(SyncEngine.localizeString(activity, "Link My Badge"))){
			// The badge dialog is built only after the connectivity check reports a connection, so
			// an offline tap shows nothing from this branch.
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
				@Override
				public void onConnectionEstablished() {
					final Context ctx = activity;
					LayoutInflater factory = LayoutInflater.from(ctx);
					// Reuses the account-link layout: its email field takes the badge number and
					// its password field takes the last name, as the new hints show.
					final View textEntryView = factory.inflate(
							R.layout.link_account_dialog, null);
					TextView helpField = (TextView) textEntryView
							.findViewById(R.id.online_profile_help);
					helpField
							.setText(SyncEngine.localizeString(ctx,
									"linkBadgeExplaination",
									"This allows you to link your show badge to this device."));
					final EditText email = (EditText) textEntryView
							.findViewById(R.id.email_address);
					email.setHint(SyncEngine.localizeString(ctx, "Badge Number"));
					final EditText password = (EditText) textEntryView
							.findViewById(R.id.password);
					password.setHint(SyncEngine.localizeString(ctx, "Last Name"));
					final EditText emailAddressField = (EditText) textEntryView
							.findViewById(R.id.email_address);
					final EditText passwordField = (EditText) textEntryView
							.findViewById(R.id.password);
					new AlertDialog.Builder(ctx)
							.setTitle(
									SyncEngine.localizeString(ctx,
											"Link Account"))
							.setView(textEntryView)
							.setPositiveButton(
									SyncEngine
											.localizeString(ctx, "Link"),
									new DialogInterface.OnClickListener() {
	
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
	
											final String badgeNumber = emailAddressField
													.getText().toString();
											final String lastName = passwordField
													.getText().toString();
											
											// Query values are passed through Uri.encode, so for
											// example a last name "Van Dyke" is sent as
											// "Van%20Dyke". The device id and install id are added
											// unencoded.
											String url = "https://m.appmaker.example/"+SyncEngine.abbreviation(activity)
													+ "/android/linkBadge?device_id=" + SyncEngine.getDeviceId(activity) 
													+"&install_id="+Installation.id(ctx)+
													"&badge=" + Uri.encode(badgeNumber)+
													"&lastname=" + Uri.encode(lastName);
	
											new AsyncTask<String, Void, Boolean>() {
												@Override
												protected Boolean doInBackground(String... urls) {
													boolean error = true;
													HttpURLConnection connection = null;
													BufferedReader reader = null;
													try {
														connection = (HttpURLConnection) new URL(urls[0])
																.openConnection();
														// Allows up to 30 seconds to connect and 60 seconds
														// to read before the request fails as an error.
														connection.setConnectTimeout(30000);
														connection.setReadTimeout(60000);
														connection.setRequestMethod("GET");
														connection.addRequestProperty("Content-Type", "application/json");
														connection.setDoInput(true);
														connection.connect();
														StringBuilder b = new StringBuilder();
		
														reader = new BufferedReader(
																new InputStreamReader(
																		connection.getInputStream(),
																		"UTF-8"));
														// Reads the whole body line by line, adding a
														// newline after each, before parsing it as a single
														// JSON object.
														for (String oneLine = reader
																.readLine(); oneLine != null; oneLine = reader
																.readLine()) {
															b.append(oneLine).append('\n');
														}
	
														JSONObject creds = new JSONObject(
																b.toString());
														error = creds.optBoolean(
																"error", true);
													} catch (Exception e) {
													} finally {
														// Runs whether or not the request succeeded, closing
														// the reader and then dropping the connection. A
														// failure while closing is ignored so the result can
														// still be returned.
														try {
															if (reader != null) reader.close();
														} catch (IOException e) {
														}
														if (connection != null) connection.disconnect();
													}
													return error;
												}

												@Override
												protected void onPostExecute(Boolean error) {
	
													// Runs on the UI thread. On success it stores the
													// badge number as BadgeId in FM_Profile, deletes the
													// user's asset rows, then forces a sync and opens
													// the Assets screen only once the sync reports done.
													if (!error) {
														SharedPreferences myPrefs = ShellUtils
																.getSharedPreferences(
																		ctx,
																		"FM_Profile",
																		Context.MODE_PRIVATE);
														SharedPreferences.Editor prefsEditor = myPrefs
																.edit();
														prefsEditor.putString(
																"BadgeId",
																badgeNumber);
														prefsEditor.commit();
												
														// WHERE 1 matches every row, so the whole userAssets
														// table is emptied before the sync fetches assets
														// for the newly linked badge.
														UserDatabase.getDatabase(activity)
						                        		.execSQL("DELETE FROM userAssets WHERE 1");
												
														SyncEngine.sync(activity, new SyncEngine.Delegate(){
					                                		public void syncDone() {
					                                			SettingsListFragment.this.startActivity(new Intent(activity, Assets.class));
					                                		}
					                                    }, true);
													} else {
														// The error flag covers both a rejected badge and a
														// failed request. The mismatch dialog is shown only
														// after a fresh connectivity check succeeds.
														ConnectivityCheck.isConnected(ctx,new ConnectivityCheck.ConnectivityDeterminedListener() {
																	@Override
																	public void onConnectionEstablished() {
																		new AlertDialog.Builder(
																				activity)
																				.setTitle(
																						SyncEngine
																								.localizeString(
																										ctx,
																										"Error"))
																				.setMessage(
																						SyncEngine
																								.localizeString(
																										ctx,
																										"invalidBadgeMessage",
																										"The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."))
																				.setNegativeButton(
																						SyncEngine.localizeString(
																								ctx,
																								"OK"),
																								null)
																				.create()
																				.show();
																	}
																});
													}
												}
											}.execute(url);
	
										}
	
									})
							.setNegativeButton(
									SyncEngine.localizeString(ctx, "Cancel"),
									null).create().show();
				}
			});
		} else if(caption.equals(SyncEngine.localizeString(activity, "Link Exhibitor Account"))) {
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
				@Override
				public void onConnectionEstablished() {
					// Opens the exhibitor login fragment beside this one, but only when the
					// hosting activity is a FragmentLauncher. Otherwise the tap has no effect.
					if (activity != null
					        && activity instanceof FragmentLauncher) {
						((PanesActivity) activity).addFragment(
								SettingsListFragment.this,
								new ExhibitorLoginFragment());
					}
				}
			});
		} else if(caption.equals(SyncEngine.localizeString(activity, "Multi Device Sync"))) {
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
				@Override
				public void onConnectionEstablished() {
					// Multi-device sync is reached through the app's own URI scheme, which is
					// launched only after connectivity is confirmed.
					PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://multiDeviceSync"), SettingsListFragment.this);
				}
			});
		} else if(caption.equals(SyncEngine.localizeString(activity, "Set Availability"))) {
			// Set Availability opens its fragment directly, without a connectivity check.
			addFragment(new ExhibitorAvailabilityFragment());
		} else if(caption.equals(SyncEngine.localizeString(activity, "Select Language"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Select Language"));
			
			// Builds two parallel lists, display names and locale codes, where index i in one
			// matches index i in the other. Codes are deduplicated in this order: full_locales,
			// then locales, then the languageSelectorLanguages feature map. For example,
			// full_locales holding en and locales holding en and fr gives English then French. Any
			// failure while reading the show record or locales prints the trace and no dialog is
			// shown.
			try {
				JSONObject languageSelectorLanguages = SyncEngine.getShowRecord(activity).optJSONObject("features").optJSONObject("languageSelectorLanguages");
				JSONArray fullLocales = SyncEngine.getShowRecord(activity).optJSONArray("full_locales");
				JSONArray partialLocales = SyncEngine.getShowRecord(activity).optJSONArray("locales");
				ArrayList<String> languages = new ArrayList<String>();
				final ArrayList<String> languageCodes = new ArrayList<String>();
				
				for (int i = 0; i < fullLocales.length(); i++) {
					JSONObject oneLocale = fullLocales.getJSONObject(i);
					if (!languageCodes.contains(oneLocale.getString("code"))) {
						languages.add(oneLocale.getString("name"));
						languageCodes.add(oneLocale.getString("code"));
					}
				}
				
				for (int i = 0; i < partialLocales.length(); i++) {
					JSONObject oneLocale = partialLocales.getJSONObject(i);
					if (!languageCodes.contains(oneLocale.getString("code"))) {
						languages.add(oneLocale.getString("name"));
						languageCodes.add(oneLocale.getString("code"));
					}
				}
				
				try {
					// The feature map is keyed by display name, with the code as the value, which
					// is the reverse of the locale arrays' name/code objects. A failure here is
					// caught on its own, so the locales already gathered are still offered.
					Iterator<String> keyIterator = languageSelectorLanguages.keys();
					for (int i = 0; keyIterator.hasNext(); i++) {
						String key = keyIterator.next();
						String code = languageSelectorLanguages.optString(key);
						if (!languageCodes.contains(code)) {
							languages.add(key);
							languageCodes.add(code);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String[] languageNames = new String[languages.size()];
				languages.toArray(languageNames);
				builder.setItems(languageNames, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialogInterface, int id) {
				        // id is the position of the tapped row, which indexes the code list built
				        // in step with the names.
				        String languageCode = languageCodes.get(id);
				        if (languageCode != null) {
							SharedPreferences.Editor editor = ShellUtils
									.getSharedPreferences(activity,
											"FM_Profile",
											Context.MODE_PRIVATE)
									.edit();
							// Stores the full code under Prefs "language" and its part before the
							// first hyphen under FM_Profile "language_code", so "pt-BR" gives
							// "pt". A code of just "-" splits to an empty array, and the whole
							// code is stored instead.
							ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putString("language",
									languageCode).commit();
							String[] separated = languageCode.split("-");
							if (separated.length > 0) {
								editor.putString("language_code",
										separated[0]);
							} else {
								editor.putString("language_code",
										languageCode);
							}
							// Marks the profile as edited and pushes it in the background, then
							// reopens the dashboard with CLEAR_TOP and finishes this activity so
							// screens are rebuilt under the chosen language.
							editor.putBoolean("profile_edited", true);
							editor.commit();
							
							SyncEngine.backgroundUpdateUserInformation(activity, null);
							Intent i = new Intent(activity,
									ScreenRendererActivity.class);
							i.putExtra("name", "dashboard");
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							activity.finish();
				        }
				    }
				});
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		} else if(caption.equals(SyncEngine.localizeString(activity, "PrivacyPolicy"))) {
			PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://privacyPolicy"), this);
		} else if(caption.equals(SyncEngine.localizeString(activity,
				"Lead Scanner Settings"))) {
			Leads.showScannerSettings(activity);	
		} else if(caption.equals(SyncEngine.localizeString(activity,
				"ExitToShell", "Exit to show list"))){
			// Uses the static helper below, so the same exit path is available to callers outside
			// this fragment.
			deactivateShowAndLaunchShell(activity);
		} else if (caption.equals("Custom URI")) {
			launchCustomUri();
		} else if (caption.equals("Custom Captions")){
			launchCustomCaptionTool();
		} else if (caption.equals(SyncEngine
				.localizeString(activity, "Send Backup to Support"))) {
			// The backup is sent through the app's URI scheme using FMUriLauncher rather than the
			// panes launcher used by the other URI rows.
			FMUriLauncher.launchUri(activity,
					Uri.parse(SyncEngine.urlscheme(activity)
							+ "://emergencyBackup"));
		} else if (caption.equals("Beacon Debug Screen")) {
			// Checks run in a fixed order: API level, then Bluetooth LE hardware, then Bluetooth
			// switched on. Each failure shows its own alert instead of opening the debug screen.
			if (IBeaconManger.beaconApiLevelCheck()) {
				if (IBeaconManger.hasBluetoothLE(activity)) {
					if (IBeaconManger.isBluetoothEnabled()) {
						Intent i = new Intent(activity, BeaconDebugScreen.class);
						startActivity(i);
					} else {
						Utils.showSimpleAlertDialog(activity, "Uh oh :(",
								"Bluetooth not enabled", "Ok");
					}
				} else {
					Utils.showSimpleAlertDialog(activity, "Uh oh :(",
							"Sorry, Bluetooth LE required.", "Ok");
				}
			} else {
				Utils.showSimpleAlertDialog(activity, "Uh oh :(", "Sorry, sdk level 18 required. You're on " + android.os.Build.VERSION.SDK_INT + ". Sucks to be you.", "Ok");
			}
		} else if (caption.equals(SyncEngine.localizeString(activity,
                "Reset Contextual Help"))) {
			// Clears contextual help state through HelpManager, then confirms to the user with
			// localized text.
			Log.d("DEBUG", "Resetting contextual help");		
            HelpManager.resetContextualHelp(activity);
            Utils.showSimpleAlertDialog(activity, 
                            SyncEngine.localizeString(activity, "Reset Contextual Help"), 
                            SyncEngine.localizeString(activity,
                                            "Contextual Help has been reset."), 
                                            SyncEngine.localizeString(activity,"OK"));
	    }
	}
    
    /**
     * Opens an email chooser with an invite. If no app takes a mailto: link, it explains instead
     * that an email account is needed.
     */
    private void inviteYourFriends() {
    	// Logs the tap before checking for a mail app, so taps are recorded even when no invite
    	// can be sent.
    	UserDatabase.logAction(activity, "Tapped Invite Friends Button");
    	
		// Asks the package manager whether any app handles a mailto: send. If none does, the
		// explanation dialog is shown instead of an empty chooser.
		if (new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).resolveActivity(activity.getPackageManager()) != null) {

			SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);

			// The link path uses the show slug when it is non-empty and otherwise falls back to
			// the abbreviation.
			String linkPath = (SyncEngine.slug(activity) != null && SyncEngine.slug(activity).length() > 0) ? SyncEngine.slug(activity) : SyncEngine.abbreviation(activity);
			String body = SyncEngine.localizeString(activity, "inviteFriendsEmailBodyNew",
					"I'm using the mobile app for %@ and think you'd like it too.  Here is a link: <br>http://m.appmaker.example/%@" +
					"<br><br>%@ %@");
			// Each replaceFirst fills the next %@ in order: show name, link path, first name, last
			// name. A missing profile name becomes an empty string. If a localized template has
			// fewer placeholders, the remaining values are dropped.
			body = body.replaceFirst("%@", SyncEngine.getShowName(activity)).replaceFirst("%@", linkPath).replaceFirst("%@", profilePrefs.getString(MyProfileFragment.FNAME, "")).replaceFirst("%@", profilePrefs.getString(MyProfileFragment.LNAME, ""));

			String subject = SyncEngine.localizeString(activity, "inviteFriendsEmailSubjectNew", "Check out the app for %@");
			subject = subject.replaceFirst("%@", SyncEngine.getShowName(activity));
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Html.fromHtml turns the <br> tags in the template into line breaks, so the email
			// text arrives already formatted.
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			startActivity(Intent.createChooser(i, "Email:"));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Email Account Needed"));
			builder.setMessage(
					SyncEngine.localizeString(activity, "inviteFriendsNoEmailMessage", "You need an email account configured on your device to invite your friends."));
			builder.setPositiveButton(SyncEngine
					.localizeString(activity, "OK"),
					new DialogInterface.OnClickListener() {
						// Left empty on purpose; the button only needs to close the dialog.
						public void onClick(DialogInterface dialog, int id) {
							// Nothing to do; the dialog just closes.
						}
					});
			builder.setCancelable(true);
			builder.show();
		}
	}
    
    /**
     * Reopens the dashboard with CLEAR_TOP and finishes the current activity, using the same
     * restart steps as the language change.
     */
    private void universalToggled() {
		Intent sr = new Intent(activity, ScreenRendererActivity.class);
		sr.putExtra("name", "dashboard");
		sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		activity.startActivity(sr);
		activity.finish();
    }
    
	/**
	 * Reuses the unlock dialog layout: its username field takes the URI and the unlock code field
	 * is hidden. The field is prefilled with the app's scheme and "://", with the cursor placed at
	 * the end so only the path needs typing.
	 */
	private void launchCustomUri() {
		LayoutInflater factory = LayoutInflater.from(activity);
		final View textEntryView = factory.inflate(R.layout.unlock_dialog, null);
		TextView helpField = (TextView) textEntryView
				.findViewById(android.R.id.text1);
		helpField.setText("Enter a Uri to launch");
		final EditText uriField = (EditText) textEntryView
				.findViewById(R.id.username);
		uriField.setHint("Uri");
		// Clears any text transformation on the field so the typed URI is shown exactly as
		// entered.
		uriField.setTransformationMethod(null);
		String text = SyncEngine.urlscheme(activity) + "://";
		uriField.setText(text);
		uriField.setSelection(text.length());
		final EditText unlockCode = (EditText) textEntryView
				.findViewById(R.id.unlock_code);
		unlockCode.setVisibility(View.GONE);
		new AlertDialog.Builder(activity)
				.setTitle("URI")
				.setView(textEntryView)
				.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Whatever text is in the field is parsed as-is and opened through the
							// panes launcher relative to this fragment.
							PanesURILauncher.launchUri(activity, Uri.parse(uriField
									.getText().toString()), SettingsListFragment.this);
						}
					}).create().show();
	}

	/**
	 * Developer tool that shows what a key localizes to: entering a key displays the key, then the
	 * string localizeString returns for it, in a second dialog.
	 */
	private void launchCustomCaptionTool(){
		LayoutInflater factory = LayoutInflater.from(activity);
		final View textEntryView = factory.inflate(
				R.layout.unlock_dialog, null);
		TextView helpField = (TextView) textEntryView
				.findViewById(android.R.id.text1);
		helpField
				.setText("Enter any text to view its captioning");
		final EditText captionKeyField = (EditText) textEntryView
				.findViewById(R.id.username);
		captionKeyField.setHint("String");
		final EditText unlockCode = (EditText) textEntryView
				.findViewById(R.id.unlock_code);
		unlockCode.setVisibility(View.GONE);
		new AlertDialog.Builder(activity)
				.setTitle("Custom Captions")
				.setView(textEntryView)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								AlertDialog.Builder captionResult = new AlertDialog.Builder(
										activity);
								captionResult.setTitle(SyncEngine.localizeString(
										activity, "Custom Captions"));
								captionResult
										.setMessage(
												captionKeyField.getText().toString()
														+ "\n\n is captioned to \n\n"
														+ SyncEngine.localizeString(
																activity, captionKeyField
																		.getText()
																		.toString()))
										.setCancelable(true)
										.setNeutralButton(
												SyncEngine.localizeString(
														activity, "OK"),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface di,
															int i) {

													}
												});
								captionResult.create().show();
							}
						}).create().show();
	}
	
	/**
	 * Static so it can be called with any Context. It deactivates the show first, then starts the
	 * launch screen with the shellRefresh extra. NEW_TASK lets a non-activity context start it,
	 * and CLEAR_TASK drops the existing back stack so the show's screens cannot be returned to.
	 */
	public static void deactivateShowAndLaunchShell(Context ctx){
		Utils.deactivateShow(ctx);
		Intent i = new Intent(ctx, LaunchScreen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                     Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("shellRefresh", true);
		ctx.startActivity(i);
	}
}
