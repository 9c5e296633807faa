/*
 * Declares native image-processing methods backed by the "ndk_pictwitter" library. Most take a
 * pixel array with its width and height. The void methods return nothing, so any result can only
 * come back through the arrays passed in. The file methods work on paths instead.
 */
package com.quasano.pictwitter;

/**
 * 
 * JNI Wrapper class.
 * 
 */
public class NativeLib 
{
	/**
	 * Runs once when the class is initialized; if the library cannot be loaded,
	 * UnsatisfiedLinkError is thrown and the class cannot be used.
	 */
	static
 	{
		//** loading lib from System
		System.loadLibrary("ndk_pictwitter");
 	}
	
	/**
	 * These are instance methods, so callers need a NativeLib object even though it has no fields.
	 */
	public native void crossProcessCurve(int[] pixels, int width, int height);
	public native void crossProcessCurveNew(int[] pixels, int width, int height);
	public native void goldenCurve(int[] pixels, int width, int height);
	public native void nashvilleCurve(int[] pixels, int width, int height);
	

	public native void redNashvilleCurve(int[] pixels, int width, int height);
	public native void greenNashvilleCurve(int[] pixels, int width, int height);
	public native void highContrastCurve(int[] pixels, int width, int height);
	public native void crossProcessCurveTwiked(int[] pixels, int width, int height);
	public native void darkenCorners(int[] pixels, int width, int height, float power, float exponent);
	public native void holgaCurveDarkenCorners(int[] pixels, int width, int height);
	public native void RGBCurvesFilter(int[] pixels, int width, int height);
	public native void HSBfilterRGB(int[] pixels, int width, int height, float h, float s, float b);
	
	public native void setMatrix(int[] pixels, int width, int height, float m00, float m01, float m10, float m11, int offset);
	
	public native void sharpenConvolve(int[] pixels, int width, int height);
	public native void curveForBlurFilter(int[] pixels, int width, int height);
	
	/**
	 * boxBlur and vblur take separate input and output arrays, so the caller supplies both.
	 */
	public native void boxBlur(int[] bin, int[] bout, int width, int height, int T);
	public native void vblur(int[] bin, int[] bout, int width, int height, int B, int T);
	
	/**
	 * Takes a second pixel array with its own width and height besides the main one, and returns
	 * an int.
	 */
	public native int applyEffects(int[] pixels, int width, int height, int funcNum, int percentage, int[] pixels2, int width2, int height2);
	
	public native void convolveAndTranspose(int[] pixelsOut, int[] pixels, int width, int height, float kernel[], int radius);
	
	public native void darkenCurve(int[] pixels, int width, int height, float strength, float stretch);
	
	public native void decContrastCurve(int[] pixels, int width, int height, int factor);
	
	public native void setSaturation(int[] pixels, int width, int height, float factor);
	
	public native void setUnitMatrix(int[] pixels, int width, int height, float m00, int m01, float m10, int m11, float mTX, int mTY);

	
	
	/**
	 * Unlike the pixel methods, it reads from a file path and returns a new array instead of
	 * taking one.
	 */
	public native int[] decodeAndResizeFile(String srcName, int srcWidth, int srcHeight, int desWidth, int desHeight, int sizeType);
	/**
	 * Reads srcName and writes to resultName, with cropping, rotation, flip, effect and quality
	 * handled in native code; it returns an int.
	 */
	public native int processAndSaveFile(String srcName, int width, int height, int cameraSizeType, 
										 int x, int y, int cropWidth, int cropHeight, int maxSize, int effectId, int rotate, int flip, int frameOn,
										 int[] pixels2, int width2,  int height2, int quality, String resultName);
	 
}
