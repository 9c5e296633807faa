/*
 * Decides on each launch whether to ask the user to rate the app, keeping its state in the private
 * "apprater" preferences. One global flag marks the app as rated for good. Three keys suffixed
 * with the current version code hold the launch count, the first launch time and a canceled flag.
 * A new version code therefore starts counting again, and a cancel only silences one version.
 * app_launched builds those keys, so it has to run before showRateDialog, whose cancel button
 * writes to raterCanceledKey.
 */
package com.quasano.pictwitter.misc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quasano.pictwitter.R;

public class AppRater {
    private final static String APP_PNAME = "com.quasano.pictwitter";
    
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;
    /**
     * Set by app_launched from the version code, e.g. version 7 gives "apprater_canceled_7"; null
     * until that method has run.
     */
    private String raterCanceledKey;    
    private String raterDateKey;    
    private String raterCountKey;
     
    private Context context;
     
    public AppRater(Context con){
       this.context = con;
    }    
    
    public void app_launched() {
             SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
             if (prefs.getBoolean("apprater_rated", false)) {
                       return ; 
             }
             
             // Falls back to 0 when the package lookup fails, so the keys then end in "_0".
             int vc = getVersionCode(context);
             raterCanceledKey = "apprater_canceled_"+vc;
             raterCountKey = "launch_count_"+vc;
             raterDateKey = "date_firstlaunch_"+vc;
             
             // Return if the prompt was canceled for this version
             if (prefs.getBoolean(raterCanceledKey, false)) {
             return; 
             }
             
             // Increment launch counter
             SharedPreferences.Editor editor = prefs.edit();
             // Counts this launch too: a missing key reads as 0, so the first launch stores 1.
             long launch_count = prefs.getLong(raterCountKey, 0) + 1;
             editor.putLong(raterCountKey, launch_count);
             
             // Get date of first launch
             Long date_firstLaunch = prefs.getLong(raterDateKey, 0);
             // 0 means no first-launch time has been stored yet for this version, so the current
             // time is recorded once.
             if (date_firstLaunch == 0) {
               date_firstLaunch = System.currentTimeMillis();
               editor.putLong(raterDateKey, date_firstLaunch);
             }
             
             // wait at least n days before opening
             if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
               // The product is computed in int: 3 days give 259,200,000 ms, and it stays within
               // int range only up to 24 days. Example: first launch at time T, third launch at T
               // + 4 days, so the count is 3 and 4 days is at least 3 days, and the dialog opens.
               if (System.currentTimeMillis() >= date_firstLaunch + 
                           (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                 // The dialog shows asynchronously. The commit below runs first, and the button
                 // handlers later commit their flag through the same editor.
                 showRateDialog(context,editor);
               }
             }
             
             // Runs whether or not the dialog opened, so the count and the first-launch time are
             // always saved here.
             editor.commit();
    }
     
    public int getVersionCode(Context context) {
        int v = 0;
        PackageInfo info = null;
		try {
			// Any failure is only logged and leaves v at 0.
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (info != null)
        v = info.versionCode;
        return v;
    	
    }
    
    public void showRateDialog(final Context mContext,final SharedPreferences.Editor editor) {
    	// Reuses the delete_alert_dialog layout, filling its alert_text view with the rating
    	// message.
    	View text = LayoutInflater.from(mContext).inflate( R.layout.delete_alert_dialog, null);
    	TextView tv = (TextView)text.findViewById(R.id.alert_text);
    	tv.setText(mContext.getString(R.string.app_rater_text));
	    new AlertDialog.Builder(mContext)
	    .setView(text)           
	    .setPositiveButton(mContext.getString(R.string.app_rater_ok), new DialogInterface.OnClickListener() {
			        @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
			            try {
			                // If no activity can open the store link, the exception is swallowed,
			                // and the prompt is still marked as rated below.
			                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APP_PNAME)));
			            } catch (ActivityNotFoundException e) {
			                // no app store on this device: the prompt still ends as rated
			            }
                        dialog.dismiss();
                        // With a null editor nothing is stored, so the prompt would come back on a
                        // later launch.
                        if (editor!=null){
                            editor.putBoolean("apprater_rated", true);
                            editor.commit();
                        }
			        }
			    })
		 .setNegativeButton(mContext.getString(R.string.app_rater_cancel), new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                         if (editor!=null){
                             // Marks only the current version as canceled. Closing the dialog in
                             // any way other than the two buttons stores nothing, so it reappears
                             // on the next launch.
                             editor.putBoolean(raterCanceledKey, true);
                             editor.commit();
                         }
                         dialog.dismiss();
                     }
                 })
       .show();             
           
    }
}
