/*
 * Keeps camera and effect choices in shared preferences, launches the system camera, crop and
 * effect screens, downsamples photos from disk, saves captured JPEG bytes to external storage, and
 * drives a slide-in effects gallery. Instance methods cast the constructor's Context to Activity
 * for findViewById and startActivityForResult, so it must be an Activity. Either
 * setupCameraEffectBt or setupApplyEffectBt must run before setEffect, toggleEffectMenu or
 * hideEffectMenu, because only those two create the adapter and look up the gallery. The chosen
 * effect index lives both in curEffectBtID and in preferences, and setEffect writes the preference
 * on every change.
 */
package com.quasano.pictwitter.picprocessing;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quasano.pictwitter.ApplyEffects;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.beans.User;
import com.quasano.pictwitter.util.DrawableManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraUtils {
    public static final int CAM_SIZE_FULL = 0;
    public static final int CAM_SIZE_SQUARE = 1;
    /**
     * Key in the default preferences whose value is CAM_SIZE_FULL or CAM_SIZE_SQUARE.
     */
    private static final String CAM_SIZE_KEY = "camera_size_key";

    /**
     * SYS_CAM_KEY names a separate private preference file, not a key. USE_SYS_CAM and
     * TURN_OFF_SHUTTER_SOUND are keys inside that file, while the effect and size keys live in the
     * default preferences.
     */
    private static final String SYS_CAM_KEY = "use_sys_cam_key";
    private static final String USE_SYS_CAM = "use_sys_camera";
    private static final String TURN_OFF_SHUTTER_SOUND = "turn_off_shutter_sound";

    private static final String EFFECT_SELECTED = "effect_id_selected";
    private static final String EFFECT_FRAME_ON = "effect_frame_on";

    /**
     * True while the gallery is shown. toggleEffectMenu flips it as soon as an animation starts,
     * not when the animation ends.
     */
    private boolean effectMenuOn = false;
    private int curEffectBtID = 0;
    private EffectsGalleryAdapter effectsAdapter;

    private LinearLayout effectArea;
    private Gallery effectsGallery;
    private Context context;

    public static boolean fromTuboFolder = false;

    /**
     * Crop widths picked by getCropImageWidth, depending on whether the display is wider than 320.
     */
    private static final int MDPI_PIC_WIDTH = 400;
    private static final int HDPI_PIC_WIDTH = 600;

    /**
     * getFinalPicWidth returns FINAL_PIC_SIZE on every device. Only the effect limits depend on
     * display width.
     */
    private static final int FINAL_PIC_SIZE = 1600;
    private static final int EFFECT_PIC_SIZE_LIMIT = 800;
    private static final int EFFECT_PIC_SIZE_LIMIT_LOW = 400;

    public static void rememberEffectFramePref(Context context, boolean on) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(EFFECT_FRAME_ON, on);
        editor.commit();
    }

    public boolean getEffectFramePref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true, so the frame stays on until it is turned off.
        return prefs.getBoolean(EFFECT_FRAME_ON, true);
    }

    public static boolean rememberUseSysCam (Context context, boolean use) {
        SharedPreferences prefs = context.getSharedPreferences(SYS_CAM_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(USE_SYS_CAM, use);
        // Returns commit's result, which is false when the write to storage failed.
        return editor.commit();
    }

    public static boolean rememberTurnOffShutterSound (Context context, boolean on) {
        SharedPreferences prefs = context.getSharedPreferences(SYS_CAM_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(TURN_OFF_SHUTTER_SOUND, on);
        return editor.commit();
    }

    public static boolean prefTurnOffShutterSound(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SYS_CAM_KEY, Context.MODE_PRIVATE);

        return prefs.getBoolean(TURN_OFF_SHUTTER_SOUND, false);
    }

    public static boolean prefUseSysCam(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SYS_CAM_KEY, Context.MODE_PRIVATE);

        boolean def = false;

        // Some devices default to the system camera
        String model = android.os.Build.MODEL;
        // contains("meizu") is case-sensitive, and "m9" or "M9" must match the whole model string.
        // This only sets the default, so a stored choice always wins.
        if (model.contains("meizu") || model.equals("m9") || model.equals("M9")) {
            def = true;
        }

        return prefs.getBoolean(USE_SYS_CAM, def);
    }

    public Uri startSysCamera(int requestCode) {
        // Records in ApplyEffects' static field that the picture comes from the camera, before the
        // camera is launched.
        ApplyEffects.PicFromWhere = ApplyEffects.PIC_FROM_MYTUBO_CAM;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The millisecond timestamp gives each capture a new file name in the external storage
        // root.
        String fileName = "TUBO_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        File f = new File(Environment.getExternalStorageDirectory(), fileName);
        Uri mImageCaptureUri = Uri.fromFile(f);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        ((Activity) context).startActivityForResult(intent, requestCode);
        // The caller needs this URI to find the photo, because it is built here and handed to the
        // camera as its output location.
        return mImageCaptureUri;
    }

    /**
     * Resolves a content URI to a file path by querying the DATA column of its first row. It falls
     * back to contentUri.getPath() when no cursor comes back or when any exception is thrown.
     */
    public static String getRealPathFromURI(Uri contentUri, Activity context) {
        String ret;
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };

            int sdk_version = android.os.Build.VERSION.SDK_INT;
            // CursorLoader is used on Honeycomb and later; older versions use the Activity's
            // managedQuery.
            if (sdk_version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                CursorLoader cursorLoader = new CursorLoader(context,
                        contentUri, proj, null, null, null);
                cursor = cursorLoader.loadInBackground();
            } else {
                cursor = context.managedQuery(contentUri, proj, null, null, null);
            }

            if (cursor == null) {
                Log.d("getRealPathFromURI","cursor is null, URI path  : " + contentUri.getPath());
                ret = contentUri.getPath();
            }
            else {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                cursor.moveToFirst();
                ret = cursor.getString(column_index);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) cursor.close();
            ret = contentUri.getPath();
        }
        return ret;
    }

    /**
     * Example: a display width of 480 gives 600, while exactly 320 gives 400 because the test is
     * strictly greater.
     */
    public static int getCropImageWidth(Context con) {
        int finalPicWidth;
        if (DrawableManager.getSystemDisplayWidth(con) > 320) {
            finalPicWidth = HDPI_PIC_WIDTH;
        } else {
            finalPicWidth = MDPI_PIC_WIDTH;
        }
        return finalPicWidth;
    }

    public static int getFinalPicWidth(Context con) {
        return FINAL_PIC_SIZE;
    }

    public int getEffectPicSizeLimit() {
        int ret;
        if (DrawableManager.getSystemDisplayWidth(context) > 320) {
            ret = EFFECT_PIC_SIZE_LIMIT;
        } else {
            ret = EFFECT_PIC_SIZE_LIMIT_LOW;
        }
        return ret;
    }

    /**
     * The URI is resolved to a file path and rewrapped as a file URI under "ImageUri". flag
     * becomes the request code for the crop result.
     */
    public static void startImageCropView(Uri toCropUri, Activity context, int flag) {
        Intent intent = new Intent().setClass(context, ImageCropView.class);

        String path = getRealPathFromURI(toCropUri, context);
        intent.putExtra("ImageUri", Uri.fromFile(new File(path)));

        context.startActivityForResult(intent, flag);
    }

    public static Bitmap initializeBitmapFromFolder(String imagePath, int targetPicWidth) {
        Log.e("MEMORY ALLOCATED",  "="+ android.os.Debug.getNativeHeapAllocatedSize() +" bytes");

        // Stays 0 if the EXIF data cannot be read, and is then passed on to getResizedBitmap as
        // is.
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;   //only decode bounds
        BitmapFactory.decodeFile(imagePath, options);

        // Halve the sample size while the shorter side stays above the target width
        int inSampleSize = 1;
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;
        // Each loop keys on the shorter side and stops before that side would drop to the target
        // width or below. Example: 3264x2448 with a target of 600 takes the else branch. Height
        // goes 2448, 1224, 612 and stops, since 306 is not above 600. inSampleSize is 4, giving a
        // decode of about 816x612.
        if (photoWidth < photoHeight) {
            while (photoWidth / 2 > targetPicWidth) {
                photoWidth /= 2;
                photoHeight /= 2;
                inSampleSize *= 2;
            }
        } else {
            while (photoHeight / 2 > targetPicWidth) {
                photoWidth /= 2;
                photoHeight /= 2;
                inSampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = inSampleSize;
        // Full 32-bit colour with no dithering for the real decode.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bm = BitmapFactory.decodeFile(imagePath, options);

        // PicProcessing scales to targetPicWidth and applies the EXIF orientation. The larger
        // intermediate bitmap is then recycled, and gc is requested to free its memory.
        Bitmap bm2 = PicProcessing.getResizedBitmap(bm,
                targetPicWidth,
                orientation);

        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
        System.gc();
        Log.e("MEMORY ALLOCATED",  "="+ android.os.Debug.getNativeHeapAllocatedSize() +" bytes");

        return  bm2;
    }

    public CameraUtils(Context con) {
        context = con;
    }

    public void startApplyEffect(Uri uri) {
        // Frees the previously held static bitmap before the effect screen is launched, so two
        // large bitmaps are not kept.
        if (ApplyEffects.mBitmap != null && !ApplyEffects.mBitmap.isRecycled()) {
            ApplyEffects.mBitmap.recycle();
            ApplyEffects.mBitmap = null;
        }

        // The result comes back under the fixed request code 10.
        Intent intent = new Intent().setClass(context, ApplyEffects.class);
        intent.putExtra("uri", uri);
        ((Activity) context).startActivityForResult(intent, 10);
    }

    public void setupCameraEffectBt () {
        effectsAdapter = new EffectsGalleryAdapter(context);
        effectsGallery = (Gallery) ((Activity) context).findViewById(R.id.effects_list);
        effectsGallery.setAdapter(effectsAdapter);
        effectsGallery.setUnselectedAlpha(1);

        // Restores the saved effect. setEffect also writes the same index back to preferences.
        curEffectBtID = getEffectSelected();
        setEffect(curEffectBtID);

        effectArea = (LinearLayout) ((Activity) context).findViewById(R.id.effect_select_area);
        effectArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEffectMenu();
            }
        });

        // A tap on the camera preview only closes an open menu and never opens it.
        SurfaceView cameraSurface = (SurfaceView) ((Activity) context).findViewById(R.id.surface_camera);
        cameraSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (effectMenuOn) {
                    toggleEffectMenu();
                }
            }
        });

        effectsGallery.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent,
                                    View view, int position, long id) {
                setEffect(position);
            }
        });
    }

    /**
     * Re-reads the stored effect index, which may have changed while another screen was active.
     * setEffect runs only when it differs from the cached curEffectBtID.
     */
    public void updateEffectSelected () {

        int selectedEffectId = getEffectSelected();
        if (curEffectBtID != selectedEffectId) {
            Log.i("UPDATE EFEECT BT", "UPDATED!");
            curEffectBtID = selectedEffectId;
            setEffect(curEffectBtID);
        }
    }

    public void  setupApplyEffectBt () {
        effectsAdapter = new EffectsGalleryAdapter(context);
        effectsGallery = (Gallery) ((Activity) context).findViewById(R.id.effects_list);
        effectsGallery.setAdapter(effectsAdapter);
        effectsGallery.setUnselectedAlpha(1);

        int selectedEffectId = getEffectSelected();
        setEffect(selectedEffectId);

        // A new instance starts with effectMenuOn false, so this call opens the menu when the
        // apply-effect screen starts.
        toggleEffectMenu();

        effectArea = (LinearLayout) ((Activity) context).findViewById(R.id.effect_select_area);
        effectArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEffectMenu();
            }
        });

        RelativeLayout imageArea = (RelativeLayout) ((Activity) context).findViewById(R.id.image_area);
        imageArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (effectMenuOn) {
                    toggleEffectMenu();
                }
            }
        });
    }

    public void hideEffectMenu() {
        if (effectMenuOn) {
            toggleEffectMenu();
        }
    }

    /**
     * Opening makes the gallery visible and slides it up from one gallery height below. Closing
     * slides it down, and collapseListener hides it with GONE when the animation ends. Both
     * animations last 100 ms.
     */
    private void toggleEffectMenu() {

        TranslateAnimation an;

        if (!effectMenuOn) {
            int selectedEffectId = getEffectSelected();
            // Scrolls the gallery to the stored effect before it is shown.
            effectsGallery.setSelection(selectedEffectId);

            effectsGallery.setVisibility(View.VISIBLE);

            an = new TranslateAnimation(0, 0, effectsGallery.getHeight(), 0);

            effectMenuOn = true;
        } else {
            an = new TranslateAnimation(0, 0, 0, effectsGallery.getHeight());

            an.setAnimationListener(collapseListener);
            effectMenuOn = false;
        }
        an.setDuration(100);
        effectsGallery.startAnimation(an);
    }

    /**
     * Attached only to the closing animation, so the gallery is removed from layout after it has
     * slid out of view.
     */
    Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // Make it invisible when animation ends.
            effectsGallery.setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * id must be a valid index into the adapter's mImageIds, otherwise the array access throws. It
     * also becomes the adapter's highlighted position and the stored preference.
     */
    public void setEffect(int id) {
        effectsAdapter.setPositionSelected(id);

        ImageView effectImage = (ImageView) ((Activity) context).findViewById(R.id.effect_selected);
        effectImage.setImageResource(effectsAdapter.mImageIds[id]);

        rememberEffectSelected(id);
    }

    public void rememberEffectSelected(int effectID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(EFFECT_SELECTED, effectID);
        editor.commit();
    }

    public int getEffectSelected() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to effect 0 when nothing has been saved.
        return prefs.getInt(EFFECT_SELECTED, 0);
    }


    public void rememberCameraSize(int sizeType) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(CAM_SIZE_KEY, sizeType);
        editor.commit();
    }

    public int getCameraSizePref() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to CAM_SIZE_FULL when nothing has been saved.
        return prefs.getInt(CAM_SIZE_KEY, CAM_SIZE_FULL);
    }

    /**
     * Writes the JPEG bytes unchanged into a TUBO folder under external storage, then stamps the
     * orientation into the file's EXIF data. The file name joins the millisecond time and the user
     * ID. It throws if the folder is missing and cannot be created.
     */
    public Uri savePictureDataToUri(byte[] data, Context con, int orientation) throws Exception {
        System.currentTimeMillis();

        String fileName = String.valueOf(System.currentTimeMillis())
                + "_" + User.getInstance(null, null).getUserID() +".jpg";

        File extBaseDir = Environment.getExternalStorageDirectory();
        File file = new File(extBaseDir.getAbsoluteFile() + "/TUBO");

        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new Exception("Could not create directories, "+file.getAbsolutePath());
            }
        }

        String filePath = file.getAbsolutePath() + "/" + fileName;

        FileOutputStream out = new FileOutputStream(filePath);

        // The finally block closes the stream even when write or flush throws, and the exception
        // still reaches the caller.
        try {
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }

        //save exif orientation after data is saved to local
        ExifInterface exif = new ExifInterface(filePath);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();

        // Parsing a bare absolute path yields a URI with no scheme whose path is filePath.
        return Uri.parse(filePath);
    }

}
