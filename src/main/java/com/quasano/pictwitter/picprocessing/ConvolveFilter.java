/*
 * Applies a center-preserving Gaussian blur and several sharpen effects to Android bitmaps,
 * working on packed ARGB int arrays. The blur path copies pixels out, runs a native curve on them,
 * and hands a fresh bitmap to gaussianConvolve. gaussianConvolve builds a 1D kernel and calls
 * convolveAndTranspose twice: the first pass blurs rows and writes them transposed, and the second
 * blurs what were columns and transposes back. Each pass picks a kernel per pixel from its
 * distance to the image center, so a central disc stays sharp and blur grows in rings outward.
 * sharpenConvolve reuses the same two passes with radius zero as the low-pass half of an unsharp
 * mask.
 */
package com.quasano.pictwitter.picprocessing;

import android.graphics.Bitmap;

import com.quasano.pictwitter.NativeLib;

public class ConvolveFilter {

    /**
     * gaussian blur filter
     */
    public static Bitmap gaussianBlurFilter(Bitmap bm,float rc_rate,int kernalNum) {
        // The input bitmap is not modified: its pixels are copied into pix, and the native curve
        // rewrites that array in place. kernalNum is widened to float and becomes the radius of
        // the outermost kernel, so 4 gives a 9-tap kernel.
        int w = bm.getWidth();
        int h = bm.getHeight();
        int[] pix = new int[w * h];
        bm.getPixels(pix, 0, w, 0, 0, w, h);

        //curve adjusting before the blur
        NativeLib nativeLib = new NativeLib();
        nativeLib.curveForBlurFilter(pix, w, h);

        // The curved pixels go into a new ARGB_8888 bitmap because gaussianConvolve takes a Bitmap
        // and reads the array back out of it.
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);

        return gaussianConvolve(newBitmap,rc_rate, kernalNum);
    }

    /**
     * gaussian convolution on bitmap
     */


    private static Bitmap gaussianConvolve(Bitmap bm,float rc_rate,int kernalNum) {
        // Both buffers hold width*height pixels. pix starts as the source, newPix receives the
        // transposed first pass, and pix is then overwritten with the final untransposed result.
        int w = bm.getWidth();
        int h = bm.getHeight();
        int[] pix = new int[w * h];
        int[] newPix = new int[w*h];
        bm.getPixels(pix, 0, w, 0, 0, w, h);

        // This kernel is used only beyond the outermost ring radius; the inner rings use fixed
        // kernels built inside convolveAndTranspose.
        float[] kernal = GaussianKernel(kernalNum);

        // equals to img.width*0.5*rc_rate
        // pixels within this distance from the center are not blurred
        int rc = (int) (rc_rate*0.5*bm.getWidth());

        // convolve and transpose back
        convolveAndTranspose(pix,newPix,w,h, kernal,rc);
        // Width and height are swapped so this pass reads newPix as an h-wide image and restores
        // the original layout. rc comes from the width alone, so both passes use the same radii:
        // width 1000 and rc_rate 0.4 give rc 200, rc1 220, rc2 240 and rc3 280.
        convolveAndTranspose(newPix,pix,h,w, kernal,rc);

        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
        // The arrays are no longer needed once setPixels has copied them into newBitmap.
        pix = null;
        newPix = null;
        return newBitmap;
    }


    /**
     * do convolution(1D) on bitmap, and transpose the origin image
     */
    private static void convolveAndTranspose(int[] pixIn,int[] pixOut,int width, int height,float[] kernal
            ,int rc) {

        // distance rc extra
        int rc1 = (int)(rc*1.1);
        // Ring radii scale rc by 1.1, 1.2 and 1.4, and the rings get kernels of radius 1, 2 and 4
        // (3, 5 and 9 taps). When rc is 0, all three radii are 0, so every pixel except one at the
        // exact center uses the caller's kernel.
        float[] kernal1 = GaussianKernel(1.0f);

        int rc2 = (int)(rc*1.2);
        float[] kernal2 = GaussianKernel(2.0f);

        int rc3 = (int)(rc*1.4);
        float[] kernal3 = GaussianKernel(4.0f);

        // index walks the transposed output. It restarts at y for each row and advances by height
        // for each x, so input (x, y) lands at x*height + y, making pixOut a height-wide,
        // width-tall image.
        int index=0;
        for (int y = 0; y < height; y++) {
            index = y;
            for (int x = 0; x < width; x++) {
                int i = y*width + x;

                // middle x, y(center) of the image
                int mx = width/2;
                int my = height/2;
                // The distance is truncated to an int. After transposition, width/2 and height/2
                // swap roles, so both passes measure the same rings around the same center.
                int d = (int) Math.sqrt((mx-x)*(mx-x) + (my-y)*(my-y));

                // original pixel when d <= rc
                if (d<= rc) {
                    // Inside rc the input pixel, alpha included, is copied unchanged, which keeps
                    // the central disc sharp.
                    pixOut[index] = pixIn[i];
                        
                }
                else {

                    // gaussian convolution within distance rc1
                    if (d>rc && d<=rc1) {
                        int cols = kernal1.length;
                        int cols2 = cols / 2;
                        float r = 0,g=0,b=0;
                        for (int col = 0; col < cols; col++) {
                            float f = kernal1[col];
                            // Taps past either end of the row are clamped to column 0 or width-1,
                            // repeating the edge pixel instead of reading into a neighboring row.
                            int ix =x - cols2 + col;
                            ix = y*width + clamp(ix,(width-1));
                            // Each channel is unpacked from ARGB and summed separately. The kernel
                            // weights total 1, so a flat region keeps its value.
                            int pr = (pixIn[ix]>>16)&0xff;
                            int pg = (pixIn[ix]>>8)&0xff;
                            int pb = (pixIn[ix])&0xff;
                            r += pr*f;
                            g += pg*f;
                            b += pb*f;
                        }
                        // Adding 0.5 rounds the weighted sum to the nearest integer before
                        // clamping to 0..255.
                        int nr = clamp((int)(r+0.5),255);
                        int ng = clamp((int)(g+0.5),255);
                        int nb = clamp((int)(b+0.5),255);
                        // Alpha is taken from the center pixel, not convolved.
                        pixOut[index] = (pixIn[i] & 0xff000000) | (nr << 16 | ng << 8 | nb);
                        
                    }else if (d>rc1 && d<=rc2) {

                        // gaussian convolution between distance rc1 and rc2
                        int cols = kernal2.length;
                        // Same row convolution as the ring above, using the 5-tap kernel2.
                        int cols2 = cols / 2;
                        float r = 0,g=0,b=0;
                        for (int col = 0; col < cols; col++) {
                            float f = kernal2[col];
                            int ix =x - cols2 + col;
                            ix = y*width + clamp(ix,(width-1));
                            int pr = (pixIn[ix]>>16)&0xff;
                            int pg = (pixIn[ix]>>8)&0xff;
                            int pb = (pixIn[ix])&0xff;
                            r += pr*f;
                            g += pg*f;
                            b += pb*f;
                        }
                        int nr = clamp((int)(r+0.5),255);
                        int ng = clamp((int)(g+0.5),255);
                        int nb = clamp((int)(b+0.5),255);
                        pixOut[index] = (pixIn[i] & 0xff000000) | (nr << 16 | ng << 8 | nb);

                    }else if (d>rc2 && d<=rc3) {

                        // gaussian convolution between distance rc2 and rc3
                        int cols = kernal3.length;
                        // Same again with the 9-tap kernel3.
                        int cols2 = cols / 2;
                        float r = 0,g=0,b=0;
                        for (int col = 0; col < cols; col++) {
                            float f = kernal3[col];
                            int ix =x - cols2 + col;
                            ix = y*width + clamp(ix,(width-1));
                            int pr = (pixIn[ix]>>16)&0xff;
                            int pg = (pixIn[ix]>>8)&0xff;
                            int pb = (pixIn[ix])&0xff;
                            r += pr*f;
                            g += pg*f;
                            b += pb*f;
                        }
                        int nr = clamp((int)(r+0.5),255);
                        int ng = clamp((int)(g+0.5),255);
                        int nb = clamp((int)(b+0.5),255);
                        pixOut[index] = (pixIn[i] & 0xff000000) | (nr << 16 | ng << 8 | nb);

                    } else {

                        // gaussian convolution beyond distance rc3
                        int cols = kernal.length;
                        // Past rc3 the caller's kernel is used, with its size set by kernalNum.
                        int cols2 = cols / 2;
                        float r = 0,g=0,b=0;
                        for (int col = 0; col < cols; col++) {
                            float f = kernal[col];
                            int ix =x - cols2 + col;
                            ix = y*width + clamp(ix,(width-1));
                            int pr = (pixIn[ix]>>16)&0xff;
                            int pg = (pixIn[ix]>>8)&0xff;
                            int pb = (pixIn[ix])&0xff;
                            r += pr*f;
                            g += pg*f;
                            b += pb*f;
                        }
                        int nr = clamp((int)(r+0.5),255);
                        int ng = clamp((int)(g+0.5),255);
                        int nb = clamp((int)(b+0.5),255);
                        pixOut[index] = (pixIn[i] & 0xff000000) | (nr << 16 | ng << 8 | nb);
                            
                    } 

                }
                // Stepping by height moves to the next row of the transposed output.
                index += height;
            }
        }
    }

    /**
     * produce gaussian kernal matrix, consider 6*sigma takes 99% of the gaussian function.
     */
    public static float[] GaussianKernel(float radius) {
        float[] matrix;
        
        // The radius is rounded up, so the kernel has 2*ceil(radius)+1 taps: radius 1 gives 3 and
        // radius 4 gives 9.
        int r = (int)Math.ceil(radius);
        int rows = r*2+1;
        matrix = new float[rows];
        // With sigma at radius/3, the taps span plus and minus three sigma.
        float sigma = radius / 3.0f;

        float sigma22 = 2 * sigma * sigma;
        float sigmaPi2 = (float)(2 * Math.PI * sigma);
        // The 1/sqrt(2*pi*sigma) factor cancels in the normalization below, so only the relative
        // weights matter.
        float sqrtSigmaPi2 = (float)Math.sqrt(sigmaPi2);

        float r2 = radius*radius;
        float total = 0;
        int index=0;
        for (int row = -r; row <= r; row ++) {
            float  distance = row*row;
            // Only a non-integer radius puts a tap beyond it. For example, radius 1.5 gives r 2,
            // and rows ±2 have distance 4 > 2.25, so they get weight 0.
            if (distance > r2) {
                matrix[index] = 0f;
            } else {
                matrix[index] = (float)Math.exp(-(distance)/sigma22) / sqrtSigmaPi2;
            }
            total += matrix[index];
            index++;
        }

        for (int i =0; i<rows;i++) {
            // Dividing by total makes the weights sum to 1. For radius 1 (sigma 1/3), the side tap
            // is exp(-4.5) ≈ 0.011 of the center, so after normalization the center is about 0.978
            // and each side about 0.011.
            matrix[i] = matrix[i] / total;

        }
        return matrix;
    }



    /**
     * sharpen filter
     */
    public static Bitmap sharpenFilter(Bitmap bm) {
        // The native curve, corner darkening and native sharpen all work in place on one copied
        // array. The input bitmap is untouched and a new bitmap is returned.
        int w = bm.getWidth();
        int h = bm.getHeight();
        int[] pix = new int[w * h];
        bm.getPixels(pix, 0, w, 0, 0, w, h);

        //green nashville curve adjusting, giving the image some special effect
        NativeLib nativeLib = new NativeLib();
        nativeLib.greenNashvilleCurve(pix, w, h);

        nativeLib.darkenCorners(pix,w,h, 0.6f, 0.7f);

        // convolution
        nativeLib.sharpenConvolve(pix, w, h);

        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);

        return newBitmap;
    }

    /**
     * sharpen filter
     */
    public static Bitmap sharpenFilter1(Bitmap bm) {
        // apply the green nashville filter first
        Bitmap bm1 = PicProcessing.greenNashvilleFilter(bm);
        
        // Unlike sharpenFilter, this writes the result back into bm1 with setPixels and returns
        // it. The bitmap returned by PicProcessing.greenNashvilleFilter must therefore be mutable,
        // or setPixels throws.
        int w = bm1.getWidth();
        int h = bm1.getHeight();
        int[] pix = new int[w * h];
        bm1.getPixels(pix, 0, w, 0, 0, w, h);

        //green nashville curve adjusting, giving the image some special effect
        NativeLib nativeLib = new NativeLib();
        // The native curve runs on pixels that greenNashvilleFilter has already processed.
        nativeLib.greenNashvilleCurve(pix, w, h);

        nativeLib.darkenCorners(pix,w,h, 0.6f, 0.7f);

        // convolution
        nativeLib.sharpenConvolve(pix, w, h);


        bm1.setPixels(pix, 0, w, 0, 0, w, h);

        return bm1;
    }



    /**
     * sharpen the img by using convolve
     */
    public static Bitmap sharpenConvolve(Bitmap bm) {
        int w = bm.getWidth();
        int h = bm.getHeight();
        int[] pix = new int[w*h];
        int[] newPix = new int[w*h];
        bm.getPixels(pix, 0, w, 0, 0, w, h);

        // blur the img
        float[] kernal = GaussianKernel(4.0f);
        // convolve and transpose back
        convolveAndTranspose(pix,newPix,w,h, kernal,0);
        // With rc 0, only the exact center pixel escapes the blur, so after both passes pix holds
        // the image blurred by the 9-tap kernel.
        convolveAndTranspose(newPix,pix,h,w, kernal,0);
      
        // newPix is reloaded with the original pixels. From here on, newPix is the sharp source
        // and pix is the blurred copy.
        bm.getPixels(newPix, 0, w, 0, 0, w, h);


        // unsharp mask, using the gaussian blurred image, and help high frequency go
        // pass
        final float amount = 0.5f;
        // A threshold of 1 skips only channels whose blurred and original values are equal; those
        // channels keep the original value.
        final int threshold = 1;
        //new[i] = old[i] + (old[i]-blured[i])*3*amount
        float boost = 1 + 3 * amount;
        // Each channel becomes blurred + 2.5*(original - blurred), which equals original +
        // 1.5*(original - blurred). Original 120 over blurred 100 gives 150, and results outside
        // 0..255 are clamped.
        for (int i = 0; i < w*h; i++) {
            int r1 = (newPix[i]>>16)&0xff;
            int g1 = (newPix[i]>>8)&0xff;
            int b1 = (newPix[i])&0xff;


            int r2 = (pix[i]>>16)&0xff;
            int g2 = (pix[i]>>8)&0xff;
            int b2 = (pix[i])&0xff;


            if (Math.abs(r1 - r2) >= threshold) {
                r1 = clamp((int)( boost * (r1 - r2) + r2),255);
            }
            if (Math.abs(g1 - g2) >= threshold) {
                g1 = clamp((int)( boost * (g1 - g2) + g2),255);
            }
            if (Math.abs(b1 - b2) >= threshold) {
                b1 = clamp((int)( boost * (b1 - b2) + b2),255);
            }

            // Alpha is taken from the original pixel.
            pix[i] = (newPix[i] & 0xff000000) | (r1 << 16 | g1 << 8 | b1);
        }

        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
        pix = null;
        newPix = null;
        return newBitmap;
    }


    /**
     * clamp the pixel in range [0,limit]
     */
    private static int clamp(int x,int limit) {
        // Bounds x to [0, limit]: with limit 255, 300 gives 255 and -4 gives 0. Callers pass 255
        // for channels and width-1 for column indices.
        int y;
        if (x>limit) {
            y = limit;
            
        }
        else if(x<0) {
            y = 0;
            
        }else {
            y = x;
        }
        return y;
    }
}
