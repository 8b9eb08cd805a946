// Stands in for the game's server (not rebuilt): a small JDK HttpServer on loopback with in-memory
// data, answering the requests the app sends (Defines.URL_* under Defines.SERVER_BASE, and the gift
// address) in the form the app reads. Replies are HTTP 200 with {"result":..,"resultData":..,
// "resultInternal":..} (ZTSHttp.ResponsePack); resultData is mostly the base64 of the GZIP of UTF-8
// JSON (ZTSPacket.Serializing). The gift address answers plain JSON {"success":..,"gems":..,"data":..}.
// The app-information hash check is never approved (isHashOK is always false).
// Mails the real server would send (e-mail codes, forgotten passwords) are printed instead.
// By hand: java -cp target/classes server.ServerStandIn [port]   (default 8765)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class ServerStandIn {
	public static final int DEFAULT_PORT = 8765;
	static final String EMPTY = "{}";

	interface Endpoint {
		/** The whole reply body for the query parameters and the request body */
		String answer(Map<String, String> q, String body);
	}

	static class Account {
		final String id, name, pass;
		String email, pendingEmail, emailCode, data;
		boolean banned, inviteCollected;
		int badgeLevel = 1;
		String referrer;
		final Set<String> friends = new LinkedHashSet<String>();

		Account(String id, String name, String pass) {
			this.id = id;
			this.name = name;
			this.pass = pass;
		}
	}

	/** A network game as its last upload left it; info and data are the app's own (zipped) texts */
	static class NetGame {
		String creator, current, status, info, data;
		final List<String> players = new ArrayList<String>();
		int freeSlots;
		boolean friendsOnly;
		long updated;
	}

	final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Integer> gifts = new HashMap<String, Integer>();
	final Map<String, String> promoCodes = new HashMap<String, String>();
	final Set<String> promoUsed = new LinkedHashSet<String>();
	final Map<String, List<String>> marketComments = new HashMap<String, List<String>>();
	final List<String> marketMaps = new ArrayList<String>();
	final Map<String, NetGame> games = new LinkedHashMap<String, NetGame>();
	final Map<String, List<String>> chats = new HashMap<String, List<String>>();
	final Random random = new Random();
	HttpServer http;

	ServerStandIn() {
		endpoints.put("/app_informations", (q, b) -> reply("OK", zip(json("isHashOK", false, "preferredAppVersion", "1", "userGrants", ""))));
		endpoints.put("/acc_create_login", (q, b) -> createOrLogin(q));
		endpoints.put("/acc_change_email", (q, b) -> {
			Account a = accounts.get(q.get("us"));
			String email = q.get("email");
			if (a == null)
				return reply("INVALID_PARAM", null);
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+"))
				return reply("INVALID_EMAIL", null);
			a.pendingEmail = email;
			a.emailCode = String.valueOf(1000 + random.nextInt(9000));
			System.out.println("ServerStandIn: mail to " + email + ": validation code " + a.emailCode);
			return reply("OK", null);
		});
		endpoints.put("/acc_validate_email", (q, b) -> {
			Account a = accounts.get(q.get("us"));
			if (a == null)
				return reply("INVALID_PARAM", null);
			if (a.pendingEmail == null || !a.pendingEmail.equals(q.get("email")))
				return reply("INVALID_EMAIL_USER_MATCH", null);
			if (!a.emailCode.equals(q.get("code")))
				return reply("WRONG_CODE", null);
			a.email = a.pendingEmail;
			a.pendingEmail = a.emailCode = null;
			return reply("OK", null);
		});
		endpoints.put("/acc_forgot_pass", (q, b) -> {
			String email = q.get("email");
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+"))
				return reply("INVALID_EMAIL", null);
			for (Account a : accounts.values())
				if (email.equals(a.email)) {
					System.out.println("ServerStandIn: mail to " + email + ": password of " + a.name + " is " + a.pass);
					return reply("OK", null);
				}
			return reply("INVALID_PARAM", null);
		});
		endpoints.put("/user_get_pass", (q, b) -> {
			Account a = accounts.get(q.get("user"));
			if (a == null || !a.name.equals(q.get("uname")))
				return reply("INVALID_PARAM", "user not found");
			return reply("OK", a.pass);
		});
		endpoints.put("/user_ban", (q, b) -> {
			Account a = accounts.get(q.get("us"));
			if (a == null || !accounts.containsKey(q.get("us_id_log")))
				return reply("INVALID_PARAM", null);
			a.banned = "Y".equals(q.get("is_ban"));
			return reply("OK", null);
		});
		endpoints.put("/acc_save", (q, b) -> {
			Account a = accounts.get(q.get("user"));
			if (a == null || b.isEmpty())
				return reply("INVALID_PARAM", null);
			a.data = b;
			return reply("OK", null);
		});
		endpoints.put("/acc_load", (q, b) -> {
			Account a = accounts.get(q.get("user"));
			return a == null || a.data == null ? reply("NO_DATA", null) : reply("OK", a.data);
		});
		endpoints.put("/aos/account_gift_receive.php", (q, b) -> {
			if (!accounts.containsKey(q.get("uid")) || !"GET_AND_CLEAR".equals(q.get("task")))
				return json("success", "BAD_USER", "gems", "0", "data", null);
			Integer gems = gifts.remove(q.get("uid"));
			return json("success", "OK_CLEARED", "gems", String.valueOf(gems == null ? 0 : gems), "data", null);
		});
		endpoints.put("/market_map_list", (q, b) -> reply("OK", zip(array(marketMaps))));
		endpoints.put("/market_map_download", (q, b) ->
				reply(accounts.containsKey(q.get("user")) && !isEmpty(q.get("mapkey")) ? "OK" : "INVALID_PARAM", null));
		endpoints.put("/market_comments", (q, b) -> reply("OK", zip(array(marketComments.getOrDefault(q.get("mapkey"), new ArrayList<String>())))));
		endpoints.put("/market_comment_add", (q, b) -> {
			Account a = accounts.get(q.get("user"));
			if (a == null || isEmpty(q.get("mapkey")) || isEmpty(q.get("text")))
				return reply("INVALID_PARAM", null);
			marketComments.computeIfAbsent(q.get("mapkey"), k -> new ArrayList<String>()).add(json("name", a.name, "text", q.get("text")));
			return reply("OK", null);
		});
		endpoints.put("/badge_info", (q, b) -> {
			Account a = accounts.get(q.get("user"));
			return a == null ? reply("INVALID_PARAM", null) : reply("OK", String.valueOf(a.badgeLevel));
		});
		endpoints.put("/friend_add", (q, b) -> {
			Account a = accounts.get(q.get("user")), f = null;
			for (Account each : accounts.values())
				if (("Y".equals(q.get("byname")) ? each.name : each.id).equals(q.get("name")))
					f = each;
			if (a == null || f == null || f == a)
				return reply("INVALID_PARAM", null);
			a.friends.add(f.id);
			return reply("OK", null);
		});
		// network games: game_upload's body is the app's zipped game; its query gives user, game (id), players
		// (ids, comma-separated), slots (free), friendsonly (Y/N), current (id to move), status, info (zipped list data)
		endpoints.put("/game_upload", (q, b) -> {
			NetGame g = games.get(q.get("game"));
			if (!accounts.containsKey(q.get("user")) || isEmpty(q.get("game")) || b.isEmpty() || g != null && !g.players.contains(q.get("user")))
				return reply("INVALID_PARAM", null);
			if (g == null) {
				games.put(q.get("game"), g = new NetGame());
				g.creator = q.get("user");
			}
			g.players.clear();
			g.players.addAll(Arrays.asList(q.getOrDefault("players", q.get("user")).split(",")));
			g.freeSlots = Integer.parseInt(q.getOrDefault("slots", "0"));
			g.friendsOnly = "Y".equals(q.get("friendsonly"));
			g.current = q.get("current");
			g.status = q.get("status");
			g.info = q.get("info");
			g.data = b;
			g.updated = System.currentTimeMillis();
			return reply("OK", null);
		});
		endpoints.put("/game_list", (q, b) -> {
			String user = q.get("user"), type = String.valueOf(q.get("type"));
			List<String> infos = new ArrayList<String>();
			for (NetGame g : games.values()) {
				boolean in = g.players.contains(user);
				if (type.equals("NETWORK_JOIN") ? !in && g.freeSlots > 0 && (!g.friendsOnly || accounts.get(g.creator).friends.contains(user))
						: type.equals("NETWORK_OWN") ? in : type.equals("NETWORK_OWN_ACTIVE") ? in && user.equals(g.current)
						: type.equals("ADMIN_NETWORK_RUNNING") ? !"GAME_OVER".equals(g.status)
						: type.equals("ADMIN_NETWORK_LONG_WAITING") && !"GAME_OVER".equals(g.status) && System.currentTimeMillis() - g.updated > 24 * 3600000L)
					infos.add(quote(String.valueOf(g.info)));
			}
			return accounts.containsKey(user) ? reply("OK", zip(array(infos))) : reply("INVALID_PARAM", null);
		});
		endpoints.put("/game_download", (q, b) -> {
			NetGame g = games.get(q.get("game"));
			return g == null ? reply("NO_DATA", null) : reply("OK", g.data);
		});
		endpoints.put("/game_join", (q, b) -> {
			NetGame g = games.get(q.get("game"));
			String user = q.get("user");
			if (g == null || !accounts.containsKey(user) || g.players.contains(user))
				return reply("INVALID_PARAM", null);
			if (g.freeSlots == 0 || g.friendsOnly && !accounts.get(g.creator).friends.contains(user))
				return reply("GAME_FULL", null);
			g.freeSlots--;
			g.players.add(user);
			return reply("OK", g.data);
		});
		endpoints.put("/chat_send", (q, b) -> {
			Account a = accounts.get(q.get("user"));
			if (a == null || isEmpty(q.get("msg")) || a.banned)
				return reply("INVALID_PARAM", null);
			chats.computeIfAbsent(q.getOrDefault("game", ""), k -> new ArrayList<String>())
					.add(json("userid", a.id, "name", a.name, "target", q.getOrDefault("target", "ALL_PLAYERS"), "msg", q.get("msg"), "time", System.currentTimeMillis()));
			return reply("OK", null);
		});
		endpoints.put("/chat_list", (q, b) -> reply("OK", zip(array(chats.getOrDefault(q.getOrDefault("game", ""), new ArrayList<String>())))));
		// upload precheck: CREATE needs a known unbanned user; JOIN also the game of that version (hash of its data), a free
		// slot and, for friendsonly=Y, the creator's friendship
		endpoints.put("/game_upload_precheck", (q, b) -> {
			Account a = accounts.get(q.get("user"));
			NetGame g = games.get(q.get("game"));
			if (a == null || a.banned)
				return reply("INVALID_PARAM", null);
			if (!"JOIN".equals(q.get("mode")))
				return reply("OK", null);
			if (g == null)
				return reply("NO_DATA", null);
			if (!String.valueOf(g.data.hashCode()).equals(q.get("version")))
				return reply("VERSION_DIFF", null);
			if (g.players.contains(a.id) || g.freeSlots == 0 || "Y".equals(q.get("friendsonly")) && !accounts.get(g.creator).friends.contains(a.id))
				return reply("GAME_FULL", null);
			return reply("OK", null);
		});
		// remind: a player of the game pushes a reminder to the player to move (printed here)
		endpoints.put("/remind", (q, b) -> {
			NetGame g = games.get(q.get("game"));
			if (g == null || !g.players.contains(q.get("user")) || q.get("user").equals(g.current) || !accounts.containsKey(g.current))
				return reply("INVALID_PARAM", null);
			System.out.println("ServerStandIn: push to " + accounts.get(g.current).name + ": your turn in game " + q.get("game"));
			return reply("OK", null);
		});
		// invites: the accounts created with the user's name as referral; each gives its referrer 10 gems once
		endpoints.put("/invite_list", (q, b) -> {
			List<String> rows = new ArrayList<String>();
			for (Account a : accounts.values())
				if (a.referrer != null && a.referrer.equals(q.get("user")))
					rows.add(json("userid", a.id, "name", a.name, "prize", "GEM", "quantity", 10, "collected", a.inviteCollected));
			return accounts.containsKey(q.get("user")) ? reply("OK", zip(array(rows))) : reply("INVALID_PARAM", null);
		});
		endpoints.put("/invite_collect", (q, b) -> {
			Account a = accounts.get(q.get("invited"));
			if (a == null || a.referrer == null || !a.referrer.equals(q.get("user")) || a.inviteCollected)
				return reply("INVALID_PARAM", null);
			a.inviteCollected = true;
			return reply("OK", zip(json("prize", "GEM", "quantity", 10)));
		});
		// promo codes (set by addPromoCode): each gives its prize once per user
		endpoints.put("/promo_code", (q, b) -> {
			String prize = promoCodes.get(q.get("code"));
			if (!accounts.containsKey(q.get("user")) || prize == null)
				return reply("WRONG_CODE", null);
			if (!promoUsed.add(q.get("code") + "/" + q.get("user")))
				return reply("ALREADY_USED", null);
			return reply("OK", zip(prize));
		});
	}

	String createOrLogin(Map<String, String> q) {
		String name = q.get("name"), pass = q.get("pass"), task = q.get("task"), r = q.get("r");
		Account a = null;
		for (Account each : accounts.values())
			if (each.name.equals(name))
				a = each;
		if ("LOGIN".equals(task)) {
			if (a == null || a.banned || !a.pass.equals(pass))
				return reply("BAD_USER_OR_PASS", zip(EMPTY));
			return reply("OK_LOGGED", zip(json("userid", a.id, "userdata", a.data)));
		}
		if (!"CREATE".equals(task) || name == null || name.isEmpty() || pass == null)
			return reply("INVALID_PARAM", zip(EMPTY));
		if (a != null)
			return reply("USERNAME_ALREADY_EXISTS", zip(EMPTY));
		if (r != null && !r.isEmpty()) {
			boolean known = false;
			for (Account each : accounts.values())
				known |= each.name.equals(r);
			if (!known)
				return reply("WRONG_REFERRAL_CODE", zip(EMPTY));
		}
		a = new Account(String.valueOf(accounts.size() + 1), name, pass);
		accounts.put(a.id, a);
		for (Account each : accounts.values())
			if (each.name.equals(r))
				a.referrer = each.id;
		return reply("OK_CREATED", zip(json("userid", a.id, "userdata", null)));
	}

	/** Gems that the gift address hands out once to the user of this id */
	public synchronized void addGift(String userId, int gems) {
		gifts.merge(userId, gems, Integer::sum);
	}

	/** A promo code that gives each user once the prize (an EPrizeType name) in the quantity */
	public synchronized void addPromoCode(String code, String prize, int quantity) {
		promoCodes.put(code, json("prize", prize, "quantity", quantity));
	}

	/** A map on sale in the market: its market id, its price in gems and the map (the app's MapIdent as JSON) */
	public synchronized void addMarketMap(int mupID, int gemCost, String mapJson) {
		marketMaps.add("{\"mupID\":" + mupID + ",\"gemCost\":" + gemCost + ",\"map\":" + mapJson + "}");
	}

	/** Sets the badge (reliability) level, 1 by default, that badge_info answers for the user of this id */
	public synchronized void setBadgeLevel(String userId, int level) {
		accounts.get(userId).badgeLevel = level;
	}

	/** The e-mail validation code last sent to the user of this id, null when none is pending */
	public synchronized String getEmailCode(String userId) {
		Account a = accounts.get(userId);
		return a == null ? null : a.emailCode;
	}

	public static ServerStandIn start(int port) throws IOException {
		final ServerStandIn s = new ServerStandIn();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", ex -> s.handle(ex));
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String out;
		try {
			Endpoint e = endpoints.get(ex.getRequestURI().getPath());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (e == null) {
				code = 404;
				out = "no such address: " + ex.getRequestURI().getPath();
			} else
				synchronized (this) {
					out = e.answer(query(ex.getRequestURI().getRawQuery()), body);
				}
		} catch (RuntimeException e) {
			code = 500;
			out = String.valueOf(e);
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static String reply(String result, String resultData) {
		return json("result", result, "resultData", resultData, "resultInternal", null);
	}

	/** base64 of the GZIP of the UTF-8 text, as ZTSPacket.Serializing.getStringZipped */
	static String zip(String text) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bytes);
			gz.write(text.getBytes(StandardCharsets.UTF_8));
			gz.close();
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** A JSON array of the items, each already JSON */
	static String array(List<String> items) {
		return "[" + String.join(",", items) + "]";
	}

	/** A JSON object of the key/value pairs; values are texts, numbers, booleans or null */
	static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':');
			sb.append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : String.valueOf(kv[i + 1]));
		}
		return sb.append('}').toString();
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		ServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("ServerStandIn: listening on http://127.0.0.1:" + s.getPort());
	}
}
