/*
 * A pan-and-pinch image view that keeps a centered crop box of cropWidth by cropHeight covered by
 * the picture and reports that box in bitmap coordinates. setImage must run first: it stores the
 * bitmap and crop sizes, reads the screen size and fits the image centered on screen. The touch
 * listener edits matrix relative to savedMatrix, a snapshot taken when a gesture starts. After
 * every event it rewrites scale and translation so the image covers the crop box or is resized to
 * fit it, then applies the matrix. getCroppedImageRect inverts that scale and translation to map
 * the crop box back onto the bitmap.
 */
package com.quasano.pictwitter.picprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    /**
     * Gesture modes: DRAG after one finger goes down, ZOOM after a second finger lands more than
     * 10 px from the first, and NONE once a finger lifts.
     */
    static final int NONE 	= 0;
    static final int DRAG 	= 1;
    static final int ZOOM 	= 2;

    // max zoom in 1.5x
    private static final float MAX_ZOOM_IN_RATIO = 1.5f;

    /**
     * matrix is the live image matrix. savedMatrix holds its state at the start of the current
     * drag or pinch, so each move applies the total offset or scale since that start instead of
     * compounding per event.
     */
    Matrix matrix	= new Matrix();
    Matrix savedMatrix	= new Matrix();
    int mode 		= NONE;

    /**
     * start is the first finger's down position, used for the drag offset and the tap test. mid is
     * the pinch center, and oldDist is the finger spacing when the pinch began.
     */
    private PointF start 	= new PointF();
    private PointF mid 		= new PointF();
    private float oldDist 	= 1f;

    /**
     * Bitmap size and screen size in pixels, plus the crop box size, are all set by setImage and
     * are zero before it runs.
     */
    private int imageWidth;
    private int imageHeight;
    private int displayWidth;
    private int displayHeight;
    private int cropWidth;
    private int cropHeight;
  
    /* 
     * create a cropImageView
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);

        // ScaleType.MATRIX makes the view draw through the image matrix set here and by the touch
        // listener.
        matrix.setTranslate(1f, 1f);
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        // set the OnTouchListener for drag and pinch
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent _event) {
                // Only the action, first-pointer coordinates and indexed pointer coordinates are
                // read from the wrapped event.
                WrapMotionEvent event = WrapMotionEvent.wrap(_event);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {		
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            // Lifting any finger of a pinch stops both zoom and drag until the next ACTION_DOWN,
            // so the remaining finger does not pan.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Pinching starts only when the fingers are more than 10 px apart; otherwise the
                // mode stays as it was.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
                // judge click or drag
                int xDiff = (int) Math.abs(event.getX() - start.x);
                int yDiff = (int) Math.abs(event.getY() - start.y);
                if (xDiff < 8 && yDiff < 8) {
                    performClick();
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // Resetting to savedMatrix before translating makes the offset the total
                    // movement since ACTION_DOWN.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); 
                }
                else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // scale is relative to the spacing at pinch start and is applied to
                        // savedMatrix, so fingers moving from 200 px to 300 px apart give 1.5
                        // times the starting zoom.
                        float scale = (newDist / oldDist);
                        
                        // get matrix values
                        float[] values = new float[9];
                        matrix.getValues(values);

                        // judge if the img has already zoom in 1.5x
                        float imgWidth;
                        float MAX_ZOOM_IN_WIDTH = MAX_ZOOM_IN_RATIO * displayWidth;
                        
                        // The zoom cap is tested on the image's shorter side at the current X
                        // scale.
                        if (imageWidth < imageHeight) {
                            imgWidth = values[Matrix.MSCALE_X] * imageWidth;
                        }
                        else {
                            imgWidth = values[Matrix.MSCALE_X] * imageHeight;
                        }

                        // Only zooming in is capped. With displayWidth 1080 the limit is 1620; a
                        // shorter side drawn at 1440 with a pinch of 1.5 would give 2160, so scale
                        // drops to 1620/1440 = 1.125.
                        if (scale > 1 && imgWidth*scale >= MAX_ZOOM_IN_WIDTH) {
                            scale = MAX_ZOOM_IN_WIDTH / imgWidth;
                        }
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
            }

            // get matrix values
            float[] values = new float[9];
            // Every event, including down and up, ends with this bounds step on the current
            // matrix.
            matrix.getValues(values);

            // get the scale and translation
            float x = values[Matrix.MTRANS_X];
            float y = values[Matrix.MTRANS_Y];
            
            float width = values[Matrix.MSCALE_X] * imageWidth;
            float height = values[Matrix.MSCALE_Y] * imageHeight;

            // the display rectangle of the bitmap
            float displayLeft = (displayWidth - cropWidth) / 2f;
            float displayTop = (displayHeight - cropHeight) / 2f;
            float displayRight = displayLeft + cropWidth;
            float displayBottom = displayTop + cropHeight;
            float displayAligent;


            // Image wider than tall
            if (width > height) { 
                // if too small, make sure occupy both displayRect's left and right edge
                if (width < cropWidth) { 
                    // get the appropriate scale to make the img
                    // occupy the disply rectangle's left and right
                    displayAligent = cropWidth; 
                    // Image narrower than the crop box: it is rescaled so its width equals
                    // cropWidth while height keeps the aspect ratio. For example, 600x400 drawn
                    // against crop 800 gives scaleAligent 0.75 and height 533.33. It is then
                    // placed at the crop's left edge and centered vertically on screen.
                    float imgAligent = width;
                    float scaleAligent = imgAligent / displayAligent;

                    imgAligent = height;
                    imgAligent /= scaleAligent;
                    displayAligent = cropWidth;
                    values[Matrix.MSCALE_X] = displayAligent / imageWidth;

                    displayAligent = displayWidth - cropWidth;
                    displayAligent /= 2;
                    values[Matrix.MTRANS_X] = displayAligent;

                    displayAligent = displayHeight - imgAligent;
                    displayAligent /= 2;
                    values[Matrix.MSCALE_Y] = imgAligent / imageHeight;
                    values[Matrix.MTRANS_Y] = displayAligent;
                } 
                else {
                    // translate the img, making sure it in the display rectangle
                    if (x < displayRight - width) {
                        values[Matrix.MTRANS_X] = displayRight - width;
                    } 
                    else if (x > displayLeft) {
                        values[Matrix.MTRANS_X] = displayLeft;
                    }

                    // Vertically, an image taller than the crop box is clamped the same way;
                    // otherwise it is centered on screen.
                    if (height > cropHeight) {
                        if (y < displayBottom - height) {
                            values[Matrix.MTRANS_Y] = displayBottom - height;
                        } else if (y > displayTop) {
                            values[Matrix.MTRANS_Y] = displayTop;
                        }
                    }
                    else {
                        // auto fill up the display vertical direction
                        displayAligent = displayHeight - height;
                        displayAligent /= 2;
                        values[Matrix.MTRANS_Y] = displayAligent;
                    }
                } 
            } 
            else {
                // The taller-or-square branch mirrors the wide one. If height is at most
                // cropHeight, the image is rescaled to that height with its width following the
                // aspect ratio, placed at the crop's top and centered horizontally on screen.
                if (height <= cropHeight) { // if too small, make sure occupy both
                    // display rectangle's top and bottom
                    displayAligent = cropHeight; // get the appropriate scale to make the img
                    // occupy the disply rectangle's top and bottom
                    float imgAligent = height;
                    float scaleAligent = imgAligent / displayAligent;

                    imgAligent = width;
                    imgAligent /= scaleAligent;

                    displayAligent = displayHeight - cropHeight;
                    displayAligent /= 2;
                    values[Matrix.MSCALE_Y] = (float) cropHeight / imageHeight;
                    values[Matrix.MTRANS_Y] = displayAligent;

                    displayAligent = displayWidth - imgAligent;
                    displayAligent /= 2;
                    values[Matrix.MSCALE_X]= imgAligent / imageWidth;
                    values[Matrix.MTRANS_X] = displayAligent;
                } 
                else {
                    // translate the img, making sure it in the display rectangle
                    if (width > cropWidth) {
                        if (x < displayRight - width) { 
                            values[Matrix.MTRANS_X] = displayRight - width;
                        } 
                        else if (x > displayLeft) {
                            values[Matrix.MTRANS_X] = displayLeft;
                        }
                    } 
                    else {
                        // auto fill up the display horizontal direction
                        displayAligent = displayWidth - width;
                        displayAligent /= 2;
                        values[Matrix.MTRANS_X] = displayAligent;
                    }
                    // Height exceeds cropHeight in this branch, so y is always clamped.
                    if (y < displayBottom - height) {
                        values[Matrix.MTRANS_Y] = displayBottom - height;
                    } 
                    else if (y > displayTop) {
                        values[Matrix.MTRANS_Y] = displayTop;
                    }
                }
            }

            // During a drag the next move restarts from savedMatrix, so these corrections do not
            // accumulate across moves.
            matrix.setValues(values);

            setImageMatrix(matrix);
            return true;
            }
        });
    }


    /*
     * get the suitable position for the orignial img(center, in the limit of display rect's height and width) 
     * as the initial position
     */
    public void setImage(Bitmap bm, int cropWidth, int cropHeight) {
        super.setImageBitmap(bm);
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        imageWidth = bm.getWidth();
        imageHeight = bm.getHeight();
        // Sizes come from the default display, not from this view, so the crop box and the bounds
        // math treat the whole screen as the view area.
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        displayWidth = wm.getDefaultDisplay().getWidth();
        displayHeight = wm.getDefaultDisplay().getHeight();
        float scale;
        
        // scale the img to be just in the display region, suitable initial values.
        if ((float) displayHeight / imageHeight >= (float) displayWidth / imageWidth) {
            scale = (float) displayWidth / (float) imageWidth;
        } 
        else {
            scale = (float) displayHeight / (float) imageHeight;
        }

        // Scaling is post-applied to the current matrix about mid, which is the origin until a
        // pinch has moved it.
        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        matrix.postScale(scale, scale, mid.x, mid.y);

        // put img in the center of the display region
        float redundantYSpace = (float) displayHeight - (scale * (float) imageHeight);
        float redundantXSpace = (float) displayWidth - (scale * (float) imageWidth);
        redundantYSpace /= (float) 2;
        redundantXSpace /= (float) 2;

        savedMatrix.set(matrix);
        matrix.set(savedMatrix);
        matrix.postTranslate(redundantXSpace, redundantYSpace);

        setImageMatrix(matrix);
    }


    /*
     * Return the selected rect (left,top,right,bottom) in img's coordinate.
     */
    public Rect getCroppedImageRect() {
        Matrix matrix = getImageMatrix();

        // get matrix values
        float[] values = new float[9];
        matrix.getValues(values);
        // get image matrix values
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        float scaleWidth = values[Matrix.MSCALE_X];
        float scaleHeight = values[Matrix.MSCALE_Y];

        // get selected area
        int x1 = (displayWidth - cropWidth) / 2;
        int y1 = (displayHeight - cropHeight) / 2;

        int cropWidthInImage = (int) (cropWidth / scaleWidth);
        int cropHeightInImage = (int) (cropHeight / scaleHeight);

        // Maps the crop box's screen corner into the bitmap by undoing translation and scale. A
        // corner at 140 with translation 40 and scale 0.5 gives 200, and a crop 800 wide covers
        // 1600 bitmap pixels. Results are truncated to int and not clamped to the bitmap.
        int cropImgStartX = (int) ((x1 - x) / scaleWidth);
        int cropImgStartY = (int) ((y1 - y) / scaleHeight);

        return new Rect(cropImgStartX, cropImgStartY, cropImgStartX+cropWidthInImage, 
                cropImgStartY+cropHeightInImage);
    }


    /**
     * Distance between the first two pointers, so the event must carry at least two.
     */
    private float spacing(WrapMotionEvent _event) {
        float x = _event.getX(0) - _event.getX(1);
        float y = _event.getY(0) - _event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Writes the midpoint of the first two pointers into point.
     */
    private void midPoint(PointF point, WrapMotionEvent _event) {
        float x = _event.getX(0) + _event.getX(1);
        float y = _event.getY(0) + _event.getY(1);
        point.set(x / 2, y / 2);
    }

}
