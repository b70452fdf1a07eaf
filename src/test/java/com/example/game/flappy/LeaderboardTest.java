/*
 * Tests the leaderboard against a running Parse server and reads the rows straight back with
 * ParseQuery. postScore asks for a nickname only when no user_name is stored. It inserts a
 * NewLeaderboard row and keeps the row's objectId as the preference NewLeaderboard, so later
 * scores update that row. Native gets 5 on success and 6 on failure.
 */
package com.example.game.flappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.helper.ads.AdsHelper;
import com.helper.facebook.FacebookHelper;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** The leaderboard, on the Parse server that server/run starts. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	@Test
	public void firstScoreAsksNicknameAndInsertsLaterScoresUpdateThatRow() throws Exception {
		GameActivity game = Device.launchGame();
		AdsHelper.recentScore = 120;
		AdsHelper.level_id = 3;
		FacebookHelper.postScore(11, 120);
		// The name is trimmed, so the row holds "Jack".
		Device.enterNickname(" Jack ");
		assertEquals("post(11, 5) on GL", NativeLayer.await("post"));
		String objectId = FacebookHelper.getSharedPreference(game, "NewLeaderboard");
		ParseObject row = ParseQuery.getQuery("NewLeaderboard").get(objectId);
		// The row takes the device's ANDROID_ID, the score argument and AdsHelper.level_id.
		assertEquals(Arrays.asList(Device.ANDROID_ID, "Jack", 120, 3),
				Arrays.asList(row.get("id"), row.get("name"), row.get("score"), row.get("level_id")));

		// Kept to show that the second postScore opens no new dialog.
		Object nicknameDialog = ShadowAlertDialog.getLatestAlertDialog();
		AdsHelper.level_id = 4;
		FacebookHelper.postScore(12, 130);
		assertEquals("post(12, 5) on GL", NativeLayer.await("post(12,"));
		assertSame(nicknameDialog, ShadowAlertDialog.getLatestAlertDialog());
		List<ParseObject> rows = ParseQuery.getQuery("NewLeaderboard").whereEqualTo("name", "Jack").find();
		assertEquals(1, rows.size());
		assertEquals(objectId, rows.get(0).getObjectId());
		assertEquals(Arrays.asList(130, 4), Arrays.asList(rows.get(0).get("score"), rows.get(0).get("level_id")));
	}

	@Test
	public void blankNicknameIsRefusedAndNothingPosted() throws Exception {
		GameActivity game = Device.launchGame();
		FacebookHelper.postScore(13, 50);
		// A name of only spaces counts as blank: a toast refuses it, nothing is stored and no
		// callback reaches native.
		Device.enterNickname("   ");
		assertEquals("Please enter valid Name!", ShadowToast.getTextOfLatestToast());
		assertNull(FacebookHelper.getSharedPreference(game, "user_name"));
		assertTrue(NativeLayer.calls.isEmpty());
	}

	@Test
	public void refusedSaveAndLoadReachNativeAsFailure() throws Exception {
		GameActivity game = Device.launchGame();
		ParseObject row = new ParseObject("NewLeaderboard");
		row.put("score", 0);
		row.save(); // the class exists before its permissions are set
		// "{}" lets nobody use the class with the client key, so both the save and the query fail.
		// The finally block puts back public access, because the server outlives the test.
		letUse("{}");
		try {
			FacebookHelper.updateSharedPreference(game, "user_name", "Ann");
			FacebookHelper.postScore(14, 60);
			assertEquals("post(14, 6) on GL", NativeLayer.await("post"));
			assertNull(FacebookHelper.getSharedPreference(game, "NewLeaderboard"));
			FacebookHelper.getHighScores(15);
			// A failed query reaches native as an empty list.
			assertEquals("highScores(15, ) on GL", NativeLayer.await("highScores"));
		} finally {
			letUse("{\"*\":true}");
		}
	}

	/** As the server's owner would: sets who may do anything with leaderboard rows. */
	private static void letUse(String who) throws Exception {
		// Builds ,"find":who,"count":who and so on, and substring(1) then drops the first comma.
		// The master key lets this PUT change the class's permissions.
		String permissions = "";
		for (String operation : new String[] { "find", "count", "get", "create", "update", "delete", "addField" }) {
			permissions += ",\"" + operation + "\":" + who;
		}
		HttpURLConnection schema = (HttpURLConnection) new URL(System.getProperty("parse.server")
				+ "schemas/NewLeaderboard").openConnection();
		schema.setRequestMethod("PUT");
		schema.setRequestProperty("X-Parse-Application-Id", "leaderboard");
		schema.setRequestProperty("X-Parse-Master-Key", "leaderboard-master");
		schema.setRequestProperty("Content-Type", "application/json");
		schema.setDoOutput(true);
		schema.getOutputStream().write(("{\"classLevelPermissions\":{" + permissions.substring(1) + "}}").getBytes("UTF-8"));
		assertEquals(200, schema.getResponseCode());
	}

	@Test
	public void highScoresAreTopTenByScoreDescending() throws Exception {
		Device.launchGame();
		// scores 1001 to 1011, saved out of order, each with its name and level
		for (int i = 0; i < 11; i++) {
			// i * 4 % 11 is (i * 4) % 11. Since 4 and 11 share no factor, i from 0 to 10 gives
			// each of 0 to 10 once (0, 4, 8, 1, 5, ...), so each score from 1001 to 1011 is saved
			// exactly once.
			int score = 1001 + i * 4 % 11;
			ParseObject row = new ParseObject("NewLeaderboard");
			row.put("name", "p" + score);
			row.put("score", score);
			row.put("level_id", score - 1000);
			row.save();
		}
		String topTen = "";
		// The top ten are 1011 down to 1002, each written as score;S;name;pS;id;L; with the level
		// under id, for example score;1011;name;p1011;id;11;. 1001 is left out.
		for (int score = 1011; score > 1001; score--) {
			topTen += "score;" + score + ";name;p" + score + ";id;" + (score - 1000) + ";";
		}
		FacebookHelper.getHighScores(20);
		assertEquals("highScores(20, " + topTen + ") on GL", NativeLayer.await("highScores"));
	}
}
