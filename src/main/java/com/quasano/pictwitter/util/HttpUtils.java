/*
 * Gathers the app's HTTP and picture-file helpers. Form posts and multipart uploads all end in
 * post, which returns the UTF-8 body only on status 200, and the public wrappers turn every
 * failure into null. Uploads add the current user's id and token through addCommentParmeter. The
 * file helpers name, write and register JPEG pictures in the TUBO folder, and sanitizeEmails
 * checks a list of share addresses.
 */
package com.quasano.pictwitter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.quasano.pictwitter.beans.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtils {

	/**
	 * The server's address; the system property "pictwitter.url" points it elsewhere, such as at a
	 * local stand-in.
	 */
	public static String BasicURl = System.getProperty("pictwitter.url", "http://app.example/api");

	private static final String LogTag = "HttpUtils";
	private static final int TINY_FEEDS_LIMIT = 24;
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern NAMED = Pattern.compile(".*<(.*)>");

	/**
	 * Posts the pairs as a form and gives back the body, or null when the request fails.
	 */
	public static String requestData(String url, List<NameValuePair> nameValuePairs) {
		try {
			return post(url, new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (Exception e) {
			Log.e(LogTag, "request failed: " + e);
			return null;
		}
	}

	private static String post(String url, HttpEntity entity) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			// The type is taken from the entity because a multipart body's type carries its
			// boundary; a plain form gives the urlencoded type.
			connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = connection.getOutputStream();
			entity.writeTo(out);
			out.close();
			// Any other status returns null, the same as a failed request, so callers cannot tell
			// the two apart.
			if (connection.getResponseCode() != 200)
				return null;
			return new String(readAll(connection.getInputStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Adds the current user's id and token, a guest's included, to the pairs and gives them back.
	 */
	public static List<NameValuePair> addCommentParmeter(List<NameValuePair> nameValuePairs) {
		// With no current user nothing is added; the same list is changed and returned, so calls
		// can be chained.
		User user = User.getUser();
		if (user != null) {
			nameValuePairs.add(new BasicNameValuePair("UserID", String.valueOf(user.getUserID())));
			nameValuePairs.add(new BasicNameValuePair("Token", user.getToken()));
		}
		return nameValuePairs;
	}

	public static void toastMsg(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static String toMd5(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			// Masking gives each byte as a value from 0 to 255, written as two lowercase hex
			// digits, so the 16-byte digest always becomes 32 characters.
			for (byte b : digest.digest(bytes))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			// Null only when the platform offers no MD5.
			return null;
		}
	}

	/**
	 * Uploads a finished picture with what the posting page gathered; the body comes back, or
	 * null on failure.
	 */
	public static String uploadFile(String filePath, String url, String title, double latitude, double longitude,
			String placeID, String placeName, String street, String cityName, String shareEmails, int effect,
			int width, int visibility, int instanceID) {
		try {
			MultipartEntityBuilder builder = multipart(filePath);
			text(builder, "Title", title);
			text(builder, "Latitude", String.valueOf(latitude));
			text(builder, "Longitude", String.valueOf(longitude));
			text(builder, "PlaceID", placeID);
			text(builder, "PlaceName", placeName);
			text(builder, "Street", street);
			text(builder, "City", cityName);
			text(builder, "ShareEmails", shareEmails);
			text(builder, "Effect", String.valueOf(effect));
			text(builder, "Width", String.valueOf(width));
			text(builder, "Visibility", String.valueOf(visibility));
			text(builder, "InstanceID", String.valueOf(instanceID));
			return post(url, builder.build());
		} catch (Exception e) {
			Log.e(LogTag, "upload failed: " + e);
			return null;
		}
	}

	public static String uploadHeadPic(String filePath, String url) {
		try {
			return post(url, multipart(filePath).build());
		} catch (Exception e) {
			Log.e(LogTag, "head upload failed: " + e);
			return null;
		}
	}

	private static MultipartEntityBuilder multipart(String filePath) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Both uploads use this same file part, named "file" and typed image/jpeg, followed by the
		// user's id and token.
		builder.addBinaryBody("file", new File(filePath), ContentType.create("image/jpeg"), new File(filePath).getName());
		for (NameValuePair pair : addCommentParmeter(new ArrayList<NameValuePair>()))
			text(builder, pair.getName(), pair.getValue());
		return builder;
	}

	private static void text(MultipartEntityBuilder builder, String name, String value) {
		// Null values are left out of the body rather than sent empty, so an unknown title or
		// place simply has no field.
		if (value != null)
			builder.addTextBody(name, value, ContentType.create("text/plain", "UTF-8"));
	}

	/**
	 * Gives the addresses joined by commas, "" when none is given, or null when one is invalid.
	 * Entries are separated by commas or semicolons; a picked contact's "Name<address>" gives its
	 * address.
	 */
	public static String sanitizeEmails(String emails) {
		if (emails == null)
			return "";
		StringBuilder result = new StringBuilder();
		for (String email : emails.split("[,;]")) {
			email = email.trim();
			Matcher named = NAMED.matcher(email);
			if (named.matches())
				email = named.group(1).trim();
			if (email.length() == 0)
				continue;
			if (!EMAIL.matcher(email).matches())
				return null;
			if (result.length() > 0)
				result.append(",");
			result.append(email);
		}
		return result.toString();
	}

	public static byte[] getBytesFromUrl(String url) throws Exception {
		return readAll(new URL(url).openStream());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until read returns -1 at the end of the stream; the finally closes the stream
			// even when reading fails.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the bitmap as a JPEG in the app's folder and gives its media URI.
	 */
	public static Uri saveToFileAndUri(Bitmap bitmap, Context context, int quality) throws Exception {
		String fileName = newFileName();
		String filePath = getPathForFile(fileName);
		// The stream is closed before the media entry is made, so the recorded length is that of
		// the finished file.
		FileOutputStream out = new FileOutputStream(filePath);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
		return saveToFileAndUriNew(context, fileName, filePath);
	}

	public static String newFileName() {
		// Named by the time to the millisecond, so two calls within the same millisecond give the
		// same name.
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".jpg";
	}

	public static String getPathForFile(String fileName) {
		File folder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/TUBO");
		// An existing folder is left as it is; if the folder cannot be made, the later
		// FileOutputStream throws.
		folder.mkdirs();
		return folder.getAbsolutePath() + "/" + fileName;
	}

	/**
	 * Enters an already written picture file in the media store and gives its URI.
	 */
	public static Uri saveToFileAndUriNew(Context context, String fileName, String filePath) {
		Uri uri = null;
		try {
			uri = ShareUtils.insertMedia(System.currentTimeMillis(), fileName, filePath, new File(filePath).length(), context);
		} catch (IllegalArgumentException e) {
			// a media store that takes no file paths (Android 10 on) leaves the file's own URI
		}
		// A null result from insertMedia falls back to the file's own URI, just as the caught
		// exception does.
		return uri != null ? uri : Uri.fromFile(new File(filePath));
	}

	public static int getTinyFeedsLimit() {
		return TINY_FEEDS_LIMIT;
	}
}
