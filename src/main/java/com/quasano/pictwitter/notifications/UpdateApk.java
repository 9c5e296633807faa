/*
 * Checks a server for a newer app version and, once the user agrees, either opens the store
 * listing or downloads and installs the APK. AsynchCheckUpdate calls checkCanUpdate off the main
 * thread and then shows the confirm dialog. If the locale language is "zh", the OK button starts
 * downFile on a worker thread. That thread posts progress through handler, checks the file's
 * package name and signatures with matchesInstalledPackage, and then down launches the installer
 * via update. updatePath is set by checkCanUpdate and read by the OK button, and downloadedPercent
 * is written by the download thread and read by handler. The context must be an Activity because
 * of the casts in getCurrentVersion and update.
 */
package com.quasano.pictwitter.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quasano.pictwitter.R;
import com.quasano.pictwitter.util.ErrorHandling;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.ShareUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateApk {
	
	private Context context = null;
	
	private File downloadedLocalApkPath = null;
	
	private String updatePath = null;
	
	private int downloadedPercent = 0;
		
	private ProgressDialog pBar;
	
	/**
	 * Static, so once the user presses cancel no later check in the same process shows the dialog.
	 */
	private static boolean cancelUpdate = false;
	
	
	public UpdateApk(Context _context){
		context = _context;
	}

	
	 public class AsynchCheckUpdate extends AsyncTask<Void, Void, String> {


			@Override
			protected String doInBackground(Void... params) {

				// Runs on a background thread; the result is the server's message, or null when no
				// update applies or the request failed.
				return checkCanUpdate();
			}


			@Override
			protected void onPostExecute(String needUpdate) {
		
				if(needUpdate != null && !cancelUpdate){
					try{
						Dialog dialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.update_title))
								.setMessage(needUpdate)
								.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {//设置确定按钮
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String lan = ShareUtils.getLocale().getLanguage();
										//如果是中文就自动下载，否则跳到market
										if(lan != null && lan.equals("zh")){
											// The progress dialog is created here because downFile
											// calls show() on it and the download thread and
											// handler use it.
											pBar = new ProgressDialog(context);
											pBar.setTitle(context.getString(R.string.new_apk_downloading));
											pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
											downFile(updatePath);		
										}else{
											launchMarket();
										}
									}
								})
								.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {//设置取消按钮
									public void onClick(DialogInterface dialog, int whichButton)
									{
										cancelUpdate = true;
									}
								})
								.create();//创建
						// 显示对话框
						dialog.show();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				
			}
				
				
		}
	
	
	//获得当前版本
	private int getCurrentVersion(){
		// If the package lookup fails, Integer.MAX_VALUE is sent as the current version code.
		int versionCode = Integer.MAX_VALUE;
		try {	
			// Casting to Activity throws ClassCastException for any other kind of context.
			PackageInfo info = ((Activity)context).getPackageManager().getPackageInfo(
					((Activity)context).getPackageName(), 0);
			// 当前版本的名字
			String versionName = info.versionName;
			Log.d("update ", "verstion :" + versionName);
			// 当前版本的版本号
			versionCode = info.versionCode;
			
		} catch(PackageManager.NameNotFoundException e) {
			Log.e("update", e.toString());
		}
		return versionCode;
	}
	
	//检查是否有升级
	private String checkCanUpdate(){
		String msg = null;
		int vcode = getCurrentVersion();
		
		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
    	 nameValuePairs.add(new BasicNameValuePair("action", "checkVersion")); 
    	 nameValuePairs.add(new BasicNameValuePair("VersionCode", String.valueOf(vcode))); 
    	 
    	 //get data from remote server
		 String returnStr = HttpUtils.requestData(HttpUtils.BasicURl, HttpUtils.addCommentParmeter(nameValuePairs));
		 
		 //analyse the json 
		 JSONObject json = ErrorHandling.handleJObjResponse(returnStr, context);
		 
		if(json != null){				
			try {
				// The path is stored before the update flag is read, so a response without "path"
				// throws and leaves msg null.
				updatePath = json.getString("path");
				if(json.getBoolean("update"))
					msg = json.getString("msg");
			} catch (JSONException e) {
				
				Log.e("update", "jason error "+ e.toString());
			}
		}
		return msg;
	}

	private void launchMarket(){
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quasano.pictwitter"));
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// no app store on this device
		}
	}
	
	//下载APK
	void downFile(final String url){  
        // Called from the dialog click on the main thread; the network and file work runs on the
        // new thread below.
        pBar.show();  
        new Thread(){  
            public void run(){  
            	
            	InputStream is = null;
            	FileOutputStream fos = null;
            	
                try {
                	
                	//根据url得到inputStream 
                    URL myURL = new URL(url); 
                    URLConnection conn = myURL.openConnection(); 
                    conn.connect(); 
                    
                    // getContentLength returns -1 when the server sends no length, which the
                    // percent step below treats as 0.
                    int fileSize = conn.getContentLength();//根据响应获取文件大小 
                    is = conn.getInputStream();  
                    if(is != null){  
                    
                        //创建临时文件保存下载的APK
                        downloadedLocalApkPath = File.createTempFile("pictwitter", ".apk");
                        fos = new FileOutputStream(downloadedLocalApkPath); 
                          
                        byte[] buffer = new byte[1024];   
                        int length = 0; 
                        int count = 0;
                        
                        int predownloadedPercent = 0;//更新进度
                        
                        while((length = is.read(buffer)) != -1){
                        	
                            fos.write(buffer, 0, length);
                            
                            count += length;
                            
                            // Integer percent, e.g. 500,000 of 2,000,000 bytes gives 25, counted in a long.
                            // An unknown size (-1 or 0) leaves it at 0.
                            downloadedPercent = fileSize > 0 ? (int) (count * 100L / fileSize) : 0;
                            
                            // A message goes out only when the integer percent rises, so at most
                            // about 100 progress updates are posted.
                            if(downloadedPercent > predownloadedPercent){
                            	updateProgress();
                            	predownloadedPercent = downloadedPercent;
                            }                       
                        }
                    }

                    // Flushed before the archive is parsed so the package manager reads the
                    // complete file.
                    fos.flush();
                    
                    // Installs only if the package name equals this app's and the signature arrays
                    // match.
                    if(matchesInstalledPackage(downloadedLocalApkPath)){
                    	down();
                    }else{
                    	Log.e("down load apk ", "package or signature mismatch");
                    	downloadedLocalApkPath.delete();
                    	// The progress dialog is cancelled through the handler so it is touched
                    	// only on the thread that owns it.
                    	handler.post(new Runnable(){
                    		public void run(){
                    			pBar.cancel();
                    		}
                    	});
                    }
                    
                } catch(ClientProtocolException e){
                	Log.e("down load apk ", e.toString());
                } catch(IOException e){
                	Log.e("down load apk ", e.toString());
                	handler.post(new Runnable(){
                		public void run(){
                			pBar.cancel();
                		}
                	});
                } finally{
                	// Both streams are closed on every path; a failure while closing is ignored.
                	try{
                		if(fos != null){
                			fos.close();
                		}
                		if(is != null){
                			is.close();
                		}
                	}catch(IOException ex){
                		
                	}
                }
            }  
        }.start();  
    } 
	
	//告诉handler update进度
	private Handler handler = new Handler(){
		
        // The no-argument Handler binds to the looper of the thread that constructs UpdateApk, so
        // that thread needs a looper, normally the main one.
        public void handleMessage(Message msg){  
            if (!Thread.currentThread().isInterrupted()){
               // The percent comes from the shared field, not the message, so the message itself
               // carries nothing.
               pBar.setProgress(downloadedPercent);
            }   
            super.handleMessage(msg);  
        }  
    }; 
    
    //检查下载的APK与当前安装的应用包名和签名是否一致
    private boolean matchesInstalledPackage(File apk){
    	if(apk == null){
    		return false;
    	}
    	try{
    		PackageManager pm = context.getPackageManager();
    		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    		PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    		// A missing or empty signature list on either side is treated as a mismatch.
    		if(archive == null || archive.signatures == null || archive.signatures.length == 0
    				|| installed.signatures == null){
    			return false;
    		}
    		if(!context.getPackageName().equals(archive.packageName)){
    			return false;
    		}
    		// Arrays.equals compares signatures one by one, so count and order must both match.
    		return Arrays.equals(archive.signatures, installed.signatures);
    	}catch(PackageManager.NameNotFoundException e){
    		Log.e("update", e.toString());
    		return false;
    	}
    }
    
    //主要是调用handler
    private void down(){
        // Runs on the handler's thread, closing the dialog before starting the installer.
        handler.post(new Runnable(){
            public void run(){  
                pBar.cancel();  
                update();
            }    
        });    
    }  
    
    //主要是调用handler
    private void updateProgress(){
    	Message msg = new Message();
    	handler.sendMessage(msg); 
    	
    }  
    
    //安装APK
    void update(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start in its own task; the calling Activity is then
        // finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(downloadedLocalApkPath), "application/vnd.android.package-archive");
        context.startActivity(intent);
        ((Activity)context).finish();
    }

}
