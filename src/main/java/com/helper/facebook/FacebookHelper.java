/*
 * Connects a Cocos2d-x game's native layer to the Facebook Android SDK and to a Parse leaderboard.
 * Native code calls these static methods with a callback_address. Results of login, dialogs, wall
 * posts and leaderboard calls go back by queuing a native call on the GL thread through
 * Cocos2dxGLSurfaceView.queueEvent. All methods share the static m_context, which
 * initFacebookHelper must set before any method that touches it, and the SDK's active Session,
 * which loginToFacebook opens and onActivityResult completes. Scores flow from postScore, which
 * makes sure a nickname is stored in SharedPreferences, to updateScore, which creates or updates
 * one cached Parse row; getHighScores reads the top ten rows back as one delimited string.
 */
package com.helper.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.helper.ads.AdsHelper;
import com.helper.ads.ApplicationConstants;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * All state and methods are static, so one activity reference and one permissions list serve the
 * whole process.
 */
public class FacebookHelper {
	/**
	 * Preference key for the player's nickname; whether it is present decides whether postScore
	 * prompts for a name before posting.
	 */
	private static final String KEY_USER_NAME = "user_name";

	// a variable to hold the context
	static Activity m_context = null;
	// a variable to hold list of permissions that app needs to access from user
	static List permissions;
	// description of the score message posted on the wall
	static String description;

	// a variable to hold the MY SCORE constant string
	private static final String MY_SCORE = "me/scores";

	// a variable to hold the POST MESSAGE constant string
	private static final String MY_FEED = "me/feed";

	// a variable to hold the email permission
	private static final String PERMISIION_EMAIL = "email";

	// a variable to hold the PUBLISH permission
	private static final String PERMISSION_PUBLISH = "publish_actions";

	// a debug tag for log
	private static final String TAG = "FB_HELPER";

	// Result of message posting is success
	private static final int POST_MESSAGE_SUCCESS = 1;

	// Result of message posting is failure
	private static final int POST_MESSAGE_FAILURE = 2;

	// Result of message posting is failure due to user cancellation
	private static final int POST_MESSAGE_CANCELLED = 3;

	// Result of message dialog closed without any result values
	private static final int MESSAGE_CANCELLED = 4;

	// Result of score posting is success
	private static final int POST_SCORE_SUCCESS = 5;

	// Result of score posting is failure
	private static final int POST_SCORE_FAILURE = 6;

	/**
	 * Implemented on the native side; callback_address is handed back unchanged so native code can
	 * match the reply to its request.
	 */
	static native void nativeFbLoginRequestCompleted(int callback_address);

	/**
	 * The result is one of the codes 1 to 6 above; the same native entry point receives both
	 * feed-post results and leaderboard score results.
	 */
	static native void nativePostMessageRequestCompleted(int callback_address,
			int result);

	/**
	 * highScores uses the "score;S;name;N;id;L;" row format built in getHighScores.
	 */
	static native void nativeHighScoresRequestCompleted(int callback_address,String highScores);

	// Parse class name and preference key of the stored leaderboard entry
    private static final String KEY_LEADERBOARD_OBJECT_ID = "NewLeaderboard";

	public FacebookHelper() {

	}

	/**
	 * Must run before any other method, because most of them dereference m_context. The
	 * permissions list starts with publish_actions as its only entry.
	 */
	public static void initFacebookHelper(Activity act) {
		m_context = act;
		// List of permissions required by app
		permissions = new ArrayList<String>();
		permissions.add(PERMISSION_PUBLISH);
	}

	// call when app is not logged In and wants to login in to facebook
	public static void loginToFacebook(final int callback_address) {
		// check whether activity is null or not first
		if (m_context == null) {
			// The check only logs; the session is still opened with whatever m_context holds.
			Log.d(TAG, "activity is null");
		}
		// create session and attach listener to notifiy that FaceBook Login
		// has been completed
		Session.openActiveSession(m_context, true, new Session.StatusCallback() {
			// The SDK calls this status callback on each session state change, so native code is
			// notified on every call that finds the session open. Closed or failed states produce
			// no callback at all.
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				if (session.isOpened()) {
					// queueEvent runs the Runnable on the GL render thread, where native Cocos2d-x
					// code expects its callbacks.
					Cocos2dxGLSurfaceView.getInstance().queueEvent(
							new Runnable() {
								public void run() {
									nativeFbLoginRequestCompleted(callback_address);
								}
							});
				}
			}
		});
	}

	/**
	 * This method Check whether Session is still active and valid or not.
	 * 
	 * @return true if the active session is open
	 */
	public static boolean isSessionValid() {
		Session session = Session.getActiveSession();
		// Returns false both when no session was ever created and when one exists but is not open.
		return (session != null && session.isOpened());
	}

	/**
	 * This method is used to fetch basic user information from Facebook.
	 */
	public static void getUserDetails() {
		Log.d(TAG, "fetchUserInformationAndLogin");
		final Session session = Session.getActiveSession();
		// Without an open session this returns silently and nothing is requested.
		if (session == null || !session.isOpened()) {
			return;
		}
		Log.d(TAG, "fetch session is open");
		// Fetches the current user's profile; the result is only written to the log and never
		// reaches native code.
		Request meRequest = Request.newMeRequest(session,
				new Request.GraphUserCallback() {
					// callback after Graph API response with user object
					@Override
					public void onCompleted(GraphUser user, Response response) {
						Log.d(TAG, "user details completed");

						FacebookRequestError error = response.getError();
						// A reply that arrives after the active session has been replaced is
						// ignored, because the session captured here is compared with the current
						// one.
						if (error != null) {
							Log.d(TAG, "error = " + error.toString());
						} else if (session == Session.getActiveSession()) {
							Log.d(TAG, "user name = " + user.getName());
							Log.d(TAG, "user id = " + user.getId());

							Log.d(TAG, "user first name = "
									+ user.getFirstName());

							Log.d(TAG, "username = " + user.getUsername());
							Log.d(TAG, "user Location = " + user.getLocation());

							// getProperty reads the raw email field, which is absent from the
							// response unless that permission was granted.
							Log.d(TAG,
									"user email = "
											+ user.getProperty(PERMISIION_EMAIL));
							Log.d(TAG, "email success");
						}
					}
				});
		// executeAsync returns at once; the callback runs when the Graph response arrives.
		meRequest.executeAsync();
	}

	/**
	 * This method is used to fetch friend list from facebook account.
	 */
	public static void getFriendList() {
		final Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			return;
		}
		// Friend names and ids are only logged; no result is passed to native code.
		Request friendsRequest = Request.newMyFriendsRequest(session,
				new Request.GraphUserListCallback() {
					// callback after Graph API response with list friend
					// object
					@Override
					public void onCompleted(List<GraphUser> users,
							Response response) {
						Log.d(TAG, "frnd list request completed");

						FacebookRequestError error = response.getError();
						// A null error and a matching session are both required before the list is
						// read; otherwise the reply is dropped.
						if (error == null && session == Session.getActiveSession()) {
							for (int i = 0; i < users.size(); i++) {
								GraphUser user = users.get(i);
								Log.d(TAG, "frnd name = " + user.getName());
								Log.d(TAG, "frnd id = " + user.getId());
								Log.d(TAG, "frnd first name = "
										+ user.getFirstName());
							}

						}
					}
				});
		friendsRequest.executeAsync();
	}

	// Shares the app link through a chooser when description is "null",
	// otherwise shows the feed dialog with the given description
	public static void postAchievement(final String description) {
		
		// The parameter shadows the static description field. The string "null" from native code
		// selects the plain share path, so a Java null here would throw on equals.
		m_context.runOnUiThread(new Runnable() {
			public void run() {
				// Example: "null" opens a share chooser with the store link; "Level 3 cleared"
				// opens the Facebook feed dialog named "Level 3 cleared".
				if(description.equals("null")){
					Log.e("Here", "Here - OK");
					final String googlePlayPageurl = "Checkout this app at Google Play!\n"
							+ ApplicationConstants.Rate_Us_MARKET_URL;

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, googlePlayPageurl);
					// The chooser lets the player pick any installed app that accepts text/plain.
					m_context
							.startActivity(Intent.createChooser(shareIntent,
									"Share using"));
				}else{
				Log.d(TAG, "postAchievement");
				final String link = ApplicationConstants.Rate_Us_MARKET_URL;
				final String picture = "http://s10.postimg.org/k0cn62us5/icon_jumping_horro.png";

				final Session session = Session.getActiveSession();
				// The feed branch needs an open session; without one the method shows nothing and
				// reports nothing.
				if (session == null || !session.isOpened()) {
					return;
				}
				Log.d(TAG, "postAchievement");
				final Bundle fbParams = new Bundle();
				fbParams.putString("link", link);
				fbParams.putString("name", description);
				fbParams.putString("description",
						"Checkout this app at Google Play!");
				fbParams.putString("picture", picture);

				// A callback_address of -1 is still passed to nativePostMessageRequestCompleted
				// when the dialog completes.
				showDialogWithoutNotificationBar("feed", fbParams, -1);
				}
			}
		});

	}

	/**
	 * Every argument except callback_address is overwritten with fixed values below, so the
	 * caller's link, name, caption, description and picture have no effect.
	 */
	public static void postMessageDialog(int callback_address, String link,
			String name, String caption, String description, String picture) {

		link = "https://developers.facebook.com/docs/android/games/feed/";
		name = "Checkout my Friend Smash greatness!";
		caption = "Come smash me back!";
		description = "I just smashed 320 friends! Can you beat my score?";
		picture = "http://www.friendsmash.com/images/logo_large.jpg";

		final Session session = Session.getActiveSession();

		// Returning here means native code never gets a callback for this request.
		if (session == null || !session.isOpened()) {
			return;
		}

		final Bundle fbParams = new Bundle();
		fbParams.putString("link", link);
		fbParams.putString("name", name);
		fbParams.putString("caption", caption);
		fbParams.putString("description", description);
		fbParams.putString("picture", picture);

		showDialogWithoutNotificationBar("feed", fbParams, callback_address);

	}

	/**
	 * Only score and callback_address are used; the s-prefixed arguments are ignored in favour of
	 * fixed text. The post goes straight to the Graph API with no dialog.
	 */
	public static void postMessageOnWall(final int callback_address, String slink,
			String sname, String scaption, final String score, String spicture) {
		final String link = ApplicationConstants.Rate_Us_MARKET_URL;
		final String name = "Like Flappy Bird? You'll have to check out Jumping Horrors for Android. Scary and difficult!";
		final String caption = "Very Easy to play but hard to master!";
		description = "This game is impossible! My top score is " + score
				+ ". If you have Android I challenge you to try and beat that... good luck!";
	final String picture = "http://s10.postimg.org/k0cn62us5/icon_jumping_horro.png";
	

		m_context.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				// With no open session nothing is posted and native code gets no callback.
				if (session != null && session.isOpened()) {

					Bundle fbParams = new Bundle();
					fbParams.putString("link", link);
					fbParams.putString("name", name);
					fbParams.putString("caption", caption);
					fbParams.putString("description", description);

					fbParams.putString("picture", picture);

					// A POST to me/feed publishes without showing any dialog to the player.
					Request postScoreRequest = new Request(session, MY_FEED,
							fbParams, HttpMethod.POST, new Request.Callback() {
								public void onCompleted(Response response) {
									FacebookRequestError error = response
											.getError();
									// Only POST_MESSAGE_FAILURE or POST_MESSAGE_SUCCESS can be
									// reported from here; cancellation cannot happen without a
									// dialog.
									if (error != null) {
										Log.d(TAG,
												"Posting message to Facebook failed: "
														+ error.getErrorMessage());
										Cocos2dxGLSurfaceView.getInstance()
												.queueEvent(new Runnable() {
													public void run() {
														nativePostMessageRequestCompleted(
																callback_address,
																POST_MESSAGE_FAILURE);
													}
												});
									} else {
										Log.d(TAG,
												"Message posted successfully on Wall");
										Cocos2dxGLSurfaceView.getInstance()
												.queueEvent(new Runnable() {
													public void run() {
														nativePostMessageRequestCompleted(
																callback_address,
																POST_MESSAGE_SUCCESS);
													}
												});
									}
								}
							});
					postScoreRequest.executeAsync();
				}
			}
		});

	}

	// In this method app send invite of the app to friends who are not using
	// app
	public static void inviteFreind(String fbId, int callback_address) {

		final Session session = Session.getActiveSession();

		if (session == null || !session.isOpened()) {
			return;
		}

		final Bundle fbParams = new Bundle();
		fbParams.putString("title", "Onle One Level");
		fbParams.putString("message",
				"Check out this exciting game - Only One Level!");
		String[] suggestedFriends = { "000000000000000" };
		fbParams.putString("suggestions",
				TextUtils.join(",", suggestedFriends));

		showDialogWithoutNotificationBar("apprequests", fbParams,
				callback_address);
	}

	/**
	 * Builds and shows a web dialog, which Android does from the UI thread; postAchievement
	 * reaches this through runOnUiThread. Every way the dialog can finish reports exactly one code
	 * for callback_address.
	 */
	private static void showDialogWithoutNotificationBar(final String action,
			final Bundle params, final int callback_address) {
		WebDialog dialog = (new WebDialog.Builder(m_context,
				Session.getActiveSession(), action, params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Branch order matters. A real error reports 2, a cancellation exception
						// reports 3, no error with an empty bundle reports 4, and no error with
						// any returned value reports 1.
						if (error != null
								&& !(error instanceof FacebookOperationCanceledException)) {
							Log.d(TAG, "Error in posting message = "
									+ error.toString());
							Cocos2dxGLSurfaceView.getInstance().queueEvent(
									new Runnable() {
										public void run() {
											nativePostMessageRequestCompleted(
													callback_address,
													POST_MESSAGE_FAILURE);
										}
									});

						} else if (error instanceof FacebookOperationCanceledException) {
							Log.d(TAG, "User cancelled post message");
							Cocos2dxGLSurfaceView.getInstance().queueEvent(
									new Runnable() {
										public void run() {
											nativePostMessageRequestCompleted(
													callback_address,
													POST_MESSAGE_CANCELLED);
										}
									});
						} else {
							// No error and no returned values is treated as the dialog being
							// closed without posting.
							if (values.isEmpty()) {
								Log.d(TAG, "User cancelled message");
								Cocos2dxGLSurfaceView.getInstance().queueEvent(
										new Runnable() {
											public void run() {
												nativePostMessageRequestCompleted(
														callback_address,
														MESSAGE_CANCELLED);
											}
										});
							} else {
								Log.d(TAG, "Posted successfully");

								// Send successful message to cocos
								Cocos2dxGLSurfaceView.getInstance().queueEvent(
										new Runnable() {
											public void run() {
												nativePostMessageRequestCompleted(
														callback_address,
														POST_MESSAGE_SUCCESS);
											}
										});
							}
						}
					}
				}).build();
		// Setting FLAG_FULLSCREEN on the dialog window before show hides the status bar while the
		// dialog is up.
		Window dialog_window = dialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialog.show();
	}

	/**
	 * Checks connectivity in two stages: some interface must report CONNECTED, then an HTTP
	 * connection to a fixed host must succeed. The second stage does network I/O, so it has to run
	 * off the main thread.
	 */
	private static boolean isNetwork() {
		boolean ret = false;
		String hostURL = "www.google.com";

		ConnectivityManager connectivityManager = (ConnectivityManager) m_context
				.getApplicationContext().getSystemService(
						Activity.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return false;

		NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					ret = true;
					break;
				}
			}
		}

		// An empty host would skip the HTTP probe and return the interface result alone.
		if (hostURL == null || hostURL.equalsIgnoreCase("")) {
			return ret;
		}

		// Example: Wi-Fi reports CONNECTED but has no route out, so connect() throws IOException
		// and the result drops back to false. A successful connect is enough; the response is
		// never read.
		if (ret) {
			ret = false;
			try {
				URL urlObject = new URL("http://" + hostURL);
				HttpURLConnection con = (HttpURLConnection) urlObject
						.openConnection();
				con.setReadTimeout(30000);
				// Connecting may take up to 3.5 s, and reading up to 30 s.
				con.setConnectTimeout(3500);
				con.setRequestMethod("GET");
				con.setDoInput(true);
				con.connect();
				ret = true;
			} catch (IOException e) {
			}
		}

		return ret;
	}

	/**
	 * Must be forwarded from the activity's onActivityResult, or the login started by
	 * loginToFacebook never completes. It needs an active session to exist whenever m_context is
	 * set.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult request code : " + requestCode);
		if (m_context != null)
			Session.getActiveSession().onActivityResult(m_context, requestCode,
					resultCode, data);
	}

	public static void postWinMessageOnWall(final String oppName,
			final String oppScore, final String yourScore, final String oppFbId) {
		Log.d(TAG, "opp name : " + oppName + "  opp score : " + oppScore
				+ "  your score : " + yourScore + " opp id : " + oppFbId);
		final String description = "I just Scored " + yourScore
				+ " friends! Can you beat my score?";
		m_context.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "posting win message on wall");
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {

					Bundle fbParams = new Bundle();
					fbParams.putString("link",
							"https://play.google.com/store/apps/details?id=com.example.game.flappy");
					fbParams.putString("name", "Checkout my Friend Smash greatness!");
					fbParams.putString("caption", "Come smash me back!");
					fbParams.putString("description", description);

					fbParams.putString("picture", "http://s30.postimg.org/ngzuqq2fx/icon.png");

					Request postScoreRequest = new Request(session, MY_FEED,
							fbParams, HttpMethod.POST, new Request.Callback() {
								public void onCompleted(Response response) {

									FacebookRequestError error = response
											.getError();
									if (error != null) {
										Log.d(TAG,
												"Posting message to Facebook failed: "
														+ error.getErrorMessage());
										// The queued runnable is empty, so a failed post is
										// visible only in the log.
										Cocos2dxGLSurfaceView.getInstance()
												.queueEvent(new Runnable() {
													public void run() {

													}
												});
									} else {
										Log.d(TAG,
												"Message posted successfully on Wall");
										Cocos2dxGLSurfaceView.getInstance()
												.queueEvent(new Runnable() {
													public void run() {

														// After the player's own post succeeds, this posts
														// to the opponent's wall, hopping from the GL thread
														// back to the UI thread. The "msg" argument is
														// ignored by the callee.
														postMessageOnFriendWall(
																"msg", oppFbId);
													}
												});

									}
								}
							});
					postScoreRequest.executeAsync();
				}
			}
		});
	}

	/**
	 * message1 is ignored and fixed text is posted. Example: oppfbId "123" targets the Graph path
	 * "123/feed".
	 */
	public static void postMessageOnFriendWall(String message1,
			final String oppfbId) {
		Log.d(TAG, "post message on opp wall fb id : " + oppfbId);

		final String newurl = oppfbId + "/feed";
		m_context.runOnUiThread(new Runnable() {
			public void run() {
				final Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {

					Bundle fbParams = new Bundle();
					fbParams.putString("link", "http://s10.postimg.org/k0cn62us5/icon_jumping_horro.png");
					fbParams.putString("name", "Like Flappy Bird? You'll have to check out Jumping Horrors for Android. Scary and difficult!");
					fbParams.putString("caption", "Very Easy to play but hard to master!");
					String description = "I just Scored  friends! Can you beat my score?";
					fbParams.putString("description", description);
					fbParams.putString("picture", "http://s30.postimg.org/ngzuqq2fx/icon.png");

					Request postScoreRequest = new Request(session, newurl,
							fbParams, HttpMethod.POST, new Request.Callback() {
								public void onCompleted(Response response) {

									FacebookRequestError error = response
											.getError();
									if (error != null) {
										Log.d(TAG,
												"Posting message to Facebook failed: "
														+ error.getErrorMessage());
										Cocos2dxGLSurfaceView.getInstance()
												.queueEvent(new Runnable() {
													public void run() {

													}
												});
									} else {
										Log.d(TAG,
												"Message posted successfully on Wall");
										// Both outcomes queue empty runnables, so the result is
										// visible only in the log.
										Cocos2dxGLSurfaceView.getInstance()
												.queueEvent(new Runnable() {
													public void run() {
													}
												});

									}
								}
							});
					postScoreRequest.executeAsync();
				}
			}

		});
	}

	/**
	 * Uses a private preferences file named after the package. commit() writes synchronously, so
	 * the value is on disk when this returns.
	 */
	public static void updateSharedPreference(Context con, String key,
			String value) {

		SharedPreferences mkartPref = con.getSharedPreferences(con
				.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mkartPref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getSharedPreference(Context con, String key) {

		SharedPreferences mkartPref = con.getSharedPreferences(con
				.getPackageName(), Context.MODE_PRIVATE);
		// Returns null when the key was never stored; postScore and updateScore treat null as "not
		// yet set".
		return mkartPref.getString(key, null);
	}

	/**
	 * Runs on the UI thread because it may show a dialog and updateScore shows a Toast. With a
	 * stored nickname the score is posted at once. Otherwise the player is prompted first; Cancel
	 * posts nothing and sends no callback.
	 */
	public static void postScore(final int callback_address, final int score) {
		
		  m_context.runOnUiThread(new Runnable() {
	            public void run() {
	                if (getSharedPreference(m_context, KEY_USER_NAME) != null) {
	                	updateScore(score, callback_address);
	                } else {
	                	
	                	AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
	                	builder.setTitle("Enter Nickname");

	                	// Set up the input
	                	final EditText input = new EditText(m_context);
	                	// Specify the type of input expected: plain text
	                	input.setInputType(InputType.TYPE_CLASS_TEXT );
	                	builder.setView(input);

	                	// Set up the buttons
	                	builder.setPositiveButton("Save", new DialogInterface.OnClickListener() { 
	                		@Override
	                	    public void onClick(DialogInterface dialog, int which) {
	                			// Example: "  Bob " is saved as "Bob"; input of only spaces
	                			// becomes "" and is rejected with a Toast. The button click still
	                			// closes the dialog, so no score is posted and no callback is
	                			// sent.
	                			String m_Text = input.getText().toString().trim();
	                			if(m_Text.equals("")){
	                				Toast.makeText(m_context, "Please enter valid Name!", Toast.LENGTH_LONG).show();
								}else{
	                	        // update player Name
			           			updateSharedPreference(m_context, KEY_USER_NAME, m_Text);
			           			
			           			// The name is stored first because updateScore reads it back from
			           			// preferences.
			           			updateScore(score, callback_address);
			           		    dialog.cancel();
			           		    
								}
	                	    }
	                	});
	                	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                	    @Override
	                	    public void onClick(DialogInterface dialog, int which) {
	                	        dialog.cancel();
	                	    }
	                	});

	                	builder.show();
	                	
	                }
	            }
	        });
	}
	
	/**
	 * Keeps one leaderboard row per install. Without a cached objectId it creates a new row; with
	 * one it fetches that row and overwrites name, score and level_id. Each path ends with one
	 * nativePostMessageRequestCompleted call carrying code 5 or 6.
	 */
	static void updateScore(final int score, final int callback_address) {
		Toast.makeText(m_context, "Posting score...", Toast.LENGTH_LONG).show();
		final ParseObject gameScore;
		
		// The device's ANDROID_ID is stored in the row's "id" column; getHighScores does not read
		// that column.
		String android_id = Settings.Secure.getString(m_context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		if (getSharedPreference(m_context, KEY_LEADERBOARD_OBJECT_ID) == null) {
			  gameScore = new ParseObject("NewLeaderboard");
		      gameScore.put("id", android_id);
		      gameScore.put("name", getSharedPreference(m_context, KEY_USER_NAME));
		      gameScore.put("score", score);
		      // level_id goes into a new row only when the score matches AdsHelper.recentScore.
		      // Example: recentScore 50 and score 50 add it; score 40 saves the row without it.
		      if(AdsHelper.recentScore == score){
		    	  gameScore.put("level_id", AdsHelper.level_id);
		      }
		      	// saveEventually may defer the save until the network is available, so this
		      	// callback can run much later.
		      	gameScore.saveEventually(new SaveCallback() {
		      	public void done(final ParseException e) {
		      		// Without braces, only the preference write depends on e == null. Native code
		      		// is notified on both outcomes, with code 5 or 6.
		      		if (e == null)
			      		updateSharedPreference(m_context, KEY_LEADERBOARD_OBJECT_ID, ""
										+ gameScore.getObjectId());
								
								
								Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
									public void run() {
										nativePostMessageRequestCompleted(callback_address, e == null ? POST_SCORE_SUCCESS : POST_SCORE_FAILURE);
			
									}
								});
						};
		      	});
		    } else {
		      // The row is looked up by the objectId cached in preferences.
		      ParseQuery<ParseObject> query = ParseQuery
		          .getQuery("NewLeaderboard");
		      // A row is looked up by the stored objectId. If the fetch fails, the row is left
		      // unchanged and native code gets POST_SCORE_FAILURE.
		      query.getInBackground(
		          getSharedPreference(m_context, KEY_LEADERBOARD_OBJECT_ID),
		          new GetCallback<ParseObject>() {
		            public void done(final ParseObject gameScore, ParseException e) {
		              if (e == null) {
		                gameScore.put("name", getSharedPreference(m_context, KEY_USER_NAME));
		                gameScore.put("score", score);
		                gameScore.put("level_id", AdsHelper.level_id);
		                gameScore.saveEventually(new SaveCallback() {
		                  public void done(final ParseException e) {
		                	  // The objectId is stored again whether or not the save failed; only
		                	  // the code sent to native code depends on e.
		                	  updateSharedPreference(m_context, KEY_LEADERBOARD_OBJECT_ID, ""
									+ gameScore.getObjectId());
							
							
							Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
								public void run() {
				                	  nativePostMessageRequestCompleted(callback_address, e == null ? POST_SCORE_SUCCESS : POST_SCORE_FAILURE);
		
								}
							});
						};
		                });
		              } else {
		                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
		                  public void run() {
		                    nativePostMessageRequestCompleted(callback_address, POST_SCORE_FAILURE);
		                  }
		                });
		              }
		            }
		          });
		    }
	}
	
	/**
	 * Loads at most ten rows, highest score first, and delivers them to native code in a single
	 * call.
	 */
	public static void getHighScores(final int callback_address) {
		m_context.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(m_context, "Loading leaderboard...", Toast.LENGTH_LONG).show();
				ParseQuery<ParseObject> query = ParseQuery
						.getQuery("NewLeaderboard");
				query.orderByDescending("score");
				query.setLimit(10);
				query.findInBackground(new FindCallback<ParseObject>() {

					@Override
					public void done(final List<ParseObject> users, ParseException parseException) {
			             // Each row appends "score;S;name;N;id;L;" with no separator between rows.
			             // For example, rows (120, "abc", 3) and (90, "xy", 1) give
			             // "score;120;name;abc;id;3;score;90;name;xy;id;1;". An empty leaderboard,
			             // or one that fails to load, gives "".
			             String resultString = "";
			             // Checking parseException first means users is never read when the query
			             // failed, so the loop is skipped and "" is sent.
			             for (int i = 0; parseException == null && i < users.size(); i++) {
			                 final ParseObject user = users.get(i);
			                 try {
			                     long score = user.getLong("score");

			                     resultString = resultString + "score;" + score
			                             + ";";

			                     // String.valueOf turns a missing name into "null". Replacing ';'
			                     // with ',' keeps names from breaking the field format; for
			                     // example, "a;b" becomes "a,b".
			                     String username = String.valueOf(user.getString("name")).replace(";", ",");

			                     resultString = resultString + "name;" + username
			                             + ";";

			                     // The "id" field sent to native code carries level_id, not the
			                     // device id column.
			                     String userID = user.getInt("level_id") + "";

			                     resultString = resultString + "id;" + userID
			                             + ";";

			                 } catch (Exception e) {

			                     // A row that throws partway keeps the fields already appended,
			                     // and the loop goes on to the next row.
			                     e.printStackTrace();
			                 }
			             }
			             
			             Log.e(TAG, "Result : "+resultString);
			             
			             final String highScoreString = resultString;
			             
			             // The finished string is captured as a final local so the GL-thread
			             // runnable can read it.
			             Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
								public void run() {
									nativeHighScoresRequestCompleted(callback_address,
											highScoreString);
								}
							});
			             
				
				
					}
				});

		         	
			}
		});
	}

}
