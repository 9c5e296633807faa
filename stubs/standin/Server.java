/*
 * Stand-in for the app's own remote server, which can't be had: a small working replacement on the
 * JDK's HTTP server, keeping its data in memory (uploaded files on disk). Every action that the app
 * posts to HttpUtils.BasicURl is answered from what was sent and stored before.
 * Run on its own: java -cp target/classes:<httpclient jars> standin.Server [port] (see README).
 */
package standin;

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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Server {

	/** One action of the app's protocol: gives the answer's "data", or throws Fail. */
	public interface Action {
		Object run(Request r) throws Exception;
	}

	/** An error answer: {"errnum":N,"errmsg":"..."}. */
	public static class Fail extends Exception {
		final int errnum;

		public Fail(int errnum, String errmsg) {
			super(errmsg);
			this.errnum = errnum;
		}
	}

	static final Map<String, Action> ACTIONS = new HashMap<String, Action>();
	static {
		Accounts.register(ACTIONS);
		Pictures.register(ACTIONS);
		Posting.register(ACTIONS);
		Sharing.register(ACTIONS);
		People.register(ACTIONS);
		Messages.register(ACTIONS);
		Tags.register(ACTIONS);
		Groups.register(ACTIONS);
		Nearby.register(ACTIONS);
	}

	public final Store store = new Store();
	private final HttpServer http;
	final File files;

	private Server(int port) throws IOException {
		files = Files.createTempDirectory("standin-files").toFile();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a stand-in on the port, or on a free one for 0. */
	public static Server start(int port) throws IOException {
		return new Server(port);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in server at " + server.url());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				File f = new File(files, new File(path).getName());
				reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0], "image/jpeg");
				return;
			}
			Request r = new Request(this, ex);
			JSONObject answer = new JSONObject();
			synchronized (store) {
				Action action = ACTIONS.get(r.get("action"));
				try {
					if (action == null)
						throw new Fail(-1, "unknown action " + r.get("action"));
					Object data = action.run(r);
					answer.put("errnum", 0);
					if (data != null)
						answer.put("data", data);
				} catch (Fail f) {
					answer.put("errnum", f.errnum);
					answer.put("errmsg", f.getMessage());
				}
			}
			reply(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** What one request carries: its fields (query, form or multipart), its files and its caller. */
	public static class Request {
		final Server server;
		final Store store;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final String base;

		Request(Server server, HttpExchange ex) throws IOException {
			this.server = server;
			this.store = server.store;
			base = "http://" + ex.getRequestHeaders().getFirst("Host");
			parseForm(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
			else
				parseForm(new String(body, StandardCharsets.UTF_8));
		}

		private void parseForm(String form) {
			if (form == null || form.isEmpty())
				return;
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}

		static String decode(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}

		private void parseMultipart(byte[] body, String boundary) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + boundary.replace("\"", ""))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0)
					continue;
				String head = part.substring(0, headEnd);
				String content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
				String name = attribute(head, "name");
				byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
				if (attribute(head, "filename") != null)
					files.put(name, bytes);
				else if (name != null)
					params.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}

		private static String attribute(String head, String name) {
			int at = head.indexOf(" " + name + "=\"");
			if (at < 0)
				at = head.indexOf(";" + name + "=\"");
			if (at < 0)
				return null;
			int start = at + name.length() + 3;
			return head.substring(start, head.indexOf('"', start));
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}

		public String get(String name) {
			return params.get(name);
		}

		public String get(String name, String otherwise) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? otherwise : v;
		}

		public int num(String name, int otherwise) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (Exception e) {
				return otherwise;
			}
		}

		public double real(String name, double otherwise) {
			try {
				return Double.parseDouble(params.get(name).trim());
			} catch (Exception e) {
				return otherwise;
			}
		}

		/** The caller, known by UserID and Token; null for a guest or a wrong token. */
		public Store.User user() {
			Store.User u = store.users.get(num("UserID", -1));
			return u != null && u.token.equals(params.get("Token")) ? u : null;
		}

		/** The caller, who must be logged on. */
		public Store.User me() throws Fail {
			Store.User u = user();
			if (u == null)
				throw new Fail(-1000, "please log on first");
			return u;
		}

		/** Keeps an uploaded file on disk and gives the URL that serves it back, or null. */
		public String saveFile(String field) throws IOException {
			byte[] bytes = files.get(field);
			if (bytes == null)
				return null;
			String name = (store.nextFile++) + ".jpg";
			Files.write(new File(server.files, name).toPath(), bytes);
			return base + "/files/" + name;
		}
	}
}
