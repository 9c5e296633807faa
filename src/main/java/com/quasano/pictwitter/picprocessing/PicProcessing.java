/*
 * Colour filters and geometry helpers for Android bitmaps. Most filters copy the pixels into an
 * int ARGB array, remap each channel through 256-entry lookup tables or through NativeLib passes,
 * and write the result into a fresh ARGB_8888 bitmap. The tables come from a few shared curve
 * builders: circle, sine, linear, lighten-dark and reduced-contrast. The corner-darkening,
 * contrast-curve and tint helpers edit a bitmap in place, so they run only on a mutable bitmap
 * that was just created. Several geometry helpers recycle the bitmap they are given, so callers
 * must switch to the returned one. The nested AsyncTask processes and saves the full-size image
 * off the UI thread and reports through static fields and a one-shot callback.
 */
package com.quasano.pictwitter.picprocessing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

import com.quasano.pictwitter.ApplyEffects;
import com.quasano.pictwitter.NativeLib;
import com.quasano.pictwitter.R;
import com.quasano.pictwitter.util.HttpUtils;
import com.quasano.pictwitter.util.Share2Renren;

import java.lang.reflect.Array;

/**
 * Every method is static. The only shared mutable state is the pair of static fields in the nested
 * task class.
 */
public class PicProcessing {
	/**
	 * Draws the source through a colour filter into a new bitmap with the same size and config, so
	 * the input is left unchanged and stays usable.
	 */
	public static Bitmap overExposure(Bitmap mBitmap) {
		Bitmap bm = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
		Canvas cv = new Canvas(bm);
		Paint paint = new Paint();

		// On the 0–255 scale each colour channel becomes 2v + 1 and alpha is kept. For example,
		// 100 becomes 201, and any input of 127 or more saturates at 255.
		ColorMatrix cMatrix = new ColorMatrix(new float[] {
				2, 0, 0, 0, 1, 
				0, 2, 0, 0, 1, 
				0, 0, 2, 0, 1, 
				0, 0, 0, 1, 0 });
		paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
		cv.drawBitmap(mBitmap, 0, 0, paint);
		return bm;
	}
	
	/**
	 * Pixels go through two NativeLib passes in place, are written to a fresh ARGB_8888 bitmap,
	 * and are then tinted by blue(). lomographyFilter hands the same 1, 1.1 and 1.2 channel
	 * factors to the native setUnitMatrix instead.
	 */
	public static Bitmap lomographyFilter1(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		// Holds w * h ints of 4 bytes each. A 2000x2000 image needs 16 MB here on top of the
		// output bitmap.
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.RGBCurvesFilter(pix, w, h);
		n.darkenCurve(pix, w, h, 0.6f, 0.6f);
		// Must exist before blue() runs, because blue() draws onto it through a Canvas and so
		// needs a mutable bitmap, which createBitmap(w, h, config) provides.
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		blue(newBitmap, 1);
		
		pix = null;
		
		return newBitmap;
	}
	
	/**
	 * Runs the whole pipeline on the int array, including the channel scaling, and only then
	 * builds the output bitmap.
	 */
	public static Bitmap lomographyFilter(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.RGBCurvesFilter(pix, w, h);
		n.darkenCurve(pix, w, h, 0.6f, 0.6f);
		n.setUnitMatrix(pix, w, h, 1f, 0, 1.1f, 0, 1.2f, 0);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		pix = null;
		
		return newBitmap;
	}

	/**
	 * Tints the given bitmap in place by drawing it onto its own canvas. The matrix keeps red and
	 * alpha and scales green by 1.1 and blue by 1.2, so a green of 200 becomes 220 and a blue of
	 * 220 saturates at 255.
	 */
	private static void blue(Bitmap bm, float rate)
	{
		Canvas cv = new Canvas(bm);
		Paint paint = new Paint();
		ColorMatrix cMatrix = new ColorMatrix(new float[] {
				1, 0, 0, 0, 0, 
				0, 1.1f, 0, 0, 0, 
				0, 0, 1.2f, 0, 0, 
				0, 0, 0, 1, 0 });
		paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
		cv.drawBitmap(bm, 0, 0, paint);
	}
	
	/**
	 * Replaces the three colour channels of pix[i] with entries from row d of the table and keeps
	 * the top alpha byte. d must be a valid row, which means no larger than the max the table was
	 * sized for.
	 */
	private static void darken(int[] pix, char[][] result, int d, int i) {
		int pr = (pix[i] >> 16) & 0xff;  
        int pg = (pix[i] >> 8) & 0xff;  
        int pb = pix[i] & 0xff;
        pr = result[d][pr];
        pg = result[d][pg];
        pb = result[d][pb];
        pix[i] = (pix[i] & 0xff000000) | (pr << 16) | (pg << 8) | pb;
	}
	
	/**
	 * Vignette that works in place. It builds one 256-entry brightness table per integer distance
	 * from the centre, then visits only the top-left quarter and applies the same table to the
	 * four mirrored pixels. The bitmap must be mutable for the final setPixels.
	 */
	private static void darkenCornersNew(Bitmap bm, float darkRate, float darkRange) {
        int x, y, d, i;  
        int w = bm.getWidth();  
        int h = bm.getHeight();  
        int[] pix = new int[w * h];  
        char[][] result = null;
        
        bm.getPixels(pix, 0, w, 0, 0, w, h);  
        
        // The expression evaluates as ((w/2)*w)/2 + ((h/2)*h)/2, which for even sizes is the
        // squared half-diagonal. For a 200x100 image it gives 10000 + 2500 = 12500, so max = 111.
        int wh2 = w/2 * w/2 + h/2 * h/2;     // center to one corner  
        int max = (int)Math.sqrt(wh2);  

		float darkPer, r;  
		// Rows 0..max cover every distance the loop below can produce. Each row maps an input
		// level to a darkened level.
		result = new char[max + 1][256];  
        for (int k = 0; k <= max; k++) {  
		// darkPer grows from about 0 at the edge of the untouched centre to about 1 at the corner.
		// With max 111 and darkRange 0.5, row 111 gives delta = (int)55.5 = 55 and darkPer = 55 /
		// 55.5 ≈ 0.991.
		int delta = (int) (k - max * (1 - darkRange));  
		darkPer = (float) delta / (float) (max * darkRange);  
		  
		// The falloff is quadratic. With darkRate 0.6 the corner gets r = 1 - 0.6 * 0.982 ≈ 0.41,
		// so a level of 200 becomes 82; at d = 83, r ≈ 0.86, so 200 becomes 171.
		r = 1 - darkRate * darkPer * darkPer;  

           for (x = 0; x < 256; x++) {
        	   result[k][x] = (char)(x * r);
           }
		}  
        // Radius of the central disc that is left unchanged. It is 55 for max 111 and darkRange
        // 0.5.
        int toDarken = (int)(max * (1-darkRange));  
        // each pass over the top-left quarter darkens the pixels mirrored into all four corners
        for (x = 0; x < w/2; x++)  
            for (y = 0; y < h/2; y++) {  
                // For a fixed column, d can only shrink as y moves toward the centre row. So once
                // d falls inside the untouched radius, every later y in that column is inside too,
                // and the break ends that column early.
                d = (int)Math.sqrt((w/2-x)*(w/2-x) + (h/2-y)*(h/2-y));  
                if (d <= toDarken)              
                    break;                   
                else {  
                    // These are the same pixel and its mirrors in the top-right, bottom-right and
                    // bottom-left quarters, each the same distance d from the centre.
                    i = y * w + x;           
                    darken(pix, result, d, i);
                    i = y * w + (w - 1 - x);  
                    darken(pix, result, d, i);
                    i = (h - 1 - y) * w + (w - 1 - x);  
                    darken(pix, result, d, i);
                    i = (h - 1 - y) * w + x;  
                    darken(pix, result, d, i);         
                }  
            }  
		  
		 // Writes the whole array back, so the untouched centre is rewritten with its own values.
		 bm.setPixels(pix, 0, w, 0, 0, w, h);
	}  
	  
	/**
	 * Same quadratic vignette tables as darkenCornersNew, but it visits every pixel instead of
	 * mirroring one quarter. It edits the bitmap in place, so the bitmap must be mutable.
	 */
	private static void darkenCorners(Bitmap bm, float darkRate, float darkRange){  
        int pr, pg, pb;  
        int nr, ng, nb;  
        int x, y, d;  
        int w = bm.getWidth();  
        int h = bm.getHeight();  
        int[] pix = new int[w * h];  
        bm.getPixels(pix, 0, w, 0, 0, w, h);  
        int wh2 = w/2 * w/2 + h/2 * h/2;     // center to one corner  
        int max = (int)Math.sqrt(wh2);  
        float darkPer, r;  
        char[][] result = new char[max + 1][256];  
        for (int k = 0; k <= max; k ++) {  
        	// Rows below the untouched radius get a negative delta and a squared falloff above 0
        	// as well, but they are never read, because only d > toDarken reaches the lookup.
        	int delta = (int)(k - max * (1 - darkRange));
        	darkPer = (float)delta / (float)(max * darkRange);
        	r = 1 - darkPer * darkPer * darkRate;
        	for (x = 0; x < 256; x++) {
        		result[k][x] = (char)(x * r);
        	}
        }  
        int toDarken = (int)(max * (1 - darkRange));  
        // m is the row-major index, so x = m % w and y = m / w. For w = 200, m = 450 gives (50,
        // 2).
        for (int m = 0; m < w * h; m++) {  
            x = m % w;  
            y = m / w;  
            d = (int)Math.sqrt((w/2-x)*(w/2-x) + (h/2-y)*(h/2-y));  
            // Pixels at or inside the untouched radius keep their colour. With max 111 and
            // darkRange 0.7 the radius is (int)33.3 = 33.
            if (d > toDarken)  
            {  
            	pr = (pix[m] >> 16) & 0xff;  
				pg = pix[m] >> 8 & 0xff;  
				pb = pix[m] & 0xff; 
                nr = result[d][pr];  
				ng = result[d][pg];
				nb = result[d][pb];
				pix[m] = (pix[m] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
            }
        }  
        bm.setPixels(pix, 0, w, 0, 0, w, h);  
    }  
	
	/**
	 * Draws through the platform saturation matrix into a new bitmap with the input's config. A
	 * value of 0 gives gray and 1 keeps the colours.
	 */
	public static Bitmap setSaturation(Bitmap mBitmap, float sat) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(sat);
		Bitmap bm = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
		Canvas cv = new Canvas(bm);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		cv.drawBitmap(mBitmap, 0, 0, paint);
		return bm;
	}
	
	public static Bitmap grayScale(Bitmap mBitmap) {
		return setSaturation(mBitmap, 0);
	}

	/**
	 * The order is desaturate, then the cross-process curve, then the vignette. bm1 is recycled
	 * only after crossProcessCurve has copied its pixels into bm2. bm2 is mutable, so
	 * darkenCorners can edit it in place.
	 */
	public static Bitmap lowSatXProFilter(Bitmap mBitmap) {
		Bitmap bm1 = setSaturation(mBitmap, 0.2f);
		Bitmap bm2 = crossProcessCurve(bm1);
		bm1.recycle();
		darkenCorners(bm2, 0.6f, 0.7f);
		return bm2;
	}

	/**
	 * The native vignette runs on the colour pixels, and then setSaturation(0) turns the result
	 * gray as a new bitmap.
	 */
	public static Bitmap blackAndWhiteFilter(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.darkenCorners(pix, w, h, 0.8f, 0.7f);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		// setSaturation returns a different bitmap, so the returned object is not the one that
		// received setPixels above.
		newBitmap = setSaturation(newBitmap, 0);

		pix = null;
		return newBitmap;
	}
	
	/**
	 * Four native passes run in sequence on the same array before a single output bitmap is built.
	 * Their order is the order the effects stack.
	 */
	public static Bitmap testFilter2(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.crossProcessCurveTwiked(pix, w, h);
		n.decContrastCurve(pix, w, h, 0);
		n.setMatrix(pix, w, h, 0.213f, 0.715f, 0.072f, 0.7f, 0);
		n.darkenCorners(pix, w, h, 0.6f, 0.7f);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		pix = null;
		
		return newBitmap;
	}
	
	/**
	 * Cross-process tone curve that uses the circle/sine blend on red and blue and the linear 0.8x
	 * + 25 curve on green. The result goes into a new bitmap.
	 */
	private static Bitmap crossProcessCurveTwiked(Bitmap bm) {
		int pr, pg, pb;  
        int nr, ng, nb;  
        int w = bm.getWidth();  
        int h = bm.getHeight();  
        char[] circlecurveResult = new char[256];
    	getCircleCurve(circlecurveResult);
    	char[] sincurveResult = new char[256];
    	getSinCurve(sincurveResult);
    	char[] result = new char[256];
    	// The counter is a char, which can hold 256, so the loop stops after index 255. A byte
    	// counter could never reach 256.
    	for (char j = 0; j < 256; j++)
        	result[j] = (char)((circlecurveResult[j] + 4 * sincurveResult[j]) / 5);
    	char[] curve1Result = new char[256];
    	getCurve1(curve1Result);
        int[] pix = new int[w * h];
        bm.getPixels(pix, 0, w, 0, 0, w, h);  
        for (int i = 0; i < w * h; i++) {  
            pr = (pix[i] >> 16) & 0xff;  
			pg = pix[i] >> 8 & 0xff;  
			pb = pix[i] & 0xff;
			
			nr = result[pr];
			ng = curve1Result[pg];
			nb = result[pb];
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}
	
	/**
	 * The whole holga effect runs natively on the pixel array, and the Java version of the same
	 * steps is holgaCurveDarkenCorners below.
	 */
	public static Bitmap holgaFilter(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.holgaCurveDarkenCorners(pix, w, h);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		pix = null;
		
		return newBitmap;
	}
	
	public static Bitmap holgaFilter1(Bitmap bm) {
		return holgaCurveDarkenCorners(bm);
	}

	/**
	 * Uneven vignette built from three darkening regions, followed by a per-channel tone shift.
	 * The top-right half (x >= y) fades by distance from a point near the bottom-left, the other
	 * half fades by distance from a point near the top-right, and the bottom-right quarter also
	 * fades by distance from the centre.
	 */
	private static Bitmap holgaCurveDarkenCorners(Bitmap bm)
	{
		int pr, pg, pb;  
        int nr, ng, nb;  
        int x, y, d, i;  
        int w = bm.getWidth();  
        int h = bm.getHeight();
        char[] circlecurveResult = new char[256];
    	getCircleCurve(circlecurveResult);
    	char[] sincurveResult = new char[256];
    	getSinCurve(sincurveResult); 
        int[] pix = new int[w * h];
        bm.getPixels(pix, 0, w, 0, 0, w, h);  
        // Unlike the other vignettes, max here is the full image diagonal. For a 400x400 image it
        // is (int)565.68 = 565.
        int wh2 = (w) * (w) + (h) * (h);     // full diagonal  
        int max = (int)Math.sqrt(wh2);
        int c1_x, c1_y, c2_x, c2_y, c3_x, c3_y;
        // For a 400x400 image c1 = (66, 333), c2 = (300, 33) and c3 = (200, 200).
        c1_x = w/6;
        c1_y = h*5/6;
        c2_x = w*3/4;
        c2_y = h/12;
        c3_x = w/2;
        c3_y = h/2;
        for (i = 0; i< w*h; i++) {
        	pr = (pix[i] >> 16) & 0xff;  
			pg = pix[i] >> 8 & 0xff;  
			pb = pix[i] & 0xff;
			x = i % w;  
			y = i / w;
			// Compares raw pixel coordinates. For a square image this splits it along the main
			// diagonal; for other shapes the dividing line still runs at 45 degrees from the
			// top-left corner.
			if (x >= y)
			{
				d = (int)Math.sqrt((x - c1_x)*(x - c1_x) + (c1_y - y)*(c1_y - y));
				
				// The thresholds use integer math such as (max*3)/4. For max 565 that is 423 for
				// black and 317 for the start of the fade. Pixel (399, 0) lies (int)470.9 = 470
				// from c1, so it turns black.
				if (d > max*3/4)
				{
					nr = 0;
					ng = 0;
					nb = 0;
				}
				else if (d > max*9/16)
				{
					// per runs from 0 at the inner threshold to about 1 at the outer one, and each
					// channel keeps (1 - per²) of its value. Pixel (300, 100) has d = 330 and per
					// = 13/105 ≈ 0.124, so 200 becomes 196.
					float per = (float)(d - max*9/16) / (float)(max*3/16);
					nr = clamp((int)(pr-per*per*pr));
					ng = clamp((int)(pg-per*per*pg));
					nb = clamp((int)(pb-per*per*pb));
				}
				else
				{
					nr = pr;
					ng = pg;
					nb = pb;
				}
			}
			else
			{
				d = (int)Math.sqrt((c2_x - x)*(c2_x - x) + (c2_y - y)*(c2_y - y));	
				
				if (d > max*3/4)
				{
					nr = 0;
					ng = 0;
					nb = 0;
				}
				else if (d > max*7/12)
				{
					// The same fade as the other half, but over a narrower band. For max 565 that
					// band is from 329 to 423, with a width of max/6 = 94.
					float per = (float)(d - max*7/12) / (float)(max/6);
					nr = clamp((int)(pr-per*per*pr));
					ng = clamp((int)(pg-per*per*pg));
					nb = clamp((int)(pb-per*per*pb));
				}
				else
				{
					nr = pr;
					ng = pg;
					nb = pb;
				}
			}
			// This third pass darkens values already changed above. For max 565 it turns pixels
			// black past 247 from the centre and fades them between 176 and 247 over a width of
			// 70.
			if (x > w/2 && y > h/2)			
			{
				d = (int)Math.sqrt((c3_x - x)*(c3_x - x) + (c3_y - y)*(c3_y - y));
				if (d > max*7/16)
				{
					nr = 0;
					ng = 0;
					nb = 0;
				}
				else if (d > max*5/16)
				{
					float per = (float)(d - max*5/16) / (float)(max/8);
					nr = clamp((int)(nr-per*per*nr));
					ng = clamp((int)(ng-per*per*ng));
					nb = clamp((int)(nb-per*per*nb));
				}
			}
			// Red goes through the 1:4 circle/sine blend, green becomes 0.7g + 38 and blue becomes
			// 0.8b + 10. A black pixel therefore ends as (0, 38, 10), not pure black.
			nr = (circlecurveResult[nr] + 4*sincurveResult[nr]) / 5;
			ng = clamp((int)(ng*0.7f + 38));
			nb = clamp((int)(nb*0.8f + 10));
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }

        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}

	/**
	 * Cross-process curve, then the nashville curve, then the vignette with rate 0.6 and range
	 * 0.5. All three run natively on the one array.
	 */
	public static Bitmap xProPlusNashvilleFilter(Bitmap bm)
	{
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.crossProcessCurve(pix, w, h);
		n.nashvilleCurve(pix, w, h);
		n.darkenCorners(pix, w, h, 0.6f, 0.5f);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		pix = null;
		
		return newBitmap;
	}
	
	/**
	 * Runs the same two native curves, then the Java darkenCornersNew on the new mutable bitmap
	 * instead of the native vignette.
	 */
	public static Bitmap xProPlusNashvilleFilter3(Bitmap bm)
	{
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.crossProcessCurve(pix, w, h);
		n.nashvilleCurve(pix, w, h);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		darkenCornersNew(newBitmap, 0.6f, 0.5f); 
		pix = null;
		
		return newBitmap;
	}
	
	/**
	 * Pure Java chain. bm1 is recycled only after nashvilleCurve has copied it into bm2, and bm2
	 * is then darkened in place.
	 */
	public static Bitmap xProPlusNashvilleFilter1(Bitmap bm) {
		Bitmap bm1 = crossProcessCurve(bm);
		Bitmap bm2 = nashvilleCurve(bm1);
		bm1.recycle();
		darkenCorners(bm2, 0.6f, 0.5f);
		return bm2;
	}
	
	public static Bitmap xProPlusNashvilleFilter2(Bitmap bm) {
		Bitmap bm1 = crossProcessCurve(bm);
		Bitmap bm2 = nashvilleCurve(bm1);
		bm1.recycle();
		darkenCornersNew(bm2, 0.6f, 0.5f);
		return bm2;
	}
	
	/**
	 * Applies a 1:8 circle/sine blend plus a flat lift of 40 to all three channels in place,
	 * clamping at 255. The bitmap must be mutable.
	 */
	private static void highContrastCurve(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		
		char[] circlecurveResult = new char[256];
        PicProcessing.getCircleCurve(circlecurveResult);
        char[] sincurveResult = new char[256];
        PicProcessing.getSinCurve(sincurveResult);
        
		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		
        int pr, pg, pb, nb, ng, nr;
        
		int level = 40;
		for(int i=0; i<w*h; i++){ 
			pr = (pix[i] >> 16) & 0xff;  
        	pg = pix[i] >> 8 & 0xff;  
        	pb = pix[i] & 0xff;  

        	// At input 64 the tables give 17 and 37, so (17 + 8*37)/9 = 34, plus 40 gives 74. Near
        	// the top the lift pushes most of the high values to 255.
        	nr = (circlecurveResult[pr] + 8*sincurveResult[pr]) / 9 + level;
        	ng = (circlecurveResult[pg] + 8*sincurveResult[pg]) / 9 + level;
        	nb = (circlecurveResult[pb] + 8*sincurveResult[pb]) / 9 + level;
        	nr = PicProcessing.clamp(nr);
        	ng = PicProcessing.clamp(ng);
        	nb = PicProcessing.clamp(nb);
        	pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
		}
		
		bm.setPixels(pix, 0, w, 0, 0, w, h);
		return; 
	}
	
	/**
	 * Shifts hue, saturation and brightness per pixel through Color.colorToHSV and HSVToColor.
	 * This is the four-argument overload of HSBAdjustFilter1, and antiqueFilter and greenFilter
	 * use it.
	 */
	public static Bitmap HSBAdjustFilter1(Bitmap mBitmap, float hf, float sf, float bf){
		float hFactor = hf;
		float sFactor = sf;
		float bFactor = bf;
		int w = mBitmap.getWidth();  
        int h = mBitmap.getHeight();  
        int[] pix = new int[w * h]; 
        mBitmap.getPixels(pix, 0, w, 0, 0, w, h);
        
        int pi;
        float[] hsb = new float[3];
        float add = 360f;
        
        for(int i=0; i<w*h; i++){
        	pi = pix[i];
        	// The platform fills hsb with a hue in degrees from 0 to 360 and saturation and value
        	// from 0 to 1.
        	Color.colorToHSV(pi, hsb);
        	// A negative hue is raised in steps of 360 until it is non-negative; sums above the hue
        	// range are passed on as they are.
        	hsb[0] = hsb[0] + hFactor;
        	while(hsb[0] < 0) hsb[0] = hsb[0]+add;
        	// Saturation and value are clamped to 0..1 after the shift. For example, s = 0.2 with
        	// sFactor -0.3 becomes 0.
        	hsb[1] = hsb[1] + sFactor;
        	if(hsb[1] < 0)
        		hsb[1] = 0;
        	else if(hsb[1] > 1)
        		hsb[1] = 1;
        	hsb[2] = hsb[2] + bFactor;
        	if(hsb[2] < 0)
        		hsb[2] = 0;
        	else if(hsb[2] > 1)
        		hsb[2] = 1;
        	// The one-argument HSVToColor returns a fully opaque colour, so any source alpha is
        	// replaced here.
        	pi = Color.HSVToColor(hsb);
        	pix[i] = pi;
        }
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);  

        return newBitmap;
	}
	
	/**
	 * Builds a contrast, then gray, then 1.2-scale matrix, and passes only its first row to the
	 * native setMatrix after the native cross-process curve. The red offset f[4] is truncated to
	 * int.
	 */
	public static Bitmap HSBAdjustFilter(Bitmap bm){
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		ColorMatrix c = new ColorMatrix();
		// contrast 0.1 gives scale 1.1 and offset (-0.55 + 0.5) * 255 = -12.75 per channel.
		setContrast(c, 0.1f);
		ColorMatrix c1 = new ColorMatrix();
		c1.reset();
		c1.setSaturation(0f);
		// postConcat applies c1 after the contrast step and c2 after both, so the combined matrix
		// is scale · gray · contrast.
		c.postConcat(c1);
		ColorMatrix c2 = new ColorMatrix();
		c2.reset();
		c2.setScale(1.2f, 1.2f, 1.2f, 1f);
		c.postConcat(c2);
		float f[] = c.getArray(); 
		NativeLib n = new NativeLib();
		n.crossProcessCurve(pix, w, h);
		n.setMatrix(pix, w, h, f[0], f[1], f[2], 0f, (int)f[4]);
		
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		pix = null;
		
		return newBitmap;
	}	
	
	/**
	 * Single-argument overload. The native cross-process curve runs first, then the
	 * changeSaturation matrix, as a new bitmap.
	 */
	public static Bitmap HSBAdjustFilter1(Bitmap bm){
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		
		NativeLib n = new NativeLib();
		n.crossProcessCurve(pix, w, h);

		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		newBitmap = changeSaturation(newBitmap);
		
		pix = null;		
		return newBitmap;
	}
	
	/**
	 * Two native vblur passes with width and height swapped on the second. The data moves pix to
	 * pix1 and back to pix, so the blurred result ends in pix before the native curve runs on it.
	 */
	public static Bitmap HSBAdjustFilter3(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix1[] = new int[w * h];
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		NativeLib n = new NativeLib();
		n.vblur(pix, pix1, w, h, 10, 1);
		n.vblur(pix1, pix, h, w, 10, 2);
		n.curveForBlurFilter(pix, w, h);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}
	
	/**
	 * Scales the colour channels without an offset, so mid-gray moves as well. Contrast 0.1 maps
	 * 127.5 to 140.25.
	 */
	private static void setContrastScaleOnly(ColorMatrix cm, float contrast){  
        float scale = contrast + 1.f;  
        float f = (-.5f * scale + .5f) * 255.f;  
        cm.set(new float[] { scale, 0, 0, 0, 0,  
                             0, scale, 0, 0, 0,  
                             0, 0, scale, 0, 0,  
                             0, 0, 0, 1, 0});  
    } 
	
	/**
	 * Scales around mid-gray, because 127.5 * scale + (0.5 - 0.5 * scale) * 255 = 127.5. With
	 * contrast 0.1, 200 becomes 220 - 12.75 = 207.25.
	 */
	private static void setContrast(ColorMatrix cm, float contrast){  
        float scale = contrast + 1.f;//图像对比度
        float translate = (-.5f * scale + .5f) * 255.f;
        cm.set(new float[] { scale, 0, 0, 0, translate,  
                             0, scale, 0, 0, translate,  
                             0, 0, scale, 0, translate,  
                             0, 0, 0, 1, 0});  
        
    }  
	
	/**
	 * Adds only the contrast offset with unit scale. With contrast 0.1 every channel drops by
	 * 12.75.
	 */
	private static void setContrastTranslateOnly(ColorMatrix cm, float contrast){  
        float scale = contrast + 1.f;  
        float translate = (-.5f * scale + .5f) * 255.f;  
        cm.set(new float[] { 1, 0, 0, 0, translate,  
                             0, 1, 0, 0, translate,  
                             0, 0, 1, 0, translate,  
                             0, 0, 0, 1, 0});  
    }  
	
	/**
	 * Applies the same contrast, gray and 1.2-scale chain as HSBAdjustFilter, but through a Canvas
	 * colour filter into a new bitmap with the input's config.
	 */
	public static Bitmap changeSaturation(Bitmap mBitmap) { 
	    Bitmap bm = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
		Canvas cv = new Canvas(bm);
		Paint paint = new Paint();
	    
		ColorMatrix c = new ColorMatrix();
		setContrast(c, 0.1f);
		ColorMatrix c1 = new ColorMatrix();
		c1.reset();
		c1.setSaturation(0f);
		c.postConcat(c1);
		ColorMatrix c2 = new ColorMatrix();
		c2.reset();
		c2.setScale(1.2f, 1.2f, 1.2f, 1f);
		c.postConcat(c2);
		
		//返回用户所设置的矩阵  
		float f[] = c.getArray();      
		// Joins all 20 matrix entries into one string for the error-level log line below.
		String s = "=";
		for (int i = 0; i < f.length; i++) {  
			s += " " + f[i];
	    }      
		Log.e("matrix", s);
		
		paint.setColorFilter(new ColorMatrixColorFilter(c));
		cv.drawBitmap(mBitmap, 0, 0, paint);
		return bm;
	}
	
	/**
	 * Red and blue use a 1:4 circle/sine blend and green uses 1:9. These weighted averages of two
	 * 0–255 tables stay within 0–255, so no clamp is needed.
	 */
	public static Bitmap RGBCurvesFilter(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();

		char[] circlecurveResult = new char[256];
		getCircleCurve(circlecurveResult);
		char[] sincurveResult = new char[256];
		getSinCurve(sincurveResult);

		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		for (int i = 0; i < w * h; i++) {
			int pr = (pix[i] >> 16) & 0xff;
			int pg = pix[i] >> 8 & 0xff;
			int pb = pix[i] & 0xff;
			int nr = (circlecurveResult[pr] + 4 * sincurveResult[pr]) / 5;
			int ng = (circlecurveResult[pg] + 9 * sincurveResult[pg]) / 10;
			int nb = (circlecurveResult[pb] + 4 * sincurveResult[pb]) / 5;
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
		}

		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}
	
	/**
	 * Two quarter-circle arcs of radius 127. The lower one rises slowly from 0 to 127 and the
	 * upper one rises fast to 254. For example, 64 maps to (int)(127 - sqrt(16129 - 4096)) = 17,
	 * and 255 maps to 254.
	 */
	private static char circleCurveFunction(char x) 
	{ 	
		char y;
        float r = 127f; // 圆半径  
        
		if(x <= r) {
			y = (char)(r - Math.sqrt(r * r - x * x));
		} else {
			y = (char)(r + Math.sqrt(r * r - (255 - x) * (255 - x)));
		}

		return y;
	}

	private static char sinCurveFunction(char x) 
	{
		// Half a sine period mapped onto 0–255, which is an S-curve with 0 at 0 and 255 at 255.
		// Input 64 gives (sin(-0.782) + 1) * 127.5 ≈ 37.
		return (char)((Math.sin(Math.PI * x / 255.0 - Math.PI / 2.0) + 1) * 255.0 / 2.0);
	}

	/**
	 * Fills indices 0..255, so res must have at least 256 entries.
	 */
	public static void getCircleCurve(char[] res) 
	{ 
		for (char i = 0; i < 256; i++) {
			res[i] = circleCurveFunction(i);
		}
	}

	public static void getSinCurve(char[] res) 
	{ 
		for (char i = 0; i < 256; i++) {
			res[i] = sinCurveFunction(i);
		}
	}
	
	/**
	 * Native cross-process curve followed by a light native vignette with rate 0.3 and range 0.5,
	 * on one pixel array.
	 */
	public static Bitmap crossProcessFilter(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.crossProcessCurve(pix, w, h);
		n.darkenCorners(pix, w, h, 0.3f, 0.5f);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);

		pix = null;

		return newBitmap;
	}

	/**
	 * Red and green use the 1:4 circle/sine blend and blue uses the linear curve. At input 64, red
	 * and green become (17 + 4*37)/5 = 33 and blue becomes 76.
	 */
	private static Bitmap crossProcessCurve(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();

		char[] circlecurveResult = new char[256];
		getCircleCurve(circlecurveResult);
		char[] sincurveResult = new char[256];
		getSinCurve(sincurveResult);
		char[] result = new char[256];
		for (char j = 0; j < 256; j++)
			result[j] = (char) ((circlecurveResult[j] + 4 * sincurveResult[j]) / 5);
		char[] curve1Result = new char[256];
		getCurve1(curve1Result);

		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		for (int i = 0; i < w * h; i++) {
			int pr = (pix[i] >> 16) & 0xff;
			int pg = pix[i] >> 8 & 0xff;
			int pb = pix[i] & 0xff;
			int nr = result[pr];
			int ng = result[pg];
			int nb = curve1Result[pb];
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
		}

		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}
	
	/**
	 * Maps 0..255 onto 25..229, so the output always fits in a channel without clamping.
	 */
	private static char curveFunction1(char x)
	{
		return (char)(0.8f * x + 25);
	}

	public static void getCurve1(char[] res) 
	{ 
		for (char i = 0; i < 256; i++) {
			res[i] = curveFunction1(i);
		}
	}
	
	/**
	 * Native nashville curve, then the Java blue() tint on the new mutable bitmap.
	 */
	public static Bitmap nashvilleFilter1(Bitmap mBitmap)
	{
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int pix[] = new int[w * h];
		mBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		
		NativeLib n = new NativeLib();
		n.nashvilleCurve(pix, w, h);
		
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		blue(newBitmap, 1);
		
		pix = null;
		
		return newBitmap;
	}
	
	public static Bitmap nashvilleFilter(Bitmap mBitmap)
	{
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int pix[] = new int[w * h];
		mBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		
		NativeLib n = new NativeLib();
		n.nashvilleCurve(pix, w, h);
		n.setUnitMatrix(pix, w, h, 1, 0, 1.1f, 0, 1.2f, 0);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		pix = null;
		
		return newBitmap;
	}
	
	/**
	 * Each channel first goes through the lighten-dark curve, then through its own table. Red uses
	 * the circle/sine blend, blue uses 0.8v + 10, and green uses 0.9v + 10 only below 130.
	 */
	public static Bitmap nashvilleCurve(Bitmap bm) {
		int w = bm.getWidth();  
        int h = bm.getHeight();  
		char[] circlecurveResult = new char[256];
	    getCircleCurve(circlecurveResult);
	    char[] sincurveResult = new char[256];
	    getSinCurve(sincurveResult);
	    char[] lightendarkResult = new char[256];
		getlightenDark(lightendarkResult);
		
		char[] resultR = new char[256];
		for (char j = 0; j < 256; j ++)
			resultR[j] = (char)((circlecurveResult[j] + 4*sincurveResult[j]) / 5);
		char[] resultB = new char[256];
		for (char j = 0; j < 256; j ++)
			resultB[j] = (char)clamp((int)(0.8f*j + 10));
		// A green of 50 lightens to 105 and, being under 130, becomes (int)104.5 = 104. A green of
		// 200 lightens to 230 and is kept. A blue of 50 ends at 94.
		char[] resultG = new char[256];
		for (char j = 0; j < 256; j ++)
			resultG[j] = j >=130 ? j:(char)clamp((int)(0.9f*j + 10));
		
		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < w * h; i++) {
			int pr = (pix[i] >> 16) & 0xff;  
			int pg = pix[i] >> 8 & 0xff;  
			int pb = pix[i] & 0xff;
			int nr = lightendarkResult[pr];
			int ng = lightendarkResult[pg];
			int nb = lightendarkResult[pb];
			nr = resultR[nr];
			ng = resultG[ng];
			nb = resultB[nb];
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}
	
	/**
	 * The curve lifts shadows steeply and compresses highlights. 0 maps to 30, 99 to 178, 100 to
	 * 180, and 255 gives 257, which is clamped to 255.
	 */
	private static char lightenDarkFunction(char x) {
		char y;
		if(x < 100) {
			y = (char)clamp((int)(1.5 * x + 30));
		} else {
			y = (char)clamp((int)(0.5f*x + 130));
		}
		return y;
	}
	
	public static void getlightenDark(char[] res)
	{
		for (char i = 0; i < 256; i++) 
			res[i] = lightenDarkFunction(i);
	}
	
	/**
	 * The golden tone runs natively. The Java goldenCurve below performs the same three table
	 * lookups.
	 */
	public static Bitmap goldenFilter(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.goldenCurve(pix, w, h);
		
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		pix = null;

		return newBitmap;
	}
	
	/**
	 * Lighten-dark on all channels, then a 1:8 circle/sine blend on red and green and 0.8v + 25 on
	 * blue. A blue of 0 lightens to 30 and ends at 49.
	 */
	private static Bitmap goldenCurve(Bitmap bm) {
		int w = bm.getWidth();
        int h = bm.getHeight();
		char[] sincurveResult = new char[256];
	    getSinCurve(sincurveResult);
	    char[] circlecurveResult = new char[256];
	    getCircleCurve(circlecurveResult);
	    char[] lightendarkResult = new char[256];
		getlightenDark(lightendarkResult);
		
		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < w * h; i++) {
			int pr = (pix[i] >> 16) & 0xff;  
			int pg = pix[i] >> 8 & 0xff;  
			int pb = pix[i] & 0xff;
			int nr = lightendarkResult[pr];
			int ng = lightendarkResult[pg];
			int nb = lightendarkResult[pb];
			nr = (circlecurveResult[nr] + 8*sincurveResult[nr]) / 9;
			ng = (circlecurveResult[ng] + 8*sincurveResult[ng]) / 9;
			nb = clamp((int)(0.8f*nb + 25));
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}

	/**
	 * Native cross-process, darkening curve and matrix, then the Java sepiaCast draws the result
	 * into another new bitmap.
	 */
	public static Bitmap sepiaFilter1(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.crossProcessCurve(pix, w, h);
		n.darkenCurve(pix, w, h, 0.7f, 0.7f);
		n.setMatrix(pix, w, h, 0.213f, 0.715f, 0.072f, 0.5f, 0);
		
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return sepiaCast(newBitmap);
	}
	
	/**
	 * Same native chain as sepiaFilter1, but the final cast is done by native setUnitMatrix using
	 * the same scale and offset pairs as the sepiaCast matrix.
	 */
	public static Bitmap sepiaFilter(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.crossProcessCurve(pix, w, h);
		n.darkenCurve(pix, w, h, 0.7f, 0.7f);
		n.setMatrix(pix, w, h, 0.213f, 0.715f, 0.072f, 0.5f, 0);
		n.setUnitMatrix(pix, w, h, 1f, 50, 0.85f, 30, 0.75f, 20);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}

	/**
	 * Red gets +50, green is scaled by 0.85 plus 30, and blue by 0.75 plus 20, with alpha kept. A
	 * gray of 200 becomes (250, 200, 170).
	 */
	private static Bitmap sepiaCast(Bitmap mBitmap) {
		Bitmap bm = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
		Canvas cv = new Canvas(bm);
		Paint paint = new Paint();

		ColorMatrix cMatrix = new ColorMatrix(
                new float[] {
                	1f, 0, 0, 0, 50f,
                	0, 0.85f, 0, 0, 30f,
                	0, 0, 0.75f, 0, 20f,
                	0, 0, 0, 1, 0 });	
		paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
		cv.drawBitmap(mBitmap, 0, 0, paint);
		return bm;
	}
	
	/**
	 * Works in place. Every channel is first boosted by 1.3 and then scaled by a linear factor
	 * that depends on the distance from the centre. Unlike darkenCorners, every pixel is touched,
	 * including those in the centre.
	 */
	private static void darkenCurve(Bitmap bm, float darkRate, float darkRange){  
        int pr, pg, pb;  
        int nr, ng, nb;  
        int x, y, d, i;  
        int w = bm.getWidth();  
        int h = bm.getHeight();  
         
        int wh2 = w/2 * w/2 + h/2 * h/2;     // center to one corner  
        int max = (int)Math.sqrt(wh2);  
 
        float[] ratio = new float[max + 1];
        for (i = 0; i <= max; i ++) {
        	int delta = (int)(i - max * (1 - darkRange));  
        	ratio[i] = 1 - (float)delta / (float)(max * darkRange) * darkRate; 
        }
        
		int[] dims = new int[2];
		dims[0] = max + 1;
		dims[1] = 256;
        // Reflection creates a char[max + 1][256], the same shape as the tables in the corner
        // helpers.
        char[][] resultP2 = (char[][]) Array.newInstance(char.class, dims);
        for (i = 0; i <= max; i ++) {
        	int delta = (int)(i - max * (1 - darkRange));  
        	// Inside the radius max * (1 - darkRange), darkPer is negative, so r > 1 and the
        	// centre is brightened before clamping. At d = 0 with range 0.7 and rate 0.7, r ≈ 1 +
        	// 0.43 * 0.7 = 1.3.
        	float darkPer = (float)delta / (float)(max * darkRange);
        	float r = 1 - darkPer * darkRate;
        	for (x = 0; x < 256; x++) {
        		resultP2[i][x] = (char)clamp((int)(x * r));
        	}
        }
        
        
        // Maps v to 1.3v, clamped, so 100 becomes 130 and anything from 197 up becomes 255.
        char[] resultP1 = new char[256];
        for (x = 0; x < 256; x++) { 
        	resultP1[x] = (char)(clamp((int)(1.3*x))); 
        }
        
        int[] pix = new int[w * h];
        bm.getPixels(pix, 0, w, 0, 0, w, h); 
        
        for (int m = 0; m < w * h; m++) {  
			pr = (pix[m] >> 16) & 0xff;  
			pg = pix[m] >> 8 & 0xff;  
			pb = pix[m] & 0xff; 
			
			//使用曲线P1,提高原图C对比度
			nr = resultP1[pr];
			nb = resultP1[pb];
			ng = resultP1[pg];
			
			x = m % w;  
			y = m / w;  
			// The same distance formula as darkenCorners. It indexes rows 0..max of resultP2.
			d = (int)Math.sqrt((w/2-x)*(w/2-x) + (h/2-y)*(h/2-y));  
			
			// darken by distance from the center
            nr = resultP2[d][nr];
            ng = resultP2[d][ng];
            nb = resultP2[d][nb];
            pix[m] = (pix[m] & 0xff000000) | (nr << 16) | (ng << 8) | nb;  
        } 
        bm.setPixels(pix, 0, w, 0, 0, w, h); 
    }
	
	/**
	 * Pulls values below 70 and above 180 toward those bounds by rate, and leaves 70..180
	 * unchanged. With rate 0.5, 0 maps to 35 and 255 to (int)217.5 = 217.
	 */
	private static char decContrastFunction(char x, float rate)
	{
		char y;

		if(x < 70) {
			y = (char)(x + rate*(70 - x));
		} else if (x > 180){
			y = (char)(x - rate*(x - 180));
		} else {
			y = x;
		}
		return y;
	}
	
	/**
	 * Rate is fixed at 0.5, so every table built here spans 35..217.
	 */
	public static void getdecContrastP5(char[] res)
	{
		for (char i = 0; i < 256; i++)
			res[i] = decContrastFunction(i, 0.5f);
	}
	
	/**
	 * Limits any channel value to 0..255 before it is shifted back into a pixel.
	 */
	private static int clamp(int x){
        return Math.min(255, Math.max(0, x));
    }
	
	public static Bitmap redNashvilleFilter(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.redNashvilleCurve(pix, w, h);
		
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		pix = null;

		return newBitmap;
	}
	
	/**
	 * Red is squeezed to 0.4 of the reduced-contrast value plus 76, so 35..217 becomes 90..162.
	 * Green and blue keep the reduced-contrast table.
	 */
	private static Bitmap redNashvilleCurve(Bitmap bm)
	{
		int w = bm.getWidth();
        int h = bm.getHeight();
		char[] decContrastResult = new char[256];
		getdecContrastP5(decContrastResult);
		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < w * h; i++) {
			int pr = (pix[i] >> 16) & 0xff;  
			int pg = pix[i] >> 8 & 0xff;  
			int pb = pix[i] & 0xff;
			
			int nr = (int)(0.4f * decContrastResult[pr] + 76);
			int ng = decContrastResult[pg];
			int nb = decContrastResult[pb];
			
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
		}
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}
	
	public static Bitmap greenNashvilleFilter(Bitmap bm) {

		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.greenNashvilleCurve(pix, w, h);
		n.darkenCorners(pix, w, h, 0.6f, 0.7f);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);		
		
		return newBitmap;
	}
	
	/**
	 * Green is not passed through the table. It becomes 0.4 * pg + 76, which spans 76..178, while
	 * red and blue use the reduced-contrast table.
	 */
	private static Bitmap greenNashvilleCurve(Bitmap bm)
	{
		int w = bm.getWidth();
        int h = bm.getHeight();
		char[] decContrastResult = new char[256];
		getdecContrastP5(decContrastResult);
		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < w * h; i++) {
			int pr = (pix[i] >> 16) & 0xff;  
			int pg = pix[i] >> 8 & 0xff;  
			int pb = pix[i] & 0xff;
			int nr = decContrastResult[pr];
			int ng = (int)(0.4f * pg + 76);
			int nb = decContrastResult[pb];
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
		}
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}
	
	public static Bitmap lilyFilter(Bitmap bm) {		
		return lightShadowWithYellowCast(bm);
	}
	
	/**
	 * Lifts shadows below 70 halfway up to 70, then adds +65 to red, +75 to green and -10 to blue,
	 * clamped. A black pixel becomes (100, 110, 25).
	 */
	private static Bitmap lightShadowWithYellowCast(Bitmap bm) {
		int w = bm.getWidth();  
        int h = bm.getHeight();
        int[] pix = new int[w * h];
        bm.getPixels(pix, 0, w, 0, 0, w, h); 
        for (int i = 0; i < w * h; i++) {  
        	
        	int pr = (pix[i] >> 16) & 0xff;  
			int pg = pix[i] >> 8 & 0xff;  
			int pb = pix[i] & 0xff;
			
			int nr = clamp(lightShadowFunction(pr) + 65); 
			int ng = clamp(lightShadowFunction(pg) + 75); 
			int nb = clamp(lightShadowFunction(pb) - 10); 
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		return newBitmap;
	}
	
	/**
	 * The curve returns a fresh mutable bitmap, which darkenCorners then edits in place.
	 */
	public static Bitmap orangeNashvilleFilter(Bitmap bm) {
		Bitmap bm1 = orangeNashvilleCurve(bm);
		darkenCorners(bm1, 0.7f, 0.5f);
		
		return bm1;
	}
	
	/**
	 * Reduced-contrast table, then +75 red, +30 green and -10 blue, each clamped. A mid-gray of
	 * 128 becomes (203, 158, 118).
	 */
	private static Bitmap orangeNashvilleCurve(Bitmap bm)
	{
		int w = bm.getWidth();
        int h = bm.getHeight();
		char[] decContrastResult = new char[256];
		getdecContrastP5(decContrastResult);
		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < w * h; i++) {
			int pr = (pix[i] >> 16) & 0xff;  
			int pg = pix[i] >> 8 & 0xff;  
			int pb = pix[i] & 0xff;
			int nr = clamp(decContrastResult[pr] + 75);
			int ng = clamp(decContrastResult[pg] + 30);
			int nb = clamp(decContrastResult[pb] - 10);
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
		}
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}
	
	/**
	 * Below 70, input moves halfway to 70, so 0 gives 35 and 50 gives 60. Values from 70 up are
	 * unchanged.
	 */
	private static int lightShadowFunction(int x) {
		int y;
		if(x < 70) {
			y = (int)(x + 0.5*(70 - x));
		} else {
			y = x;
		}
		return y;
	}
	
	/**
	 * Java counterpart of earlyBirdsFilter. The contrast curve edits bm1 in place, saturation then
	 * creates bm3, and bm1 is freed only after that copy exists.
	 */
	public static Bitmap earlyBirdsFilter1(Bitmap bm) {
		Bitmap bm1 = crossProcessCurve(bm);
		decContrastCurve(bm1, 0);		
		Bitmap bm3 = setSaturation(bm1, 0.5f);
		bm1.recycle();
		darkenCorners(bm3, 0.9f, 0.8f);
		return bm3;
	}
	
	/**
	 * Native cross-process, reduced contrast with brightness 0, matrix and vignette with rate 0.9
	 * and range 0.8, in that order on one array.
	 */
	public static Bitmap earlyBirdsFilter(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int pix[] = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);

		NativeLib n = new NativeLib();
		n.crossProcessCurve(pix, w, h);
		n.decContrastCurve(pix, w, h, 0); 
		n.setMatrix(pix, w, h, 0.213f, 0.715f, 0.072f, 0.5f, 0);
		n.darkenCorners(pix, w, h, 0.9f, 0.8f);
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		
		pix = null;
		
		return newBitmap;
	}
	
	/**
	 * Works in place. brightness is added after the table lookup and the sum is clamped, so a
	 * brightness of 0 gives the plain 35..217 table.
	 */
	private static void decContrastCurve(Bitmap bm, int brightness){
		int w = bm.getWidth();
        int h = bm.getHeight();
		char[] decContrastResult = new char[256];
		getdecContrastP5(decContrastResult);
		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < w * h; i++) {
			int pr = (pix[i] >> 16) & 0xff;  
			int pg = pix[i] >> 8 & 0xff;  
			int pb = pix[i] & 0xff;
			int nr = clamp(decContrastResult[pr] + brightness);
			int ng = clamp(decContrastResult[pg] + brightness);
			int nb = clamp(decContrastResult[pb] + brightness);
			pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
		}
		bm.setPixels(pix, 0, w, 0, 0, w, h);
	}
	
	/**
	 * Hue shifts by -0.5 degrees, saturation drops by 0.3 and brightness rises by 0.1. The mutable
	 * result is then darkened in place.
	 */
	public static Bitmap antiqueFilter(Bitmap mBitmap) {
		Bitmap bm1 = HSBAdjustFilter1(mBitmap, -0.5f, -0.3f, 0.1f);
		darkenCorners(bm1, 0.6f, 0.7f);
	    return bm1;
	}
	
	/**
	 * Boosts green by 1.5 and lowers red to 0.9 through a Canvas filter, then shifts HSB into a
	 * new bitmap. The intermediate is recycled only after that copy has been made.
	 */
	public static Bitmap greenFilter(Bitmap mBitmap) {
		Bitmap bm = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
		Canvas cv = new Canvas(bm);
		
		Paint paint = new Paint();
		ColorMatrix cMatrix = new ColorMatrix(new float[] {
				0.9f, 0, 0, 0, 0, 
				0, 1.5f, 0, 0, 0, 
				0, 0, 1, 0, 0, 
				0, 0, 0, 1, 0 });
		paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
		cv.drawBitmap(mBitmap, 0, 0, paint);
		
		Bitmap bm1 = HSBAdjustFilter1(bm, -0.2f, -0.1f, 0);
		bm.recycle();
		darkenCorners(bm1, 0.5f, 0.7f);
		
		return bm1;
	}
	
	/**
	 * Scales every channel by 1.2 with clamping, then blends red through the circle/sine curve.
	 * Blue below 150 and green below 130 are lifted, so a blue of 0 becomes 35 and a blue of 149
	 * becomes 146.
	 */
	public static Bitmap curveForBlurFilter(Bitmap bm){
		int w = bm.getWidth();
		int h = bm.getHeight();
		char[] circlecurveResult = new char[256];
        getCircleCurve(circlecurveResult);
        char[] sincurveResult = new char[256];
        getSinCurve(sincurveResult);
      
        int[] pix = new int[w * h];
        bm.getPixels(pix, 0, w, 0, 0, w, h);
        int pr, pg, pb, nb, ng, nr;
        
        for (int i = 0; i < w * h; i++) {
        	pr = (pix[i] >> 16) & 0xff;  
        	pg = pix[i] >> 8 & 0xff;  
        	pb = pix[i] & 0xff;  
        	
        	nr = clamp((int)(1.2*pr));
        	ng = clamp((int)(1.2*pg));
        	nb = clamp((int)(1.2*pb));
        	
        	nr = (circlecurveResult[nr] + 4*sincurveResult[nr]) / 5;
        	if(nb < 150) {nb = clamp((int)(0.75f*nb + 35));}
        	if(ng < 130) {ng = clamp((int)(0.9f*ng + 10));}
        	
        	pix[i] = (pix[i] & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return newBitmap;
	}

	/**
	 * Returns null for every input, so any caller must handle a null bitmap.
	 */
	public static Bitmap resizeBitmapForCrop(Bitmap originalBitmap,
			int picSize, int rotateCameraState) {
		return null;
	}
	
	/**
	 * Returns null for every input, whatever the offset.
	 */
	public static Bitmap cropBitmap(Bitmap bmp, int yOffset) {
		return null;
	}
	
	/**
	 * Direction 0 mirrors left to right and 1 mirrors top to bottom; any other value leaves an
	 * identity matrix. The input is recycled whenever a new bitmap is produced.
	 */
	public static Bitmap flipBitmap(Bitmap bmp, int direction) {
		Matrix matrix = new Matrix(); 
		if (direction == 0) {
			matrix.setTranslate(bmp.getWidth() + 10, bmp.getHeight() + 10); 
			matrix.preScale(-1, 1);
		} else if (direction == 1) {
			matrix.setTranslate(10, 2*bmp.getHeight() + 10 + bmp.getHeight()); 
			matrix.preScale(1, -1);
		}			 

		Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0, 
				bmp.getWidth(), bmp.getHeight(), matrix, true);
		// Bitmap.createBitmap may return the source object itself, so the source is recycled only
		// when the result is a different object.
		if (tmp != bmp) {
			bmp.recycle();
			System.gc();
		}  	
		return tmp;
	}
	
	/**
	 * Rotates 90 degrees, which swaps width and height, and recycles the input if a new bitmap was
	 * made.
	 */
	public static Bitmap rotateBitmap(Bitmap bm) {
		int w = bm.getWidth();
        int h = bm.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(90);							
	 
		Bitmap tmp = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, false);
		if (tmp != bm) {
			bm.recycle();
			System.gc();
		}
		return tmp;
	} 
	
	public static Bitmap rotateBitmapByDegrees(Bitmap bm, int degrees) {
		int w = bm.getWidth();
        int h = bm.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);							
	 
		Bitmap tmp = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, false);
		if (tmp != bm) {
			bm.recycle();
			System.gc();
		}
		
		return tmp;
	}
	
	/**
	 * Centre-crops to a square using the shorter side, optionally rotating, then resizes to
	 * newWidth by newWidth through ImageMagick.resize. Both the input and the intermediate may be
	 * recycled, so only the returned bitmap stays valid.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth,
			int rotateCameraState) {
		Bitmap tmp = bm;
		Bitmap resultBitmap = null; 
		
        int width = bm.getWidth();
        int height = bm.getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale(1, 1);

        // Portrait images are cropped vertically: 300x400 takes the rows from 50 to 349. The
        // rotation switch below is applied only to landscape or square images.
        if(width < height) {
        	tmp = Bitmap.createBitmap(bm, 0, (height - width)/2, width, width,  
                    matrix, false); 
        } else {
	        //process some rotated pictures (EXIF orientation values)
			switch (rotateCameraState) { 
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			default:
				break;
			}
				
			// Crops horizontally around the centre: 400x300 takes the columns from 50 to 349,
			// giving 300x300 before any rotation.
			tmp = Bitmap.createBitmap(bm, (width - height)/2, 0, height, height,
					  matrix, false);						   
        }
		

		long value = Debug.getNativeHeapAllocatedSize();
		Log.e("before ImageMagick.resize MEMORY ALLOCATED", "=" + value + " bytes");
		
		// The source is freed here, before the resize, so only one of the two full-size bitmaps is
		// held during the resize.
		if(tmp != bm) {
			bm.recycle();
			System.gc();
		}
		
		long value0 = Debug.getNativeHeapAllocatedSize();
		Log.e("bm released MEMORY ALLOCATED", "=" + value0 + " bytes");

		resultBitmap = ImageMagick.resize(tmp, newWidth, newWidth, true, true);
		// Recycles the cropped intermediate only if the resize returned a different object.
		if (tmp != null && tmp != resultBitmap ) {
			tmp.recycle();
		}
		
		System.gc();
		return resultBitmap;
	}
	
	/**
	 * Decodes at screen-based size, then rotates by the angle from
	 * ImageUtils.getRotationFromImage. If imageUtil is given, it receives the rotation in quarter
	 * turns.
	 */
	public static Bitmap prepareBitmapFromUri(String imagePath, Activity activity, 
			int cameraSizeType, int screenWidth, ImageUtils imageUtil){
		Bitmap tmp = null;
		tmp  = decodeBitmapFromUri(imagePath, activity, screenWidth, cameraSizeType);
		int orientation = ImageUtils.getRotationFromImage(imagePath);
		
		if (orientation > 0) {
			tmp = rotateBitmapByDegrees(tmp, orientation);
			// The angle is converted to quarter turns, so 90 gives 1 and 270 gives 3.
			int state = orientation/90;  
			
			if(imageUtil != null)
				imageUtil.initRotateState(state);
		}
		
		return tmp;  
	}

	/**
	 * Reads only the image bounds, picks an output size whose longer side is at most screenWidth,
	 * and lets the native decoder produce the pixels. It returns null when the native call yields
	 * no pixels.
	 */
	public static Bitmap decodeBitmapFromUri(String imagePath, Activity activity,
			int screenWidth, int cameraSizeType) {
		int desWidth =0, desHeight = 0;
		int[] pix = null;
		Bitmap tmp = null;

	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, the platform fills outWidth and outHeight without
	    // allocating pixels.
	    BitmapFactory.decodeFile(imagePath, options);
	    int width = options.outWidth;
	    int height = options.outHeight;

	   // 1 = square picture
	   if (cameraSizeType == CameraUtils.CAM_SIZE_SQUARE) {
           // The square type uses the shorter source side for both dimensions, so 4000x3000 starts
           // as 3000x3000.
           desHeight = Math.min(width, height);
           desWidth = desHeight;
       } else {
    	   desWidth = width;
    	   desHeight = height;
       }
	    
	   // Multiplying before dividing keeps integer precision. For a non-square 4000x3000 image and
	   // a screen width of 1080, this gives 1080x810, and the square case gives 1080x1080.
	   if (Math.max(desWidth, desHeight) > screenWidth) {
	        if (width < height) {
	        	desWidth = (desWidth * screenWidth) / desHeight;
	            desHeight = screenWidth;
	        } else {
	        	desHeight = (desHeight * screenWidth) / desWidth;
	            desWidth = screenWidth;
	        }
	    }
		
	    Log.e("w&h", desWidth+":"+desHeight);
	    NativeLib n = new NativeLib();
	    pix = n.decodeAndResizeFile(imagePath, width, height, desWidth, desHeight, cameraSizeType);
	    
	   	// The bitmap is created only when native decoding succeeded, and its size must match the
	   	// width and height passed to the native call.
	   	if(pix != null) {
    		tmp = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);
    		tmp.setPixels(pix, 0, desWidth, 0, 0, desWidth, desHeight); 
	    }
		return tmp;
	}
	
	
	/**
	 * Scales so the shorter side equals targetPicWidth while keeping the aspect ratio, then
	 * recycles the original. For 800x600 and a target of 300, the ratio is 0.5 and the output is
	 * 400x300.
	 */
	private static Bitmap resizeBitmap(Bitmap originalBitmap, int targetPicWidth) {
		float ratio;
		int tarWidth;
		int tarHeight;
		
		int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        
		if (width < height) {
			ratio = targetPicWidth / (float) width;
		} else {
			ratio = targetPicWidth / (float) height; 
		}
		
		tarWidth = (int) (width * ratio);
		tarHeight = (int) (height * ratio);
		
		Bitmap target = Bitmap.createBitmap(tarWidth, tarHeight, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        
        Canvas canvas = new Canvas(target);
        canvas.setMatrix(matrix);
        // Bitmap filtering smooths the result when it is scaled down, instead of sampling nearest
        // pixels.
        canvas.drawBitmap(originalBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        if(originalBitmap != null && originalBitmap != target) {
        	long value = Debug.getNativeHeapAllocatedSize();
    		Log.e("after resize, before release", "=" + value + " bytes");

        	originalBitmap.recycle();
        }
        
        return target;
	}
	
	/**
	 * @param id
	 *             id表示你所添加的res下图片资源的id
	 */
	public static Bitmap overlay(Context c, Bitmap bmp1, int id)
	{
		// Draws the resource image stretched over the whole of bmp1 and returns bmp1 itself, so
		// bmp1 must be mutable. For a 600x600 target over a 300x200 resource, the scale factors
		// are 2 and 3.
		final Canvas canvas = new Canvas(bmp1);
		Bitmap bmp2 = BitmapFactory.decodeResource(c.getResources(), id);

		Matrix matrix = new Matrix();
		float sx = (float) bmp1.getWidth() / (float) bmp2.getWidth();
		float sy = (float) bmp1.getHeight() / (float) bmp2.getHeight();
		matrix.postScale(sx, sy); 
		canvas.drawBitmap(bmp2, matrix, null);
		bmp2.recycle();
		return bmp1;
	}
	
	/**
	 * use asyncTask to do final calculation on the original image,
	 * save the final pic and then run the pending post action
	 */
	
	public static class FinalHandlingOriginalImage extends AsyncTask<Integer, Void, Boolean> {
		private boolean isDepictPic;  
		private Activity context;
		private Uri uri;
		private int cameraSizeType;
		private Rect cropRect;
		private int effectId;
		private int rotate;
		private int flip;
		private int frameOn;
		private String imagePath;
		/**
		 * Set when the image is kept as it is, so onPostExecute can skip the saved-file message.
		 */
		private boolean noNeedToProcessAndSave = false;
		
		/**
		 * Static and shared by all tasks: a callback run after a successful save and cleared after
		 * every run.
		 */
		public static Share2Renren.PostDo postDoIt = null;
		/**
		 * Static flag that is true from the start of doInBackground until onPostExecute, and
		 * visible to any code that checks whether a save is running.
		 */
		public static boolean isProcessing = false;

		public FinalHandlingOriginalImage(Activity con, Uri u, int sizeType, 
				Rect rect, int id, int ro, int fl, int frame, boolean depict) {
			context = con;
			uri = u;
			cameraSizeType = sizeType;
			cropRect = rect;
			effectId = id;
			rotate = ro;
			flip = fl;
			frameOn = frame;
			isDepictPic = depict;
			// Resolves the file path once in the constructor, on the calling thread, for use by
			// the background work.
			imagePath = CameraUtils.getRealPathFromURI(uri, context);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			isProcessing = true;
			// Cleared first, so a failed run does not leave an earlier result in place.
			ApplyEffects.resultImageUri = null;
			try { 
				int width = 0, height = 0;
				
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(imagePath, options);
			    width = options.outWidth;
			    height = options.outHeight;
			    
	        	int maxSize = CameraUtils.getFinalPicWidth(context);
				// A small enough image from the gallery or a share, with no crop, effect, rotation
				// or flip, keeps its original URI and is not rewritten.
				if (Math.max(width, height) <= maxSize && (ApplyEffects.PicFromWhere == ApplyEffects.PIC_FROM_GALLERY
						 || ApplyEffects.PicFromWhere == ApplyEffects.PIC_SHARED_FROM_APP) && (cropRect == null)
							&& (effectId == 0) && (rotate==0) && (flip==0) ) {
		    		
		    		ApplyEffects.resultImageUri = uri;
		    	    noNeedToProcessAndSave = true; 
		    		return true;
		    	}

	        	String fileName = HttpUtils.newFileName(); 
	            String filePath = HttpUtils.getPathForFile(fileName); 
	            // By default the whole image is processed from the top-left corner.
	            int x = 0, y = 0, cropWidth = width, cropHeight = height;

	            // 1 = square picture
	            if (cameraSizeType == CameraUtils.CAM_SIZE_SQUARE) {
	            	// The square type keeps an area whose side is the shorter side, still starting
	            	// at (0, 0).
	            	int min = Math.min(width, height);
	            	cropWidth = min;
	            	cropHeight = min;
	            }

	            // An explicit crop rectangle overrides both the default and the square size.
	            if (cropRect != null) {
	            	x = cropRect.left;
	            	y = cropRect.top;
	            	cropWidth = cropRect.width();
	            	cropHeight = cropRect.height(); 
	            }
	            
	            NativeLib n = new NativeLib();
	            
	            int ret;
	            // Only this frame and effect combination sends extra text pixels to the native
	            // call; every other case passes null with zero size.
	            if (frameOn == 1 && effectId == 2) {    //fuji_film frame 单独处理。加上文本图片
	            	Bitmap frameTextBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame_fuji_film_text);
	            	int textBmWidth = frameTextBm.getWidth();
	            	int textBmHeight = frameTextBm.getHeight();
	            	int[] frame_fuji_text = new int[textBmWidth * textBmHeight];
	            	frameTextBm.getPixels(frame_fuji_text, 0, textBmWidth, 0, 0, textBmWidth, textBmHeight);
	            	// Recycled as soon as its pixels have been copied into the int array.
	            	frameTextBm.recycle();
	            	ret = n.processAndSaveFile(imagePath, width, height, cameraSizeType, 
	            			x, y, cropWidth, cropHeight, maxSize, effectId, rotate, flip, frameOn, 
	            			frame_fuji_text, textBmWidth, textBmHeight, 50, filePath);
	            	frame_fuji_text = null;
	            } else {
	            	ret = n.processAndSaveFile(imagePath, width, height, cameraSizeType, 
	            			x, y, cropWidth, cropHeight, maxSize, effectId, rotate, flip, frameOn, 
	            			null, 0, 0, 50, filePath);
	            }
	            
				Log.i("PARAMS", width + "," + height + "," +cameraSizeType+","+x+","+y + "," + cropWidth+","+cropHeight+","+maxSize);
	            
	            // Any non-zero native return counts as failure, and no URI is stored.
	            if(ret != 0) {
	            	return false;
	            } 
	            // On success, the saved file's URI becomes the result that other code reads from
	            // ApplyEffects.
	            ApplyEffects.resultImageUri = HttpUtils.saveToFileAndUriNew(context, fileName, filePath);
			} catch (Exception e) {
				// Any exception during sizing, native processing or saving is logged and reported
				// as failure.
				e.printStackTrace();
				return false;
			}
        	
			return true;
		}

		/**
		 * Runs on the UI thread after doInBackground and shows the success or failure message.
		 */
		@Override
		protected void onPostExecute(Boolean res) {
			isProcessing = false;
			if(res == true) {
				if(!noNeedToProcessAndSave)	{
					HttpUtils.toastMsg(context.getString(R.string.pic_saved_to_sdcard), context);
				}
				
				if (postDoIt != null) {
					// The callback runs only when the result is true.
					postDoIt.postdoit();
				}	
			} else {
				HttpUtils.toastMsg(context.getString(R.string.failed_saving_pic), context);
			}
			// Cleared whatever the result, so one registered callback runs at most once.
			postDoIt = null;
		}
	}
	
}
