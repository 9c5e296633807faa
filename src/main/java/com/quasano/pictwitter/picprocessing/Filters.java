package com.quasano.pictwitter.picprocessing;

import android.graphics.Bitmap;

public class Filters {

	
	/**
	 * Copies the pixels out as packed ARGB ints in row-major order with stride w, so pixel (x, y)
	 * is at index y*w + x and the array holds w*h entries.
	 */
	public static int[] bitmapToPix(Bitmap bm) {
		//transform the image from a Bitmap object to an array of integers piels
		int w = bm.getWidth();
		int h = bm.getHeight();
		int[] pix = new int[w*h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		return pix;
	}
	
	/**
	 * pix must hold at least w*h entries laid out as bitmapToPix produces them. ARGB_8888 keeps
	 * the alpha byte of each int.
	 */
	public static Bitmap pixToBitmap(int[] pix, int w, int h) {
		//transform the image back from a array of integers pixels to a Bitmap object
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return newBitmap;
	}
	
	/**
	 * Returns a new bitmap and works on a copy of the pixels, so bm itself is left unchanged.
	 */
	public static Bitmap crossProcessFilter(Bitmap bm) {
		//bitmap to pix
		int[] pix = bitmapToPix(bm);
		
		int w = bm.getWidth();
		int h = bm.getHeight();
		
		crossProcessCurve(pix, w, h);
		darkenCorners(pix, w, h, 0.3f, 0.5f);
		
		return pixToBitmap(pix, w, h);
	}
	
	private static void crossProcessCurve(int[] pix, int w, int h) {
		//apply the curve function to individual color of every pixel
		for (int i=0; i<w*h; i++) {
			//extracing bits every 8 bits
			int pr = (pix[i]>>16)&0xFF;
			int pg = (pix[i]>>8)&0xFF;
			int pb = pix[i]&0xFF;
			//calculate new color
			int nr = (circleCurveFunction(pr)+sinCurveFunction(pr)*4)/5;
			int ng = (circleCurveFunction(pg)+sinCurveFunction(pg)*4)/5;
			int nb = curveFunction1(pb);
			//set new colors
			pix[i] = ((pix[i]&0xFF000000) | (nr<<16) | (ng<<8) | nb);
		}
	}
	
	public static Bitmap xProPlusNashvilleFilter(Bitmap bm) {
		//bitmap to pix
		int[] pix = bitmapToPix(bm);
		
		int w = bm.getWidth();
		int h = bm.getHeight();
		
		// The Nashville curve runs on the output of the cross-process curve, so swapping these two
		// calls changes the result.
		crossProcessCurve(pix, w, h);
		nashvilleCurve(pix, w, h);
		darkenCorners(pix, w, h, 0.6f, 0.5f);
		
		return pixToBitmap(pix, w, h);
	}

	public static void nashvilleCurve(int[] pix, int w, int h) {
		for (int i=0; i<w*h; i++) {
			int pr = (pix[i]>>16)&0xFF;
			int pg = (pix[i]>>8)&0xFF;
			int pb = pix[i]&0xFF;
			
			int nr = lightenDarkFunction(pr);
			int ng = lightenDarkFunction(pg);
			int nb = lightenDarkFunction(pb);
			nr = (circleCurveFunction(nr)+sinCurveFunction(nr)*4)/5;
			nb = clamp((int) (0.8f*nb + 10));
			// Green is only pulled down when it is below 130. At or above that it passes through
			// from lightenDarkFunction unchanged.
			if (ng < 130) {
				ng = clamp((int) (0.9f*ng + 10));
			}
			
			pix[i] = ((pix[i]&0xFF000000) | (nr<<16) | (ng<<8) | nb);
		}
	}

	private static void darkenCorners(int[] pix, int w, int h, float darkRate, float darkRange) {
		//pass darkrate = 0.0-1.0, darkrange = 0.0-1.0
		int max = (int) Math.sqrt(w/2*w/2 + h/2*h/2);
		for (int i=0; i<w*h; i++) {
			int x = i%w;
			int y = i/w;
			int d = (int) Math.sqrt( (w/2-x)*(w/2-x) + (h/2-y)*(h/2-y) );
			// Only pixels farther than max*(1-darkRange) from the centre are darkened. With
			// darkRange 0.5 that is the outer half of the radius.
			int delta = (int) (d - max*(1-darkRange));
			
			if (delta > 0) {
				int pr = (pix[i]>>16)&0xFF;
				int pg = (pix[i]>>8)&0xFF;
				int pb = pix[i]&0xFF;
				// darkPer rises quadratically from 0 at the ring to about 1 at the corner. With
				// darkRate 0.3, a corner pixel keeps about 70% of each channel. Channels only
				// shrink, so the result stays non-negative while darkRate is at most 1.
				float darkPer = delta/(max*darkRange);
				darkPer = darkPer*darkPer;
				int nr = (int) (pr - pr*darkPer*darkRate);
				int ng = (int) (pg - pg*darkPer*darkRate);
				int nb = (int) (pb - pb*darkPer*darkRate);
				pix[i] = ((pix[i]&0xFF000000) | (nr<<16) | (ng<<8) | nb);
			}
		}
	}

	/**
	 * For x <= 127, r*r - x*x is never negative. For x > 127, 255-x falls in 0..126, so sqrt
	 * always gets a non-negative argument. The output spans 0..254.
	 */
	private static int circleCurveFunction(int x) {
		//this curve function can be expressed as y = 127 - sqrt(127^2 - x^2) for x <= 127; 
		//y = 127 + sqrt(127^2 - (255-x)^2) for x > 127
		//x and y are between 0 and 255
		float r = 127;
		int y;
		if (x <= 127) {
			y = (int) (r - Math.sqrt(r*r - x*x));
		}
		else {
			y = (int) (r + Math.sqrt(r*r - (255-x)*(255-x)));
		}
		return y;
	}
	
	private static int sinCurveFunction(int x) {
		//this curve function can be expressed as (sin(x/255*pi - 0.5*pi)+1)*255/2 for x value is 0-255
		int y;
		// Maps 0 to 0 and 255 to (1+1)*127.5 = 255. The cast truncates, so midtones round down.
		y = (int) ( (Math.sin(Math.PI * x/255.0 - Math.PI/2) + 1) * 255/2 );
		return y;
	}
	
	private static int curveFunction1(int x) {
		/* this function is a linear scaling and translation transforemation on the original b value
		 * its output ranges from 25 to 229 scaling and shifting from the input
		 */
		int y;
		// Input 0..255 gives 25..229, so no clamp is needed.
		y = (int) (0.8f*x + 25);
		return y;
	}
	
	private static int lightenDarkFunction(int x) {
		// this function lightens dark colors and darkens light colors
		int y;
		// Inputs below 100 map to 30..178. Inputs from 100 up map to 180..257, and clamp cuts 256
		// and 257 down to 255.
		if (x < 100) {
			y = clamp((int) (1.5*x + 30));
		}
		else {
			y = clamp((int) (0.5f*x + 130));
		}
		return y;
	}
	
	private static int clamp(int x) {
		//make sure all values are in the range of 0 and 255
		int y;
		if (x > 255) y = 255;
		else if (x < 0) y = 0;
		else y = x;
		return y;
	}
}
