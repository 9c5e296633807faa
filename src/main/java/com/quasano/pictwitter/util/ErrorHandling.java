/*
 * Interprets the server's JSON replies by their integer "errnum" field. errnum 0 means success and
 * the payload sits under "data". errnum 1 triggers a maintenance toast through HttpUtils.toastMsg.
 * Parse failures are printed and become false, null or -1001, depending on the method.
 */
package com.quasano.pictwitter.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.quasano.pictwitter.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorHandling {
	
	/**
	 * Shows a long toast near the top of the screen (y offset 80) whenever analyzeDataErr rejects
	 * the reply, and returns the same verdict.
	 */
	public static boolean handleHttpResponse(Activity activity,String result){
		boolean ok = false;
		if(!analyzeDataErr(result)){
			Toast toast = Toast.makeText(activity.getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, 80);
			toast.show();
		}else{
			ok = true;
		}
		return ok;
	}

	/**
	 * Null data or malformed JSON gives false. A missing or JSON-null "errnum" counts as success,
	 * and otherwise only 0 does: {"errnum":2} gives false.
	 */
	private static boolean analyzeDataErr(String data) {
		boolean ok = false;
		if (null != data) {
			try {
				JSONObject jsonObj = new JSONObject(data);
				if (jsonObj.isNull("errnum")) {
					return true;
				}else{
					int dataErr = jsonObj.getInt("errnum");
					if (dataErr == 0) {
						ok = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ok;
	}
	
	public static JSONObject handleJObjResponse(String data, Context con) {
		JSONObject jdata = null;
		if (null != data) {
			try {
				JSONObject jsonObj = new JSONObject(data);
				int res = jsonObj.getInt("errnum");
				// Codes other than 0 and 1 leave the result null without any message; a missing
				// "errnum" or "data" throws and is also caught as null.
				switch (res) {
				case 0:
					jdata = jsonObj.getJSONObject("data");
					break;
				case 1:
					if (con != null) {
						HttpUtils.toastMsg(con.getString(R.string.server_in_maintenance), con);
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jdata;
	}

	/**
	 * Same rules as handleJObjResponse, except "data" must be a JSON array.
	 */
	public static JSONArray handleJArrayResponse(String data, Context con) {
		JSONArray jdata = null;
		if (null != data) {
			try {
				JSONObject jsonObj = new JSONObject(data);
				int res = jsonObj.getInt("errnum");
				switch (res) {
				case 0:
					jdata = jsonObj.getJSONArray("data");
					break;
				case 1:
					if (con != null) {
						HttpUtils.toastMsg(con.getString(R.string.server_in_maintenance), con);
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jdata;
	}

	/**
	 * Returns -1001 for any failure to parse or to find an integer "errnum".
	 */
	public static int getErrorNumber(String data) {
		try {
			JSONObject jsonObj = new JSONObject(data);
			return jsonObj.getInt("errnum");
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1001;
		}
	}
	
	
}
