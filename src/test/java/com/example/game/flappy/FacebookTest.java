/*
 * Drives login, Graph requests and Facebook dialogs through the SDK against GraphServer, which
 * knows only PLAYER_TOKEN's user (id 1001) and friends 1002 and 1003. Each test logs in through
 * logIn, calls FacebookHelper, then waits, running the main looper, until NativeLayer records the
 * callback or GraphServer stores the post. NativeLayer records each callback with its thread's
 * name, so "on GL" shows that it was queued to the GL view's thread.
 */
package com.example.game.flappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.helper.facebook.FacebookHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

/** Login, Graph calls and dialogs, through the real SDK and the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Any token logs in, because the login page is answered locally and only Graph calls check the
	 * token. "revoked-token" therefore gets a session whose posts fail.
	 */
	private static void logIn(String accessToken) throws Exception {
		GraphServer.start();
		GameActivity game = Device.launchGame();
		FacebookHelper.loginToFacebook(42);
		Device.logIn(game, accessToken);
		NativeLayer.await("login");
	}

	private static void logged(final String line) throws InterruptedException {
		Device.await(line, () -> ShadowLog.getLogsForTag("FB_HELPER").stream()
				.filter(log -> log.msg.equals(line)).findFirst().orElse(null));
	}

	/**
	 * Waits until the profile's feed exists, which is from its first post on, and returns the
	 * newest post.
	 */
	private static Map<String, String> lastPost(String profile) throws InterruptedException {
		List<Map<String, String>> feed = Device.await("a post on " + profile, () -> GraphServer.feeds.get(profile));
		return feed.get(feed.size() - 1);
	}

	@Test
	public void loginCallsBackOnGlThreadAndOpensSession() throws Exception {
		logIn(GraphServer.PLAYER_TOKEN);
		assertEquals("[login(42) on GL]", NativeLayer.calls.toString());
		assertTrue(FacebookHelper.isSessionValid());
	}

	@Test
	public void userDetailsAreFetchedAndLogged() throws Exception {
		logIn(GraphServer.PLAYER_TOKEN);
		FacebookHelper.getUserDetails();
		logged("user name = Jack Player");
		logged("user email = jack@example.com");
	}

	@Test
	public void everyFriendIsLogged() throws Exception {
		logIn(GraphServer.PLAYER_TOKEN);
		FacebookHelper.getFriendList();
		logged("frnd name = Ann Rival");
		logged("frnd name = Bob Friend");
	}

	@Test
	public void scoreIsPostedOnPlayersWall() throws Exception {
		logIn(GraphServer.PLAYER_TOKEN);
		FacebookHelper.postMessageOnWall(7, "", "", "", "4321", "");
		assertEquals("post(7, 1) on GL", NativeLayer.await("post(7,"));
		assertTrue(lastPost("1001").get("description").contains("My top score is 4321."));
	}

	@Test
	public void scorePostWithRefusedTokenFails() throws Exception {
		logIn("revoked-token");
		FacebookHelper.postMessageOnWall(8, "", "", "", "4321", "");
		// Graph refuses the unknown token with code 190, and the helper reports 2 instead of 1.
		assertEquals("post(8, 2) on GL", NativeLayer.await("post(8,"));
	}

	@Test
	public void winMessageGoesOnPlayersWallThenOpponentsWall() throws Exception {
		logIn(GraphServer.PLAYER_TOKEN);
		FacebookHelper.postWinMessageOnWall("Ann Rival", "5", "7", "1002");
		assertEquals(1, Device.await("opponent's feed", () -> GraphServer.feeds.get("1002")).size());
		assertTrue(lastPost("1001").get("description").startsWith("I just Scored 7 friends!"));
	}

	@Test
	public void feedDialogOutcomesReachNative() throws Exception {
		logIn(GraphServer.PLAYER_TOKEN);
		// Each redirect is paired with the result the helper passes to native: a post_id gives 1,
		// an error_code 2, cancel 3, and success without a post_id 4. Round i uses callback 60 +
		// i, so the third round expects "post(62, 3) on GL".
		String[][] outcomes = { { "fbconnect://success?post_id=1", "1" },
				{ "fbconnect://success?error_code=190&error_msg=x", "2" },
				{ "fbconnect://cancel", "3" }, { "fbconnect://success", "4" } };
		for (int i = 0; i < outcomes.length; i++) {
			FacebookHelper.postMessageDialog(60 + i, "", "", "", "", "");
			Device.answer(outcomes[i][0]);
			assertEquals("post(" + (60 + i) + ", " + outcomes[i][1] + ") on GL",
					NativeLayer.await("post(" + (60 + i) + ","));
		}
	}

	@Test
	public void inviteShowsRequestDialog() throws Exception {
		logIn(GraphServer.PLAYER_TOKEN);
		FacebookHelper.inviteFreind("1002", 80);
		// answer returns the URL that the dialog loaded, so its path and query show what the
		// helper asked for.
		Uri page = Uri.parse(Device.answer("fbconnect://success?request=9&to%5B0%5D=1002"));
		assertTrue(page.getPath().endsWith("/dialog/apprequests"));
		assertEquals("Onle One Level", page.getQueryParameter("title"));
		assertEquals("Check out this exciting game - Only One Level!", page.getQueryParameter("message"));
		assertEquals("post(80, 1) on GL", NativeLayer.await("post(80,"));
	}

	@Test
	public void achievementTextShowsFeedDialogAnsweringMinusOne() throws Exception {
		logIn(GraphServer.PLAYER_TOKEN);
		FacebookHelper.postAchievement("Reached level 3");
		Uri page = Uri.parse(Device.answer("fbconnect://success?post_id=2"));
		assertTrue(page.getPath().endsWith("/dialog/feed"));
		assertEquals("Reached level 3", page.getQueryParameter("name"));
		// The feed dialog that postAchievement opens reports with callback address -1, since
		// postAchievement takes no address.
		assertEquals("post(-1, 1) on GL", NativeLayer.await("post(-1,"));
	}
}
