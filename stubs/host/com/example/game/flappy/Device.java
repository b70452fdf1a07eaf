package com.example.game.flappy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Supplier;

/**
 * Stand-in for the phone and its user. It starts the game as a new process would find it, runs
 * the main looper, types the nickname, and answers Facebook's pages (login, feed and request
 * dialogs), which Robolectric's WebView does not load, by giving the dialog's WebViewClient the
 * redirect that the page would make.
 */
public final class Device {
	public static final String ANDROID_ID = "device-1";

	public static GameActivity launchGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// a new process has no session, and no context that holds the last one's token; the
		// SDK's statics outlive a test
		Session.setActiveSession(null);
		Field staticContext = Session.class.getDeclaredField("staticContext");
		staticContext.setAccessible(true);
		staticContext.set(null, null);
		NativeLayer.calls.clear();
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** Runs the main looper until found gives a value, and returns it. */
	public static <T> T await(String what, Supplier<T> found) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		T value;
		while ((value = found.get()) == null) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("waited in vain for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return value;
	}

	/** Types the nickname into the shown dialog and taps Save. */
	public static void enterNickname(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the shown Facebook page with its redirect; returns the page's URL. */
	public static String answer(String redirect) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Method getWebView = WebDialog.class.getDeclaredMethod("getWebView");
		getWebView.setAccessible(true);
		WebView page = (WebView) getWebView.invoke(ShadowDialog.getLatestDialog());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
		return shadowOf(page).getLastLoadedUrl();
	}

	/** Logs in on the login page that the game started, and hands its result back to the game. */
	public static void logIn(GameActivity game, String accessToken) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
				started.intent);
		shadowOf(login.get()).setCallingPackage(game.getPackageName());
		login.setup();
		answer("fbconnect://success#access_token=" + accessToken + "&expires_in=3600");
		shadowOf(game).receiveResult(started.intent, shadowOf(login.get()).getResultCode(),
				shadowOf(login.get()).getResultIntent());
	}
}
