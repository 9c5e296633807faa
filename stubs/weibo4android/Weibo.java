/*
 * Stand-in for the Sina Weibo SDK (weibo4android), which no registry serves: the calls the app makes,
 * sent over HTTP to the network at the "weibo.url" setting (a system property), so that a post
 * reaches whatever answers there (the Networks stand-in in tests).
 */
package weibo4android;

import weibo4android.http.RequestToken;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Weibo {
	public static final String CONSUMER_KEY = "YOUR_SINA_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_SINA_CONSUMER_SECRET";

	private String consumerKey = CONSUMER_KEY;
	private String token, tokenSecret;

	public static String url() {
		return System.getProperty("weibo.url", "http://api.t.sina.com.cn");
	}

	/**
	 * The secret is ignored in this stub, unlike the SDK, which keeps both the consumer key and
	 * the consumer secret to sign its requests.
	 */
	public void setOAuthConsumer(String key, String secret) {
		consumerKey = key;
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public RequestToken getOAuthRequestToken(String callback) throws WeiboException {
		Map<String, String> answer = form(call("/oauth/request_token", null, "oauth_consumer_key", consumerKey,
				"oauth_callback", callback));
		return new RequestToken(answer.get("oauth_token"), answer.get("oauth_token_secret"));
	}

	public Status updateStatus(String status) throws WeiboException {
		return new Status(json(api("/statuses/update", null, "status", status)));
	}

	public Status uploadStatus(String status, File pic) throws WeiboException {
		return new Status(json(api("/statuses/upload", pic, "status", status)));
	}

	public Status uploadStatus(String status, File pic, double lat, double lon) throws WeiboException {
		return new Status(json(api("/statuses/upload", pic, "status", status, "lat", String.valueOf(lat), "long",
				String.valueOf(lon))));
	}

	public IDs getFriendsIDs() throws WeiboException {
		return new IDs(json(api("/friends/ids", null)).optJSONArray("ids"));
	}

	public User createFriendship(String id) throws WeiboException {
		return new User(json(api("/friendships/create", null, "user_id", id)));
	}

	public User verifyCredentials() throws WeiboException {
		return new User(json(api("/account/verify_credentials", null)));
	}

	/**
	 * Unlike the SDK, which signs each call with OAuth, this stub sends the consumer key, token
	 * and token secret as plain form fields.
	 */
	private String api(String path, File file, String... fields) throws WeiboException {
		String[] all = new String[fields.length + 6];
		System.arraycopy(fields, 0, all, 0, fields.length);
		all[fields.length] = "oauth_consumer_key";
		all[fields.length + 1] = consumerKey;
		all[fields.length + 2] = "oauth_token";
		all[fields.length + 3] = token;
		all[fields.length + 4] = "oauth_token_secret";
		all[fields.length + 5] = tokenSecret;
		return call(path, file, all);
	}

	/** Posts the fields (and the file, as "pic") to the network; the body back, or the error. */
	public static String call(String path, File file, String... fields) throws WeiboException {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
			c.setDoOutput(true);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (file == null) {
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				StringBuilder form = new StringBuilder();
				for (int i = 0; i + 1 < fields.length; i += 2)
					if (fields[i + 1] != null)
						form.append(form.length() > 0 ? "&" : "").append(fields[i]).append('=')
								.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
				body.write(form.toString().getBytes("UTF-8"));
			} else {
				String boundary = "----weibo" + System.nanoTime();
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				DataOutputStream out = new DataOutputStream(body);
				for (int i = 0; i + 1 < fields.length; i += 2)
					if (fields[i + 1] != null)
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
								+ fields[i + 1] + "\r\n").getBytes("UTF-8"));
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				out.write(Files.readAllBytes(file.toPath()));
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			}
			OutputStream os = c.getOutputStream();
			os.write(body.toByteArray());
			os.close();
			int status = c.getResponseCode();
			InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream();
			String answer = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
			if (status != 200)
				throw new WeiboException(status + " " + answer);
			return answer;
		} catch (WeiboException e) {
			throw e;
		} catch (Exception e) {
			throw new WeiboException(e);
		}
	}

	public static Map<String, String> form(String body) throws WeiboException {
		Map<String, String> map = new HashMap<String, String>();
		try {
			for (String pair : body.trim().split("&"))
				if (pair.indexOf('=') > 0)
					map.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		} catch (Exception e) {
			throw new WeiboException(e);
		}
		return map;
	}

	static JSONObject json(String body) throws WeiboException {
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			throw new WeiboException(e);
		}
	}
}
