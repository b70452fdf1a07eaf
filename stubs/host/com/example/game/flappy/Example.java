/*
 * Plays one scripted session through FacebookHelper and prints preferences, the shared text, the
 * session state and the first wall post, while NativeLayer prints each callback.
 */
package com.example.game.flappy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.helper.ads.AdsHelper;
import com.helper.facebook.FacebookHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: the game's Activity opened under Robolectric, and FacebookHelper called as the
 * game's C++ layer calls it; the native layer prints each callback. Start it with
 *   server/run mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void play() throws Exception {
		GraphServer.start();
		GameActivity game = Device.launchGame();

		FacebookHelper.updateSharedPreference(game, "sound", "on");
		System.out.println("preference sound = " + FacebookHelper.getSharedPreference(game, "sound"));

		FacebookHelper.postAchievement("null");
		shadowOf(Looper.getMainLooper()).idle();
		Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("shared: " + share.getStringExtra(Intent.EXTRA_TEXT));

		System.out.println("session valid = " + FacebookHelper.isSessionValid());
		FacebookHelper.loginToFacebook(1);
		Device.logIn(game, GraphServer.PLAYER_TOKEN);
		NativeLayer.await("login(1)");
		System.out.println("session valid = " + FacebookHelper.isSessionValid());

		FacebookHelper.postMessageOnWall(2, "", "", "", "4321", "");
		NativeLayer.await("post(2,");
		System.out.println("on the wall: " + GraphServer.feeds.get("1001").get(0).get("description"));

		FacebookHelper.postMessageDialog(3, "", "", "", "", "");
		Device.answer("fbconnect://success?post_id=1");
		NativeLayer.await("post(3,");

		AdsHelper.recentScore = 120;
		AdsHelper.level_id = 3;
		FacebookHelper.postScore(4, 120);
		Device.enterNickname("Jack");
		NativeLayer.await("post(4,");
		FacebookHelper.postScore(5, 130);
		NativeLayer.await("post(5,");
		FacebookHelper.getHighScores(6);
		NativeLayer.await("highScores(6,");
	}
}
