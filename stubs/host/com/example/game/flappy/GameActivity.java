package com.example.game.flappy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Settings;
import com.helper.facebook.FacebookHelper;
import com.parse.Parse;

/**
 * Stand-in for the game's Activity, the host's part: it sets up Parse (once per process) and the
 * Facebook SDK from the settings parse.server and facebook.domain, hands itself to
 * FacebookHelper, and forwards activity results to it.
 */
public class GameActivity extends Activity {
	private static boolean parseInitialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!parseInitialized) {
			Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
					.applicationId("leaderboard").clientKey("leaderboard-client")
					.server(System.getProperty("parse.server")).build());
			parseInitialized = true;
		}
		Settings.setFacebookDomain(System.getProperty("facebook.domain"));
		FacebookHelper.initFacebookHelper(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FacebookHelper.onActivityResult(requestCode, resultCode, data);
	}
}
