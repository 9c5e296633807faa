/*
 * Shows a picture so the user can apply one of NUM_EFFECTS filters, crop, flip, rotate or toggle a
 * frame, then passes the result on. onCreate takes the image Uri from the launching intent and
 * converts non-JPEG sources. It then decodes the image off the UI thread in AsyncInitWithImageUri,
 * whose completion calls initWithBitmap to show the original and wire the edit buttons.
 * applyFilterInThread renders filtered versions through NativeLib on a worker thread and caches
 * them by effect index in mResultBitmaps, with slot 0 holding the original mBitmap. The next
 * button either starts final processing and opens PicPostingPage, or saves the chosen bitmap and
 * returns it through the static resultImageUri.
 */
package com.quasano.pictwitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.picprocessing.CameraUtils;
import com.quasano.pictwitter.picprocessing.ImageCropView;
import com.quasano.pictwitter.picprocessing.ImageUtils;
import com.quasano.pictwitter.picprocessing.PicProcessing;
import com.quasano.pictwitter.util.HttpUtils;

import java.io.File;

public class ApplyEffects extends Activity{
	
	private ImageView mImageToProcess;
	/**
	 * Cache indexed by gallery position; slot 0 is the unfiltered mBitmap, the others are filled
	 * on demand, and null means not rendered yet or already released.
	 */
	private Bitmap[] mResultBitmaps = new Bitmap[NUM_EFFECTS];
	
	/**
	 * Sizes the cache and the cleanup loop in onDestroy, so gallery positions used as effect ids
	 * must stay below it.
	 */
	public static final int NUM_EFFECTS = 17+1;  //17 effects plus the original
	/**
	 * Effect index whose filtered bitmap is kept besides the original; releasePrevEffectBitmap
	 * frees that slot once a different effect has rendered.
	 */
	private int prePosSelected = 0;
	
	/**
	 * Set only for pictures received through EXTRA_STREAM; it makes the posting intent carry
	 * "type" = 1.
	 */
	private boolean syncToMytuboFromOtherApp = false;

	private ImageUtils imageUtil;
	private CameraUtils cameraUtil;
	
	public static final int PIC_SHARED_FROM_APP = 2;
	public static final int JPEG_QUALITY = 85;
	
	/**
	 * Selected effect index, also written by the worker in applyFilterInThread; it picks which
	 * cached bitmap is shown, posted or saved.
	 */
	private int EffectTypeID = 0;
	
	/**
	 * Passed as 1 or 0 to the native filter and to final processing; it is loaded from the saved
	 * preference in setupImageActions.
	 */
	private boolean frameOn = true;
	
	/**
	 * Source image; onCreate may replace it with a converted JPEG, and deleteCapturedImage removes
	 * it for camera and converted sources.
	 */
	private Uri mImageCaptureUri = null;
	
	/**
	 * Request codes told apart in onActivityResult.
	 */
	public static final int PICK_FROM_CAMERA = 0;
	public final static int PIC_POSTING = 2;
	public final static int CROP_FROM_CAMERA = 1;
	public static final int IMAGE_CROP_VIEW = 3;
	
	/**
	 * Values of PicFromWhere; only PIC_FROM_MYTUBO_CAM reads a camera size preference, and three
	 * of these sources mark the file for deletion.
	 */
	public static final int PIC_FROM_MYTUBO_CAM = 0;
	public static final int PIC_FROM_GALLERY = 1;
	public static final int PIC_FROM_SYS_CAM = 3;
	public static final int PIC_FROM_GALLERY_NONJPG = 4;
	
	/**
	 * Overwritten with the decoded bitmap's width in initWithBitmap and kept static for other
	 * screens.
	 */
	public static int finalPicWidth = 600;
	/**
	 * Static, so it keeps its value from earlier use of the class; onCreate changes it only for
	 * shared or non-JPEG images.
	 */
	public static int PicFromWhere = PIC_FROM_MYTUBO_CAM;
	
	public static Bitmap mBitmap;  //the bitmap to process
	public static Bitmap resultBitmap;  //the bitmap for posting
	public static Uri resultImageUri;  //the path of bitmap for posting
	
	
	private ProgressDialog loadingDialog;
	
	
	/**
	 * True whenever the extras hold an "isDepictPic" key, whatever its value; the next button then
	 * saves and returns the image instead of opening the posting page.
	 */
	private boolean isDepictPic = false;
	/**
	 * Blocks the frame button while a re-render it started is running; the handler in
	 * applyFilterInThread clears it.
	 */
	private boolean isLoading = false;
	/**
	 * Size preference used for decoding and passed to the crop screen; it stays 0 unless the
	 * picture came from PIC_FROM_MYTUBO_CAM.
	 */
	private int camSizePref = 0;
	private boolean pictureChanged = false;
	
	/**
	 * Reads the extras before inflating the layout, because they decide the source and mode used
	 * by the rest of setup.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Callers with no logged-in user, such as another app sharing a picture, get a guest user
        // so later screens have one.
        if (!Logon.checkUserlogoned(this))  //guest user from other app
    		User.createGuestUser(); 

        //get image uri first...
        Bundle extra = getIntent().getExtras(); 
        if(extra!=null)
        {        	
        	// This key takes priority, so a "uri" extra is ignored in depict mode.
        	if(extra.containsKey("isDepictPic")){
        		isDepictPic = true;
        	}else if(extra.containsKey("uri")){  //sharing pictures from myTubo image browser
                mImageCaptureUri = extra.getParcelable("uri");            	
            }else{
            	//Get the real URI from the extra info of intent...	
            	mImageCaptureUri = (Uri)extra.get(Intent.EXTRA_STREAM);  //picture from other app
            	PicFromWhere = PIC_SHARED_FROM_APP;
            	syncToMytuboFromOtherApp = true;
            } 
        }
                
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        						   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.apply_effects_view);  
        
        mImageToProcess = (ImageView) findViewById(R.id.image_to_process);
             
        Button okBt = (Button)findViewById(R.id.nextBt);
        okBt.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The final processing task is started and the posting page opened right away,
				// without waiting for that task to finish.
				if(!isDepictPic){
					//save the sharePicPath...
					int camSizePref = 0;
					if(PicFromWhere==PIC_FROM_MYTUBO_CAM) camSizePref = cameraUtil.getCameraSizePref();
					int[] rotateStateArray = imageUtil.translateRotateState();				
					int frameOnInt = frameOn? 1 : 0;
					
					new PicProcessing.FinalHandlingOriginalImage(
							ApplyEffects.this, mImageCaptureUri, camSizePref, 
							ImageCropView.cropAreaOriFile, EffectTypeID, 
							rotateStateArray[0], rotateStateArray[1], frameOnInt, isDepictPic
					).execute();										
					
					Intent intent = new Intent().setClass(ApplyEffects.this, PicPostingPage.class);
					if(syncToMytuboFromOtherApp) intent.putExtra("type", 1);
					// Static so PicPostingPage can read it; it is the same object as the cache
					// slot, not a copy.
					resultBitmap = mResultBitmaps[EffectTypeID]; 
					intent.putExtra("effecttype", EffectTypeID);	

					startActivityForResult(intent, PIC_POSTING);
				}else{
					//just deliver the image path back...
					try {
						// Writes the chosen bitmap as a JPEG at quality 85; on failure a toast is
						// shown and the screen still closes, without RESULT_OK.
						resultImageUri = HttpUtils.saveToFileAndUri(mResultBitmaps[EffectTypeID], ApplyEffects.this, JPEG_QUALITY);
						setResult(RESULT_OK);
					} catch (Exception e) {
						e.printStackTrace();
						HttpUtils.toastMsg(getString(R.string.failed_saving_pic), ApplyEffects.this);
					}
					 ApplyEffects.super.finish();
				}
			}
		});  
         
        cameraUtil = new CameraUtils(this);
        cameraUtil.setupApplyEffectBt();
       
        Gallery gallery = (Gallery) findViewById(R.id.effects_list);
        
        gallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// cameraUtil gets the position; preSetEffect later asks it through
				// getEffectSelected for an effect to apply.
				cameraUtil.setEffect(position);
				EffectTypeID = position;
				
				// A null slot triggers a render behind a dialog; tapping an effect that is still
				// cached just shows it again.
				if(mResultBitmaps[position]==null){  //not rendered yet
					loadingDialog = ProgressDialog.show(ApplyEffects.this, "", getString(R.string.loading), true);
					loadingDialog.setCancelable(true);
					
					applyFilterInThread(position);
				}else{
					mImageToProcess.setImageBitmap(mResultBitmaps[position]);
				}	
			}        	
		});
        
        imageUtil = new ImageUtils();
         
        // Stays up until AsyncInitWithImageUri.onPostExecute dismisses it.
        loadingDialog = ProgressDialog.show(ApplyEffects.this, "", getString(R.string.loading), true);
	    loadingDialog.setCancelable(true);
        
      //check picture source...
        String imagePath = null;
        if(mImageCaptureUri!=null){
        	imagePath = CameraUtils.getRealPathFromURI(mImageCaptureUri, this);
        	
        	String mimeType = this.getContentResolver().getType(mImageCaptureUri);
        	Log.w("FILE MIME TYPE","="+mimeType);
        	
        	// Only a known non-JPEG MIME type triggers conversion, and a null type is left alone.
        	// For example, "image/png" contains none of the four strings, so it is converted and
        	// marked PIC_FROM_GALLERY_NONJPG so the JPEG copy is deleted later.
        	if(mimeType!=null&&
        			(!mimeType.contains("jpeg")&&!mimeType.contains("jpg")) && !mimeType.contains("JPEG")&&!mimeType.contains("JPG"))
        	{
        		mImageCaptureUri =  ImageUtils.convert2JPG(this, imagePath);
        		imagePath = CameraUtils.getRealPathFromURI(mImageCaptureUri, this);
				PicFromWhere = PIC_FROM_GALLERY_NONJPG;
        	}
        }
        
        // The rest of setup waits for onPostExecute, which runs on the UI thread.
        new AsyncInitWithImageUri().execute(imagePath); //async loading
        
    }
	
	/**
	 * Applies a remembered non-zero effect after the original is shown; effect 0 needs no render,
	 * because slot 0 already holds mBitmap.
	 */
	private void preSetEffect(){
		int effectId = cameraUtil.getEffectSelected();
		if(effectId!=0){
			EffectTypeID = effectId;
			applyFilterInThread(effectId);
		}
	}
	
	private class AsyncInitWithImageUri extends AsyncTask<String, Void, String>{
		/**
		 * Returns "good" when mBitmap is non-null and null otherwise, so onPostExecute can close
		 * the screen with a toast.
		 */
		@Override
		protected String doInBackground(String... paths) {
			String result = null;
			
			if(mImageCaptureUri!=null){
				camSizePref = 0;
	        	if(PicFromWhere==PIC_FROM_MYTUBO_CAM) camSizePref = cameraUtil.getCameraSizePref();
	        	mBitmap = PicProcessing.prepareBitmapFromUri(paths[0], ApplyEffects.this, 
	        			camSizePref, cameraUtil.getEffectPicSizeLimit(), imageUtil);
	        	// The source Uri is the default result, and the crop area is cleared so a new
	        	// image does not reuse an old crop.
	        	resultImageUri = mImageCaptureUri;
	        	ImageCropView.cropAreaOriFile = null;
			}
			
			if(mBitmap!=null) result = "good";
			return result;
		}
		
		@Override
		protected void onPostExecute(String data){
			if(data==null){
				HttpUtils.toastMsg(getString(R.string.failed_decoding_image), ApplyEffects.this);
				ApplyEffects.super.finish();
			}else{
				initWithBitmap();
			}
			
			// The dialog is dismissed on both success and failure.
			if(loadingDialog.isShowing()) loadingDialog.dismiss();
		}
	}
	
	/**
	 * Runs after the first decode and again when the crop screen returns RESULT_OK, showing
	 * whatever mBitmap holds then and binding the buttons again.
	 */
	private void initWithBitmap(){
		if(mBitmap!=null){
			mImageToProcess.setBackgroundResource(0);
			mImageToProcess.setImageBitmap(mBitmap);
			mResultBitmaps[0] = mBitmap;
			
			finalPicWidth = mBitmap.getWidth();
			
			setupImageActions();
		    preSetEffect();
		}	
	}
	
	private void setupImageActions(){
		Button cropBt = (Button) findViewById(R.id.crop_bt);
        cropBt.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// The view is cleared while the crop screen is open; onActivityResult restores it
				// if the crop is cancelled.
				Intent intent = new Intent().setClass(ApplyEffects.this, ImageCropView.class);
				intent.putExtra("ImageUri", mImageCaptureUri);
				intent.putExtra("camSizePref", camSizePref);
				startActivityForResult(intent, IMAGE_CROP_VIEW);
				mImageToProcess.setImageBitmap(null);
			}
		});	
        
        // Read on each setup; the toggle saves changes back through rememberEffectFramePref.
        frameOn = cameraUtil.getEffectFramePref();
        
		Button frameBt = (Button) findViewById(R.id.frame_bt);
		frameBt.setBackgroundResource(frameOn? R.drawable.effect_frame_on : R.drawable.effect_frame_off);
        frameBt.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(!isLoading){
					frameOn = !frameOn;
					CameraUtils.rememberEffectFramePref(ApplyEffects.this, frameOn);
					v.setBackgroundResource(frameOn? R.drawable.effect_frame_on : R.drawable.effect_frame_off);
					// Only a filtered image is rendered again, because the native filter draws the
					// frame; isLoading ignores further taps until the handler clears it.
					if(EffectTypeID>=1){  //already applied effects...
						mImageToProcess.setImageBitmap(null);
						isLoading = true;
						applyFilterInThread(EffectTypeID);
					}
				}
			}
		});
        
        Button flipBt = (Button) findViewById(R.id.flip_bt);
        flipBt.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				mImageToProcess.setBackgroundResource(0);
				// mBitmap and the current filtered slot are flipped directly instead of rendered
				// again; the state recorded in imageUtil is what the next button passes to
				// FinalHandlingOriginalImage.
				mBitmap = PicProcessing.flipBitmap(mBitmap, 0); //global bitmap flipped
				// When effect 0 is selected, its slot is updated through mBitmap on the next line,
				// so only a non-zero slot needs its own flip.
				if(EffectTypeID!=0) mResultBitmaps[EffectTypeID] = PicProcessing.flipBitmap(mResultBitmaps[EffectTypeID], 0);
				mResultBitmaps[0] = mBitmap;

				new ImageUtils().
					setImageViewWithTransition(mImageToProcess, mResultBitmaps[EffectTypeID]);
				imageUtil.updateRotateState(false, true);
				pictureChanged = true;
			}
		});
        
        Button rotateBt = (Button) findViewById(R.id.rotate_bt);
        rotateBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mImageToProcess.setBackgroundResource(0);
				// Rotation follows the same pattern as flip but records updateRotateState(true,
				// false).
				mBitmap = PicProcessing.rotateBitmap(mBitmap);  //global bitmap rotated
				if(EffectTypeID!=0) mResultBitmaps[EffectTypeID] = 
					PicProcessing.rotateBitmap(mResultBitmaps[EffectTypeID]);
				mResultBitmaps[0] = mBitmap;
				
				new ImageUtils().
					setImageViewWithTransition(mImageToProcess, mResultBitmaps[EffectTypeID]);
				imageUtil.updateRotateState(true, false);
				pictureChanged = true;
			}
		});
	}		
	
	private void startSysCamera(){
		PicFromWhere = PIC_FROM_MYTUBO_CAM;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		String fileName = "TUBO_"+String.valueOf(System.currentTimeMillis())+".jpg";
        File f = new File(Environment.getExternalStorageDirectory(),fileName);
		mImageCaptureUri = Uri.fromFile(f);
        
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startActivityForResult(intent, PICK_FROM_CAMERA);
	}
	
	/**
	 * The Handler is created on the calling UI thread, so handleMessage runs there while the pixel
	 * work runs on the new thread.
	 */
	private void applyFilterInThread(final int effectId){
		final Handler handler = new Handler(){
			public void handleMessage(Message msg){
				// Shows the slot of EffectTypeID, which the worker set to effectId; the previous
				// filtered slot is freed only when the effect actually changed.
				if(mResultBitmaps[effectId]!=null){
					new ImageUtils().
						setImageViewWithTransition(mImageToProcess, mResultBitmaps[EffectTypeID]);
					if(prePosSelected!=effectId){
						releasePrevEffectBitmap();
					    prePosSelected = effectId;
					    System.gc();
					}
				}
				
				// Runs even when rendering failed and the slot is null.
				if(loadingDialog.isShowing()) loadingDialog.dismiss();
				isLoading = false;
			}
		};
		
		Thread thread = new Thread(){
			public void run(){
				Bitmap bm = null;
				// A non-zero slot is freed before rendering so a re-render keeps only one copy;
				// slot 0 is never recycled here, because it is mBitmap.
				if(effectId!=0){
					recycle(mResultBitmaps[effectId]);
					mResultBitmaps[effectId] = null;
				}
				
				EffectTypeID = effectId;
				long memoryAllocated = Debug.getNativeHeapAllocatedSize();
				Log.e("MEMORY ALLOCATED","="+memoryAllocated+" bytes");
					
				switch(effectId){
					case 0: 
						bm = mBitmap;
						break;
			        default: //apply filter...
			        	int w = mBitmap.getWidth();
			            int h = mBitmap.getHeight();
			            
			            // A 600x800 image needs 480000 ints, about 1.9 MB; the native code filters
			            // the array in place and the result is copied into a new ARGB_8888 bitmap.
			            int[] pix = new int[w * h];
			            mBitmap.getPixels(pix, 0, w, 0, 0, w, h);
			            
			            NativeLib n = new NativeLib();
			            int ret;
			            int frame = frameOn? 1:0;
			            
			            // The text overlay is used only for effect 2 with the frame on; every
			            // other call passes null and zero size.
			            if(!frameOn||effectId!=2) ret = n.applyEffects(
			            		pix, w, h, effectId, frame, null, 0, 0); 
			            else{  //add text on frame one
			            	Bitmap fujiText = BitmapFactory.
			            		decodeResource(getResources(), R.drawable.frame_fuji_film_text);
			            	int tw = fujiText.getWidth();
			            	int th = fujiText.getHeight();
			            	
			            	int[] tpix = new int[tw * th];
			            	fujiText.getPixels(tpix, 0, tw, 0, 0, tw, th);
			            	// The pixels were already copied into tpix, so the bitmap can be freed
			            	// before the native call.
			            	fujiText.recycle();
			            	ret = n.applyEffects(
			                		pix, w, h, effectId, frame, tpix, tw, th);
			            	tpix = null;
			            }
			            
			            // A non-zero return counts as failure; the slot stays null and the handler
			            // still dismisses the dialog.
			            if(ret!=0) {
			            	HttpUtils.toastMsg(getString(R.string.failed_apply_effect), ApplyEffects.this);
			            	bm = null;
			            	break;
			            }
			            
			            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			 
			            bm.setPixels(pix, 0, w, 0, 0, w, h);			            
			            break;   	
			    }  
			
				mResultBitmaps[effectId] = bm;
				// The slot is written before the message is sent, so the handler sees the result.
				handler.sendEmptyMessage(effectId);
	        }
	    };
	    
	    thread.setPriority(Thread.MAX_PRIORITY);
	    thread.start();
	}
	
	private void releasePrevEffectBitmap(){
  		// Slot 0 is never released, and the isRecycled check prevents a second recycle.
  		if(prePosSelected!=0&&mResultBitmaps[prePosSelected]!=null){  //0 for original
  			if(!mResultBitmaps[prePosSelected].isRecycled())
  				mResultBitmaps[prePosSelected].recycle();
  			mResultBitmaps[prePosSelected] = null;
  		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PICK_FROM_CAMERA: //from system camera...
            	if(resultCode!=RESULT_OK){
            		ApplyEffects.super.finish();
            		break;
            	}
            	try {
            		// A captured picture goes straight to cropping; a cancelled capture closes
            		// this screen.
            		CameraUtils.startImageCropView(mImageCaptureUri, this, IMAGE_CROP_VIEW);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
                break;
                
            case IMAGE_CROP_VIEW:
            	// Crop success rebuilds from mBitmap and resets the recorded rotation; cancel
            	// shows the current effect, or the original if that slot is empty.
            	if (resultCode == RESULT_OK) {
	            	initWithBitmap();
	            	imageUtil.initRotateState(0);	
            	}else{
            		if(mResultBitmaps[EffectTypeID]!=null){
            			mImageToProcess.setImageBitmap(mResultBitmaps[EffectTypeID]);
            		}else{
            			mImageToProcess.setImageBitmap(mBitmap);
            		}
            	}
            	break;
            	
            case PIC_POSTING:
            	// After a successful post, the capture file is removed and RESULT_OK passed up; a
            	// cancelled post leaves the user here.
            	if(resultCode == RESULT_OK){
            		deleteCapturedImage();
            		setResult(RESULT_OK);
            		ApplyEffects.super.finish();
            	}
            	break;
        }
      }
	
	@Override
	protected void onPause(){
		super.onPause();
		// Deletes only when finishing, not when pausing for the crop or posting screens, which
		// still use the file.
		if(ApplyEffects.super.isFinishing()){
			deleteCapturedImage();	
		}
	}
	
	private void deleteCapturedImage(){
		// Only sources that create their own file are cleaned up; shared and gallery JPEGs are
		// left. The MediaStore row and the file path are removed separately, so one can fail
		// without stopping the other.
		if(mImageCaptureUri!=null && 
				(PicFromWhere==PIC_FROM_MYTUBO_CAM || PicFromWhere==PIC_FROM_SYS_CAM
						|| PicFromWhere==PIC_FROM_GALLERY_NONJPG))
		{
			Log.e("mImageCaptureUri to delete", mImageCaptureUri.toString());
			try{
				getContentResolver().delete(mImageCaptureUri, null, null);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			//also delete the file itself
			File f = new File(mImageCaptureUri.getPath());  
			if(f.exists()){
				Log.e("ApplyEffects Called","4");
				f.delete();
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Slot 0 and mBitmap are the same object; recycle skips bitmaps already recycled.
		if(mImageToProcess!=null)
			mImageToProcess.setBackgroundResource(0);
   		for(int i=0; i< NUM_EFFECTS; i++){
   			recycle(mResultBitmaps[i]);
   			mResultBitmaps[i] = null;
   		}
   		
   		if(mBitmap!=null) recycle(mBitmap);
   		mBitmap = null;
        
		System.gc();
	}
	
	/**
	 * Null and already recycled bitmaps are ignored.
	 */
	private void recycle(Bitmap bm){
    	if(bm!=null&&!bm.isRecycled()) bm.recycle();  	
    }

}
