/*
 * Shows a picture under a centred square crop frame and, when the user confirms, stores the
 * cropped bitmap in the shared static ApplyEffects.mBitmap and finishes with RESULT_OK. onCreate
 * draws the frame outline onto a full-screen overlay bitmap, decodes the image named by the
 * "ImageUri" extra, and hands it to CropImageView along with the frame size. The next button uses
 * one of two paths. The plain crop keeps the decoded resolution and records the matching area of
 * the source file in cropAreaOriFile. The "isDepictPic" crop rescales the image so the output is a
 * targetPicWidth square. onDestroy recycles the bitmaps this activity still owns.
 */
package com.quasano.pictwitter.picprocessing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.quasano.pictwitter.ApplyEffects;
import com.quasano.pictwitter.R;

public class ImageCropView extends Activity {
	/**
	 * Holds the decoded, possibly rotated image; onCreate decodes only while this is null, and the
	 * depict crop path recycles it.
	 */
	public Bitmap originalBitmap;
	private Uri imageFileUri;
	
	private int targetPicWidth;
	private CropImageView civ;
	private Button nextBt;
	private Bitmap cropWindowBm;
	private boolean isDepictPic = false;
	/**
	 * Stays 0 when the intent has no "camSizePref" extra; translateCropAreaOnSrcFile compares it
	 * with CameraUtils.CAM_SIZE_SQUARE.
	 */
	private int camSizePref; //=1 is 1:1
	
	/**
	 * Static so other screens can read it after this activity finishes; only the plain crop path
	 * sets it, so the depict path leaves any earlier value in place.
	 */
	public static Rect cropAreaOriFile = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		//remove default title view in android apps
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//remove status bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//set full screen layout 
		setContentView(R.layout.image_crop_view);
		//set the crop window size and draw crop window 
		targetPicWidth = CameraUtils.getCropImageWidth(ImageCropView.this);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();
		int cropWindowWidth = targetPicWidth;
		int cropWindowHeight = targetPicWidth;
		
		// The frame is a targetPicWidth square, shrunk to leave a 10 px margin on narrow screens;
		// e.g. screen width 480 and target 640 give a 470x470 frame.
		if (screenWidth < targetPicWidth) {//shrink the crop window to fit the screen
			cropWindowWidth = screenWidth - 10;
			cropWindowHeight = cropWindowWidth;
		}
		// A screen-sized overlay lets the frame be centred with plain offsets; everything outside
		// the four lines stays transparent.
		cropWindowBm = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);//use full screen crop shape size
		Canvas cropWindowCvs = new Canvas(cropWindowBm);
		Paint cropWindowPaint = new Paint();
		cropWindowPaint.setStrokeWidth(2);
		cropWindowPaint.setColor(Color.WHITE);
		
		// Centres the frame; e.g. a 480x800 screen with a 470 frame gives offsetX 5 and offsetY
		// 165.
		int offsetX = (screenWidth - cropWindowWidth)/2;
		int offsetY = (screenHeight - cropWindowHeight)/2;
		int right = offsetX + cropWindowWidth;
		int bottom = offsetY + cropWindowHeight;
		cropWindowCvs.drawLine(offsetX, offsetY, right, offsetY, cropWindowPaint);
		cropWindowCvs.drawLine(offsetX, offsetY, offsetX, bottom, cropWindowPaint);
		cropWindowCvs.drawLine(right, offsetY, right, bottom, cropWindowPaint);
		cropWindowCvs.drawLine(offsetX, bottom, right, bottom, cropWindowPaint);
		//set crop window
		ImageView cropWindowIV = (ImageView) findViewById(R.id.image_crop_window);
		cropWindowIV.setImageBitmap(cropWindowBm);
		//uri to bitmap
		civ = (CropImageView) findViewById(R.id.imageview);
		if (originalBitmap == null) {
			Bundle extras = getIntent().getExtras();
			imageFileUri = extras.getParcelable("ImageUri");
			camSizePref = 0;
			if (extras.containsKey("camSizePref")) camSizePref = extras.getInt("camSizePref");
			String imagePath = CameraUtils.getRealPathFromURI(imageFileUri, ImageCropView.this);
			
			originalBitmap = PicProcessing.decodeBitmapFromUri(imagePath, ImageCropView.this, new CameraUtils(this).getEffectPicSizeLimit(), camSizePref);
			// Only the presence of the key matters, its value is never read; EXIF rotation is
			// corrected only on this path.
			if (extras.containsKey("isDepictPic")) {
				isDepictPic = true;
				//do image rotation
				int oriRotation = ImageUtils.getRotationFromImage(imagePath);
				if (oriRotation > 0) {//rotate the bitmap to normal size
					originalBitmap = PicProcessing.rotateBitmapByDegrees(originalBitmap, oriRotation);
				}
			}			
		}
		
        //pass bitmap to image cut view
        if (originalBitmap != null) {
        	civ.setImage(originalBitmap, cropWindowWidth, cropWindowHeight);
        	nextBt = (Button) findViewById(R.id.nextBt);
        	nextBt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Detaching the listener first stops a second tap from cropping again before
					// finish takes effect.
					nextBt.setOnClickListener(null);
					// Releases the previous result before replacing it, since a new bitmap is
					// stored in the same static slot.
					if (ApplyEffects.mBitmap != null && !ApplyEffects.mBitmap.isRecycled()) {
						ApplyEffects.mBitmap.recycle();
						ApplyEffects.mBitmap = null;
					}
					Rect rect = civ.getCroppedImageRect();
					if (!isDepictPic) {
						ApplyEffects.mBitmap = getCroppedSimple(rect);
					}
					else {
						ApplyEffects.mBitmap = getCroppedImageForDepict(originalBitmap, rect);
					}
					setResult(RESULT_OK);
					finish();
				}
			});
        }
        Button backBt = (Button) findViewById(R.id.backBt);
        backBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * Cuts the crop rectangle straight out of originalBitmap without scaling, clamping the origin
	 * to at least 0 and the size to at most the bitmap's size.
	 */
	private Bitmap getCroppedSimple(Rect srcRect) {//avoid resize but use cropping image window size as original input
		int left = srcRect.left;
		int top = srcRect.top;
				
		int width = srcRect.width();
		int height = srcRect.height();
		
		left = Math.max(left, 0);
		top = Math.max(top, 0);
		width = Math.min(width, originalBitmap.getWidth());
		height = Math.min(height, originalBitmap.getHeight());
		
		Rect cropRect = new Rect(left, top, left+width, top+height);
		// Maps the area onto the source file before the crop bitmap is made, using the clamped
		// rectangle.
		cropAreaOriFile = translateCropAreaOnSrcFile(cropRect);
		return Bitmap.createBitmap(originalBitmap, left, top, width, height);
	}
	
	/**
	 * Scales by the ratio of the longer sides, e.g. a 4000x3000 file shown as a 1000x750 bitmap
	 * gives rate 4, so (100,50,600,550) becomes (400,200,2400,2200).
	 */
	private Rect translateCropAreaOnSrcFile(Rect cropRect) {
		/* map the cropping area on originalBitmap to the cropping area on 
		 * its origin file, scaled by the ratio of their longer sides.
		 */
		String imagePath = CameraUtils.getRealPathFromURI(imageFileUri, ImageCropView.this);
		BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imagePath, o);
	    int oriFileWidth = o.outWidth;
	    int oriFileHeight = o.outHeight;
	    
	   // In square mode the file is treated as a square of its shorter side before the ratio is
	   // taken.
	   if (camSizePref == CameraUtils.CAM_SIZE_SQUARE) {
		   int tempPixel = Math.min(oriFileWidth, oriFileHeight);
		   oriFileWidth = tempPixel;
		   oriFileHeight = tempPixel;
	   }
	    
	    int l = cropRect.left;
	    int t = cropRect.top;
	    int r = cropRect.right;
	    int b = cropRect.bottom;
	    
	    int imageWidth = originalBitmap.getWidth();
	    int imageHeight = originalBitmap.getHeight();
	    
	    int oriMaxWidth = Math.max(oriFileWidth, oriFileHeight);
	    int thumbnailMaxWidth = Math.max(imageWidth, imageHeight);
	    
	    float translateRate = ((float)oriMaxWidth)/thumbnailMaxWidth;
	    int l1 = (int) (l*translateRate);
	    int t1 = (int) (t*translateRate);
	    int r1 = (int) (r*translateRate);
	    int b1 = (int) (b*translateRate);
	    
	    return new Rect(l1, t1, r1, b1);
	}
	
	/**
	 * Picks the largest power-of-two inSampleSize that keeps the shorter side at or above
	 * targetPicWidth; e.g. 3264x2448 with target 640 halves once to 1632x1224 (612 would be too
	 * small), giving 2.
	 */
	private void getBitmapToCrop(String imagePath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(imagePath, o);
	    int width = o.outWidth;
	    int height = o.outHeight;
	    int inSampleSize = 1;
	    if (width < height) {
		    while ((width/2)>=targetPicWidth) {
		    	width /= 2;
		    	height /= 2;
		    	inSampleSize *= 2;
		    }
	    }
	    else {
	    	while ((height/2)>=targetPicWidth) {
		    	width /= 2;
		    	height /= 2;
		    	inSampleSize *= 2;
		    }
	    }
	    Log.e("IN SAMPLE SIZE", ""+inSampleSize);
	    o.inJustDecodeBounds = false;
	    o.inDither = false;
	    o.inSampleSize = inSampleSize;
	    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    originalBitmap = BitmapFactory.decodeFile(imagePath, o);
	    long mem_allocated = Debug.getNativeHeapAllocatedSize();
		Log.e("after decode file MEMORY ALLOCATED", "="+mem_allocated+" bytes");
	}	
	
	
	/**
	 * Scales the whole image by targetPicWidth / crop width so the crop rectangle becomes exactly
	 * targetPicWidth wide; e.g. target 640 and crop width 320 give rate 2, turning 800x600 into
	 * 1600x1200.
	 */
	private Bitmap getCroppedImageForDepict(Bitmap originalBmp, Rect srcRect) {//generate fix size cropped image
		//decide about a resize scale factor for the output
		civ.setImageBitmap(null);
		
		long mem_allocated = Debug.getNativeHeapAllocatedSize();
		Log.e("before resize", "="+mem_allocated+" bytes");
		
		float rate = ((float)targetPicWidth) / srcRect.width();//resize factor

		float rateWidth = rate;
		float rateHeight = rate;
		int newWidth = (int)(originalBmp.getWidth() * rateWidth);
		int newHeight = (int)(originalBmp.getHeight() * rateHeight);
		//calculate the resized image
		Bitmap tmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		//decide about the scaling center
		float centreX = newWidth/ 2.0f;
		float centreY = newHeight/ 2.0f;
		//set scaling
		Matrix scaleMatrix = new Matrix();
		// Scaling about the canvas centre while drawing the source centred there places the scaled
		// image's top-left at (0,0), filling tmp exactly.
		scaleMatrix.setScale(rateWidth, rateHeight, centreX, centreY);
		//redraw the resized image
		Canvas canvas = new Canvas(tmp);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(originalBmp, centreX - (originalBmp.getWidth()/2), centreY - (originalBmp.getHeight()/2), new Paint(Paint.FILTER_BITMAP_FLAG));
		if (originalBmp != null && originalBmp != tmp) {//release the memory of the old bitmap
			mem_allocated = Debug.getNativeHeapAllocatedSize();
			Log.e("after resize, before release", "="+mem_allocated+" bytes");
			// The source is no longer needed once drawn into tmp; here it is the same object as
			// originalBitmap.
			originalBmp.recycle();
		}		
		//crop the resized image into a fixed size square
		Rect resizedRect = new Rect((int)(srcRect.left*rate), (int)(srcRect.top*rate), (int)(srcRect.right*rate), (int)(srcRect.bottom*rate));
		Bitmap croppedImageBitmap = Bitmap.createBitmap(targetPicWidth, targetPicWidth, Bitmap.Config.ARGB_8888);
		Canvas croppedImageCvs = new Canvas(croppedImageBitmap);
		//set background color as all in black
		croppedImageCvs.drawColor(Color.BLACK);
		
		// Newer APIs draw the rectangle directly; the older branch shifts the destination when the
		// rectangle starts above or left of the image, handling only one of those sides.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			croppedImageCvs.drawBitmap(tmp, resizedRect,
					new Rect(0, 0, targetPicWidth, targetPicWidth), null);
		}
		else{
			//shift the destination when the crop area starts outside the resized image
			if (resizedRect.top < 0) {
				croppedImageCvs.drawBitmap(tmp, resizedRect,
						new Rect(0, -resizedRect.top, targetPicWidth, newHeight-resizedRect.top), null);
			}
			else if (resizedRect.left < 0) {
				croppedImageCvs.drawBitmap(tmp, resizedRect,
					new Rect(-resizedRect.left, 0, newWidth-resizedRect.left, targetPicWidth), null);
			}
			else 
				croppedImageCvs.drawBitmap(tmp, resizedRect,
					new Rect(0, 0, targetPicWidth, targetPicWidth), null);
		}	
		mem_allocated = Debug.getNativeHeapAllocatedSize();
		Log.e("end Crop MEMORY ALLOCATED", "="+mem_allocated+" bytes");
		
		// tmp is a separate intermediate bitmap, so it is recycled once the square has been drawn.
		if (croppedImageBitmap != tmp) {
			tmp.recycle();		
		}
		System.gc();
		mem_allocated = Debug.getNativeHeapAllocatedSize();
		Log.e("after crop", "="+mem_allocated+" bytes");
		
		return croppedImageBitmap;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (civ != null)
			civ.setBackgroundResource(0);
		// The bitmap is skipped when it was handed over as the result, because ApplyEffects still
		// uses it.
		if (originalBitmap != null && originalBitmap != ApplyEffects.mBitmap) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
		if (cropWindowBm != null) {
			cropWindowBm.recycle();
			cropWindowBm = null;
		}
		System.gc();
	}
}
