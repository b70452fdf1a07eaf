package com.example.game.flappy;

import com.facebook.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Stand-in for Android's HTTP stack, which takes setChunkedStreamingMode(0) on a GET where the
 * JDK's refuses it: the SDK's Request.createConnection without that call.
 */
@Implements(Request.class)
public class AndroidHttp {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", "FBAndroidSDK");
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
