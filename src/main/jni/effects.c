/*
 * The seventeen effects and their frames, on packed ARGB pixels in place. The building blocks
 * (tone curves, corner darkening, colour matrices, blurs, sharpening) follow those of
 * picprocessing/PicProcessing.java, ConvolveFilter.java and Filters.java; the alpha byte is
 * kept throughout.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "pictwitter.h"

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define RED(c) (((c) >> 16) & 0xff)
#define GREEN(c) (((c) >> 8) & 0xff)
#define BLUE(c) ((c) & 0xff)
#define PACK(c, r, g, b) (((c) & 0xff000000u) | ((uint32_t) (r) << 16) | ((uint32_t) (g) << 8) | (uint32_t) (b))

static int clamp(int x)
{
	return x < 0 ? 0 : x > 255 ? 255 : x;
}

/* ---- tone curves, as 256-entry tables ---- */

/* two circle arcs of radius 127: 0 stays 0, 255 gives 254, steep around mid-grey */
static int circle_curve(int x)
{
	double r = 127;
	if (x <= 127)
		return (int) (r - sqrt(r * r - x * x));
	return (int) (r + sqrt(r * r - (255 - x) * (255 - x)));
}

/* half a sine period over 0..255 */
static int sin_curve(int x)
{
	return (int) ((sin(M_PI * x / 255.0 - M_PI / 2.0) + 1) * 255.0 / 2.0);
}

/* one part circle curve to k parts sine curve */
static int s_curve(int x, int k)
{
	return (circle_curve(x) + k * sin_curve(x)) / (k + 1);
}

/* 0.8x + 25: lifts black to 25 and caps white at 229 */
static int curve1(int x)
{
	return (int) (0.8f * x + 25);
}

/* raises shadows and compresses highlights */
static int lighten_dark(int x)
{
	return x < 100 ? clamp((int) (1.5 * x + 30)) : clamp((int) (0.5f * x + 130));
}

/* pulls values below 70 and above 180 half way toward those bounds */
static int dec_contrast(int x)
{
	if (x < 70)
		return (int) (x + 0.5f * (70 - x));
	if (x > 180)
		return (int) (x - 0.5f * (x - 180));
	return x;
}

static void map_rgb(uint32_t *px, int n, const uint8_t *tr, const uint8_t *tg, const uint8_t *tb)
{
	for (int i = 0; i < n; i++) {
		uint32_t c = px[i];
		px[i] = PACK(c, tr[RED(c)], tg[GREEN(c)], tb[BLUE(c)]);
	}
}

/* red and green through the 1:4 S-curve, blue through 0.8x + 25 */
static void cross_process_curve(uint32_t *px, int n)
{
	uint8_t s[256], b[256];
	for (int x = 0; x < 256; x++) {
		s[x] = s_curve(x, 4);
		b[x] = curve1(x);
	}
	map_rgb(px, n, s, s, b);
}

/* cross process with the roles changed: green goes through 0.8x + 25 */
static void cross_process_curve_twiked(uint32_t *px, int n)
{
	uint8_t s[256], g[256];
	for (int x = 0; x < 256; x++) {
		s[x] = s_curve(x, 4);
		g[x] = curve1(x);
	}
	map_rgb(px, n, s, g, s);
}

static void nashville_curve(uint32_t *px, int n)
{
	uint8_t r[256], g[256], b[256];
	for (int x = 0; x < 256; x++) {
		int l = lighten_dark(x);
		r[x] = s_curve(l, 4);
		g[x] = l >= 130 ? l : clamp((int) (0.9f * l + 10));
		b[x] = clamp((int) (0.8f * l + 10));
	}
	map_rgb(px, n, r, g, b);
}

static void golden_curve(uint32_t *px, int n)
{
	uint8_t rg[256], b[256];
	for (int x = 0; x < 256; x++) {
		int l = lighten_dark(x);
		rg[x] = s_curve(l, 8);
		b[x] = clamp((int) (0.8f * l + 25));
	}
	map_rgb(px, n, rg, rg, b);
}

static void red_nashville_curve(uint32_t *px, int n)
{
	uint8_t r[256], d[256];
	for (int x = 0; x < 256; x++) {
		d[x] = dec_contrast(x);
		r[x] = (int) (0.4f * d[x] + 76);
	}
	map_rgb(px, n, r, d, d);
}

static void green_nashville_curve(uint32_t *px, int n)
{
	uint8_t g[256], d[256];
	for (int x = 0; x < 256; x++) {
		d[x] = dec_contrast(x);
		g[x] = (int) (0.4f * x + 76);
	}
	map_rgb(px, n, d, g, d);
}

/* red and blue through the 1:4 S-curve, green through the gentler 1:9 one */
static void rgb_curves(uint32_t *px, int n)
{
	uint8_t rb[256], g[256];
	for (int x = 0; x < 256; x++) {
		rb[x] = s_curve(x, 4);
		g[x] = s_curve(x, 9);
	}
	map_rgb(px, n, rb, g, rb);
}

static void dec_contrast_curve(uint32_t *px, int n, int brightness)
{
	uint8_t d[256];
	for (int x = 0; x < 256; x++)
		d[x] = clamp(dec_contrast(x) + brightness);
	map_rgb(px, n, d, d, d);
}

/* the warm tone laid on the blurs: a 1.2 gain, then the S-curve on red, lifted blue and green shadows */
static void curve_for_blur(uint32_t *px, int n)
{
	uint8_t r[256], g[256], b[256];
	for (int x = 0; x < 256; x++) {
		int v = clamp((int) (1.2 * x));
		r[x] = s_curve(v, 4);
		g[x] = v < 130 ? clamp((int) (0.9f * v + 10)) : v;
		b[x] = v < 150 ? clamp((int) (0.75f * v + 35)) : v;
	}
	map_rgb(px, n, r, g, b);
}

/* lifts shadows with a yellow cast */
static void light_shadow_yellow(uint32_t *px, int n)
{
	uint8_t r[256], g[256], b[256];
	for (int x = 0; x < 256; x++) {
		int l = x < 70 ? (int) (x + 0.5 * (70 - x)) : x;
		r[x] = clamp(l + 65);
		g[x] = clamp(l + 75);
		b[x] = clamp(l - 10);
	}
	map_rgb(px, n, r, g, b);
}

/* ---- colour matrices ---- */

/* each channel times its gain plus its offset */
static void unit_matrix(uint32_t *px, int n, float rm, int ro, float gm, int go, float bm, int bo)
{
	uint8_t r[256], g[256], b[256];
	for (int x = 0; x < 256; x++) {
		r[x] = clamp((int) (x * rm) + ro);
		g[x] = clamp((int) (x * gm) + go);
		b[x] = clamp((int) (x * bm) + bo);
	}
	map_rgb(px, n, r, g, b);
}

/*
 * Saturation around the weighted grey l = wr*r + wg*g + wb*b: each channel becomes
 * l*(1 - sat) + sat*c + offset. sat 0 gives grey; weights summing past 1 add gain.
 */
static void saturation_matrix(uint32_t *px, int n, float wr, float wg, float wb, float sat, int offset)
{
	for (int i = 0; i < n; i++) {
		uint32_t c = px[i];
		int r = RED(c), g = GREEN(c), b = BLUE(c);
		float l = (wr * r + wg * g + wb * b) * (1 - sat);
		px[i] = PACK(c, clamp((int) (l + sat * r) + offset), clamp((int) (l + sat * g) + offset),
				clamp((int) (l + sat * b) + offset));
	}
}

static void set_saturation(uint32_t *px, int n, float sat)
{
	saturation_matrix(px, n, 0.213f, 0.715f, 0.072f, sat, 0);
}

/* hue (degrees), saturation and brightness shifted in HSV */
static void hsb_adjust(uint32_t *px, int n, float dh, float ds, float dv)
{
	for (int i = 0; i < n; i++) {
		uint32_t c = px[i];
		float r = RED(c) / 255.0f, g = GREEN(c) / 255.0f, b = BLUE(c) / 255.0f;
		float max = fmaxf(r, fmaxf(g, b)), min = fminf(r, fminf(g, b)), d = max - min;
		float h = 0, s = max > 0 ? d / max : 0, v = max;
		if (d > 0) {
			if (max == r)
				h = 60 * (g - b) / d;
			else if (max == g)
				h = 60 * (b - r) / d + 120;
			else
				h = 60 * (r - g) / d + 240;
		}
		h = fmodf(h + dh, 360);
		if (h < 0)
			h += 360;
		s = fminf(1, fmaxf(0, s + ds));
		v = fminf(1, fmaxf(0, v + dv));
		float f = h / 60, k = f - floorf(f);
		float p = v * (1 - s), q = v * (1 - s * k), t = v * (1 - s * (1 - k));
		switch ((int) f % 6) {
		case 0: r = v; g = t; b = p; break;
		case 1: r = q; g = v; b = p; break;
		case 2: r = p; g = v; b = t; break;
		case 3: r = p; g = q; b = v; break;
		case 4: r = t; g = p; b = v; break;
		default: r = v; g = p; b = q; break;
		}
		px[i] = PACK(c, (int) (r * 255 + 0.5f), (int) (g * 255 + 0.5f), (int) (b * 255 + 0.5f));
	}
}

/* ---- darkening by distance from the centre ---- */

/* half the diagonal, the farthest distance of a pixel from (w/2, h/2) */
static int half_diagonal(int w, int h)
{
	return (int) sqrt(w / 2 * w / 2 + h / 2 * h / 2);
}

static int centre_distance(int x, int y, int w, int h)
{
	return (int) sqrt((double) (w / 2 - x) * (w / 2 - x) + (double) (h / 2 - y) * (h / 2 - y));
}

/*
 * Vignette: pixels beyond max*(1 - range) from the centre are scaled by 1 - rate*per², where
 * per rises from 0 there to 1 at the corners.
 */
static void darken_corners(uint32_t *px, int w, int h, float rate, float range)
{
	int max = half_diagonal(w, h);
	int to_darken = (int) (max * (1 - range));
	float *factor = malloc((max + 1) * sizeof(float));
	if (factor == NULL)
		return;
	for (int k = 0; k <= max; k++) {
		float per = (int) (k - max * (1 - range)) / (max * range);
		factor[k] = 1 - per * per * rate;
	}
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int d = centre_distance(x, y, w, h);
			if (d <= to_darken)
				continue;
			float f = factor[d > max ? max : d];
			uint32_t *p = px + (size_t) y * w + x;
			*p = PACK(*p, (int) (RED(*p) * f), (int) (GREEN(*p) * f), (int) (BLUE(*p) * f));
		}
	}
	free(factor);
}

/*
 * A 1.3 boost, then a linear fall with distance: the centre comes out brighter, the corners at
 * 1 - rate.
 */
static void darken_curve(uint32_t *px, int w, int h, float rate, float range)
{
	int max = half_diagonal(w, h);
	uint8_t boost[256];
	for (int x = 0; x < 256; x++)
		boost[x] = clamp((int) (1.3 * x));
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int d = centre_distance(x, y, w, h);
			float per = (int) (d - max * (1 - range)) / (max * range);
			float f = 1 - per * rate;
			uint32_t *p = px + (size_t) y * w + x;
			*p = PACK(*p, clamp((int) (boost[RED(*p)] * f)), clamp((int) (boost[GREEN(*p)] * f)),
					clamp((int) (boost[BLUE(*p)] * f)));
		}
	}
}

/* scales the three channels by 1 - per², from the edge (start) to black (end) */
static void fade(int *r, int *g, int *b, int d, int start, int end)
{
	if (d > end) {
		*r = *g = *b = 0;
	} else if (d > start) {
		float per = (float) (d - start) / (float) (end - start);
		*r = clamp((int) (*r - per * per * *r));
		*g = clamp((int) (*g - per * per * *g));
		*b = clamp((int) (*b - per * per * *b));
	}
}

/*
 * The toy camera: uneven dark corners measured from two off-centre points, the lower right
 * darkened again, then an S-curve on red and a green-blue cast.
 */
static void holga_curve_darken_corners(uint32_t *px, int w, int h)
{
	int max = (int) sqrt((double) w * w + (double) h * h);
	int c1x = w / 6, c1y = h * 5 / 6, c2x = w * 3 / 4, c2y = h / 12;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			uint32_t *p = px + (size_t) y * w + x;
			int r = RED(*p), g = GREEN(*p), b = BLUE(*p);
			if (x >= y) {
				int d = (int) sqrt((double) (x - c1x) * (x - c1x) + (double) (c1y - y) * (c1y - y));
				fade(&r, &g, &b, d, max * 9 / 16, max * 3 / 4);
			} else {
				int d = (int) sqrt((double) (c2x - x) * (c2x - x) + (double) (c2y - y) * (c2y - y));
				fade(&r, &g, &b, d, max * 7 / 12, max * 3 / 4);
			}
			if (x > w / 2 && y > h / 2)
				fade(&r, &g, &b, centre_distance(x, y, w, h), max * 5 / 16, max * 7 / 16);
			*p = PACK(*p, s_curve(r, 4), clamp((int) (g * 0.7f + 38)), clamp((int) (b * 0.8f + 10)));
		}
	}
}

/* ---- blurs and sharpening ---- */

/* normalised Gaussian of 2*ceil(radius)+1 taps, sigma = radius/3 */
static float *gaussian_kernel(float radius, int *len)
{
	int r = (int) ceilf(radius);
	float sigma = radius / 3.0f, total = 0;
	float *k = malloc((2 * r + 1) * sizeof(float));
	if (k == NULL)
		return NULL;
	for (int i = -r; i <= r; i++) {
		k[i + r] = (float) (i * i) > radius * radius ? 0 : expf(-(i * i) / (2 * sigma * sigma));
		total += k[i + r];
	}
	for (int i = 0; i < 2 * r + 1; i++)
		k[i] /= total;
	*len = 2 * r + 1;
	return k;
}

static uint32_t convolve_at(const uint32_t *row, int w, int x, const float *k, int len)
{
	float r = 0, g = 0, b = 0;
	for (int i = 0; i < len; i++) {
		int sx = x - len / 2 + i;
		uint32_t c = row[sx < 0 ? 0 : sx >= w ? w - 1 : sx];
		r += RED(c) * k[i];
		g += GREEN(c) * k[i];
		b += BLUE(c) * k[i];
	}
	return PACK(row[x], clamp((int) (r + 0.5f)), clamp((int) (g + 0.5f)), clamp((int) (b + 0.5f)));
}

/*
 * Blurs each row and writes the picture transposed (in x,y to out y,x), so two calls blur both
 * ways. Pixels within rc of the centre stay sharp, then three rings of growing kernels (small,
 * medium, large) lead to the full kernel; rc < 0 blurs everything with the full kernel.
 */
static void convolve_transpose(const uint32_t *in, uint32_t *out, int w, int h, const float *k,
		int len, const float *const ring[3], const int ring_len[3], int rc)
{
	int rc1 = (int) (rc * 1.1), rc2 = (int) (rc * 1.2), rc3 = (int) (rc * 1.4);
	for (int y = 0; y < h; y++) {
		const uint32_t *row = in + (size_t) y * w;
		for (int x = 0; x < w; x++) {
			int d = rc < 0 ? 0 : centre_distance(x, y, w, h);
			uint32_t c;
			if (rc < 0)
				c = convolve_at(row, w, x, k, len);
			else if (d <= rc)
				c = row[x];
			else if (d <= rc1)
				c = convolve_at(row, w, x, ring[0], ring_len[0]);
			else if (d <= rc2)
				c = convolve_at(row, w, x, ring[1], ring_len[1]);
			else if (d <= rc3)
				c = convolve_at(row, w, x, ring[2], ring_len[2]);
			else
				c = convolve_at(row, w, x, k, len);
			out[(size_t) x * h + y] = c;
		}
	}
}

/* Gaussian blur of the given radius; rc as in convolve_transpose */
static int gaussian_blur(uint32_t *px, int w, int h, float radius, int rc, float scale)
{
	int len, ring_len[3];
	float *ring[3];
	float *k = gaussian_kernel(radius, &len);
	ring[0] = gaussian_kernel(1.0f * scale, &ring_len[0]);
	ring[1] = gaussian_kernel(2.0f * scale, &ring_len[1]);
	ring[2] = gaussian_kernel(4.0f * scale, &ring_len[2]);
	uint32_t *tmp = malloc((size_t) w * h * sizeof(uint32_t));
	int ret = PT_ERR_MEMORY;
	if (k != NULL && ring[0] != NULL && ring[1] != NULL && ring[2] != NULL && tmp != NULL) {
		convolve_transpose(px, tmp, w, h, k, len, (const float *const *) ring, ring_len, rc);
		convolve_transpose(tmp, px, h, w, k, len, (const float *const *) ring, ring_len, rc);
		ret = PT_OK;
	}
	free(k);
	free(ring[0]);
	free(ring[1]);
	free(ring[2]);
	free(tmp);
	return ret;
}

/* unsharp mask: orig + 1.5 * (orig - blurred) where the two differ */
static int sharpen_convolve(uint32_t *px, int w, int h, float scale)
{
	size_t n = (size_t) w * h;
	uint32_t *blur = malloc(n * sizeof(uint32_t));
	if (blur == NULL)
		return PT_ERR_MEMORY;
	memcpy(blur, px, n * sizeof(uint32_t));
	if (gaussian_blur(blur, w, h, 4.0f * scale, -1, scale) != PT_OK) {
		free(blur);
		return PT_ERR_MEMORY;
	}
	const float boost = 1 + 3 * 0.5f;
	for (size_t i = 0; i < n; i++) {
		int o[3] = { RED(px[i]), GREEN(px[i]), BLUE(px[i]) };
		int b[3] = { RED(blur[i]), GREEN(blur[i]), BLUE(blur[i]) };
		for (int j = 0; j < 3; j++)
			if (o[j] != b[j])
				o[j] = clamp((int) (boost * (o[j] - b[j]) + b[j]));
		px[i] = PACK(px[i], o[0], o[1], o[2]);
	}
	free(blur);
	return PT_OK;
}

/* box blur of each row, written transposed like convolve_transpose */
static void box_blur_transpose(const uint32_t *in, uint32_t *out, int w, int h, int radius)
{
	int n = 2 * radius + 1;
	for (int y = 0; y < h; y++) {
		const uint32_t *row = in + (size_t) y * w;
		int r = 0, g = 0, b = 0;
		for (int i = -radius; i <= radius; i++) {
			uint32_t c = row[i < 0 ? 0 : i >= w ? w - 1 : i];
			r += RED(c);
			g += GREEN(c);
			b += BLUE(c);
		}
		for (int x = 0; x < w; x++) {
			out[(size_t) x * h + y] = PACK(row[x], r / n, g / n, b / n);
			int add = x + radius + 1, drop = x - radius;
			uint32_t ca = row[add >= w ? w - 1 : add], cd = row[drop < 0 ? 0 : drop];
			r += RED(ca) - RED(cd);
			g += GREEN(ca) - GREEN(cd);
			b += BLUE(ca) - BLUE(cd);
		}
	}
}

/* two box passes each way: a soft, nearly Gaussian blur */
static int box_blur(uint32_t *px, int w, int h, int radius)
{
	uint32_t *tmp = malloc((size_t) w * h * sizeof(uint32_t));
	if (tmp == NULL)
		return PT_ERR_MEMORY;
	for (int pass = 0; pass < 2; pass++) {
		box_blur_transpose(px, tmp, w, h, radius);
		box_blur_transpose(tmp, px, h, w, radius);
	}
	free(tmp);
	return PT_OK;
}

/* ---- frames ---- */

enum frame_style {
	FRAME_WHITE_THIN, FRAME_WHITE_ROUND, FRAME_BLACK_ROUND, FRAME_FILM, FRAME_POLAROID,
	FRAME_GREY_LINES, FRAME_SOFT_BLACK
};

/*
 * Paints colour over everything outside the rounded rectangle whose edges lie left, top, right
 * and bottom pixels in from the picture's edges, with a soft pixels wide fade inward.
 */
static void paint_border(uint32_t *px, int w, int h, int left, int top, int right, int bottom,
		float radius, uint32_t colour, float soft)
{
	float mx = (left + w - right) / 2.0f, my = (top + h - bottom) / 2.0f;
	float hx = (w - right - left) / 2.0f - radius, hy = (h - bottom - top) / 2.0f - radius;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			/* signed distance from the rounded rectangle, negative inside */
			float dx = fabsf(x + 0.5f - mx) - hx, dy = fabsf(y + 0.5f - my) - hy;
			float ox = fmaxf(dx, 0), oy = fmaxf(dy, 0);
			float dist = sqrtf(ox * ox + oy * oy) + fminf(fmaxf(dx, dy), 0) - radius;
			float a = fminf(1, fmaxf(0, (dist + soft) / soft));
			if (a <= 0)
				continue;
			uint32_t *p = px + (size_t) y * w + x;
			*p = PACK(*p, (int) (RED(*p) * (1 - a) + RED(colour) * a + 0.5f),
					(int) (GREEN(*p) * (1 - a) + GREEN(colour) * a + 0.5f),
					(int) (BLUE(*p) * (1 - a) + BLUE(colour) * a + 0.5f));
		}
	}
}

/* lays the text picture over the bottom band, left aligned, through its alpha */
static int paint_text(uint32_t *px, int w, int h, int margin, int band,
		const uint32_t *text, int tw, int th)
{
	int dh = band * 3 / 5, dw = dh > 0 ? (int) ((int64_t) tw * dh / th) : 0;
	if (dw > w - 2 * margin) {
		dw = w - 2 * margin;
		dh = (int) ((int64_t) th * dw / tw);
	}
	if (dw <= 0 || dh <= 0)
		return PT_OK;
	uint32_t *scaled = pt_resample(text, tw, tw, th, dw, dh);
	if (scaled == NULL)
		return PT_ERR_MEMORY;
	int x0 = margin, y0 = h - band + (band - dh) / 2;
	for (int y = 0; y < dh; y++) {
		for (int x = 0; x < dw; x++) {
			uint32_t t = scaled[(size_t) y * dw + x];
			float a = (t >> 24) / 255.0f;
			uint32_t *p = px + (size_t) (y0 + y) * w + x0 + x;
			*p = PACK(*p, (int) (RED(*p) * (1 - a) + RED(t) * a + 0.5f),
					(int) (GREEN(*p) * (1 - a) + GREEN(t) * a + 0.5f),
					(int) (BLUE(*p) * (1 - a) + BLUE(t) * a + 0.5f));
		}
	}
	free(scaled);
	return PT_OK;
}

static int paint_frame(uint32_t *px, int w, int h, enum frame_style style,
		const uint32_t *text, int tw, int th)
{
	int m = w < h ? w : h;
	int b = m / 25 > 0 ? m / 25 : 1;
	switch (style) {
	case FRAME_WHITE_THIN:
		paint_border(px, w, h, m / 40 + 1, m / 40 + 1, m / 40 + 1, m / 40 + 1, 0, 0xffffffffu, 1);
		break;
	case FRAME_WHITE_ROUND:
		paint_border(px, w, h, b, b, b, b, m / 16, 0xffffffffu, 1);
		break;
	case FRAME_BLACK_ROUND:
		paint_border(px, w, h, b, b, b, b, m / 16, 0xff000000u, 1);
		break;
	case FRAME_POLAROID:
		paint_border(px, w, h, b, b, b, m / 6, 0, 0xfff4f1eau, 1);
		break;
	case FRAME_GREY_LINES:
		paint_border(px, w, h, b + m / 150 + 1, b + m / 150 + 1, b + m / 150 + 1, b + m / 150 + 1,
				0, 0xff303030u, 1);
		paint_border(px, w, h, b, b, b, b, 0, 0xff8c8c8cu, 1);
		break;
	case FRAME_SOFT_BLACK:
		paint_border(px, w, h, b, b, b, b, m / 10, 0xff000000u, b * 2);
		break;
	case FRAME_FILM:
		paint_border(px, w, h, b, b, b, b * 3, m / 80, 0xff141414u, 1);
		if (text != NULL && tw > 0 && th > 0)
			return paint_text(px, w, h, b, b * 3, text, tw, th);
		break;
	}
	return PT_OK;
}

/* ---- the effects ---- */

static const enum frame_style effect_frames[NUM_EFFECTS + 1] = {
	FRAME_WHITE_THIN,   /* 0, the original, has no frame */
	FRAME_SOFT_BLACK,   /* 1 lomo */
	FRAME_FILM,         /* 2 film */
	FRAME_WHITE_ROUND,  /* 3 nashville */
	FRAME_POLAROID,     /* 4 golden */
	FRAME_POLAROID,     /* 5 sepia */
	FRAME_BLACK_ROUND,  /* 6 toy camera */
	FRAME_WHITE_THIN,   /* 7 early bird */
	FRAME_WHITE_ROUND,  /* 8 x-pro */
	FRAME_WHITE_THIN,   /* 9 rouge */
	FRAME_GREY_LINES,   /* 10 black and white */
	FRAME_WHITE_THIN,   /* 11 faded */
	FRAME_POLAROID,     /* 12 antique */
	FRAME_WHITE_ROUND,  /* 13 dream */
	FRAME_BLACK_ROUND,  /* 14 tilt shift */
	FRAME_GREY_LINES,   /* 15 lily */
	FRAME_WHITE_THIN,   /* 16 light green */
	FRAME_GREY_LINES    /* 17 noir */
};

/*
 * Effect 1..17 on the pixels in place, then its frame when frame is non-zero; text is the
 * picture laid on the film frame (effect 2). Blur sizes grow with the picture, so a preview of
 * 800 pixels and the final picture look alike. Returns PT_OK or an error.
 */
int pt_apply_effect(uint32_t *px, int w, int h, int effect, int frame,
		const uint32_t *text, int tw, int th)
{
	if (px == NULL || w <= 0 || h <= 0)
		return PT_ERR_ARGS;
	if (effect < 1 || effect > NUM_EFFECTS)
		return PT_ERR_EFFECT;
	int n = w * h, ret = PT_OK;
	float scale = (w > h ? w : h) / 800.0f;
	if (scale < 0.25f)
		scale = 0.25f;
	switch (effect) {
	case 1: /* lomo */
		rgb_curves(px, n);
		darken_curve(px, w, h, 0.6f, 0.6f);
		unit_matrix(px, n, 1, 0, 1.1f, 0, 1.2f, 0);
		break;
	case 2: /* film */
		cross_process_curve(px, n);
		darken_corners(px, w, h, 0.3f, 0.5f);
		break;
	case 3: /* nashville */
		nashville_curve(px, n);
		unit_matrix(px, n, 1, 0, 1.1f, 0, 1.2f, 0);
		break;
	case 4: /* golden */
		golden_curve(px, n);
		break;
	case 5: /* sepia */
		cross_process_curve(px, n);
		darken_curve(px, w, h, 0.7f, 0.7f);
		saturation_matrix(px, n, 0.213f, 0.715f, 0.072f, 0.5f, 0);
		unit_matrix(px, n, 1, 50, 0.85f, 30, 0.75f, 20);
		break;
	case 6: /* toy camera */
		holga_curve_darken_corners(px, w, h);
		break;
	case 7: /* early bird */
		cross_process_curve(px, n);
		dec_contrast_curve(px, n, 0);
		set_saturation(px, n, 0.5f);
		darken_corners(px, w, h, 0.9f, 0.8f);
		break;
	case 8: /* x-pro */
		cross_process_curve(px, n);
		nashville_curve(px, n);
		darken_corners(px, w, h, 0.6f, 0.5f);
		break;
	case 9: /* rouge */
		red_nashville_curve(px, n);
		break;
	case 10: /* black and white */
		darken_corners(px, w, h, 0.8f, 0.7f);
		set_saturation(px, n, 0);
		break;
	case 11: /* faded */
		cross_process_curve_twiked(px, n);
		dec_contrast_curve(px, n, 0);
		set_saturation(px, n, 0.7f);
		darken_corners(px, w, h, 0.6f, 0.7f);
		break;
	case 12: /* antique */
		hsb_adjust(px, n, -0.5f, -0.3f, 0.1f);
		darken_corners(px, w, h, 0.6f, 0.7f);
		break;
	case 13: /* dream */
		ret = box_blur(px, w, h, (int) (10 * scale + 0.5f));
		curve_for_blur(px, n);
		break;
	case 14: /* tilt shift: sharp centre, blur growing outward */
		curve_for_blur(px, n);
		ret = gaussian_blur(px, w, h, 10 * scale, (int) (0.5f * 0.5f * w), scale);
		break;
	case 15: /* lily */
		light_shadow_yellow(px, n);
		ret = sharpen_convolve(px, w, h, scale);
		break;
	case 16: /* light green */
		green_nashville_curve(px, n);
		darken_corners(px, w, h, 0.6f, 0.7f);
		break;
	case 17: { /* noir: contrast 0.1, no colour, 1.2 gain */
		float contrast = 1.1f, gain = 1.2f;
		float offset = (-0.5f * contrast + 0.5f) * 255 * gain;
		cross_process_curve(px, n);
		saturation_matrix(px, n, 0.213f * contrast * gain, 0.715f * contrast * gain,
				0.072f * contrast * gain, 0, (int) offset);
		break;
	}
	}
	if (ret == PT_OK && frame)
		ret = paint_frame(px, w, h, effect_frames[effect], text, tw, th);
	return ret;
}
