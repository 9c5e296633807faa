/*
 * Holds picture rows in a static map keyed by picture ID; both methods are synchronized so that
 * screens on different threads can share it.
 */
package com.quasano.pictwitter.util;

import com.quasano.pictwitter.beans.PicStreamRow;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the pictures last loaded, by picture ID, so that a screen opened with a picture ID alone
 * can show the picture before the server answers.
 */
public class PicDataCacheManager {
	private static Map<Integer, PicStreamRow> picDataMap = new HashMap<Integer, PicStreamRow>();

	public static synchronized void putPicData(PicStreamRow row) {
		// A row whose ID is already held replaces the old one; nothing here removes entries.
		picDataMap.put(row.getPicID(), row);
	}

	public static synchronized PicStreamRow getPicData(int picID) {
		return picDataMap.get(picID);
	}
}
