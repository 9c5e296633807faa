/*
 * Loads images by URL into ImageViews and keeps a small login-session file in app storage. A UI
 * call to fetchDrawableOnThread records a timestamp for the view and starts a worker thread. The
 * worker checks the in-memory map, then the external-storage cache folder, then the network. The
 * network path retries once and mirrors the download to disk. The result is posted back through a
 * Handler, and the timestamp check drops results from requests that a newer one has replaced. All
 * state is static and shared by every caller: the screen width, the folder path, the SD-card flag
 * and the maps.
 */
package com.quasano.pictwitter.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DrawableManager {

	private static final int Max_Size = 0;
	private static final int Max_Size_MDPI = 0;
	private static final int Max_Tiny_Size = 0;
	private static final int Max_Tiny_Size_MDPI = 0;

	private final static int MAXFILECOUNT = 1000;

	private final static int MDPI_WIDTH = 320;

	/**
	 * Cached shorter screen side; -1 means getSystemDisplayWidth has not run yet, so getMapMaxSize
	 * picks the MDPI branch until it does.
	 */
	private static int sysWidth = -1;

	/**
	 * URL-keyed drawable caches, split by whether the URL contains "Tiny" or "Heads"; each stays
	 * null until _fetchDrawable first creates it.
	 */
	private static Map<String, Drawable> drawableMap = null;
	private static Map<String, Drawable> tinyUrlDrawableMap = null;
	/**
	 * Maps an ImageView's hashCode (as a string) to the time of the latest request for that view,
	 * so late results for older requests can be skipped.
	 */
	private static Map<String, Long> ImageViewMap = null;

	private static String LogTag = "drawable";

	private static String folderStr = null;

	/**
	 * Only a true result is cached; false is rechecked on every call.
	 */
	private static boolean hasSDCard = false;

	/**
	 * The context must be an Activity because of the cast. The shorter side is kept so rotation
	 * does not matter: 480x800 and 800x480 both give 480.
	 */
	public static int getSystemDisplayWidth(Context con) {
		if (sysWidth == -1) {
			Display display = ((Activity) con).getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			if (screenWidth < screenHeight) {
				sysWidth = screenWidth;
			} else {
				sysWidth = screenHeight;
			}
		}
		return sysWidth;
	}

	/**
	 * Picks a thumbnail width from the shorter screen side. For example, 480 passes the >= 450
	 * test and gives 117, and anything under 220 keeps the default 100.
	 */
	public static int getGridPicWidth(Context con) {
		int sizeWidth = 100;
		int swidth = getSystemDisplayWidth(con);
		if (swidth >= 550) {
			sizeWidth = 125;
		} else if (swidth >= 450) {
			sizeWidth = 117;
		} else if (swidth >= 300) {
			sizeWidth = 77;
		} else if (swidth >= 220) {
			sizeWidth = 57;
		}
		return sizeWidth;
	}

	/**
	 * Returns the entry limit for one of the two drawable maps; a limit of 0 turns off both
	 * eviction and caching in _fetchDrawable.
	 */
	private static int getMapMaxSize(final boolean forTiny) {
		if (forTiny) {
			if (sysWidth > MDPI_WIDTH) {
				return Max_Tiny_Size;
			} else {
				return Max_Tiny_Size_MDPI;
			}
		} else {
			if (sysWidth > MDPI_WIDTH) {
				return Max_Size;
			} else {
				return Max_Size_MDPI;
			}
		}
	}

	/**
	 * Throws ClassCastException if the drawable is not a BitmapDrawable; the bitmap is re-encoded
	 * as JPEG at quality 80.
	 */
	public static byte[] drawable2Bytes(final Drawable d) { // drawable转换成byte[]
		final Bitmap bitmap = drawableToBitmap(d);
		return bitmap2Bytes(bitmap);
	}

	private static Bitmap drawableToBitmap(final Drawable drawable) { // drawable转换成bitmap
		final BitmapDrawable bd = (BitmapDrawable) drawable;
		return bd.getBitmap();
	}

	private static Map<String, Long> getImageViewMap() {
		if (ImageViewMap == null) {
			ImageViewMap = new HashMap<String, Long>();
		}
		return ImageViewMap;
	}

	private static byte[] bitmap2Bytes(final Bitmap bm) { // Bitmap转换成byte[]
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return baos.toByteArray();
	}

	/**
	 * Looks only in the non-tiny map and never loads anything; it returns null when that map has
	 * not been created yet.
	 */
	public static Drawable getDrawable(String urlString) {
		if (drawableMap != null && drawableMap.containsKey(urlString)) {
			return drawableMap.get(urlString);
		}
		return null;
	}

	/**
	 * Creates the cache folder on first call and caches its path, so the over-limit cleanup below
	 * runs at most once per process.
	 */
	public static String getExternalFolder() throws Exception {
		if (folderStr == null) {
			File extBaseDir = Environment.getExternalStorageDirectory();

			final File file = new File(extBaseDir.getAbsoluteFile() + "/.mytubopicstream");
			if (!file.exists() && !file.mkdirs()) {
				throw new Exception("Could not create directories, " + file.getAbsolutePath());
			}
			String[] subFiles = file.list();
			// When the folder holds more than 1000 entries, the files are sorted newest first and
			// a background thread deletes from the oldest end down to index 500. With 1200 files,
			// indices 1199..500 go and the 500 newest stay.
			if (subFiles != null && subFiles.length > MAXFILECOUNT) {
				final File[] subFilesSorted = sort(file.listFiles());

				Thread thread = new Thread() {
					public void run() {
						int len = subFilesSorted.length;
						for (int i = len - 1; i >= (MAXFILECOUNT / 2); i--) {
							Log.w(LogTag, "delete cache file " + subFilesSorted[i].toString());
							subFilesSorted[i].delete();
						}
					}
				};
				thread.start();
			}
			folderStr = file.getAbsolutePath();
		}
		return folderStr;
	}

	/**
	 * Sorts the array in place through the Arrays.asList view and returns the same array. An outer
	 * instance is created only because FileComparator is an inner class.
	 */
	private static File[] sort(File[] subFiles) {

		DrawableManager drm = new DrawableManager();
		Comparator<File> ascComparator = drm.new FileComparator();

		// 排序
		Collections.sort(Arrays.asList(subFiles), ascComparator);
		return subFiles;
	}

	class FileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			// Orders by lastModified descending, so newer files come first.
			return f1.lastModified() > f2.lastModified() ? -1 : (f1.lastModified() < f2.lastModified() ? 1 : 0);
		}
	}

	/**
	 * Disk cache first; the network is tried only when getFromExternal returns null.
	 */
	private static InputStream fetch(String urlString) throws Exception {
		Log.i("DrawableManager", "******btyes total = " + Debug.getNativeHeapAllocatedSize() + " bytes*****");
		InputStream is = getFromExternal(urlString);
		if (is == null) {
			is = fetchFromWeb(urlString);
		}
		return is;
	}

	/**
	 * A failed first attempt is retried once; an exception from the retry reaches the caller.
	 */
	private static InputStream fetchFromWeb(String urlString) throws Exception {
		InputStream is = null;
		try {
			is = _fetchFromWeb(urlString);
		} catch (Exception e) {
			is = _fetchFromWeb(urlString);
		}
		return is;
	}

	private static InputStream _fetchFromWeb(String urlString) throws MalformedURLException, IOException, Exception,
			FileNotFoundException {
		InputStream is;
		URL u = new URL(urlString);
		URLConnection uc = u.openConnection();
		String contentType = uc.getContentType();
		int contentLength = uc.getContentLength();
		// Rejects text responses and responses with unknown length (-1), because writeToExternal
		// needs an exact byte count.
		if ((contentType != null && contentType.startsWith("text/")) || contentLength == -1) {
			throw new IOException("This is not a binary file.");
		}
		is = uc.getInputStream();
		// With storage mounted, the download is written to disk and reopened from the file. If
		// that fails, a fresh connection is opened, since writeToExternal has already closed the
		// first stream. Without storage, the network stream is returned directly.
		if (checkSDCard()) {
			try {
				writeToExternal(urlString, is, contentLength);
				is = getFromExternal(urlString);
			} catch (Exception e) {
				URL u1 = new URL(urlString);
				URLConnection uc1 = u1.openConnection();
				is = uc1.getInputStream();
			}
		}
		return is;
	}

	private static boolean checkSDCard() {
		if (hasSDCard) {
			return hasSDCard;
		}
		String status = Environment.getExternalStorageState(); // 判断是否存在SD卡
		hasSDCard = status.equals(Environment.MEDIA_MOUNTED);
		return hasSDCard;
	}

	/**
	 * Builds the cache file name from the URL's last path segment, prefixed by its kind. For
	 * example, ".../Tiny/a.jpg" becomes "t_a.jpg", so thumbnails and full images with the same
	 * name do not collide.
	 */
	public static String getUrlPath(String urlString) {
		String f = "";
		try {
			if (urlString.contains("Tiny")) {
				f = "t_" + new File(urlString).getName();
			} else if (urlString.contains("Profiles")) {
				f = "p_" + new File(urlString).getName();
			} else {
				f = new File(urlString).getName();
			}
		} catch (Exception e) {
			return "";
		}
		return f;
	}

	/**
	 * Copies exactly contentLength bytes into the cache file. A short read raises IOException and
	 * the partial file is deleted. Both the wrapper and the caller's stream are always closed
	 * here.
	 */
	private static void writeToExternal(String urlString, InputStream is, int contentLength) throws Exception {
		FileOutputStream fos = null;
		InputStream in = null;
		File target = null;
		boolean complete = false;
		try {
			target = new File(getExternalFolder() + "/" + getUrlPath(urlString));
			fos = new FileOutputStream(target);
			in = new BufferedInputStream(is);
			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			int offset = 0;
			// Each read asks for at most the remaining byte count, so extra bytes past
			// contentLength are never written.
			while (offset < contentLength) {
				bytesRead = in.read(buffer, 0, Math.min(buffer.length, contentLength - offset));
				if (bytesRead == -1)
					break;
				fos.write(buffer, 0, bytesRead);
				offset += bytesRead;
			}
			if (offset != contentLength) {
				throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
			}
			fos.flush();
			complete = true;
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (!complete && target != null && target.exists()) {
				target.delete();
			}
			if (in != null) {
				in.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Files shorter than 100 bytes, including ones that do not exist (length 0), count as not
	 * cached. The second attempt runs only after the first throws, and it skips the size check.
	 */
	private static InputStream getFromExternal(String urlString) {
		FileInputStream fis = null;
		try {
			String path = getExternalFolder() + "/" + getUrlPath(urlString);
			File f = new File(path);
			if (f.length() < 100) {
				return null;
			}
			fis = new FileInputStream(path);
			Log.i(LogTag, "got downloaded file : " + urlString);
			return fis;
		} catch (Exception e) {
			Log.e(LogTag, e.getMessage());
		}

		try {
			String path = getExternalFolder() + "/" + getUrlPath(urlString);
			fis = new FileInputStream(path);
			Log.i(LogTag, "got downloaded file : " + urlString);
			return fis;
		} catch (Exception ex) {
			Log.e(LogTag, ex.getMessage());
		}
		return null;
	}

	/**
	 * A plain substring check, so any URL containing "jpg" or "png" anywhere in it passes.
	 */
	private static boolean checkVaildPicUrl(String urlString) {
		if (urlString.contains("jpg") || urlString.contains("JPG") || urlString.contains("png")
				|| urlString.contains("PNG")) {
			return true;
		}
		return false;
	}

	/**
	 * Must be called on a thread with a Looper, usually the UI thread, because the no-argument
	 * Handler below binds to the calling thread. Invalid URLs and null views return without
	 * changing the view.
	 */
	public static void fetchDrawableOnThread(final String urlString, final ImageView imageView) {

		if (urlString == null || urlString.length() <= 0 || !checkVaildPicUrl(urlString)) {
			return;
		}
		if (imageView == null) {
			return;
		}
		int code = imageView.hashCode();
		long now = System.currentTimeMillis();
		getImageViewMap().put(String.valueOf(code), now);
		// Chooses the thumbnail or full-size map with the same rule that fetchDrawable uses.
		if (urlString.contains("Tiny") || urlString.contains("Heads")) {
			_fetchDrawableOnThread(urlString, imageView, tinyUrlDrawableMap, now);
		} else {
			_fetchDrawableOnThread(urlString, imageView, drawableMap, now);
		}
	}

	/**
	 * Skips the update when a later request for the same view was recorded after this one. Two
	 * requests in the same millisecond both set the image, and the later one to finish wins.
	 */
	private static void setImageView(ImageView imgView, long now, Drawable dr) {
		if (imgView != null) {
			long c = imgView.hashCode();
			if (ImageViewMap.containsKey(String.valueOf(c))) {
				long pre = getImageViewMap().get(String.valueOf(c));
				if (pre > now) {
					Log.i(LogTag, "not set ******pre: " + pre + " , now :" + now + "******");
					return;
				}
			}
			imgView.setImageDrawable(dr);
		}
	}

	private static void _fetchDrawableOnThread(final String urlString, final ImageView imageView,
			Map<String, Drawable> urlDrawMap, final long now) {
		Map<String, Drawable> drawableUrlMap = urlDrawMap;
		// A null map becomes an empty local one, so the lookup misses and the worker thread
		// fetches.
		if (drawableUrlMap == null) {
			drawableUrlMap = new HashMap<String, Drawable>();
		}

		if (drawableUrlMap.containsKey(urlString)) {
			Log.i(LogTag, "got drawable in map!!! **** " + urlString);
			setImageView(imageView, now, drawableUrlMap.get(urlString));
			return;
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.obj != null) {
					long _now = message.getData().getLong("now");
					setImageView(imageView, _now, (Drawable) message.obj);
				}
			}
		};
		// The timestamp is copied into the thread and sent back in the message Bundle, so the
		// handler compares the exact request time.
		Thread thread = new Thread() {
			long tnow;

			{// 加入 构造 代码块
				tnow = now;
			}

			@Override
			public void run() {
				Drawable drawable = null;
				try {
					drawable = fetchDrawable(urlString);
				} catch (Exception e) {
					Log.e("fetchDrawableOnThread", e.toString());
				}
				final Message message = handler.obtainMessage(1, drawable);
				Bundle data = new Bundle();
				data.putLong("now", tnow);
				message.setData(data);
				// The message is always sent; a null drawable is ignored by the handler.
				handler.sendMessage(message);
			}
		};
		thread.start();

	}

	public static Drawable fetchDrawable(final String urlString) throws IOException {
		if (urlString.contains("Tiny") || urlString.contains("Heads")) {
			return _fetchDrawable(urlString, true);
		} else {
			return _fetchDrawable(urlString, false);
		}
	}

	/**
	 * Creates the chosen static map on first use, checks it, then loads from disk or network.
	 * Errors are logged and produce null instead of being thrown.
	 */
	private static Drawable _fetchDrawable(final String urlString, final boolean forTiny) throws IOException {
		Drawable drawable = null;
		Map<String, Drawable> urlDrawableMap = null;

		if (forTiny) {
			urlDrawableMap = tinyUrlDrawableMap;
		} else {
			urlDrawableMap = drawableMap;
		}
		Map<String, Drawable> drawableUrlMap = urlDrawableMap;
		if (drawableUrlMap == null) {
			if (forTiny) {
				drawableUrlMap = new HashMap<String, Drawable>();
				tinyUrlDrawableMap = drawableUrlMap;
			} else {
				drawableUrlMap = new HashMap<String, Drawable>();
				drawableMap = drawableUrlMap;
			}
		}

		if (drawableUrlMap.containsKey(urlString)) {
			drawable = drawableUrlMap.get(urlString);
		} else {
			Log.d("DrawableManager", "image url:" + urlString);
			InputStream is = null;
			try {
				int maxDrawable = 0;
				if (!forTiny) {
					maxDrawable = getMapMaxSize(false);
				} else {
					maxDrawable = getMapMaxSize(true);
				}

				is = fetch(urlString);
				// Random eviction once the map is full. rand is below maxDrawable, and maxDrawable
				// is at most size, so keys[rand] is always in range.
				if ((maxDrawable > 0) && drawableUrlMap.size() >= maxDrawable) {
					Object[] keys = drawableUrlMap.keySet().toArray();
					Random r = new Random();
					int rand = r.nextInt(maxDrawable);// 生成一个随机数
					drawableUrlMap.remove(keys[rand]);
					System.gc();
				}

				drawable = Drawable.createFromStream(is, "src");
				// The drawable is cached only when the limit is positive.
				if (drawable != null && maxDrawable > 0) {
					drawableUrlMap.put(urlString, drawable);

					Log.d("DrawableManager", "put a  thumbnail drawable  in map ");

					Log.d("DrawableManager", "map size " + drawableUrlMap.size());
				}
			} catch (MalformedURLException e) {
				Log.e("DrawableManager", "fetchDrawable failed", e);
			} catch (IOException e) {
				Log.e("DrawableManager", "fetchDrawable failed " + urlString, e);
			} catch (Exception ex) {
				Log.e("DrawableManager", "fetchDrawable failed " + urlString, ex);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
						Log.e("close", ex.toString());
					}
				}
			}
		}
		return drawable;
	}

	/**
	 * Reads the whole file with one read sized by available() and decodes it with the platform
	 * default charset. It returns null if the file is missing or any error occurs.
	 */
	public static String getLogonedSession(Context context) {
		FileInputStream fin = null;
		try {
			String f = context.getFilesDir() + "/data.1";
			File file = new File(f);
			if (!file.exists()) {
				return null;
			}
			fin = new FileInputStream(file);
			int len = fin.available();
			byte[] buffer = new byte[len];
			fin.read(buffer);
			return new String(buffer);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static void clearLogonedSession(Context context) {
		try {
			String f = context.getFilesDir() + "/data.1";
			File file = new File(f);
			if (file.exists()) {
				file.delete();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Overwrites the file with the string's default-charset bytes; errors are printed and
	 * otherwise ignored.
	 */
	public static void setLogonedSession(Context context, String logined) {
		FileOutputStream fos = null;
		try {
			String f = context.getFilesDir() + "/data.1"; // the app's own storage, which other apps cannot read
			fos = new FileOutputStream(f);
			byte[] w = logined.getBytes();
			fos.write(w);
			fos.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
