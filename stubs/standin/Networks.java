/*
 * Stand-in for the other networks that the app signs in to and shares to: Sina Weibo, Tencent Weibo,
 * Twitter, Tumblr, Renren, Facebook, Kaixin001 and Flickr, which can't be had. A small server on the
 * JDK's HTTP server, its data in memory: sign-in pages that the user allows or refuses (an account is
 * made on its first sign-in), tokens, and the posts that reach each network, each answered with its
 * new id. The app's settings (system properties) point at it: see pointAt().
 * Run on its own: java -cp target/classes:<jars> standin.Networks [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves every network from one HttpServer on 127.0.0.1. handle() parses each request into a Call
 * (query, form or multipart body, and OAuth header fields), then, holding the instance lock, sends
 * /services/ paths to flickr() and all others to route(), which splits the path into network and
 * call. Sign-ins pass through pending keys (request tokens, codes, frobs) to accounts that
 * account() makes on first use and indexes by token. post() records each post under a new id from
 * the shared counter, with its token, password and signature fields removed.
 */
public class Networks {

	/** A post that reached a network: its text fields and its file, if one was sent. */
	public static class Post {
		public final String network, account;
		public final long id;
		public final Map<String, String> fields;
		public final byte[] file;

		Post(String network, long id, String account, Map<String, String> fields, byte[] file) {
			this.network = network;
			this.id = id;
			this.account = account;
			this.fields = fields;
			this.file = file;
		}
	}

	/** An account on a network, made on its first sign-in. */
	static class Account {
		String network, name, password, token, secret;
		long id;
	}

	/** A sign-in under way: a request token, an OAuth 2 code or a Flickr frob. */
	static class Pending {
		String network, callback, verifier, account;
	}

	public final List<Post> posts = new ArrayList<Post>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final Map<String, Pending> pending = new HashMap<String, Pending>();
	private long nextId = 1000;
	private final HttpServer http;

	private Networks(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the stand-in on the port, or on a free one for 0. */
	public static Networks start(int port) throws IOException {
		return new Networks(port);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Sets the app's settings for the networks' addresses to this stand-in. */
	public void pointAt() {
		for (String net : new String[] { "weibo:sina", "qweibo:qweibo", "twitter:twitter", "tumblr:tumblr", "renren:renren",
				"facebook:facebook", "kaixin:kaixin" })
			System.setProperty(net.split(":")[0] + ".url", url() + "/" + net.split(":")[1]);
		// Flickr's library calls its fixed host, www.flickr.com, by plain HTTP: it is reached through
		// this stand-in as the JVM's HTTP proxy, which local addresses bypass.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
	}

	/** The posts that reached one network, oldest first. */
	public synchronized List<Post> posts(String network) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts)
			if (p.network.equals(network))
				list.add(p);
		return list;
	}

	public static void main(String[] args) throws IOException {
		Networks n = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("networks stand-in at " + n.url());
	}

	/** What one call carries: query, form, multipart and OAuth header fields, and a file. */
	static class Call {
		final Map<String, String> params = new HashMap<String, String>();
		byte[] file;
		String path;
		final String base;

		Call(HttpExchange ex) throws IOException {
			path = ex.getRequestURI().getPath();
			base = "http://" + ex.getRequestHeaders().getFirst("Host");
			form(ex.getRequestURI().getRawQuery());
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("OAuth "))
				for (String kv : auth.substring(6).split(",\\s*"))
					if (kv.indexOf('=') > 0)
						params.put(kv.substring(0, kv.indexOf('=')).trim(), decode(kv.substring(kv.indexOf('=') + 1).replace("\"", "")));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(out);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				multipart(out.toByteArray(), type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			else
				form(new String(out.toByteArray(), StandardCharsets.UTF_8));
		}

		private void form(String form) {
			if (form == null || form.isEmpty())
				return;
			for (String pair : form.split("&"))
				if (pair.indexOf('=') > 0)
					params.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
		}

		private void multipart(byte[] body, String boundary) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0)
					continue;
				String head = part.substring(0, headEnd);
				byte[] content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
				int at = head.indexOf("name=\"");
				if (at < 0)
					continue;
				String name = head.substring(at + 6, head.indexOf('"', at + 6));
				if (head.contains("filename="))
					file = content;
				else
					params.put(name, new String(content, StandardCharsets.UTF_8));
			}
		}

		static String decode(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}

		String get(String name, String otherwise) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? otherwise : v;
		}
	}

	/** An answer: status, type and body. */
	static class Answer {
		int status = 200;
		String type = "application/json; charset=utf-8", location;
		String body;

		Answer(String body) {
			this.body = body;
		}

		static Answer of(int status, String type, String body) {
			Answer a = new Answer(body);
			a.status = status;
			a.type = type;
			return a;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		try {
			Call c = new Call(ex);
			synchronized (this) {
				a = c.path.startsWith("/services/") ? flickr(c) : route(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			a = Answer.of(500, "text/plain", String.valueOf(e));
		}
		if (a.location != null)
			ex.getResponseHeaders().set("Location", a.location);
		ex.getResponseHeaders().set("Content-Type", a.type);
		byte[] body = a.body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(a.status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private Answer route(Call c) throws Exception {
		String[] parts = c.path.split("/", 3);
		String net = parts.length > 1 ? parts[1] : "", rest = parts.length > 2 ? parts[2] : "";
		// Any caller gets a request token here with no consumer key or signature checked, unlike
		// the real OAuth 1.0a services, which refuse an unknown or unsigned consumer.
		if (rest.endsWith("request_token"))
			return form("oauth_token", newPending(net, c.get("oauth_callback", "")), "oauth_token_secret", secret(),
					"oauth_callback_confirmed", "true");
		if (rest.endsWith("authorize"))
			return signInPage(c, net, c.get("oauth_token", c.get("client_id", "")));
		if (rest.equals("cgi-bin/access_token") || rest.equals("oauth/access_token") && !net.equals("facebook")) {
			Pending p = pending.remove(c.get("oauth_token", ""));
			if (p == null || p.verifier == null || !p.verifier.equals(c.params.get("oauth_verifier")))
				return Answer.of(401, "text/plain", "invalid verifier");
			Account u = account(net, p.account, null);
			return form("oauth_token", u.token, "oauth_token_secret", u.secret, "user_id", String.valueOf(u.id), "screen_name", u.name);
		}
		if (net.equals("kaixin") && rest.equals("oauth2/access_token")) {
			Pending p = pending.remove(c.get("code", ""));
			if (p == null)
				return Answer.of(400, "application/json", new JSONObject().put("error", "invalid_grant").toString());
			return new Answer(new JSONObject().put("access_token", account(net, p.account, null).token).toString());
		}
		if (rest.equals("oauth/token") || rest.equals("oauth/access_token")) {
			// Renren and Facebook: the sign-in that the user allowed in the SDK's dialog
			Account u = account(net, c.get("account", "user"), null);
			return new Answer(new JSONObject().put("access_token", u.token).put("session_key", u.token).put("uid", u.id).toString());
		}
		if (net.equals("tumblr"))
			return tumblr(c, rest);
		// A token alone is enough to sign a call in, and oauth_signature is never checked, unlike
		// OAuth 1.0a services, which reject a call whose signature does not match.
		Account u = tokens.get(c.get("oauth_token", c.get("session_key", c.get("access_token", ""))));
		if (u == null || !u.network.equals(net))
			return Answer.of(401, "application/json", new JSONObject().put("error", "not signed in").toString());
		if (net.equals("sina") && (rest.equals("statuses/update") || rest.equals("statuses/upload")))
			return new Answer(new JSONObject().put("id", post(net, u, c, "status").id).put("text", c.params.get("status")).toString());
		if (net.equals("sina") && rest.equals("account/verify_credentials"))
			return new Answer(weiboUser(u, c).toString());
		if (net.equals("sina") && rest.equals("friends/ids")) {
			JSONArray ids = new JSONArray();
			for (Account o : others(u))
				ids.put(o.id);
			return new Answer(new JSONObject().put("ids", ids).toString());
		}
		if (net.equals("sina") && rest.equals("friendships/create")) {
			for (Account o : others(u))
				if (String.valueOf(o.id).equals(c.params.get("user_id")))
					return new Answer(weiboUser(o, c).toString());
			return Answer.of(400, "application/json", new JSONObject().put("error", "no such user").toString());
		}
		if (net.equals("qweibo") && (rest.equals("api/t/add") || rest.equals("api/t/add_pic")))
			return new Answer(new JSONObject().put("ret", 0).put("data", new JSONObject().put("id", post(net, u, c, "content").id)).toString());
		if (net.equals("qweibo") && rest.equals("api/friends/idollist")) {
			JSONArray info = new JSONArray();
			for (Account o : others(u))
				info.put(new JSONObject().put("name", o.name));
			return new Answer(new JSONObject().put("ret", 0).put("data", new JSONObject().put("info", info)).toString());
		}
		if (net.equals("twitter") && rest.equals("1.1/statuses/update.json")) {
			Post p = post(net, u, c, "status");
			SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			// Only a few fields of a tweet come back here, while Twitter's real answer carries
			// many more, such as entities and the full user object.
			return new Answer(new JSONObject().put("id", p.id).put("id_str", String.valueOf(p.id)).put("text", c.params.get("status"))
					.put("created_at", df.format(new Date())).put("user", new JSONObject().put("id", u.id).put("screen_name", u.name)).toString());
		}
		if (net.equals("facebook") && rest.equals("me/feed"))
			return new Answer(new JSONObject().put("id", u.id + "_" + post(net, u, c, "name").id).toString());
		if (net.equals("renren") && rest.equals("restserver.do")) {
			if ("feed.publishFeed".equals(c.params.get("method")))
				return new Answer(new JSONObject().put("post_id", post(net, u, c, "description").id).toString());
			if ("friends.getFriends".equals(c.params.get("method"))) {
				JSONArray friends = new JSONArray();
				for (Account o : others(u))
					friends.put(new JSONObject().put("id", o.id).put("name", o.name));
				return new Answer(friends.toString());
			}
		}
		return Answer.of(404, "text/plain", "no such call " + c.path);
	}

	/** The page where the user allows (allow=1, with an account name) or refuses (allow=0) the app. */
	private Answer signInPage(Call c, String net, String key) throws Exception {
		boolean oauth2 = c.params.containsKey("redirect_uri");
		Pending p = oauth2 ? new Pending() : pending.get(key);
		if (p == null)
			return Answer.of(400, "text/html", "<html><body>This sign-in has expired.</body></html>");
		String allow = c.params.get("allow");
		if (allow == null) {
			String here = c.base + c.path + "?" + (oauth2 ? "redirect_uri=" + URLEncoder.encode(c.params.get("redirect_uri"), "UTF-8")
					+ "&client_id=" + key : "oauth_token=" + key);
			return Answer.of(200, "text/html; charset=utf-8", "<html><body><form action=\"" + here + "\">" + net
					+ " account: <input name=\"account\"/><button name=\"allow\" value=\"1\">Allow</button>"
					+ "<button name=\"allow\" value=\"0\">Refuse</button></form></body></html>");
		}
		String callback = oauth2 ? c.params.get("redirect_uri") : p.callback;
		String to;
		if (!allow.equals("1"))
			to = callback + (oauth2 ? "?error=access_denied" : "?oauth_token=" + key + "&denied=" + key);
		else if (oauth2) {
			p.network = net;
			p.account = c.get("account", "user");
			String code = secret();
			pending.put(code, p);
			to = callback + "?code=" + code;
		} else {
			p.account = c.get("account", "user");
			p.verifier = secret();
			to = callback + "?oauth_token=" + key + "&oauth_verifier=" + p.verifier;
		}
		Answer a = Answer.of(302, "text/html", "");
		a.location = to;
		return a;
	}

	/** Tumblr's email and password calls: the first sign-in of an email makes its account. */
	private Answer tumblr(Call c, String rest) throws Exception {
		String email = c.get("email", ""), password = c.get("password", "");
		if (email.isEmpty())
			return Answer.of(403, "text/plain", "Invalid credentials.");
		Account u = accounts.get("tumblr:" + email);
		// An unknown email gets a new account here, while Tumblr itself refuses credentials that
		// match no account.
		if (u == null && rest.equals("api/authenticate"))
			u = account("tumblr", email, password);
		if (u == null || !u.password.equals(password))
			return Answer.of(403, "text/plain", "Invalid credentials.");
		if (rest.equals("api/authenticate"))
			return Answer.of(200, "text/xml", "<tumblr><user name=\"" + u.name + "\"/></tumblr>");
		if (rest.equals("api/write"))
			return Answer.of(201, "text/plain", String.valueOf(post("tumblr", u, c, "caption").id));
		return Answer.of(400, "text/plain", "no such call");
	}

	/** Flickr's REST, sign-in page and upload, on Flickr's own paths. */
	private Answer flickr(Call c) throws Exception {
		if (c.path.startsWith("/services/auth")) {
			Pending p = pending.get(c.get("frob", ""));
			if (p == null)
				return Answer.of(400, "text/html", "<html><body>Unknown frob.</body></html>");
			if (c.params.get("allow") == null)
				return Answer.of(200, "text/html", "<html><body><form>Flickr account: <input name=\"account\"/>"
						+ "<input type=\"hidden\" name=\"frob\" value=\"" + c.params.get("frob")
						+ "\"/><button name=\"allow\" value=\"1\">OK, I'll allow it</button></form></body></html>");
			if (c.params.get("allow").equals("1")) {
				p.account = c.get("account", "user");
				p.verifier = "allowed";
			}
			return Answer.of(200, "text/html", "<html><body>You may close this window.</body></html>");
		}
		if (c.path.startsWith("/services/upload")) {
			// Only the token is checked and api_sig is ignored, unlike Flickr, which rejects an
			// upload whose signature does not match.
			Account u = tokens.get(c.get("auth_token", ""));
			if (u == null)
				return rsp("<err code=\"98\" msg=\"Invalid auth token\"/>", false);
			return rsp("<photoid>" + post("flickr", u, c, "title").id + "</photoid>", true);
		}
		String method = c.get("method", "");
		if (method.equals("flickr.auth.getFrob"))
			return rsp("<frob>" + newPending("flickr", null) + "</frob>", true);
		Account u = null;
		if (method.equals("flickr.auth.getToken")) {
			Pending p = pending.get(c.get("frob", ""));
			if (p != null && p.verifier != null) {
				pending.remove(c.params.get("frob"));
				u = account("flickr", p.account, null);
			}
		} else if (method.equals("flickr.auth.checkToken"))
			u = tokens.get(c.get("auth_token", ""));
		if (u == null)
			return rsp("<err code=\"108\" msg=\"Invalid frob or token\"/>", false);
		return rsp("<auth><token>" + u.token + "</token><perms>write</perms><user nsid=\"" + u.id + "@N00\" username=\"" + u.name
				+ "\" fullname=\"" + u.name + "\"/></auth>", true);
	}

	private static Answer rsp(String inner, boolean ok) {
		return Answer.of(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"" + (ok ? "ok" : "fail")
				+ "\">" + inner + "</rsp>");
	}

	private String newPending(String net, String callback) {
		Pending p = new Pending();
		p.network = net;
		p.callback = callback;
		String key = secret();
		pending.put(key, p);
		return key;
	}

	private Account account(String net, String name, String password) {
		Account u = accounts.get(net + ":" + name);
		if (u == null) {
			u = new Account();
			u.network = net;
			u.name = name;
			u.password = password;
			u.id = nextId++;
			u.token = secret();
			u.secret = secret();
			accounts.put(net + ":" + name, u);
			tokens.put(u.token, u);
		}
		return u;
	}

	private List<Account> others(Account me) {
		List<Account> list = new ArrayList<Account>();
		for (Account o : accounts.values())
			if (o.network.equals(me.network) && o != me)
				list.add(o);
		return list;
	}

	private Post post(String net, Account u, Call c, String textField) {
		Map<String, String> fields = new HashMap<String, String>(c.params);
		for (String key : new String[] { "oauth_token", "oauth_token_secret", "access_token", "session_key", "auth_token", "password",
				"api_sig", "oauth_signature" })
			fields.remove(key);
		if (net.equals("sina") && fields.containsKey("status"))
			// The app URL-encodes the status itself, as the network's SDK had it do
			fields.put("status", Call.decode(fields.get("status")));
		Post p = new Post(net, nextId++, u.name, fields, c.file);
		posts.add(p);
		return p;
	}

	private static JSONObject weiboUser(Account u, Call c) throws Exception {
		return new JSONObject().put("id", u.id).put("screen_name", u.name).put("profile_image_url", c.base + "/sina/head/" + u.id + ".jpg");
	}

	private static String secret() {
		return Long.toHexString(Double.doubleToLongBits(Math.random()));
	}

	private static Answer form(String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2)
			sb.append(sb.length() > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return Answer.of(200, "application/x-www-form-urlencoded", sb.toString());
	}
}
