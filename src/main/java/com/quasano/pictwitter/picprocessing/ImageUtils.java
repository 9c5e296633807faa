/*
 * Groups image helpers: a fade-in, static EXIF rotation lookup and downsampled JPEG re-encoding of
 * a file, and a rotate/flip state machine. For the fade, a worker thread raises the shared alpha
 * and posts to a Handler, which applies it to the view; mHandler, imageView, alpha and isRunning
 * are shared between the two. For rotation, call initRotateState first, then updateRotateState for
 * each user action, resetRotateState to undo, and translateRotateState to read the result.
 */
package com.quasano.pictwitter.picprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.quasano.pictwitter.util.HttpUtils;

public class ImageUtils {
	private Handler mHandler;
	private ImageView imageView;
	/**
	 * Opacity from 0 to 255 that updateAlpha raises on the worker thread and the handler applies
	 * to imageView.
	 */
	private int alpha = 0;
	private boolean isRunning = false;
	/**
	 * initialState keeps the value given to initRotateState so resetRotateState can return to it;
	 * rotateState runs 0–7, decoded by translateRotateState.
	 */
	public  int initialState = 0;
	public  int rotateState = 0;
	
	public void setImageViewWithTransition(ImageView imgView, Bitmap image) {
		isRunning = true;
		imageView = imgView;
		imgView.setImageBitmap(image);
		imgView.setAlpha(alpha);
		
        // Ticks every 20 ms until updateAlpha clears isRunning; an interrupt during sleep is
        // printed and the loop carries on.
        Thread thread = new Thread(new Runnable() {  
        	public void run() {
        		while(isRunning) {
					try { 
						Thread.sleep(20);
						updateAlpha();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
        	}
        });  

        // Applies the current alpha to the image view on the UI thread
        mHandler = new Handler() {  
  
            public void handleMessage(android.os.Message msg) {  
                super.handleMessage(msg);  
                /* update your ui */  
                imageView.setAlpha(alpha);
                imageView.invalidate();
            }  
  
        }; 
        // Started only now, so the worker's first updateAlpha finds the handler set.
        thread.start();
	}
	
	/**
	 * Adds 7 per tick and clamps to 255 on the tick that would pass it: from 0, 36 ticks reach
	 * 252, and the 37th sets 255 and ends the loop, about 740 ms in all. Every tick, the last
	 * included, posts a message so the handler shows the final value.
	 */
	private void updateAlpha(){
		if (alpha +7 <= 255)
			alpha += 7;
		else{
			alpha = 255;
			isRunning = false;
		}
		mHandler.sendMessage(mHandler.obtainMessage());
	}
	
	public static int getRotationFromImage(String filePath)
	{
		int rotate = 0;
		try
		{
	        ExifInterface exif = new ExifInterface(filePath);
	        // A missing tag gives ORIENTATION_UNDEFINED, which falls to the default of 0 degrees
	        // along with the flipped and transposed values.
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
	        switch (orientation) 
	        {
	        case ExifInterface.ORIENTATION_ROTATE_90:
	            rotate = 90;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	            rotate = 180;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_270:
	            rotate = 270;
	            break;
	        default:
	        	rotate = 0;
	        	break;
	        }
	    }
		catch (Exception ex)
		{
			
		}
		// Any failure reading the file, such as an unreadable path, is swallowed and leaves rotate
		// at 0.
		return rotate;
		
	}
	
	public static Uri convert2JPG(Context context, String filePath)
	{
		final int targetPicWidth = 600;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions into opts, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		
		int beforeW = opts.outWidth;
		int beforeH = opts.outHeight;
		
		// Halve the sample size while the shorter side stays at or above the target width
		int scale = 1;
		// The loop tests the shorter side. For 2400x1800 the else branch runs: 1800/2=900 ≥ 600,
		// so scale becomes 2; then 450 < 600 stops, and the image decodes at about 1200x900. An
		// image under 1200 on its short side keeps scale 1.
		if (beforeW < beforeH) {
			while (beforeW / 2 >= targetPicWidth) {
				beforeW /= 2;
				beforeH /= 2;
				scale *= 2;
			}
		}
		else {	
			while (beforeH / 2 >= targetPicWidth) {
				beforeW /= 2;
				beforeH /= 2;
				scale *= 2;
			}
		}

		Log.e("IN SAMPLE SIZE", scale + "");//debug

		// The second pass decodes the pixels at the chosen power-of-two sample size in full 32-bit
		// colour.
		opts.inJustDecodeBounds = false;
		opts.inDither = false;
		opts.inSampleSize = scale;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
		
		Uri target = null;
		int jpegQuality = 100;
		try {
			// Returns null when saving throws; the exception is printed and not passed on.
			target= HttpUtils.saveToFileAndUri(bitmap, context, jpegQuality);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(bitmap!=null) {
			// The bitmap is released right after saving, since only the Uri is returned.
			bitmap.recycle();
			System.gc();
		}
		return target;
	}
	
	public void initRotateState(int state) {
		initialState = state;
		rotateState = state;
	}
	
	public void resetRotateState() {
		rotateState = initialState;
	}
	
	/**
	 * A rotation steps within the group 0–3 or 4–7 (3→0, 7→4, otherwise +1), and a flip maps s to
	 * 7−s, moving between groups. Example: from 2, rotate gives 3, then flip gives 4.
	 */
	public void updateRotateState(boolean isRotate, boolean isFlip) {
		
		if(isRotate) {
			if(rotateState % 4 == 3)
				rotateState -= 3;
			else rotateState++;
		}
		
		if(isFlip) {
			rotateState = 7 - rotateState;
		}
		
	}
	
	/**
	 * Returns {value, flag}: states 0–3 give {state, 0} and states 4–7 give {7−state, 1}, so 4
	 * gives {3,1}. Any value outside 0–7 gives {0,0}.
	 */
	public int[] translateRotateState() {
		int[] state = new int[2];
		switch (rotateState){
			case (0): {
				state[0] = 0;
				state[1] = 0;
				break;
			}
			case (1): {
				state[0] = 1;
				state[1] = 0;
				break;
			}
			case (2): {
				state[0] = 2;
				state[1] = 0;
				break;
			}
			case (3): {
				state[0] = 3;
				state[1] = 0;
				break;
			}
			case (4): {
				state[0] = 3;
				state[1] = 1;
				break;
			}
			case (5): {
				state[0] = 2;
				state[1] = 1;
				break;
			}
			case (6): {
				state[0] = 1;
				state[1] = 1;
				break;
			}
			case (7): {
				state[0] = 0;
				state[1] = 1;
				break;
			}
			default: {
				state[0] = 0;
				state[1] = 0;
				break;
			}
		}
		return state;
	}
}
