/*
 * Picture processing behind NativeLib: JPEG reading and writing (libjpeg), resampling,
 * rotation and the effects with their frames. Pixels are packed ARGB ints, row-major, as
 * Bitmap.getPixels gives them.
 */
#ifndef PICTWITTER_H
#define PICTWITTER_H

#include <stdint.h>

#define PT_OK 0
#define PT_ERR_DECODE -1
#define PT_ERR_ARGS -2
#define PT_ERR_MEMORY -3
#define PT_ERR_ENCODE -4
#define PT_ERR_EFFECT -5

#define NUM_EFFECTS 17

/* jpeg.c */
int pt_jpeg_size(const char *path, int *w, int *h);
uint32_t *pt_jpeg_decode(const char *path, int scale_denom, int *w, int *h);
int pt_jpeg_encode(const char *path, const uint32_t *px, int w, int h, int quality);

/* transform.c */
uint32_t *pt_resample(const uint32_t *src, int stride, int sw, int sh, int dw, int dh);
uint32_t *pt_rotate(const uint32_t *src, int w, int h, int quarter_turns, int *ow, int *oh);
void pt_flip(uint32_t *px, int w, int h);

/* effects.c */
int pt_apply_effect(uint32_t *px, int w, int h, int effect, int frame,
		const uint32_t *text, int tw, int th);

#endif
