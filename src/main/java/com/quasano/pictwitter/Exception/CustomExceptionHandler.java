/*
 * Reports crashes and caught errors to a server as form fields sent through HttpUtils.requestData.
 * register installs an instance as the default uncaught-exception handler, wrapping whatever
 * handler was the default before. On an uncaught throwable it tries to send one report and then,
 * in a finally block, passes the throwable on to the wrapped handler. The public sendError
 * overloads report handled errors: the version comes from the Activity's package info, and the
 * user id comes from the User singleton, or "0" when there is none.
 */
package com.quasano.pictwitter.Exception;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.HttpUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomExceptionHandler implements UncaughtExceptionHandler {	
	    
	/**
	 * Captured at register time; it receives every uncaught throwable after the report attempt, so
	 * the behaviour in place before register still runs.
	 */
	private UncaughtExceptionHandler mDefaultExceptionHandler;
	// Only the first uncaught crash is reported to the server
	private static boolean hasCrash = false;
	private String packageInfo = null;
		  
	/**
	 * version is the version string sent with every report from this handler; it is not an
	 * Android Context.
	 */
	public CustomExceptionHandler(UncaughtExceptionHandler pDefaultExceptionHandler, String version) {
		mDefaultExceptionHandler = pDefaultExceptionHandler;
		packageInfo = version;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {		
		try {
			// Static, so once any instance sets it, later crashes in this process skip the report
			// but still reach the wrapped handler.
			if(!hasCrash){
				hasCrash = true;
				sendError(packageInfo, e, false);	
			}			
		} finally {			
			// Runs even if reporting throws something that sendError does not catch, such as an
			// Error.
			mDefaultExceptionHandler.uncaughtException(t, e);
		}
	}
	
	public static void sendError(Context cxt, Throwable e) {
		sendError(getPackageInfo(cxt), e, true);
	}

	
	/**
	 * Casts the context to Activity, so the caller must pass an Activity; returns "versionName,
	 * versionCode", for example "1.2, 12".
	 */
	public static String getPackageInfo(Context pContext){
		PackageInfo packageInfo = null;
		try {
			packageInfo = ((Activity)pContext).getPackageManager().getPackageInfo(((Activity)pContext).getPackageName(), 0);
		} catch (Exception e1) {
			e1.toString();
		} 
		return packageInfo.versionName + ", " + packageInfo.versionCode;
	}
	
	/**
	 * Reports a plain message under a caller-chosen type, always with Handle "true"; any
	 * exception, including one from the version lookup, is only logged.
	 */
	public static void sendError(Context cxt, String message, String type){
		try {
			String version = getPackageInfo(cxt);
			String userid = "0";
			if(User.getInstance(null, null) != null){
				userid = String.valueOf(User.getInstance(null, null).getUserID());
			}

			sendLogToServer(message, CustomExceptionHandler.getModel(), version, type, userid, true);
		} catch (Exception ex) {
			Log.e("log error to server ", ex.getMessage());
		}
	}
	private static void sendError(String version, Throwable e, boolean handled){
		try {
			String message;
			Writer result;
			PrintWriter printWriter;
			result = new StringWriter();
			printWriter = new PrintWriter(result);
			// The full stack trace, including causes, becomes the Log field.
			e.printStackTrace(printWriter);
			message = result.toString();
			printWriter.close();
			String userid = "0";
			if(User.getInstance(null, null) != null){
				userid = String.valueOf(User.getInstance(null, null).getUserID());
			}
			
			String strName = e.getClass().getName();
		    // Keeps the text after the last dot, so "java.lang.NullPointerException" becomes
		    // "NullPointerException"; a name with no dot gives lastIndexOf -1, so the whole name
		    // is kept.
		    strName = strName.substring(strName.lastIndexOf(".") + 1);
			sendLogToServer(message, CustomExceptionHandler.getModel(), version, strName, userid, handled);
		} catch (Exception ex) {
			Log.e("log error to server ", ex.getMessage());
		}
	}

	/**
	 * Comma-joined device model, SDK level string and release string, sent as the Model field.
	 */
	public static String getModel(){
		return Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
	}
	
	/**
	 * Posts seven fields with action "uploadLog" to HttpUtils.BasicURl; the response is only
	 * written to the info log.
	 */
	private static void sendLogToServer(String message, String model, String version, String type, String userid, boolean handled){
				
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    nvps.add(new BasicNameValuePair("Model", model));
	    nvps.add(new BasicNameValuePair("Log", message));
	    nvps.add(new BasicNameValuePair("action", "uploadLog"));
	    nvps.add(new BasicNameValuePair("Type", type));
	    nvps.add(new BasicNameValuePair("UserID", userid));
	    nvps.add(new BasicNameValuePair("Version", version));
	    // handled is sent as the text "true" or "false".
	    nvps.add(new BasicNameValuePair("Handle", String.valueOf(handled)));
	    
	    String data = HttpUtils.requestData(HttpUtils.BasicURl, nvps);
	    Log.i("log error to server ", "response data: " + data);
	}
	


	  /**
	   * Calling this twice wraps the first handler inside a second one; the outer handler sets
	   * hasCrash and reports, so the inner one skips its report and only one report is sent.
	   */
	  public static void register(String version) {
	    Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), version));
	  }
}
