/*
 * Answers the game's score endpoints and a few Graph API paths from one loopback HTTP server on a
 * free port; start() puts that port in a system property. Each request is logged, and its query
 * and POST body are merged into one form. Answers come from an in-memory map of players keyed by
 * fb_id.
 */
package com.RalsaRio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the game's server (fetchCMTopList.php, ColorMatchingFBFriends.php,
 * SignUpColorMatchingFB.php, getPlayerScores.php) and for Facebook's Graph API (/me, /me/friends,
 * profile pictures, the SDK's app-settings request), neither of which can be had here. One plain
 * HTTP server on 127.0.0.1; StandInRouting sends the app's https requests to it by path. Players,
 * their Facebook friends and their best scores live in memory, seeded from players.json beside
 * this file; a Graph request's access_token names the player it speaks for.
 */
public final class StandInServer implements AutoCloseable {
	public static final String PORT_PROPERTY = "standin.port";
	private static final String SDIR_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

	/** Each request as "METHOD path Cookie: ...", for a reader of what the app asked. */
	public final List<String> log = new CopyOnWriteArrayList<String>();

	private final Map<String, JSONObject> players = new HashMap<String, JSONObject>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private StandInServer() throws IOException, JSONException {
		InputStream seed = StandInServer.class.getResourceAsStream("players.json");
		JSONArray list = new JSONObject(new Scanner(seed, "UTF-8").useDelimiter("\\A").next()).getJSONArray("players");
		for (int i = 0; i < list.length(); i++)
			players.put(list.getJSONObject(i).getString("fb_id"), list.getJSONObject(i));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts a server on a free port and points StandInRouting at it. */
	public static StandInServer start() throws IOException, JSONException {
		StandInServer s = new StandInServer();
		System.setProperty(PORT_PROPERTY, String.valueOf(s.server.getAddress().getPort()));
		return s;
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "");
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		log.add(ex.getRequestMethod() + " " + path + (cookie == null ? "" : " Cookie: " + cookie));
		Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equals("POST"))
			form.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
		try {
			int code = 200;
			Object answer;
			if (path.endsWith("/fetchCMTopList.php")) {
				answer = ok().put("friends", ranked(new ArrayList<String>(players.keySet()), form));
			} else if (path.endsWith("/ColorMatchingFBFriends.php")) {
				answer = ok().put("friends", ranked(csv(form.get("friends")), form));
			} else if (path.endsWith("/SignUpColorMatchingFB.php")) {
				answer = signUp(form);
			} else if (path.endsWith("/getPlayerScores.php")) {
				answer = playerScores(form.get("fb_user_id"));
			} else if (path.matches("/\\w+/picture")) {
				picture(ex, path.split("/")[1]);
				return;
			} else if (path.startsWith("/me")) {
				JSONObject me = byToken(form.get("access_token"));
				if (me == null) {
					code = 400;
					answer = new JSONObject().put("error", new JSONObject().put("message", "Invalid OAuth access token.")
							.put("type", "OAuthException").put("code", 190));
				} else {
					answer = path.equals("/me/friends") ? new JSONObject().put("data", friendsOf(me)) : user(me);
				}
			} else {
				// the SDK's app-settings request, /<app id>?fields=...
				answer = new JSONObject();
			}
			send(ex, code, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "OK");
	}

	/**
	 * Registers the player of fb_id with a 10-character sdir and a login hash, or returns the
	 * ones it has, and lists the friends' scores when friends and type are sent.
	 */
	private synchronized JSONObject signUp(Map<String, String> form) throws JSONException {
		String fbId = form.get("fb_id");
		if (fbId == null)
			return new JSONObject().put("status", "ERROR");
		JSONObject player = players.get(fbId);
		if (player == null) {
			player = new JSONObject().put("fb_id", fbId).put("friends", new JSONArray());
			players.put(fbId, player);
		}
		if (form.containsKey("name"))
			player.put("name", form.get("name"));
		if (!player.has("sdir")) {
			StringBuilder sdir = new StringBuilder();
			for (int i = 0; i < 10; i++)
				sdir.append(SDIR_CHARS.charAt(random.nextInt(SDIR_CHARS.length())));
			player.put("sdir", sdir.toString());
			player.put("h", Long.toHexString(random.nextLong()));
		}
		JSONObject answer = ok().put("h", player.getString("h")).put("sdir", player.getString("sdir"))
				.put("fb_id", fbId).put("n", player.opt("name"));
		return answer.put("friends", form.containsKey("type") ? ranked(csv(form.get("friends")), form) : new JSONArray());
	}

	/**
	 * The registered players among fbIds that have a score for the form's type, best first
	 * (lowest first for types 0 to 2, whose scores are times), at most the form's limit.
	 */
	private synchronized JSONArray ranked(List<String> fbIds, Map<String, String> form) throws JSONException {
		final String type = form.get("type");
		final boolean lowestFirst = Integer.parseInt(type) <= 2;
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String id : fbIds) {
			JSONObject p = players.get(id);
			if (p != null && p.has("sdir") && p.has("scores") && p.getJSONObject("scores").has(type))
				list.add(p);
		}
		Collections.sort(list, (a, b) -> {
			int sa = a.optJSONObject("scores").optInt(type), sb = b.optJSONObject("scores").optInt(type);
			return lowestFirst ? Integer.compare(sa, sb) : Integer.compare(sb, sa);
		});
		int limit = form.containsKey("limit") ? Integer.parseInt(form.get("limit")) : list.size();
		JSONArray out = new JSONArray();
		for (JSONObject p : list.subList(0, Math.min(limit, list.size())))
			out.put(new JSONObject().put("name", p.optString("name")).put("fb_id", p.getString("fb_id"))
					.put("sdir", p.getString("sdir")).put("score", p.getJSONObject("scores").getInt(type)));
		return out;
	}

	private synchronized JSONObject playerScores(String fbId) throws JSONException {
		JSONArray scores = new JSONArray();
		JSONObject p = players.get(fbId);
		if (p != null && p.has("scores")) {
			for (Iterator<String> types = p.getJSONObject("scores").keys(); types.hasNext();) {
				String type = types.next();
				scores.put(new JSONObject().put("type", type).put("score", p.getJSONObject("scores").getInt(type)));
			}
		}
		return ok().put("scores", scores);
	}

	private synchronized JSONObject byToken(String token) {
		for (JSONObject p : players.values())
			if (p.optString("token").equals(token))
				return p;
		return null;
	}

	private static JSONObject user(JSONObject p) throws JSONException {
		// Unlike the Graph API, which returns only id and name unless fields are requested, this
		// ignores the fields parameter and returns whichever of name, email, gender and birthday
		// the player has.
		JSONObject u = new JSONObject().put("id", p.getString("fb_id"));
		for (String field : new String[] { "name", "email", "gender", "birthday" })
			if (p.has(field))
				u.put(field, p.getString(field));
		return u;
	}

	private synchronized JSONArray friendsOf(JSONObject p) throws JSONException {
		JSONArray data = new JSONArray();
		JSONArray ids = p.getJSONArray("friends");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject f = players.get(ids.getString(i));
			if (f != null)
				data.put(user(f));
		}
		return data;
	}

	/** A small square in a colour of the player's own. */
	private static void picture(HttpExchange ex, String fbId) throws IOException {
		// Graph serves the user's profile photo and honours size parameters; here every id gets
		// one flat 16 by 16 PNG, and any size asked for is ignored.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x404040 + (fbId.hashCode() * 0x9e3779b1 & 0x7f7f7f);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static List<String> csv(String value) {
		List<String> items = new ArrayList<String>();
		if (value != null)
			for (String item : value.split(","))
				items.add(item);
		return items;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
