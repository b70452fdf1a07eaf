/*
 * Imitates only three Graph requests, GET me, GET me/friends and POST <profile>/feed, and only for
 * one fixed token. Any other path answers 404 with code 2500, and an unknown token gets 400 with
 * code 190. Feed posts are kept in memory by profile id for the whole process, and each post's id
 * is the profile and its count, such as 1001_1.
 */
package com.example.game.flappy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Facebook's Graph service: an HTTPS server on this machine, at the port that the
 * facebook.domain setting names (the SDK calls https://graph.DOMAIN). It knows its users by
 * access token, and their friends, and keeps the posts made to each feed.
 */
public final class GraphServer {
	public static final String PLAYER_TOKEN = "player-token";

	/** Posts by the id of the profile whose feed holds them; a post is its fields. */
	public static final Map<String, List<Map<String, String>>> feeds = new ConcurrentHashMap<String, List<Map<String, String>>>();

	private static final Map<String, JSONObject> usersByToken = new HashMap<String, JSONObject>();
	private static final Map<String, JSONArray> friends = new HashMap<String, JSONArray>();
	private static final Pattern FORM_FIELD = Pattern.compile(
			"name=\"([^\"]*)\"\r\n(?:.*\r\n)*?\r\n(.*?)\r\n--", Pattern.DOTALL);
	private static HttpsServer server;

	private static JSONObject user(String id, String name, String location) throws JSONException {
		return new JSONObject().put("id", id).put("name", name)
				.put("first_name", name.split(" ")[0])
				.put("username", name.toLowerCase().replace(' ', '.'))
				.put("location", new JSONObject().put("id", id + "0").put("name", location))
				.put("email", name.split(" ")[0].toLowerCase() + "@example.com");
	}

	/** Starts the server once per process. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		usersByToken.put(PLAYER_TOKEN, user("1001", "Jack Player", "Paris, France"));
		friends.put("1001", new JSONArray().put(user("1002", "Ann Rival", "Oslo, Norway"))
				.put(user("1003", "Bob Friend", "Lima, Peru")));

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		String domain = System.getProperty("facebook.domain");
		int port = Integer.parseInt(domain.substring(domain.indexOf(':') + 1));
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", GraphServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		// the request's parameters: the query's, and a POST's multipart form fields
		Map<String, String> fields = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			fields.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		Matcher field = FORM_FIELD.matcher(new String(body, StandardCharsets.UTF_8));
		while (field.find()) {
			fields.put(field.group(1), field.group(2));
		}

		// the path after the version, as in "GET me", "GET me/friends", "POST 1002/feed"
		String request = exchange.getRequestMethod() + " "
				+ exchange.getRequestURI().getPath().replaceFirst("^/v[^/]*/", "");
		JSONObject user = usersByToken.get(fields.get("access_token"));
		String answer;
		int status = 200;
		try {
			if (user == null) {
				status = 400;
				answer = error("Invalid OAuth access token.", 190);
			} else if (request.equals("GET me")) {
				answer = user.toString();
			} else if (request.equals("GET me/friends")) {
				answer = new JSONObject().put("data", friends.get(user.getString("id"))).toString();
			} else if (request.matches("POST [^/]+/feed")) {
				String profile = request.substring(5, request.indexOf('/'));
				if (profile.equals("me")) {
					profile = user.getString("id");
				}
				List<Map<String, String>> feed = feeds.computeIfAbsent(profile,
						id -> new CopyOnWriteArrayList<Map<String, String>>());
				feed.add(fields);
				answer = new JSONObject().put("id", profile + "_" + feed.size()).toString();
			} else {
				status = 404;
				answer = error("Unknown path components", 2500);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static String error(String message, int code) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message)
				.put("type", "OAuthException").put("code", code)).toString();
	}
}
