/*
 * Keeps a local SQLite cache of a picture stream, picture notifications and message notifications,
 * each in its own table. The helper creates the tables on first open and rebuilds them on a
 * version change. The static methods work on a database the caller has already opened: the insert
 * methods map beans to ContentValues, and the select methods read rows back newest first. The
 * notification selects also raise the shared NotificationUtils.maxNotificationID, and selectNotify
 * prunes rows it did not load.
 */
package com.quasano.pictwitter.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quasano.pictwitter.beans.PicStreamRow;
import com.quasano.pictwitter.beans.PicStreamRow.OriPic;
import com.quasano.pictwitter.beans.PicStreamRow.PicType;
import com.quasano.pictwitter.notifications.MessageRow;
import com.quasano.pictwitter.notifications.NotificationUtils;
import com.quasano.pictwitter.notifications.PicNotifyRow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DBHelper extends SQLiteOpenHelper {

	private final static String NOTIFY_TABLENAME = "PicNotify";
	private final static String MESSAGE_TABLENAME = "MsgNotify";
	/**
	 * Caps how many picture-notification rows selectNotify loads; rows outside this window are
	 * deleted by its cleanup step unless they share a PicID with a loaded row.
	 */
	private final static int SelectRows = 30;
	/**
	 * Caps how many message rows selectMsgNotify loads; no rows are deleted for it.
	 */
	private final static int SELECT_MSG_NUM_ROWS = 20;
	private static String DBNAME = "PicStreamDB";

	private static String TABLENAME = "PicStreamTB";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops every table.
	 */
	private final static int DATABASE_VERSION = 3;
	/**
	 * Every column is VARCHAR, so numbers and flags are stored as text and read back with getInt,
	 * relying on SQLite's conversion; Type holds "0" for an original picture and "1" for a
	 * forward.
	 */
	private final static String createTable = "CREATE TABLE IF NOT EXISTS  "
			+ TABLENAME + " ( " + "CreatedDtime   VARCHAR , "
			+ "Description VARCHAR, " + "FeedURL VARCHAR, "
			+ "HeadUrl VARCHAR, " + "Location VARCHAR," + "OriURL VARCHAR, "
			+ "PicID VARCHAR," + "UserID VARCHAR," + "UserName VARCHAR,"
			+ "liked VARCHAR," + "LikesCnt VARCHAR, " + "ForwardCnt VARCHAR, "
			+ "CommentCnt VARCHAR," + "UserComments VARCHAR,"
			+ "PlaceID VARCHAR," + "ShortURL VARCHAR," + "CanComment VARCHAR,"
			+ "CanBeShared VARCHAR, " + " Type VARCHAR, "
			+ "RCreatedDtime  VARCHAR, " + "RDescription VARCHAR,"
			+ "RLocation VARCHAR," + "RefPicID VARCHAR," + "RUserID VARCHAR,"
			+ "RUserName VARCHAR," + "RHeadUrl VARCHAR)  ";

	private final static String createTable_notify = "CREATE TABLE IF NOT EXISTS  "
			+ NOTIFY_TABLENAME
			+ " ( "
			+ "CreatedDtime VARCHAR, "
			+ "LatestNotiID VARCHAR, "
			+ "TinyURL VARCHAR, "
			+ "PicID VARCHAR, "
			+ "Readed VARCHAR, "
			+ "NewLikesCnt VARCHAR, "
			+ "NewCommentsCnt VARCHAR, "
			+ "LatestComment  VARCHAR, "
			+ "LikeNames VARCHAR ,"
			+ "IsSelfPic VARCHAR, " + "NotiType VARCHAR)";

	/**
	 * UserID acts as the key for this table: delInsert and deleteMsg both delete by it.
	 */
	private final static String createTable_msg_notify = "CREATE TABLE IF NOT EXISTS  "
			+ MESSAGE_TABLENAME
			+ " ( "
			+ "LatestID VARCHAR, "
			+ "UserName VARCHAR, "
			+ "HeadUrl VARCHAR,"
			+ "UserID VARCHAR, "
			+ "Msg VARCHAR, "
			+ "NewCnt VARCHAR)";

	/**
	 * SQLiteOpenHelper opens the file lazily, so onCreate and onUpgrade only run when a database
	 * is first requested from this helper.
	 */
	public DBHelper(Context context) {
		super(context, DBNAME, null, DATABASE_VERSION);
	}

	/**
	 * create the database table, when not exist
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable);
		db.execSQL(createTable_notify);
		db.execSQL(createTable_msg_notify);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all three tables whatever the old and new versions are, so every cached row is
		// lost and the empty schema is rebuilt by onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		db.execSQL("DROP TABLE IF EXISTS " + NOTIFY_TABLENAME);
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLENAME);
		onCreate(db);
	}

	/**
	 * Resets only the picture-stream table and leaves both notification tables intact; errors are
	 * printed and not rethrown, so the caller cannot tell whether the reset succeeded.
	 */
	public static void clearPicStreamData(SQLiteDatabase db) {
		Log.w("sql", "clear tables ");
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			db.execSQL(createTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void insert(SQLiteDatabase db, PicStreamRow row) {
		ContentValues values = new ContentValues();

		values.put("CreatedDtime", row.getCreatedDtime());
		values.put("Description", row.getDescription());
		values.put("FeedURL", row.getFeedURL());
		values.put("HeadUrl", row.getHeadUrl());
		values.put("Location", row.getLocation());
		values.put("OriURL", row.getOriURL());
		values.put("PicID", row.getPicID());
		values.put("UserID", row.getUserID());
		values.put("UserName", row.getUserName());
		values.put("liked", row.getLiked());
		values.put("LikesCnt", row.getLikesCnt());
		values.put("CommentCnt", row.getCommentsCnt());
		// Stored as the list's text form; select parses it back with new JSONArray, so this text
		// must be a JSON array.
		values.put("UserComments", row.getCommentsList().toString());
		values.put("PlaceID", row.getPlaceID());
		values.put("ShortURL", row.getShortURL());
		values.put("CanComment", row.getCanComment());
		values.put("CanBeShared", row.getCanShare());
		values.put("ForwardCnt", row.getForwardCnt());
		// The R* columns are filled only for forwards; for an original picture they stay NULL and
		// select does not read them.
		String tstr = "0";
		if (row.getType() == PicType.Fwd) {
			tstr = "1";
			OriPic oriPic = row.getOriPic();
			values.put("RCreatedDtime", oriPic.getCreatedDtime());
			values.put("RDescription", oriPic.getDescription());
			values.put("RLocation", oriPic.getLocation());
			values.put("RefPicID", oriPic.getPicID());
			values.put("RUserID", oriPic.getUserID());
			values.put("RUserName", oriPic.getUserName());
			values.put("RHeadUrl", oriPic.getHeadUrl());
		}
		values.put("Type", tstr);

		// db.insert returns -1 on failure, and that result is only logged.
		long r = db.insert(TABLENAME, null, values);
		Log.i("sql", "insert into " + TABLENAME + "with result " + r);
	}

	/**
	 * Loads every stream row, sorted by CreatedDtime as text, so the order is by date only if the
	 * stored date strings sort lexically.
	 */
	public static List<PicStreamRow> select(SQLiteDatabase db) {
		Cursor cur = null;
		List<PicStreamRow> result = new ArrayList<PicStreamRow>();
		try {
			cur = db
					.rawQuery("select * from " + TABLENAME
							+ "  order by CreatedDtime desc ", null);
			while (cur.moveToNext()) {
				PicStreamRow row = new PicStreamRow();
				row.setCreatedDtime(cur.getString(cur
						.getColumnIndex("CreatedDtime")));
				row.setDescription(cur.getString(cur
						.getColumnIndex("Description")));
				row.setFeedURL(cur.getString(cur.getColumnIndex("FeedURL")));
				row.setHeadUrl(cur.getString(cur.getColumnIndex("HeadUrl")));
				row.setLocation(cur.getString(cur.getColumnIndex("Location")));
				row.setOriURL(cur.getString(cur.getColumnIndex("OriURL")));
				row.setPicID(cur.getInt(cur.getColumnIndex("PicID")));

				row.setUserID(cur.getInt(cur.getColumnIndex("UserID")));
				row.setUserName(cur.getString(cur.getColumnIndex("UserName")));
				row.setLiked(cur.getInt(cur.getColumnIndex("liked")));

				row.setLikesCnt(cur.getInt(cur.getColumnIndex("LikesCnt")));
				row.setCommentsCnt(cur.getInt(cur.getColumnIndex("CommentCnt")));
				row.setForwardCnt(cur.getInt(cur.getColumnIndex("ForwardCnt")));
				// If the comments text is not valid JSON, the error is logged and the row is still
				// added without a comments list.
				try {
					row.setCommentsList(new JSONArray(cur.getString(cur
							.getColumnIndex("UserComments"))));
				} catch (JSONException e) {
					Log.e("jason parse", e.toString());
				}
				row.setPlaceID(cur.getInt(cur.getColumnIndex("PlaceID")));
				row.setShortURL(cur.getString(cur.getColumnIndex("ShortURL")));
				row.setCanComment(cur.getInt(cur.getColumnIndex("CanComment")) > 0);
				row.setCanShare(cur.getInt(cur.getColumnIndex("CanBeShared")) > 0);

				// Any Type value above 0 counts as a forward, which matches the "1" written by
				// insert.
				PicType type = (cur.getInt(cur.getColumnIndex("Type")) > 0) ? PicType.Fwd
						: PicType.Ori;
				row.setType(type);

				if (PicType.Fwd == type) {

					// OriPic is an inner class and needs an enclosing PicStreamRow, so a throwaway
					// instance supplies one.
					OriPic op = new PicStreamRow().new OriPic();
					op.setCreatedDtime(cur.getString(cur
							.getColumnIndex("RCreatedDtime")));
					op.setDescription(cur.getString(cur
							.getColumnIndex("RDescription")));
					op.setLocation(cur.getString(cur
							.getColumnIndex("RLocation")));
					op.setPicID(cur.getInt(cur.getColumnIndex("RefPicID")));
					op.setUserID(cur.getInt(cur.getColumnIndex("RUserID")));
					op.setUserName(cur.getString(cur
							.getColumnIndex("RUserName")));
					op.setHeadUrl(cur.getString(cur.getColumnIndex("RHeadUrl")));
					row.setOriPic(op);
				}

				result.add(row);
			}
		} catch (Exception e) {
			Log.i("sql", e.getMessage());
		} finally {
			if (cur != null) {
				cur.close();
			}

		}
		return result;

	}

	public static List<PicNotifyRow> selectNotify(SQLiteDatabase db) {
		Cursor cur = null;
		List<PicNotifyRow> result = new ArrayList<PicNotifyRow>();
		try {
			StringBuilder sb = new StringBuilder();
			// The CAST makes IDs stored as text sort numerically: with IDs "9" and "10", text
			// order descending would put "9" first, but the cast puts 10 first.
			cur = db.rawQuery("select * from " + NOTIFY_TABLENAME
							+ "  order by CAST(LatestNotiID AS INTEGER)  desc limit 0 , " + SelectRows, null);
			int i=0;
			while (cur.moveToNext()) {
				PicNotifyRow row = new PicNotifyRow();
				row.setCreatedDtime(cur.getString(cur
						.getColumnIndex("CreatedDtime")));
				row.setLatestNotiID(cur.getInt(cur
						.getColumnIndex("LatestNotiID")));
				row.setPicID(cur.getInt(cur.getColumnIndex("PicID")));
				row.setTinyUrl(cur.getString(cur.getColumnIndex("TinyURL")));

				// Every loaded row is marked read; the stored Readed column is never consulted.
				row.setReaded(true);
				row.setLatestComment(cur.getString(cur
						.getColumnIndex("LatestComment")));
				row.setLikeNames(cur.getString(cur.getColumnIndex("LikeNames")));

				row.setNewLikesCnt(cur.getInt(cur.getColumnIndex("NewLikesCnt")));
				row.setNewCommentsCnt(cur.getInt(cur
						.getColumnIndex("NewCommentsCnt")));
				row.setIsSelfPic(cur.getInt(cur.getColumnIndex("IsSelfPic")));
				
				
				// getColumnIndex returns -1 when the column is missing, and NotiType then defaults
				// to 0.
				int idx = cur.getColumnIndex("NotiType");
				if(idx==-1)
				{
					row.setNotiType(0);
				}else
				{
					row.setNotiType(cur.getInt(idx));
				}
				
				row.read();
				result.add(row);
				// Raises the shared highest-seen ID, which selectMsgNotify also updates, so both
				// tables feed one maximum.
				if (row.getLatestNotiID() > NotificationUtils.maxNotificationID) {
					NotificationUtils.maxNotificationID = row.getLatestNotiID();
				}
//			clear expire data
				if(0==i)
				{
					// Builds a quoted, comma-separated list of the loaded PicIDs; loading PicIDs 5
					// then 7 gives '5','7'.
					sb.append("'"+row.getPicID()+"'");
				}else
				{
					sb.append(",'"+row.getPicID()+"'");
				}
				
				i++;
				Log.e ("sql ", "load from sql picid:"+row.getPicID());
			}
			// Deletes every notification whose PicID is not in the loaded window, which trims the
			// table to the rows just returned plus any rows sharing their PicIDs.
			String wherep = "("+sb.toString()+")";
			String sql ="delete from "+ NOTIFY_TABLENAME+" where PicID not in "+wherep;
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e("sql",  e.getMessage());
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return result;
	}

	/**
	 * Loads at most 20 messages with the highest LatestID, using the same numeric CAST ordering;
	 * NewCnt is stored but not read back here.
	 */
	public static List<MessageRow> selectMsgNotify(SQLiteDatabase db) {
		Cursor cur = null;
		List<MessageRow> result = new ArrayList<MessageRow>();
		try {
			cur = db.rawQuery("select * from " + MESSAGE_TABLENAME
							+ "  order by CAST(LatestID AS INTEGER)  desc LIMIT 0, " + SELECT_MSG_NUM_ROWS, null);
			while (cur.moveToNext()) {
				MessageRow row = new MessageRow();
				row.setLatestID(cur.getInt(cur.getColumnIndex("LatestID")));
				row.setHeadUrl(cur.getString(cur.getColumnIndex("HeadUrl")));
				row.setMsg(cur.getString(cur.getColumnIndex("Msg")));
				row.setUserName(cur.getString(cur.getColumnIndex("UserName")));
				row.setUserID(cur.getInt(cur.getColumnIndex("UserID")));

				result.add(row);

				if (row.getLatestID() > NotificationUtils.maxNotificationID) {
					NotificationUtils.maxNotificationID = row.getLatestID();
				}
			}
		} catch (Exception e) {
			Log.e("sql",  e.getMessage());
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return result;
	}
	/**
	 * Readed is written as the text "true" or "false" through String.valueOf, while selectNotify
	 * ignores the column on reading.
	 */
	private static ContentValues getNotifyValue(PicNotifyRow row) {
		ContentValues values = new ContentValues();

		values.put("CreatedDtime", row.getCreatedDtime());
		values.put("LatestNotiID", row.getLatestNotiID());
		values.put("TinyURL", row.getTinyUrl());
		values.put("PicID", row.getPicID());
		values.put("NotiType", row.getNotiType());

		values.put("Readed", String.valueOf(row.isReaded()));
		values.put("NewLikesCnt", String.valueOf(row.getNewLikesCnt()));
		values.put("NewCommentsCnt", String.valueOf(row.getNewCommentsCnt()));
		values.put("LatestComment", String.valueOf(row.getLatestComment()));
		values.put("LikeNames", String.valueOf(row.getLikeNames()));
		values.put("IsSelfPic", row.getIsSelfPic());
		return values;
	}

	/**
	 * Plain append with no duplicate check; use delInsert to keep one row per PicID.
	 */
	public static void insert(SQLiteDatabase db, PicNotifyRow row) {
		ContentValues values = getNotifyValue(row);

		long r = db.insert(NOTIFY_TABLENAME, null, values);
		Log.i("sql", "insert into " + NOTIFY_TABLENAME + " picid : "
				+ row.getPicID()+" with result "+ r);
	}

	/**
	 * Overload for messages; the selected method is chosen by the row type passed to it.
	 */
	private static ContentValues getNotifyValue(MessageRow row) {
		ContentValues values = new ContentValues();

		values.put("LatestID", row.getLatestID());
		values.put("UserName", row.getUserName());
		values.put("HeadUrl", row.getHeadUrl());
		values.put("UserID", row.getUserID());
		values.put("NewCnt", row.getNewCnt());
		values.put("Msg", row.getMsg());
		
		return values;
	}
	public static void insert(SQLiteDatabase db, MessageRow row) {
		ContentValues values = getNotifyValue(row);

		long r = db.insert(MESSAGE_TABLENAME, null, values);
		Log.i("sql", "insert into " + MESSAGE_TABLENAME + " picid : "
				+ row.getUserID()+" with result "+ r);
	}
	
	/**
	 * Deletes any row with the same PicID before inserting, so a PicID written this way ends up
	 * with a single, fresh row; the two statements run separately, with no transaction here.
	 */
	public static void delInsert(SQLiteDatabase db, PicNotifyRow row) {
		Log.i("sql", "delete picid :" + row.getPicID());
		db.execSQL(" delete from "+NOTIFY_TABLENAME + " where PicID ='"+row.getPicID()+"'");
		insert(db,row);
	}
	/**
	 * Same delete-then-insert pattern keyed on UserID, leaving one message row per user written
	 * this way.
	 */
	public static void delInsert(SQLiteDatabase db, MessageRow row) {
		Log.i("sql", "delete message :" + row.getUserID());
		db.execSQL(" delete from "+MESSAGE_TABLENAME + " where UserID ='"+row.getUserID()+"'");
		insert(db,row);
	}

	/**
	 * Removes every stored message row for the row's UserID, not just the row passed in.
	 */
	public static void deleteMsg(SQLiteDatabase db, MessageRow row) {
		Log.i("sql", "delete message :" + row.getUserID());
		db.execSQL(" delete from " + MESSAGE_TABLENAME + " where UserID ='"
				+ row.getUserID() + "'");
	}
}
