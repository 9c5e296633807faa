/*
 * Resampling, quarter turns and mirroring of ARGB pixels.
 */
#include <stdlib.h>

#include "pictwitter.h"

/* averages the source block under each target pixel: for shrinking on both axes */
static void resample_box(const uint32_t *src, int stride, int sw, int sh,
		uint32_t *dst, int dw, int dh)
{
	for (int y = 0; y < dh; y++) {
		int y0 = (int) ((int64_t) y * sh / dh);
		int y1 = (int) ((int64_t) (y + 1) * sh / dh);
		if (y1 <= y0)
			y1 = y0 + 1;
		for (int x = 0; x < dw; x++) {
			int x0 = (int) ((int64_t) x * sw / dw);
			int x1 = (int) ((int64_t) (x + 1) * sw / dw);
			if (x1 <= x0)
				x1 = x0 + 1;
			uint32_t a = 0, r = 0, g = 0, b = 0;
			for (int sy = y0; sy < y1; sy++) {
				const uint32_t *p = src + (size_t) sy * stride;
				for (int sx = x0; sx < x1; sx++) {
					uint32_t c = p[sx];
					a += c >> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
				}
			}
			uint32_t n = (uint32_t) (y1 - y0) * (x1 - x0);
			dst[(size_t) y * dw + x] = ((a + n / 2) / n) << 24 | ((r + n / 2) / n) << 16
					| ((g + n / 2) / n) << 8 | (b + n / 2) / n;
		}
	}
}

static uint32_t lerp_channel(uint32_t c00, uint32_t c01, uint32_t c10, uint32_t c11,
		int shift, float fx, float fy)
{
	float top = ((c00 >> shift) & 0xff) * (1 - fx) + ((c01 >> shift) & 0xff) * fx;
	float bottom = ((c10 >> shift) & 0xff) * (1 - fx) + ((c11 >> shift) & 0xff) * fx;
	return (uint32_t) (top * (1 - fy) + bottom * fy + 0.5f) << shift;
}

/* bilinear sampling at the target pixels' centres: for enlarging */
static void resample_bilinear(const uint32_t *src, int stride, int sw, int sh,
		uint32_t *dst, int dw, int dh)
{
	for (int y = 0; y < dh; y++) {
		float fy = (y + 0.5f) * sh / dh - 0.5f;
		if (fy < 0)
			fy = 0;
		int y0 = (int) fy;
		int y1 = y0 + 1 < sh ? y0 + 1 : y0;
		fy -= y0;
		for (int x = 0; x < dw; x++) {
			float fx = (x + 0.5f) * sw / dw - 0.5f;
			if (fx < 0)
				fx = 0;
			int x0 = (int) fx;
			int x1 = x0 + 1 < sw ? x0 + 1 : x0;
			fx -= x0;
			uint32_t c00 = src[(size_t) y0 * stride + x0], c01 = src[(size_t) y0 * stride + x1];
			uint32_t c10 = src[(size_t) y1 * stride + x0], c11 = src[(size_t) y1 * stride + x1];
			dst[(size_t) y * dw + x] = lerp_channel(c00, c01, c10, c11, 24, fx, fy)
					| lerp_channel(c00, c01, c10, c11, 16, fx, fy)
					| lerp_channel(c00, c01, c10, c11, 8, fx, fy)
					| lerp_channel(c00, c01, c10, c11, 0, fx, fy);
		}
	}
}

/* the sw x sh area at src (rows stride apart) to a new dw x dh picture, or NULL */
uint32_t *pt_resample(const uint32_t *src, int stride, int sw, int sh, int dw, int dh)
{
	if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0)
		return NULL;
	uint32_t *dst = malloc((size_t) dw * dh * sizeof(uint32_t));
	if (dst == NULL)
		return NULL;
	if (dw <= sw && dh <= sh)
		resample_box(src, stride, sw, sh, dst, dw, dh);
	else
		resample_bilinear(src, stride, sw, sh, dst, dw, dh);
	return dst;
}

/* turns the picture clockwise by quarter turns into a new picture, or NULL */
uint32_t *pt_rotate(const uint32_t *src, int w, int h, int quarter_turns, int *ow, int *oh)
{
	int turns = ((quarter_turns % 4) + 4) % 4;
	int nw = turns % 2 ? h : w, nh = turns % 2 ? w : h;
	uint32_t *dst = malloc((size_t) w * h * sizeof(uint32_t));
	if (dst == NULL)
		return NULL;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int nx, ny;
			switch (turns) {
			case 1: nx = h - 1 - y; ny = x; break;
			case 2: nx = w - 1 - x; ny = h - 1 - y; break;
			case 3: nx = y; ny = w - 1 - x; break;
			default: nx = x; ny = y; break;
			}
			dst[(size_t) ny * nw + nx] = src[(size_t) y * w + x];
		}
	}
	*ow = nw;
	*oh = nh;
	return dst;
}

/* mirrors left to right in place */
void pt_flip(uint32_t *px, int w, int h)
{
	for (int y = 0; y < h; y++) {
		uint32_t *row = px + (size_t) y * w;
		for (int l = 0, r = w - 1; l < r; l++, r--) {
			uint32_t t = row[l];
			row[l] = row[r];
			row[r] = t;
		}
	}
}
