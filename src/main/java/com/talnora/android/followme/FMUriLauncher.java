/*
 * Routes a URI either to a screen inside the app or to an outside handler. The activity below
 * takes the URI from its intent, passes it to launchUri and finishes at once. launchUri first
 * deals with the show-selection URI, then with foreign schemes (video, web links, other apps),
 * URL-log URIs and the app's own scheme. For its own scheme, the host and path segments become a
 * list of parts. The parts are handled in order, and most of them map to an Intent that is started
 * at the end of the loop. Locked features, missing profiles and connectivity checks can stop or
 * delay that loop through callbacks that call launchUri again. When no usable database or theme is
 * present, the URI is handed to LaunchScreen with a forced sync instead.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.ila2015.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Activity with no UI of its own: it only forwards the URI in its intent and closes, so external
 * links can reach the static router below.
 */
public class FMUriLauncher extends FragmentActivity {

	private static boolean finished = true;
	/**
	 * Convenience overload that routes the URI with no secondary id.
	 */
	public static void launchUri(final Context ctx, Uri uri) {
		launchUri(ctx, uri, null);
	}

    /**
     * Launches a URI.  Contains all the complex logic necessary to, well, parse and open the
     * provided URI.
     *
     * @param ctx The current context.
     * @param uri The Uri to be launched.
     * @param secondaryId Passed on to the URL log and to URIs launched from this one; may be null.
     */
	public static void launchUri(final Context ctx, Uri uri, String secondaryId) {
		// A null URI, such as an intent with no data, is silently ignored.
		if (uri == null) {
			return;
		}

		// This branch matches only when the app's URL scheme and the slug are the same string,
		// because the scheme of slug + "://selectShow" is the slug itself.
		if (SyncEngine.slug(ctx).length() > 0
			&& uri.getScheme() != null
			&& uri.getScheme().equals(SyncEngine.urlscheme(ctx))
			&& uri.toString().equals(SyncEngine.slug(ctx) + "://selectShow")) {

            // Leaves the current show and, when called from an Activity, closes it; with any other
            // kind of Context nothing is finished.
            Utils.deactivateShow(ctx);
            if (ctx instanceof Activity) {
                ((Activity) ctx).finish();
            }

        } else if (uri.getScheme() == null || !uri.getScheme().equals(SyncEngine.urlscheme(ctx))) {
            // if we're in a Shell, try to launch in the show
            if (SyncEngine.slug(ctx).length() > 0
                && ShellUtils.canShellHandleUri(ctx, uri)) {
                // The shell gets the URI first, before any of the generic handling below.
                ShellUtils.launchUri(ctx, uri);

            } else {
                String lowerCase;
                String extension;

                // The extension is the text after the last dot of the last path segment,
                // lower-cased for comparison. For example "clip.MP4" gives "mp4", while "watch"
                // (no dot) gives "watch" itself.
                String lastPathSegment = uri.getLastPathSegment();
                if (lastPathSegment != null) {
                    String[] split = lastPathSegment.split("\\.");
                    extension = split[split.length-1];
                    lowerCase = extension.toLowerCase();
                } else {
                    extension = "";
                    lowerCase = "";
                }

                // Files ending in mp4 or 3gp go to the in-app VideoPlayer whatever their scheme,
                // ahead of the http/https case.
                if (lowerCase.equals("mp4") || lowerCase.equals("3gp")) {
                    String url = uri.toString();
                    String newUri = url.replaceAll("(^rtsp://)(.*)(.c.youtube.com.*)","$1v1.cache1$3");
                    uri = Uri.parse(newUri);
                    Intent i = new Intent(ctx, VideoPlayer.class);
                    i.setData(uri);
                    ctx.startActivity(i);
                    return;
                } else if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                    // make sure the user has an established connection before opening the link
                    final Uri finalUri = uri;
                    // uri is reassigned elsewhere in this method, so the anonymous listener
                    // captures the final copy. The browser is started only from the connectivity
                    // callback, and this method returns right away.
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(finalUri);
                            ctx.startActivity(i);
                        }
                    });
					return;
                }


                // NEW_TASK lets the view intent be started from a Context that is not an Activity.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(uri);

                // Asking the package manager first means the intent is only started when some
                // activity can take it, instead of failing at startActivity.
                if (ctx.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                    ctx.startActivity(i);
                } else if (uri.getScheme() == null && !uri.toString().contains("://")) {
                    uri = Uri.parse(uri.toString() + "://");
                    i.setData(uri);
                    if (ctx.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                        ctx.startActivity(i);
                    } else {
                        appNotFoundError(ctx);
                    }
                } else {
                    appNotFoundError(ctx);
                }
            }
		} else if (uri.getHost().equals("logUrl")) {
            // we're opening a URL Log
			launchUri(ctx, UserDatabase.logUrl(ctx, uri, secondaryId), secondaryId);
        } else {
			// Each entry of this list is handled in turn by the loop below, so one URI can open
			// several screens in sequence.
			ArrayList<String> pathArray = new ArrayList<String>();
			if (SyncEngine.slug(ctx).length() > 0
					&& SyncEngine.slug(ctx).equals(uri.getScheme())
					&& SyncEngine.abbreviation(ctx).equals(uri.getHost())
					&& uri.getPathSegments().size() > 0) {
			} else {
				pathArray.add(uri.getHost());
			}
			pathArray.addAll(uri.getPathSegments());

			// Query parameters are shared by all parts, and some branches below write into this
			// map, so later parts see those changes.
			HashMap<String, String> parameters = Utils.getUriParameters(ctx, uri);
            // Beacon alert URIs carry another URI inside them. The alert is marked read, and then
            // only that inner URI is launched; the rest of this URI is not processed.
            if (parameters.containsKey("ibeaconalertid")) {
                IBeaconManger.markBeaconAlertRead(ctx, parameters);
                try {
                    Uri ibeaconUri = Uri.parse(uri.toString().split("ibeaconalerturl=")[1].split("&ibeaconalertid=")[0]);
                    launchUri(ctx, ibeaconUri);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (pathArray.get(0).contains("friendCode=")) {
                pathArray.set(0, "friendCode");
                String friendCode = uri.toString().split("=")[1];
                parameters.put("code",friendCode);
            }
			// Parts are only dispatched once both the show database and the theme JSON are valid;
			// otherwise control drops to the forced sync after this block.
			if (FMDatabase.isValidDatabase(ctx) && SyncEngine.hasValidThemeJson(ctx)) {
				for (String uriPart : pathArray) {
					// A locked part stops the whole loop. If the user unlocks it, the callback
					// re-enters launchUri with the same URI and secondary id, so processing
					// restarts from the first part.
					if (SyncEngine.isFeatureLocked(ctx, uriPart, false)) {
						Uri finalUri = uri;
						SyncEngine.handleUnlock(ctx, uriPart, new SyncEngine.UnlockDelegate() {

							@Override
							public void unlockFinished(Context ctx, Boolean unlocked, String[] featureName) {
								if (unlocked) {
									FMUriLauncher.launchUri(ctx, finalUri, secondaryId);
								}
							}
						});
						return;
					} else {
						// i stays null when a part needs no activity; the check after the chain
						// then starts nothing.
						Intent i = null;
						if (uriPart.equals(SyncEngine.abbreviation(ctx))) {
							Intent sr = new Intent(ctx, ScreenRenderer.class);
							sr.putExtra("name", "dashboard");
							sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							ctx.startActivity(sr);
							continue;
						}

                        // Adding a friend requires a filled-out profile; without one, a dialog
                        // offering the profile screen is shown and the remaining parts are
                        // dropped.
                        if (uriPart.equals("friendCode")) {
                            if (!MyProfileFragment.profileFilledOut(ctx)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                builder.setTitle(SyncEngine.localizeString(ctx, "mustFillOutProfileTitle", "Profile Empty", "Friends"));
                                builder.setMessage(SyncEngine.localizeString(ctx, "noProfileText", "You must fill out your profile before you can use the friends feature within this application.", "Friends"));
                                builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile", "My Profile", "Friends"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(ctx, MyProfile.class);
                                        ctx.startActivity(i);
                                    }
                                });
                                builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK", "Friends"), null);
                                builder.create().show();
                                return;
                            }

                            android.provider.Settings.System.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                            // The friend code is submitted off the UI thread. Meanwhile i is set
                            // to the Friends screen below, so that screen opens without waiting
                            // for the server's answer.
                            String authURL = Friends.getFriendCodeSubmitUrl(ctx, parameters.get("code"));
                            new AsyncTask<Void, Void, String>() {
                                @Override
                                protected String doInBackground(Void... params) {
                                    HttpURLConnection c = null;
                                    InputStream in = null;
                                    try {
                                        // authURL is effectively final, so the background task can
                                        // read it.
                                        URL url = new URL(authURL);

                                        c = (HttpURLConnection) url.openConnection();
                                        // Connection attempts give up after 10 seconds and reads
                                        // after 60 seconds.
                                        c.setConnectTimeout(10000);
                                        c.setReadTimeout(60000);
                                        c.setRequestMethod("GET");
                                        c.connect();
                                        StringBuilder sb = new StringBuilder();
                                        in = c.getInputStream();
                                        // Each byte is turned into one char on its own, with no
                                        // charset decoding. The body is only compared against "OK"
                                        // afterwards.
                                        byte[] buffer = new byte[1024];
                                        int bytesRead = 0;
                                        // read returns -1 at end of stream, which ends the loop.
                                        while ((bytesRead = in.read(buffer)) > 0) {
                                            for (int j = 0; j < bytesRead; j++) {
                                                sb.append((char)buffer[j]);
                                            }
                                        }
                                        return sb.toString();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return null;
                                    } finally {
                                        // The stream is closed before the connection is dropped,
                                        // and errors while closing are ignored.
                                        try {
                                            if (in != null) in.close();
                                        } catch (IOException e) {
                                        }
                                        if (c != null) c.disconnect();
                                    }
                                }

                                @Override
                                protected void onPostExecute(String value) {
                                    // Runs on the UI thread, where the toasts can be shown. Only a
                                    // body of exactly "OK" counts as success; any other text or a
                                    // null result shows the error toast.
                                    if ("OK".equals(value)) {
                                        friendSuccess(ctx, "Your friend has been added!");
                                    } else {
                                        friendError(ctx, "Error adding friend. Please try again");
                                    }
                                }
                            }.execute();

                            // The chain below has no "friendCode" entry, so this part reaches the
                            // final fallback, which only replaces i if a screen with that name
                            // exists.
                            i = new Intent(ctx, Friends.class);
                        }

						// Each branch either sets i, to be started after the chain, or does its
						// own work and returns, which also drops any later parts.
						if ("dashboard".equals(uriPart)) {
							i = new Intent(ctx, Main.class);
						} else if ("news".equals(uriPart)) {
							i = NewsList.handleNewsAction(ctx, parameters);
						} else if ("exhibitors".equals(uriPart)) {
							i = Exhibitors.handleExhibitorsAction(ctx, parameters);
						} else if ("exhibitor".equals(uriPart)) {
							i = ExhibitorDetail.handleExhibitorAction(ctx, parameters);
						} else if ("places".equals(uriPart)) {
							i = Places.handlePlacesAction(ctx, parameters);
						} else if ("map".equals(uriPart)) {
							// The map screen is chosen from the "map" and "booth" parameters only.
							i = Places.handleMapAction(ctx, parameters.get("map"), parameters.get("booth"));
						} else if ("mySchedule".equals(uriPart)) {
							i = new Intent(ctx, MySchedule.class);
						} else if ("events".equals(uriPart)) {
							i = Events.handleEventsAction(ctx, parameters);
						} else if ("entertainment".equals(uriPart)) {
							// Entertainment reuses the events listing with the type forced; the
							// value stays in the shared parameters for any later parts.
							parameters.put("type", "Entertainment");
							i = Events.handleEventsAction(ctx, parameters);
						} else if ("event".equals(uriPart)) {
							i = EventDetail.handleEventAction(ctx, parameters);
						} else if ("speakers".equals(uriPart)) {
							i = Speakers.handleSpeakersAction(ctx, parameters);
						} else if ("speaker".equals(uriPart)) {
							i = SpeakerDetailHTML.handleSpeakerAction(ctx, parameters);
						} else if ("twitter".equals(uriPart)) {
							i = new Intent(ctx, Twitter.class);
						} else if ("alerts".equals(uriPart)) {
							i = new Intent(ctx, Alerts.class);
						} else if ("alert".equals(uriPart)) {
							i = AlertDetail.handleAlertAction(ctx, parameters);
						} else if ("offer".equals(uriPart)) {
							i = FullScreenAdView.handleOfferAction(ctx, parameters);
						} else if ("localPlaces".equals(uriPart)) {
							i = LocalBusinesses.handleLocalPlacesAction(ctx, parameters);
						} else if ("localPlace".equals(uriPart)) {
							i = new Intent(ctx, LocalPlaceDetail.class);
							// A missing or non-numeric "localPlace" parameter makes parseLong
							// throw here.
							i.putExtra("id", Long.parseLong(parameters.get("localPlace")));
						} else if ("photos".equals(uriPart)) {
							// The gallery starts its own screen, so nothing is left for the loop
							// to start.
							PhotoGalleryActivity.handlePhotosAction(ctx, parameters);
							return;
						} else if ("videos".equals(uriPart)) {
							i = new Intent(ctx, Videos.class);
						} else if ("people".equals(uriPart)) {
							i = People.handlePeopleAction(ctx);
						} else if ("downloads".equals(uriPart)) {
							i = new Intent(ctx, Downloads.class);
						} else if ("dailies".equals(uriPart)) {
							// Dailies and documents share one screen; the "type" extra tells it
							// which set to show.
							i = new Intent(ctx, ShowDocuments.class);
							i.putExtra("type", "daily");
						} else if ("documents".equals(uriPart)) {
							i = new Intent(ctx, ShowDocuments.class);
							i.putExtra("type", "document");
						} else if ("library".equals(uriPart)) {
							i = new Intent(ctx, Library.class);
						} else if ("scheduleItem".equals(uriPart)) {
							i = new Intent(ctx, EditEvent.class);
							i.putExtra("id", Long.parseLong(parameters.get("scheduleItem")));
						} else if ("handout".equals(uriPart)) {
							// A type of "exhibitor" picks the exhibitor handout handler; any other
							// type, or none, goes to the event handout handler.
							if ("exhibitor".equals(parameters.get("type"))) {
								ExhibitorDetail.handleHandoutAction(ctx, parameters.get("url"));
							} else {
								EventDetail.handleHandoutAction(ctx, parameters.get("url"));
							}
							return;
						} else if ("pressCenter".equals(uriPart)) {
							i = new Intent(ctx, PressCenterList.class);
						} else if ("document".equals(uriPart)) {
							ShowDocuments.handleDocumentAction(ctx, parameters.get("url"));
							return;
						} else if ("video".equals(uriPart)) {
							// When the URL is a known exhibitor video permalink, its name,
							// exhibitor name and both server ids are filled in from the first
							// joined row. Otherwise those parameters stay as the URI gave them,
							// possibly absent.
							if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorVideos WHERE permalink = ?", new String[] { parameters.get("url") })) {
								Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorVideos.name, exhibitors.name, exhibitorVideos.serverId, exhibitors.serverId FROM exhibitorVideos INNER JOIN exhibitors ON exhibitorVideos.exhibitorId = exhibitors.rowid WHERE exhibitorVideos.permalink = ?", new String[] { parameters.get("url") });
								if (c.moveToFirst()) {
									parameters.put("name", c.getString(0));
									parameters.put("exhibitorName", c.getString(1));
									parameters.put("videoId", c.getString(2));
									parameters.put("exhibitorId", c.getString(3));
								}
								c.close();
							}
							i = Videos.handleVideoAction(ctx, parameters.get("url"), parameters.get("name"), parameters.get("exhibitorName"), parameters.get("videoId"), parameters.get("exhibitorId"));
						} else if ("aboutShow".equals(uriPart)) {
							if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM screens WHERE name = ?", new String[] { uriPart })) {
								i = new Intent(ctx, ScreenRenderer.class);
								i.putExtra("name", uriPart);
							} else {
								i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.showguide.example/" + SyncEngine.abbreviation(ctx) + "/iphone/show.html"));
							}
						} else if ("aboutApp".equals(uriPart)) {
							// Same choice as aboutShow, but the web fallback is built from the
							// server URL, for example "<server>/abc/about/android".
							if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM screens WHERE name = ?", new String[] { uriPart })) {
								i = new Intent(ctx, ScreenRenderer.class);
								i.putExtra("name", uriPart);
							} else {
								i = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/about/android"));
							}
						} else if ("sync".equals(uriPart)) {
									// The sync is only started after connectivity is confirmed.
									// The calling Activity is then closed, so it does not remain
									// under the launch screen.
									ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                        @Override
                                        public void onConnectionEstablished() {
                                            Intent i = new Intent(ctx, LaunchScreen.class);
                                            i.putExtra("force_sync", true);
											i.putExtra("no_delay", true);
                                            ctx.startActivity(i);
                                            if (ctx instanceof Activity) {
                                                ((Activity) ctx).finish();
											}
                                        }
                                    });
                            // Returning here means the sync is started at most once, from the
                            // callback, and later parts are dropped.
                            return;
						} else if ("settings".equals(uriPart)) {
							i = new Intent(ctx, Settings.class);
						} else if ("friends".equals(uriPart)) {
                            // Same profile requirement as the friend-code flow, using the shorter
                            // localizeString form.
                            if (!MyProfileFragment.profileFilledOut(ctx)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                builder.setTitle(SyncEngine.localizeString(ctx, "mustFillOutProfileTitle", "Profile Empty"));
                                builder.setMessage(SyncEngine.localizeString(ctx, "noProfileText", "You must fill out your profile before you can use the friends feature within this application."));
                                builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(ctx, MyProfile.class);
                                        ctx.startActivity(i);
                                    }
                                });
                                builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                                builder.create().show();
                                return;
                            }
							i = new Intent(ctx, Friends.class);
						} else if ("messages".equals(uriPart)) {
							i = new Intent(ctx, Messages.class);
						} else if ("message".equals(uriPart)) {
							// A message with a meeting opens the meeting response view. In SQL,
							// both the literal text 'null' and a real NULL meetingId fail the !=
							// test, so such rows fall through to the plain message view.
							Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT meetingId FROM userMessages WHERE serverId = ? AND meetingId != 'null'", new String[]{parameters.get("message")});
							if (c.moveToFirst()) {
								i = new Intent(ctx, MeetingResponseDetail.class);
								i.putExtra("meetingid", c.getString(0));
                                Cursor messages = UserDatabase.getDatabase(ctx).rawQuery("SELECT subject FROM userMessages WHERE serverId = ?", new String[]{parameters.get("message")});
                                if (messages.moveToFirst()) {
                                   String subject = messages.getString(0);
                                    // The match is case-sensitive: "Meeting declined" sets the
                                    // flag, but "Declined" does not.
                                    if (subject.contains("decline")) {
                                        i.putExtra("declined", true);
                                    }
                                }
                                messages.close();
								// Opening a meeting response also marks every row with that
								// serverId as read.
								UserDatabase.getDatabase(ctx).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[]{parameters.get("message")});
							} else {
								i = new Intent(ctx, MessageDetail.class);
								i.putExtra("serverId", parameters.get("message"));
							}
							c.close();

						} else if ("premiumDocuments".equals(uriPart)) {
							System.out.println("Premium Docs Debug");
							i = new Intent(ctx, PremiumDocuments.class);
						} else if ("notes".equals(uriPart)) {
                            i = Notes.handleNotesActivity(ctx, parameters);
						} else if ("leads".equals(uriPart)) {
							i = new Intent(ctx, Leads.class);
						} else if ("leadCapture".equals(uriPart)) {
							i = new Intent(ctx, CaptureLeads.class);
						} else if ("captureLead".equals(uriPart)) {
							// Lead capture runs in place, with no screen started by this loop.
							CaptureLeads.captureLead(parameters.get("lead"), ctx);
							return;
						} else if ("qrLead".equals(uriPart)) {
							// Priority is handout, then video, then product, then the exhibitor
							// page. Each of the first three rewrites the scan into an app-scheme
							// URI and re-enters launchUri with it.
							String URL = null;
							String subId;
							if (parameters.containsKey("handout")) {
								Cursor handouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT permalink, serverId from exhibitorHandouts WHERE serverId = ?", new String[]{parameters.get("handout")});
								if (handouts.moveToFirst()) {
									URL = "://handout?url=" + handouts.getString(0) + "&type=exhibitor";
									Uri targetUri = Uri.parse(SyncEngine.urlscheme(ctx) + URL);
									subId = handouts.getString(1);
									handouts.close();
									UserDatabase.logAction(ctx, "QR Exhibitor Scanned", parameters.get("exhibitor"), subId);
									launchUri(ctx, targetUri, secondaryId);
									return;
								}
								// An unknown handout id leaves i null, so this part starts
								// nothing.
								handouts.close();
							} else if (parameters.containsKey("video")) {
								// Only mp4 videos are matched; any other format falls through with
								// nothing started.
								Cursor exhibitorVideos = FMDatabase.getDatabase(ctx).rawQuery("SELECT permalink, serverId FROM exhibitorVideos WHERE serverId = ? AND format ='mp4'", new String[] { parameters.get("video") });
								if (exhibitorVideos.moveToFirst()) {
									URL = "://video?url=" + exhibitorVideos.getString(0);
									Uri targetUri = Uri.parse(SyncEngine.urlscheme(ctx) + URL);
									subId = exhibitorVideos.getString(1);
									exhibitorVideos.close();
									UserDatabase.logAction(ctx, "QR Exhibitor Scanned", parameters.get("exhibitor"), subId);
									launchUri(ctx, targetUri, secondaryId);
									return;
								}
								exhibitorVideos.close();
							} else {
								if (parameters.containsKey("product")) {
									URL = "://product?product=" + parameters.get("product");
									Uri targetUri = Uri.parse(SyncEngine.urlscheme(ctx) + URL);
									launchUri(ctx, targetUri, secondaryId);
									return;
								}
								i = ExhibitorDetail.handleExhibitorAction(ctx, parameters);
							}
						} else if ("activateLeads".equals(uriPart)) {
							i = ExhibitorActivation.handleActivation(ctx, parameters);
						} else if ("hunt".equals(uriPart)) {
							i = TreasureHunt.handleTreasureHuntAction(ctx, parameters);
						} else if ("profile".equals(uriPart)) {
							i = new Intent(ctx, MyProfile.class);
						} else if (uriPart.equals("linkStaffAccount")) {
							// commit writes synchronously, so the email and token are stored
							// before the launch screen starts.
							i = new Intent(ctx, LaunchScreen.class);
							SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
							editor.putString("linkExhibitorAccEmail", parameters.get("email"));
							editor.putString("linkExhibitorAccToken", parameters.get("token"));
							editor.commit();
						} else if ("paper".equals(uriPart)) {
							String[] splitUrl = uri.toString().split("url=");
							if (splitUrl[splitUrl.length-1].endsWith(".pdf")) {
								handleAbstractDownload(ctx, splitUrl[splitUrl.length-1]);
							} else {
								// make sure the user has an established connection before opening the link
								ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
									@Override
									public void onConnectionEstablished() {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(splitUrl[splitUrl.length - 1]));
										ctx.startActivity(i);
									}
								});
							}
							return;
						} else if ("huntCode".equals(uriPart)) {
							// An empty Intent has neither component nor action, so the final check
							// never starts it. There are two modes: hunt plus code checks one
							// hunt, while code alone checks every hunt. With neither parameter,
							// nothing happens.
							i = new Intent();
                            ArrayList<String> surveys = new ArrayList<String>();
							if (parameters.get("hunt") != null && parameters.get("code") != null) {
                                // The profile button starts MyProfile for a result with the hunt
                                // and code attached. This casts ctx to Activity, so it needs an
                                // Activity context.
                                if (!MyProfileFragment.profileFilledOut(ctx)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
                                    builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
                                    builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(ctx, MyProfile.class);
                                            i.putExtra("treasureHunt", true);
                                            i.putExtra("hunt", parameters.get("hunt"));
                                            i.putExtra("code", parameters.get("code"));
                                            ((Activity) ctx).startActivityForResult(i, 1);
                                        }
                                    });
                                    builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                                    builder.create().show();
                                    return;
                                }

								// The goal is found by a hash of the hunt id and code. Completion
								// is tracked by hunt id and the lower-cased code, so re-entering a
								// code with different case still counts as a repeat.
								String hash = TreasureHuntFragment.computeTreasureHuntSha1(parameters.get("hunt"), parameters.get("code"));
								Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, treasureHuntId, surveyServerId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?", new String[]{hash});
								Cursor usercheck = UserDatabase.getDatabase(ctx).rawQuery(
										"SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?",
										new String[] {
												parameters.get("hunt"),
												parameters.get("code").toLowerCase()
										}
								);

								AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
								// An already-completed code is reported before checking whether it
								// is valid, and no new row is written.
								if (usercheck.moveToNext()) {
									UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", parameters.get("code"));
									builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already Checked In"));
									builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
									builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
								} else if (c.moveToNext()) {
									// exhibitor visit!
									String visitId = "-1";
                                    // The exhibitor is marked visited only when the goal has an
                                    // exhibitor and the treasureHuntGoalMarkVisited feature is on.
                                    if (c.getString(3) != null && SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)) {
										visitId = c.getString(3);
                                        UserDatabase.visitExhibitor(ctx, visitId);
									}
									UserDatabase.logAction(ctx, "ValidHuntCodeEntered", parameters.get("code"));
                                    builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
                                    builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
									// Completion time is stored in whole seconds since the epoch,
									// and synced starts at 0.
									UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)",
											new String[]{
													parameters.get("hunt"),
													parameters.get("code").toLowerCase(),
													Long.toString(c.getLong(0)),
													Long.toString((new Date()).getTime() / 1000)
											}
									);
                                    // The same code is also credited in every other hunt where it
                                    // matches a goal. Duplicates there are avoided by goal id, not
                                    // by code.
                                    boolean finishedAll = true;
                                    String currentHuntId = parameters.get("hunt");
                                    Cursor hunts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM treasureHunts WHERE serverId != ?", new String[]{currentHuntId});
                                    while (hunts.moveToNext()) {
                                        hash = TreasureHuntFragment.computeTreasureHuntSha1(hunts.getString(0), parameters.get("code"));
                                        Cursor c2 = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM treasureHuntGoals WHERE codeHash = ?", new String[]{hash});
                                        while (c2.moveToNext()) {
                                            if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM completedGoals WHERE huntId = ? AND goalId = ?", new String[]{hunts.getString(0), c2.getString(0)})) {
                                                UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?,?,?, ?, 0)",
                                                        new String[]{
                                                                hunts.getString(0),
                                                                parameters.get("code").toLowerCase(),
                                                                c2.getString(0),
                                                                Long.toString((new Date()).getTime() / 1000)
                                                        }
                                                );
                                            }
                                        }
                                        c2.close();
                                    }
                                    hunts.close();

									// The goal's treasureHuntId is the hunt's rowId, while
									// completed goals are keyed by the hunt's serverId, which is
									// read from this row.
									String treasurehuntId = Long.toString(c.getLong(1));
									Cursor points = FMDatabase.getDatabase(ctx).rawQuery("SELECT pointsRequired, serverId FROM treasureHunts WHERE rowId = ?", new String[]{treasurehuntId});
									points.moveToFirst();
									int totalPoints = 0;
									// A non-zero points requirement sums the points of this hunt's
									// completed goals. In that case finishedAll stays true, and
									// the threshold is applied in the query further down.
									if (points.getInt(0) != 0) {
										Cursor pointGoals = UserDatabase.getDatabase(ctx).rawQuery("SELECT goalId FROM completedGoals WHERE huntId = ?", new String[]{points.getString(1)});
										while (pointGoals.moveToNext()) {
											Cursor goalPoints = FMDatabase.getDatabase(ctx).rawQuery("SELECT points FROM treasureHuntGoals WHERE rowId = ?", new String[]{pointGoals.getString(0)});
											if (goalPoints.moveToFirst()) {
												totalPoints += goalPoints.getInt(0);
											}
											goalPoints.close();
										}
										pointGoals.close();
									} else {
										Cursor goals = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM treasureHuntGoals WHERE treasureHuntId = ?", new String[]{treasurehuntId});
										Cursor doneGoals = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ?", new String[]{points.getString(1)});
										// Without a points requirement, the hunt counts as
										// finished once completed rows reach the goal count. For
										// example, 5 goals and 5 completed rows give true, while 4
										// give false.
										finishedAll = doneGoals.getCount() >= goals.getCount();
										goals.close();
										doneGoals.close();
									}
									points.close();

                                    if (finishedAll) {
                                        // A hunt survey is offered only if the points test passes,
                                        // the survey id is non-empty and no response to it exists.
                                        // For example, pointsRequired 50 with totalPoints 40
                                        // matches no row.
                                        Cursor completionUrlCheck = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, surveyServerId FROM treasureHunts WHERE serverId = ? AND (pointsRequired IS NULL OR pointsRequired <= ?)", new String[]{parameters.get("hunt"), Integer.toString(totalPoints)});
                                        if (completionUrlCheck.moveToNext() && completionUrlCheck.getString(1) != null && completionUrlCheck.getString(1).length() > 0
                                                && !UserDatabase.queryHasResults(ctx, "SELECT rowId FROM survey_responses WHERE surveyServerId = ?", new String[]{completionUrlCheck.getString(1)})) {
                                            parameters.put("survey", completionUrlCheck.getString(1));
                                            surveys.add(completionUrlCheck.getString(1));
                                        }
                                        completionUrlCheck.close();
                                        // The goal's own survey can also be queued, so up to two
                                        // surveys may run; the "survey" parameter ends up holding
                                        // the last one added.
                                        if (c.getString(2) != null && c.getString(2).length() > 0
                                                && !UserDatabase.queryHasResults(ctx, "SELECT rowId FROM survey_responses WHERE surveyServerId = ?", new String[]{c.getString(2)})) {
                                            parameters.put("survey", c.getString(2));
                                            surveys.add(c.getString(2));
                                        }
                                    }

                                    // The survey screen opens only when the user dismisses the
                                    // result dialog with OK.
                                    if(!surveys.isEmpty()) {
                                        builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(ctx, SurveyTemplateActivity.class);
                                                i.putExtra("surveys", surveys);
                                                ctx.startActivity(i);
                                            }
                                        });
                                    } else {
                                        builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                                    }
                                } else {
                                    builder.setTitle(SyncEngine.localizeString(ctx, "invalidCodeTitle", "Failure"));
                                    builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
                                    builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                                }
								// Cursors are closed before the dialog is shown; the dialog is
								// shown for success, repeat and invalid codes alike.
								c.close();
								usercheck.close();
								builder.create().show();
							} else if (parameters.get("code") != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                                if (!MyProfileFragment.profileFilledOut(ctx)) {
                                    builder.setTitle(SyncEngine.localizeString(ctx, "noProfileTreasureHuntTitle", "Error"));
                                    builder.setMessage(SyncEngine.localizeString(ctx, "noProfileTreasureHuntText", "To participate in this, you must fill out your profile."));
                                    builder.setNeutralButton(SyncEngine.localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(ctx, MyProfile.class);
                                            i.putExtra("treasureHunt", true);
                                            i.putExtra("code", parameters.get("code"));
                                            ((Activity) ctx).startActivityForResult(i, 1);
                                        }
                                    });
                                    // The OK button is positive here but negative in the other
                                    // hunt dialogs.
                                    builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null);
                                    builder.create().show();
                                    return;
                                }

								boolean anyMatches = false;
                                boolean repeatGoal = false;

								// Every hunt is tried with the code. A completed match marks
								// repeatGoal and skips that hunt; a new match records the goal in
								// that hunt.
								Cursor hunts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, surveyServerId FROM treasureHunts", null);
								while (hunts.moveToNext()) {
									String hash = TreasureHuntFragment.computeTreasureHuntSha1(hunts.getString(0), parameters.get("code"));
									Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, treasureHuntId, surveyServerId, exhibitorId FROM treasureHuntGoals WHERE codeHash = ?", new String[]{hash});
									Cursor usercheck = UserDatabase.getDatabase(ctx).rawQuery(
											"SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = ?",
											new String[] {
													hunts.getString(0),
													parameters.get("code").toLowerCase()
											}
									);
									if (usercheck.moveToNext()) {
										// Already Checked In
                                        repeatGoal = true;
										c.close();
										usercheck.close();
										continue;
									}
									if (c.moveToNext()) {
										if (c.getString(3) != null && SyncEngine.isFeatureEnabled(ctx, "treasureHuntGoalMarkVisited", false)) {
											// exhibitor visit!
											String visitId = c.getString(3);
                                            UserDatabase.visitExhibitor(ctx, visitId);
										}
										anyMatches = true;
										UserDatabase.getDatabase(ctx).execSQL("INSERT INTO completedGoals (huntId, goalCode, goalId, date, synced) VALUES (?, ?, ?, ?, 0)",
												new String[]{
														hunts.getString(0),
														parameters.get("code").toLowerCase(),
														Long.toString(c.getLong(0)),
														Long.toString((new Date()).getTime() / 1000)
												}
										);
										Cursor countTotal = FMDatabase.getDatabase(ctx).rawQuery(
												"SELECT rowid FROM treasureHuntGoals WHERE treasureHuntId = ?",
												new String[] {
														Long.toString(c.getLong(1))
												}
										);
										Cursor countUserDone = UserDatabase.getDatabase(ctx).rawQuery(
                                                "SELECT rowid FROM completedGoals WHERE huntId = ?",
												new String[] {
                                                        hunts.getString(0)
												}
										);
										// Moving the cursors does not change getCount, which is
										// all the comparison below uses.
										countTotal.moveToFirst();
										countUserDone.moveToFirst();
										// For example, a hunt with 3 goals and now 3 completed
										// rows counts as finished. Its own survey is preferred,
										// and otherwise the goal's survey is used, so one per
										// hunt.
										if (countUserDone.getCount() >= countTotal.getCount()) {
											if (hunts.getString(1) != null && hunts.getString(1).length() > 0) {
												parameters.put("survey", hunts.getString(1));
                                                surveys.add(hunts.getString(1));
											} else if (c.getString(2) != null && c.getString(2).length() > 0) {
												parameters.put("survey", c.getString(2));
                                                surveys.add(c.getString(2));
											}
										}
										countTotal.close();
										countUserDone.close();
									}
									c.close();
									usercheck.close();
								}
								hunts.close();
								// A new match anywhere wins. For example, a code already used in
								// hunt A but new in hunt B reports success; a repeat only shows
								// when nothing new matched.
								if (anyMatches) {
									UserDatabase.logAction(ctx, "ValidHuntCodeEntered", parameters.get("code"));
                                    builder.setTitle(SyncEngine.localizeString(ctx, "codeSuccess", "Success"));
									builder.setMessage(SyncEngine.localizeString(ctx, "codeEntrySuccessMessage", "Goal Completed!"));
								} else if (repeatGoal) {
                                        builder.setTitle(SyncEngine.localizeString(ctx, "codeAlreadyEnteredTitle", "Already checked in"));
                                        builder.setMessage(SyncEngine.localizeString(ctx, "codeAlreadyEnteredMessage", "You have already checked in here"));
								} else {
									UserDatabase.logAction(ctx, "InvalidHuntCodeEntered", parameters.get("code"));
                                    builder.setTitle(SyncEngine.localizeString(ctx, "invalidCodeTitle", "Failure"));
                                    builder.setMessage(SyncEngine.localizeString(ctx, "codeEntryFailedMessage", "This is not a valid code, please try again"));
								}

                                if(!surveys.isEmpty()) {
                                    builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(ctx, SurveyTemplateActivity.class);
                                            i.putExtra("surveys", surveys);
                                            ctx.startActivity(i);
                                        }
                                    });
                                } else {
                                    builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                                }
                                builder.create().show();
								return;
							}
						} else if ("enterHuntCode".equals(uriPart)) {
							// Asks for a code and relaunches it as
							// "<scheme>://huntCode?code=<text>". Since there is no hunt parameter,
							// this uses the every-hunt mode; the text is appended without
							// encoding.
							LayoutInflater factory = LayoutInflater.from(ctx);
							final View textEntryView = factory.inflate(R.layout.hunt_code_dialog, null);

							new AlertDialog.Builder(ctx)
									.setTitle(SyncEngine.localizeString(ctx, "Enter Code"))
									.setView(textEntryView)
									.setPositiveButton(SyncEngine.localizeString(ctx, "Code"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											TextView tv = (TextView)textEntryView.findViewById(R.id.code);
											String code = tv.getText().toString();
											FMUriLauncher.launchUri(ctx, Uri.parse(SyncEngine.urlscheme(ctx) + "://huntCode?code=" + code), secondaryId);
										}
									}).create().show();
							return;
						} else if ("abstracts".equals(uriPart)) {
                            // While abstracts are locked, an empty Intent keeps the loop from
                            // starting anything, and the unlock dialog is shown instead.
                            if (AbstractsList.areAbstractsUnlocked(ctx)) {
                                i = AbstractsList.handleAbstractsAction(ctx, parameters);
                            } else {
                                i = new Intent();
                                AbstractsList.showUnlockDialog(ctx);
                            }
                        } else if ("abstract".equals(uriPart)) {
                            if (AbstractsList.areAbstractsUnlocked(ctx)) {
                                i = new Intent(ctx, AbstractDetail.class);
                                i.putExtra("serverId", parameters.get("abstract"));
                            } else {
                                i = new Intent();
                                AbstractsList.showUnlockDialog(ctx);
                            }
                        } else if ("survey".equals(uriPart)) {
							// A single survey is wrapped in a list because SurveyTemplateActivity
							// takes a list of surveys.
							i = new Intent(ctx, SurveyTemplateActivity.class);
                            ArrayList<String> surveys = new ArrayList<>();
                            surveys.add(parameters.get("survey"));
                            if (parameters.containsKey("otherId")) {
                                i.putExtra("otherId", parameters.get("otherId"));
                            }
                            i.putExtra("surveys",surveys);
						} else if ("product".equals(uriPart)) {
							i = ProductDetail.handleProductAction(ctx, parameters);
						} else if ("products".equals(uriPart)) {
							i = Products.handleProductAction(ctx, parameters);
						} else if ("registration".equals(uriPart)) {
                            // Registration links are accepted but do nothing, and later parts are
                            // dropped.
                            return;
                        } else if ("exhibitorSearch".equals(uriPart)) {
							i = new Intent(ctx, ExhibitorSearchList.class);
						} else if ("externalApp".equals(uriPart)) {
                            // checkURL is tried first. If parsing or starting it throws, for
                            // example because no app handles it, the androidurl parameter is
                            // opened instead.
                            try {
                                String appURI = parameters.get("checkURL");
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appURI));
                                ctx.startActivity(browserIntent);
                                return;
                            } catch (Exception e) {
                                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
                                fallbackIntent.setData(Uri.parse(parameters.get("androidurl")));
                                ctx.startActivity(fallbackIntent);
                                return;
                            }
                        } else if ("privacyPolicy".equals(uriPart)) {
                            i = new Intent(ctx, PrivacyPolicy.class);
                            ctx.startActivity(i);
                            return;
                        } else if ("onlineProfileLogin".equals(uriPart)) {
                            Utils.onlineProfileLogin(ctx);
                            return;
                        } else if ("hitList".equals(uriPart)) {
                            i = HitListPlaces.handleHitListAction(ctx, parameters);
                        } else if ("search".equals(uriPart)) {
                            i = new Intent(ctx, FMSearchableActivity.class);
                        } else if ("ars".equals(uriPart)) {
                            Ars.handleArsAction(ctx);
                            return;
                        } else if ("social".equals(uriPart)) {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    Intent i = new Intent(ctx, SocialActivity.class);
                                    ctx.startActivity(i);
                                }
                            });
                            return;
                        } else if ("guidedTours".equals(uriPart)) {
							i = new Intent(ctx, GuidedToursList.class);
						} else if ("tel".equals(uriPart)) {
                            i = new Intent(Intent.ACTION_DIAL);
                            String url = uri.toString();
                            i.setData(Uri.parse(url.substring((uri.getScheme() + "://").length())));
						} else if ("emergencyBackup".equals(uriPart)) {
                            EmergencyBackup.createEmergencyBackup(ctx);
                            return;
						} else {
							// If Shell, try to launch in show
							if (SyncEngine.slug(ctx).length() > 0
								&& ShellUtils.canShellHandleUri(ctx, uri)) {
								ShellUtils.launchUri(ctx, uri);
							} else {
								JSONArray screens = SyncEngine.getShowRecord(ctx).optJSONArray("screens");
								if (screens != null) {
									for (int screenCtr = 0; screenCtr < screens.length(); screenCtr++) {
										if (uriPart.equals(screens.optJSONObject(screenCtr).optString("name"))) {
											i = new Intent(ctx, ScreenRenderer.class);
											i.putExtra("name", uriPart);
											break;
										}
									}
								}

								Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM screens WHERE name = ?", new String[] { uriPart });
								if (c.moveToFirst()) {
									i = new Intent(ctx, ScreenRenderer.class);
									i.putExtra("name", uriPart);
								}
								c.close();
								// When neither source knows the part, i stays null, so nothing
								// starts and only a console line is printed.
								if (i == null) {
									System.out.println("Unknown URI part " + uriPart);
								}
							}
						}
						// Empty placeholder intents and null results from the handlers are skipped
						// here; anything with a target or an action is started.
						if (i != null && (i.getComponent() != null || i.getAction() != null)) {
							ctx.startActivity(i);
						}
					}
				}
				// All parts have been handled, so the sync fallback below must not run.
				return;
			}
			// no usable database yet: sync first, then open the URI
			Intent i = new Intent(ctx, LaunchScreen.class);
			// The original URI travels to LaunchScreen as a string, together with the forced sync
			// flag.
			i.putExtra("force_sync", true);
			i.putExtra("launch_uri", uri.toString());
			ctx.startActivity(i);
		}
	}

    /**
     * Shown when no installed activity can open a foreign URI, even after the "://" retry.
     */
    private static void appNotFoundError(Context ctx) {
        Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Application Not Found"), Toast.LENGTH_SHORT).show();
    }

    /**
     * On success, friend data is also resynced, with no callback.
     */
    private static void friendSuccess(Context ctx, String result) {
        Toast.makeText(ctx, result, Toast.LENGTH_SHORT).show();
        SyncEngine.updateFriendsSync(ctx, null);

    }

    /**
     * Any failure to add a friend, including network errors, shows this message.
     */
    private static void friendError(Context ctx, String result) {
        Toast.makeText(ctx, result, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs when the activity is started with a URI. It routes the intent data and then finishes,
     * so the started screens replace this activity. Missing data is ignored by launchUri.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		launchUri(this, uri);
		finish();
	}

	/**
	 * Looks up the PDF URL in the user's downloads. A completed download is opened directly, an
	 * unfinished one does nothing, and an unknown one asks whether to download it.
	 */
	private static void handleAbstractDownload(final Context ctx, final String URL) {
        // The title and message set below are only shown in the not-yet-downloaded case.
        Cursor file = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath, completed, rowid, id FROM userDownloads WHERE url = ?", new String[]{URL});
        final AlertDialog.Builder newDialog = new AlertDialog.Builder(ctx);
        newDialog.setTitle(SyncEngine.localizeString(ctx, "Abstract", "Abstract", "Abstracts"));
        newDialog.setMessage(SyncEngine.localizeString(ctx, "What would you like to do with this abstract?", "What would you like to do with this abstract?", "Abstracts"));
        if (file.moveToNext()) {
            // Only completed equal to 1 opens the file; any other value leaves the dialog unshown.
            if (file.getInt(1) == 1) {
                try {
                    UserDatabase.logAction(ctx, "Opening Abstract", file.getString(3));
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    File pdfFile = new File(file.getString(0));
                    Uri uri = Uri.fromFile(pdfFile);
                    i.setDataAndType(uri, "application/pdf");
                    // The chooser lets the user pick a PDF viewer. If starting it throws, an alert
                    // asks for a viewer to be installed.
                    ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
                } catch (Exception e) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                    alert.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"));
                    alert.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."));
                    alert.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
                    alert.create().show();
                }
            }
            file.close();
        } else {
            file.close();
            // Download waits for connectivity before doing anything.
            newDialog.setPositiveButton(SyncEngine.localizeString(ctx, "Download", "Download", "Abstracts"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            // The paper whose fullPaper matches the URL supplies the serverId,
                            // rowId and name for the download entry.
                            Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, rowId, name FROM papers WHERE fullPaper = ?", new String[]{URL});
                            cursor.moveToFirst();
                            // The download is registered under the localized Abstracts label, and
                            // then the Downloads screen is opened so its progress can be seen.
                            DownloadsManager.addDownload(ctx, SyncEngine.localizeString(ctx, "Abstracts", "Abstracts", "Abstracts"), cursor.getString(0), null, cursor.getString(1), cursor.getString(2), URL);
                            cursor.close();
                            ctx.startActivity(new Intent(ctx, Downloads.class));
                            return;
                        }

                    });

                }
            });
            // Cancel simply closes the dialog; nothing is recorded.
            newDialog.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel", "Cancel", "Abstracts"), null);
            newDialog.create().show();
            return;
        }
    }
}
