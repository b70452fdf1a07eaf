package com.example.game.flappy;

import com.helper.facebook.FacebookHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's native (C++) layer: a Robolectric shadow of FacebookHelper's three
 * native callbacks that prints each call and records it with the thread it arrived on.
 */
@Implements(FacebookHelper.class)
public class NativeLayer {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	@Implementation
	protected static void nativeFbLoginRequestCompleted(int callback_address) {
		record("login(" + callback_address + ")");
	}

	@Implementation
	protected static void nativePostMessageRequestCompleted(int callback_address, int result) {
		record("post(" + callback_address + ", " + result + ")");
	}

	@Implementation
	protected static void nativeHighScoresRequestCompleted(int callback_address, String highScores) {
		record("highScores(" + callback_address + ", " + highScores + ")");
	}

	private static void record(String call) {
		call += " on " + Thread.currentThread().getName();
		System.out.println("native " + call);
		calls.add(call);
	}

	/** Runs the main looper until a call starting with prefix has arrived, and returns it. */
	public static String await(final String prefix) throws InterruptedException {
		return Device.await("native " + prefix, () -> calls.stream()
				.filter(call -> call.startsWith(prefix)).findFirst().orElse(null));
	}
}
