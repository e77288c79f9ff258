/*
 * Stand-in for the app's servers, which can't be had here: the account API (faceme.api), the
 * catalog and its files (faceme.content), the past-orders list (faceme.orders) and the two Graph
 * calls the app makes (facebook.graph, facebook.video). A small working replacement on the JDK's
 * HTTP server: accounts live in memory, the catalog, orders and friends come from stubs/server/data.
 *
 * Run: java stubs/server/StubServer.java PORT   (tests start it in-process)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	public static final int CODE_OK = 0;
	public static final int CODE_SESSION_EXPIRED = 10;
	/** What a new account starts with. */
	public static final int WELCOME_POINTS = 50;

	static class Account {
		String login;
		String password;
		int balance = WELCOME_POINTS;
		List<String> items = new ArrayList<String>();
	}

	private final HttpServer server;
	private final File dataDir;
	private final Map<String, Account> accountsByLogin = new HashMap<String, Account>();
	private final Map<String, Account> accountsByDevice = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final List<byte[]> uploads = new ArrayList<byte[]>();

	public StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer stub = new StubServer(port, new File("stubs/server/data"));
		stub.start();
		System.out.println("Stand-in server on " + stub.baseUrl());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The bodies posted to me/videos, in order. */
	public synchronized List<byte[]> uploads() {
		return new ArrayList<byte[]>(uploads);
	}

	/** Forgets every session, as a server restart would; accounts stay. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());
			if (path.equals("me/friends")) {
				graphFriends(exchange, query);
			} else if (path.equals("me/videos")) {
				graphVideos(exchange, body);
			} else if (path.equals("getitems.php")) {
				orders(exchange, query.get("account"));
			} else if (exchange.getRequestMethod().equals("POST")) {
				Map<String, Object> reply;
				synchronized (this) {
					reply = api(path, parseForm(new String(body, StandardCharsets.UTF_8)));
				}
				send(exchange, reply == null ? 404 : 200, reply == null ? "" : toJson(reply));
			} else {
				file(exchange, path);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, String.valueOf(e));
		}
	}

	private Map<String, Object> api(String call, Map<String, String> form) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		String udid = form.get("udid");
		if (call.equals("authorize_udid")) {
			Account account = accountsByDevice.get(udid);
			reply.put("new_account", account == null);
			if (account == null) {
				account = new Account();
				accountsByDevice.put(udid, account);
			}
			return ok(reply, account);
		} else if (call.equals("register")) {
			if (accountsByLogin.containsKey(form.get("login"))) {
				return code(reply, 1);
			}
			Account account = accountsByDevice.get(udid);
			if (account == null || account.login != null) {
				account = new Account();
			}
			account.login = form.get("login");
			account.password = form.get("password");
			accountsByLogin.put(account.login, account);
			accountsByDevice.put(udid, account);
			return ok(reply, account);
		} else if (call.equals("authorize")) {
			Account account = accountsByLogin.get(form.get("login"));
			if (account == null || !account.password.equals(form.get("password"))) {
				return code(reply, 3);
			}
			ok(reply, account);
			return accountsByDevice.get(udid) == account ? reply : code(reply, 1);
		} else if (call.equals("forgot")) {
			return code(reply, accountsByLogin.containsKey(form.get("login")) ? CODE_OK : 1);
		}

		Account account = sessions.get(form.get("sessionid"));
		if (account == null) {
			return code(reply, CODE_SESSION_EXPIRED);
		}
		if (call.equals("add_device")) {
			accountsByDevice.put(udid, account);
			return code(reply, CODE_OK);
		} else if (call.equals("get_money")) {
			reply.put("amount", account.balance);
			return code(reply, CODE_OK);
		} else if (call.equals("add_money")) {
			account.balance += Integer.parseInt(form.get("amount"));
			reply.put("new_amount", account.balance);
			return code(reply, CODE_OK);
		} else if (call.equals("buy")) {
			String itemId = form.get("itemid");
			int amount = Integer.parseInt(form.get("amount"));
			Integer price = catalogPrices().get(itemId);
			if (price == null || price != amount) {
				return code(reply, 1);
			} else if (account.items.contains(itemId)) {
				return code(reply, 2);
			} else if (account.balance < amount) {
				return code(reply, 3);
			}
			account.balance -= amount;
			account.items.add(itemId);
			return code(reply, CODE_OK);
		} else if (call.equals("restore")) {
			reply.put("items", account.items);
			return code(reply, CODE_OK);
		}
		return null;
	}

	private Map<String, Object> ok(Map<String, Object> reply, Account account) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, account);
		reply.put("sessionid", session);
		return code(reply, CODE_OK);
	}

	private static Map<String, Object> code(Map<String, Object> reply, int code) {
		reply.put("code", code);
		return reply;
	}

	/** The price of each animation and pack in the served catalog, by id. */
	private Map<String, Integer> catalogPrices() {
		Map<String, Integer> prices = new HashMap<String, Integer>();
		Matcher tag = Pattern.compile("<(?:animation|package)\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(read("animation.xml"));
		while (tag.find()) {
			Matcher id = Pattern.compile("\\bid=\"([^\"]*)\"").matcher(tag.group());
			Matcher cost = Pattern.compile("\\bcost=\"(\\d+)\"").matcher(tag.group());
			if (id.find() && cost.find()) {
				prices.put(id.group(1), Integer.parseInt(cost.group(1)));
			}
		}
		return prices;
	}

	private void file(HttpExchange exchange, String path) throws IOException {
		File file = new File(dataDir, path);
		if (path.isEmpty() || path.contains("..") || !file.isFile()) {
			send(exchange, 404, "");
		} else if (path.equals("animation.xml")) {
			// The catalog names its files relative to this server, wherever it listens.
			send(exchange, 200, read(path).replace("{base}", baseUrl()));
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
	}

	/** orders.json maps each account to its orders; an account without orders gets []. */
	private void orders(HttpExchange exchange, String account) throws IOException {
		Matcher m = Pattern.compile("\"" + Pattern.quote(String.valueOf(account)) + "\"\\s*:\\s*(\\[[^\\]]*\\])").matcher(read("orders.json"));
		send(exchange, 200, m.find() ? m.group(1) : "[]");
	}

	private void graphFriends(HttpExchange exchange, Map<String, String> query) throws IOException {
		if (isEmpty(query.get("access_token"))) {
			// A missing token gets status 200 with the error body here, where the Graph API
			// answers an OAuthException with status 400.
			send(exchange, 200, "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An access token is required.\"}}");
		} else {
			send(exchange, 200, read("friends.json"));
		}
	}

	private void graphVideos(HttpExchange exchange, byte[] body) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("name=\"access_token\"[^\\n]*\\n(?:[^\\n]*\\S[^\\n]*\\n)*?\\r?\\n([^\\r\\n]*)").matcher(text);
		if (!m.find() || isEmpty(m.group(1))) {
			send(exchange, 400, "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An access token is required.\"}}");
			return;
		}
		synchronized (this) {
			uploads.add(body);
			send(exchange, 200, "{\"id\":\"" + uploads.size() + "\"}");
		}
	}

	private String read(String name) {
		try {
			return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<String, String>();
		if (form == null) {
			return values;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String toJson(Object value) {
		if (value instanceof Map) {
			StringBuilder json = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				json.append(json.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
			}
			return json.append('}').toString();
		} else if (value instanceof List) {
			StringBuilder json = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				json.append(json.length() > 1 ? "," : "").append(toJson(item));
			}
			return json.append(']').toString();
		} else if (value instanceof String) {
			return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return String.valueOf(value);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
