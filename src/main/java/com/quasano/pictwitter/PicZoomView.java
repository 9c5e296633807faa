/*
 * Shows one picture, fetched off the main thread by AsyncLoadPicture, and lets the user zoom, drag
 * or dismiss it by touch. A spinning frame animation stands in until the picture arrives, and
 * touches are ignored while the view has no drawable. On the first touch after loading, zoomTouch
 * copies the view's fitted image matrix into matrix, switches to MATRIX scaling and records that
 * fit as fitScale. From then on the pinch listener and the drag code both post changes onto that
 * one shared matrix and push it back to the view.
 */
package com.quasano.pictwitter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.quasano.pictwitter.util.DrawableManager;
import com.quasano.pictwitter.util.HttpUtils;

/**
 * A picture at its original size, fitted to the screen (turned for a wide picture): two fingers
 * zoom it, one drags it, a tap closes it. Extras: OriURL, PicOrientation (1 for a wide picture).
 */
public class PicZoomView extends Activity {
	/**
	 * Zoom ceiling as a multiple of fitScale, so the picture can grow to four times its fitted
	 * size.
	 */
	private static final float MAX_ZOOM = 4f;

	private ImageView imageView;
	private ImageView loadingSpin;
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	/**
	 * Scale of the fitted picture; 0 means the matrix has not yet been taken from the view, and
	 * zoomTouch uses that as its first-touch flag.
	 */
	private float fitScale = 0;
	/**
	 * lastX/lastY hold the previous pointer position for drag deltas; downX/downY hold where the
	 * gesture began, for the tap test.
	 */
	private float lastX, lastY, downX, downY;
	private boolean moved;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras.getInt("PicOrientation") == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.pic_zoom_view);
		imageView = (ImageView) findViewById(R.id.imageview);
		loadingSpin = (ImageView) findViewById(R.id.loading_spin);
		loadingSpin.setBackgroundResource(R.drawable.loading_spin);
		((AnimationDrawable) loadingSpin.getBackground()).start();
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = currentScale();
				// Clamps the step so the total scale stays within fitScale to fitScale*MAX_ZOOM:
				// with fitScale 0.5 and a current scale of 1.8, the ceiling factor is 2/1.8, about
				// 1.11, so a pinch asking for 1.3 is cut to 1.11.
				float factor = Math.max(fitScale / scale, Math.min(detector.getScaleFactor(), fitScale * MAX_ZOOM / scale));
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				imageView.setImageMatrix(matrix);
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return zoomTouch(event);
			}
		});
		new AsyncLoadPicture().execute(extras.getString("OriURL"));
	}

	/**
	 * Scales here are always posted with the same factor on both axes, so the X scale stands for
	 * both.
	 */
	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private boolean zoomTouch(MotionEvent event) {
		if (imageView.getDrawable() == null) {
			return false;
		}
		// the picture starts fitted: zooming goes on from there
		if (fitScale == 0) {
			// Copying the view's matrix before switching to MATRIX keeps the fitted layout; an
			// identity matrix would make the picture jump to its raw size.
			matrix.set(imageView.getImageMatrix());
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(matrix);
			fitScale = currentScale();
		}
		// The detector sees every event, so a second finger starts a pinch while the switch below
		// still tracks positions.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = downX = event.getX();
			lastY = downY = event.getY();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Pans only with one finger and no pinch running, so pan and zoom never both move the
			// picture on the same event.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				imageView.setImageMatrix(matrix);
			}
			// The gesture stops being a tap once it strays more than 10 pixels (X plus Y distance)
			// from the down point or uses a second finger; because of |=, a finger that wanders
			// back still counts as moved.
			moved |= Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > 10 || event.getPointerCount() > 1;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				finish();
			}
			break;
		}
		return true;
	}

	private class AsyncLoadPicture extends AsyncTask<String, Void, Drawable> {
		@Override
		protected Drawable doInBackground(String... urls) {
			// Any failure in the fetch becomes null, which onPostExecute turns into the failure
			// toast.
			try {
				return DrawableManager.fetchDrawable(urls[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Drawable picture) {
			loadingSpin.setVisibility(View.GONE);
			if (picture == null) {
				HttpUtils.toastMsg(getString(R.string.failed_to_load_pic), PicZoomView.this);
			} else {
				imageView.setImageDrawable(picture);
			}
		}
	}
}
