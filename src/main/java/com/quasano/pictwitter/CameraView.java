/*
 * Opens the first camera when the page resumes and releases it on pause, and draws its preview on
 * the SurfaceView once both the camera and the surface exist: whichever of onResume and
 * surfaceCreated comes second starts it. A shutter press captures JPEG bytes, tags them with the
 * EXIF orientation worked out by setCameraRotation, saves them through CameraUtils and passes the
 * uri to the effects page. onActivityResult then decides whether this page closes or stays for
 * another shot. In system-camera mode onCreate launches that camera and skips all preview setup,
 * and a non-null sysCamUri marks that mode for the other methods.
 */
package com.quasano.pictwitter;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.quasano.pictwitter.picprocessing.CameraUtils;
import com.quasano.pictwitter.util.HttpUtils;

/**
 * The in-app camera: a preview with the effect gallery, a shutter and the picture size (full or
 * square). The picture taken goes to ApplyEffects with the effect chosen here; when the user
 * prefers the system camera, that one is started instead.
 */
public class CameraView extends Activity implements SurfaceHolder.Callback {
	/**
	 * Request code of the system camera launch, matched in onActivityResult.
	 */
	private static final int SYSTEM_CAMERA = 1;
	private static final int APPLY_EFFECTS = 10;  //the request code of CameraUtils.startApplyEffect

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private CameraUtils cameraUtil;
	/**
	 * Set only in system-camera mode, so onResume and onActivityResult test it to tell the two
	 * modes apart.
	 */
	private Uri sysCamUri;
	/**
	 * Blocks a second shutter press while a capture is in flight; cleared on pause or when saving
	 * fails.
	 */
	private boolean takingPicture = false;
	/**
	 * Degrees the saved picture must turn, always 0, 90, 180 or 270, turned into an EXIF tag in
	 * takePicture.
	 */
	private int pictureRotation = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_surface);

		cameraUtil = new CameraUtils(this);
		if (CameraUtils.prefUseSysCam(this)) {
			sysCamUri = cameraUtil.startSysCamera(SYSTEM_CAMERA);
			// Returning here leaves the surface callback and the buttons unset, so the hardware
			// camera is never opened in this mode.
			return;
		}

		SurfaceView surface = (SurfaceView) findViewById(R.id.surface_camera);
		surface.getHolder().addCallback(this);
		cameraUtil.setupCameraEffectBt();

		final Button sizeBt = (Button) findViewById(R.id.camera_size_bt);
		showCameraSize(sizeBt);
		sizeBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between square and full and redraws the button to match.
				cameraUtil.rememberCameraSize(cameraUtil.getCameraSizePref() == CameraUtils.CAM_SIZE_SQUARE ?
						CameraUtils.CAM_SIZE_FULL : CameraUtils.CAM_SIZE_SQUARE);
				showCameraSize(sizeBt);
			}
		});

		((Button) findViewById(R.id.shutter)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
	}

	private void showCameraSize(Button sizeBt) {
		sizeBt.setBackgroundResource(cameraUtil.getCameraSizePref() == CameraUtils.CAM_SIZE_SQUARE ?
				R.drawable.camera_size_square : R.drawable.camera_size_full);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nothing to open while the system camera is in use, or when the page is already closing.
		if (sysCamUri != null || isFinishing()) return;
		cameraUtil.updateEffectSelected();
		try {
			// Camera.open throws when the camera is busy; camera then stays null and the page
			// closes with a toast.
			if (Camera.getNumberOfCameras() > 0) camera = Camera.open(0);
		} catch (Exception e) {
			Log.e("CameraView", "camera not opened", e);
		}
		if (camera == null) {
			HttpUtils.toastMsg(getString(R.string.mytubo_camera_failed), this);
			finish();
			return;
		}
		setCameraRotation();
		// Without a surface yet, surfaceCreated starts the preview later.
		if (surfaceHolder != null) startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released on every pause, and the null lets takePicture and the surface
		// callbacks skip it until onResume opens it again.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Reset so a capture cut short by a pause doesn't lock the shutter after resuming.
		takingPicture = false;
	}

	/**
	 * Turns the preview upright for the screen's rotation, and keeps the turn the picture needs
	 * for its EXIF orientation.
	 */
	private void setCameraRotation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera: with a sensor orientation of 270 and a display rotation of 0,
			// pictureRotation is 270 and the preview turns (360 - 270) = 90, undoing the
			// mirroring.
			pictureRotation = (info.orientation + degrees) % 360;
			camera.setDisplayOrientation((360 - pictureRotation) % 360);
		} else {
			// Back camera: with a sensor orientation of 90 and the display turned 90, (90 - 90 +
			// 360) % 360 = 0; the +360 keeps the result from going negative.
			pictureRotation = (info.orientation - degrees + 360) % 360;
			camera.setDisplayOrientation(pictureRotation);
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("CameraView", "no preview", e);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (camera != null) startPreview();
	}

	/**
	 * Size changes need nothing: the preview keeps running on the same holder.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (camera != null) camera.stopPreview();
	}

	private void takePicture() {
		// No camera means a pause or a failed open.
		if (camera == null || takingPicture) return;
		takingPicture = true;
		cameraUtil.hideEffectMenu();
		camera.enableShutterSound(!CameraUtils.prefTurnOffShutterSound(this));
		// Only the JPEG callback is given; there are no shutter or raw callbacks.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera cam) {
				// 90, 180 and 270 map to the matching rotate tags; 0 gives ORIENTATION_NORMAL.
				int exif = pictureRotation == 90 ? ExifInterface.ORIENTATION_ROTATE_90 : pictureRotation == 180 ? ExifInterface.ORIENTATION_ROTATE_180
						: pictureRotation == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL;
				try {
					Uri uri = cameraUtil.savePictureDataToUri(data, CameraView.this, exif);
					// The source marker is set before the effects page starts so that it knows
					// where the picture came from.
					ApplyEffects.PicFromWhere = ApplyEffects.PIC_FROM_MYTUBO_CAM;
					cameraUtil.startApplyEffect(uri);
				} catch (Exception e) {
					e.printStackTrace();
					HttpUtils.toastMsg(getString(R.string.mytubo_camera_failed), CameraView.this);
					takingPicture = false;
					if (camera != null) camera.startPreview();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SYSTEM_CAMERA:
			if (resultCode == RESULT_OK) {
				ApplyEffects.PicFromWhere = ApplyEffects.PIC_FROM_SYS_CAM;
				cameraUtil.startApplyEffect(sysCamUri);
			} else {
				// A cancelled system camera leaves nothing to show here.
				finish();
			}
			break;
		case APPLY_EFFECTS:
			// a picture posted ends the camera; otherwise the user takes another
			if (resultCode == RESULT_OK || sysCamUri != null) {
				// The result goes on to whoever started this page. In system-camera mode there is
				// no preview to come back to, so any result closes the page.
				setResult(resultCode);
				finish();
			}
			break;
		}
	}
}
