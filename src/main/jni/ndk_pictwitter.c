/*
 * JNI side of com.quasano.pictwitter.NativeLib: the three methods the app calls.
 */
#include <jni.h>
#include <stdlib.h>

#include "pictwitter.h"

/* the largest of 8, 4, 2 that still leaves a rw x rh area at least dw x dh */
static int decode_scale(int rw, int rh, int dw, int dh)
{
	int s = 8;
	while (s > 1 && ((rw + s - 1) / s < dw || (rh + s - 1) / s < dh))
		s /= 2;
	return s;
}

/*
 * Decodes the JPEG file srcName and returns its pixels resampled to desWidth x desHeight as
 * ARGB ints, or null. With sizeType 1 only the top-left square of the picture's shorter side
 * is taken. srcWidth and srcHeight are the caller's reading of the file's size; the file's own
 * header decides.
 */
JNIEXPORT jintArray JNICALL Java_com_quasano_pictwitter_NativeLib_decodeAndResizeFile(JNIEnv *env,
		jobject self, jstring srcName, jint srcWidth, jint srcHeight, jint desWidth,
		jint desHeight, jint sizeType)
{
	int w, h, dw, dh;
	jintArray result = NULL;
	if (srcName == NULL || desWidth <= 0 || desHeight <= 0)
		return NULL;
	const char *path = (*env)->GetStringUTFChars(env, srcName, NULL);
	if (path == NULL)
		return NULL;
	if (pt_jpeg_size(path, &w, &h) == PT_OK) {
		int rw = w, rh = h;
		if (sizeType == 1)
			rw = rh = w < h ? w : h;
		uint32_t *px = pt_jpeg_decode(path, decode_scale(rw, rh, desWidth, desHeight), &dw, &dh);
		if (px != NULL) {
			int sw = sizeType == 1 ? (dw < dh ? dw : dh) : dw;
			int sh = sizeType == 1 ? sw : dh;
			uint32_t *out = pt_resample(px, dw, sw, sh, desWidth, desHeight);
			if (out != NULL) {
				result = (*env)->NewIntArray(env, desWidth * desHeight);
				if (result != NULL)
					(*env)->SetIntArrayRegion(env, result, 0, desWidth * desHeight, (const jint *) out);
				free(out);
			}
			free(px);
		}
	}
	(*env)->ReleaseStringUTFChars(env, srcName, path);
	return result;
}

/*
 * Effect funcNum (1..17) on the width x height pixels in place, with its frame when frame is
 * 1; pixels2 (width2 x height2) is the text laid on the film frame. Returns 0 on success.
 */
JNIEXPORT jint JNICALL Java_com_quasano_pictwitter_NativeLib_applyEffects(JNIEnv *env,
		jobject self, jintArray pixels, jint width, jint height, jint funcNum, jint frame,
		jintArray pixels2, jint width2, jint height2)
{
	if (pixels == NULL || width <= 0 || height <= 0
			|| (*env)->GetArrayLength(env, pixels) < width * height)
		return PT_ERR_ARGS;
	jint *text = NULL;
	if (pixels2 != NULL && width2 > 0 && height2 > 0
			&& (*env)->GetArrayLength(env, pixels2) >= width2 * height2)
		text = (*env)->GetIntArrayElements(env, pixels2, NULL);
	jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
	int ret = PT_ERR_MEMORY;
	if (px != NULL)
		ret = pt_apply_effect((uint32_t *) px, width, height, funcNum, frame,
				(const uint32_t *) text, text ? width2 : 0, text ? height2 : 0);
	if (px != NULL)
		(*env)->ReleaseIntArrayElements(env, pixels, px, ret == PT_OK ? 0 : JNI_ABORT);
	if (text != NULL)
		(*env)->ReleaseIntArrayElements(env, pixels2, text, JNI_ABORT);
	return ret;
}

/*
 * The final picture: decodes srcName, keeps the cropWidth x cropHeight area at (x, y), scales
 * it so its longer side is at most maxSize, turns it clockwise by rotate quarter turns and
 * mirrors it when flip is 1, applies effect effectId (0: none) with its frame when frameOn is
 * 1 (pixels2 is the film frame's text), and writes it to resultName as a JPEG of the given
 * quality. Returns 0 on success.
 */
JNIEXPORT jint JNICALL Java_com_quasano_pictwitter_NativeLib_processAndSaveFile(JNIEnv *env,
		jobject self, jstring srcName, jint width, jint height, jint cameraSizeType, jint x,
		jint y, jint cropWidth, jint cropHeight, jint maxSize, jint effectId, jint rotate,
		jint flip, jint frameOn, jintArray pixels2, jint width2, jint height2, jint quality,
		jstring resultName)
{
	int w, h, dw, dh, ret;
	if (srcName == NULL || resultName == NULL || maxSize <= 0 || effectId < 0
			|| effectId > NUM_EFFECTS)
		return PT_ERR_ARGS;
	const char *src = (*env)->GetStringUTFChars(env, srcName, NULL);
	if (src == NULL)
		return PT_ERR_MEMORY;
	ret = pt_jpeg_size(src, &w, &h);
	if (ret == PT_OK) {
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (cropWidth > w - x)
			cropWidth = w - x;
		if (cropHeight > h - y)
			cropHeight = h - y;
		if (cropWidth <= 0 || cropHeight <= 0)
			ret = PT_ERR_ARGS;
	}
	uint32_t *px = NULL;
	int pw = 0, ph = 0;
	if (ret == PT_OK) {
		int longer = cropWidth > cropHeight ? cropWidth : cropHeight;
		int target = longer > maxSize ? maxSize : longer;
		pw = (int) ((int64_t) cropWidth * target / longer);
		ph = (int) ((int64_t) cropHeight * target / longer);
		if (pw < 1)
			pw = 1;
		if (ph < 1)
			ph = 1;
		int s = decode_scale(cropWidth, cropHeight, pw, ph);
		uint32_t *full = pt_jpeg_decode(src, s, &dw, &dh);
		if (full == NULL) {
			ret = PT_ERR_DECODE;
		} else {
			int sx = x / s, sy = y / s;
			int sw = (cropWidth + s - 1) / s, sh = (cropHeight + s - 1) / s;
			if (sw > dw - sx)
				sw = dw - sx;
			if (sh > dh - sy)
				sh = dh - sy;
			px = pt_resample(full + (size_t) sy * dw + sx, dw, sw, sh, pw, ph);
			free(full);
			if (px == NULL)
				ret = PT_ERR_MEMORY;
		}
	}
	(*env)->ReleaseStringUTFChars(env, srcName, src);
	if (ret == PT_OK && rotate % 4 != 0) {
		uint32_t *turned = pt_rotate(px, pw, ph, rotate, &pw, &ph);
		free(px);
		px = turned;
		if (px == NULL)
			ret = PT_ERR_MEMORY;
	}
	if (ret == PT_OK && flip == 1)
		pt_flip(px, pw, ph);
	if (ret == PT_OK && effectId > 0) {
		jint *text = NULL;
		if (pixels2 != NULL && width2 > 0 && height2 > 0
				&& (*env)->GetArrayLength(env, pixels2) >= width2 * height2)
			text = (*env)->GetIntArrayElements(env, pixels2, NULL);
		ret = pt_apply_effect(px, pw, ph, effectId, frameOn == 1, (const uint32_t *) text,
				text ? width2 : 0, text ? height2 : 0);
		if (text != NULL)
			(*env)->ReleaseIntArrayElements(env, pixels2, text, JNI_ABORT);
	}
	if (ret == PT_OK) {
		const char *dst = (*env)->GetStringUTFChars(env, resultName, NULL);
		if (dst == NULL) {
			ret = PT_ERR_MEMORY;
		} else {
			ret = pt_jpeg_encode(dst, px, pw, ph, quality < 1 ? 1 : quality > 100 ? 100 : quality);
			(*env)->ReleaseStringUTFChars(env, resultName, dst);
		}
	}
	free(px);
	return ret;
}
