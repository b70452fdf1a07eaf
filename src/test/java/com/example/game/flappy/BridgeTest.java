package com.example.game.flappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.helper.ads.ApplicationConstants;
import com.helper.facebook.FacebookHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that need no server. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	@Test
	public void preferenceReadsBackAndIsNullWhenNeverWritten() throws Exception {
		GameActivity game = Device.launchGame();
		FacebookHelper.updateSharedPreference(game, "user_name", "Jack");
		assertEquals("Jack", FacebookHelper.getSharedPreference(game, "user_name"));
		assertNull(FacebookHelper.getSharedPreference(game, "never_written"));
	}

	@Test
	public void achievementNullSharesPlayStorePageThroughChooser() throws Exception {
		GameActivity game = Device.launchGame();
		// The text "null", not a null reference, makes postAchievement share the Play Store page
		// through a chooser instead of opening a feed dialog.
		FacebookHelper.postAchievement("null");
		// Runs queued main-thread work so that the started chooser is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(ApplicationConstants.Rate_Us_MARKET_URL));
	}

	@Test
	public void noSessionBeforeLogin() throws Exception {
		Device.launchGame();
		assertFalse(FacebookHelper.isSessionValid());
	}
}
