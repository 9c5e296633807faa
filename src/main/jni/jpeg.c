/*
 * JPEG file reading and writing through libjpeg. Errors come back as return values: the
 * library's own error exit would end the whole process.
 */
#include <stdio.h>
#include <stdlib.h>
#include <setjmp.h>
#include <jpeglib.h>

#include "pictwitter.h"

struct pt_jpeg_error {
	struct jpeg_error_mgr mgr;
	jmp_buf jump;
};

static void pt_jpeg_error_exit(j_common_ptr cinfo)
{
	struct pt_jpeg_error *err = (struct pt_jpeg_error *) cinfo->err;
	(*cinfo->err->output_message)(cinfo);
	longjmp(err->jump, 1);
}

int pt_jpeg_size(const char *path, int *w, int *h)
{
	struct jpeg_decompress_struct cinfo;
	struct pt_jpeg_error err;
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return PT_ERR_DECODE;
	cinfo.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = pt_jpeg_error_exit;
	if (setjmp(err.jump)) {
		jpeg_destroy_decompress(&cinfo);
		fclose(f);
		return PT_ERR_DECODE;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_stdio_src(&cinfo, f);
	jpeg_read_header(&cinfo, TRUE);
	*w = cinfo.image_width;
	*h = cinfo.image_height;
	jpeg_destroy_decompress(&cinfo);
	fclose(f);
	return PT_OK;
}

/*
 * Decodes the file at 1/scale_denom of its size (1, 2, 4 or 8: libjpeg scales while it
 * decodes). Returns malloc'ed opaque ARGB pixels and their size, or NULL.
 */
uint32_t *pt_jpeg_decode(const char *path, int scale_denom, int *w, int *h)
{
	struct jpeg_decompress_struct cinfo;
	struct pt_jpeg_error err;
	uint32_t *volatile px = NULL;
	JSAMPROW volatile row = NULL;
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	cinfo.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = pt_jpeg_error_exit;
	if (setjmp(err.jump)) {
		jpeg_destroy_decompress(&cinfo);
		fclose(f);
		free(px);
		free(row);
		return NULL;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_stdio_src(&cinfo, f);
	jpeg_read_header(&cinfo, TRUE);
	/* CMYK pictures have no conversion to RGB in libjpeg */
	if (cinfo.jpeg_color_space == JCS_CMYK || cinfo.jpeg_color_space == JCS_YCCK) {
		jpeg_destroy_decompress(&cinfo);
		fclose(f);
		return NULL;
	}
	cinfo.out_color_space = JCS_RGB;
	cinfo.scale_num = 1;
	cinfo.scale_denom = scale_denom;
	jpeg_start_decompress(&cinfo);

	int ow = cinfo.output_width, oh = cinfo.output_height;
	px = malloc((size_t) ow * oh * sizeof(uint32_t));
	row = malloc((size_t) ow * 3);
	if (px == NULL || row == NULL) {
		jpeg_destroy_decompress(&cinfo);
		fclose(f);
		free(px);
		free(row);
		return NULL;
	}
	while (cinfo.output_scanline < cinfo.output_height) {
		uint32_t *out = px + (size_t) cinfo.output_scanline * ow;
		JSAMPROW rows[1] = { row };
		jpeg_read_scanlines(&cinfo, rows, 1);
		for (int x = 0; x < ow; x++)
			out[x] = 0xff000000u | (row[3 * x] << 16) | (row[3 * x + 1] << 8) | row[3 * x + 2];
	}
	jpeg_finish_decompress(&cinfo);
	jpeg_destroy_decompress(&cinfo);
	fclose(f);
	free(row);
	*w = ow;
	*h = oh;
	return px;
}

int pt_jpeg_encode(const char *path, const uint32_t *px, int w, int h, int quality)
{
	struct jpeg_compress_struct cinfo;
	struct pt_jpeg_error err;
	JSAMPROW volatile row = NULL;
	FILE *f = fopen(path, "wb");
	if (f == NULL)
		return PT_ERR_ENCODE;
	cinfo.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = pt_jpeg_error_exit;
	if (setjmp(err.jump)) {
		jpeg_destroy_compress(&cinfo);
		fclose(f);
		free(row);
		remove(path);
		return PT_ERR_ENCODE;
	}
	jpeg_create_compress(&cinfo);
	jpeg_stdio_dest(&cinfo, f);
	cinfo.image_width = w;
	cinfo.image_height = h;
	cinfo.input_components = 3;
	cinfo.in_color_space = JCS_RGB;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, quality, TRUE);
	jpeg_start_compress(&cinfo, TRUE);
	row = malloc((size_t) w * 3);
	if (row == NULL)
		longjmp(err.jump, 1);
	while (cinfo.next_scanline < cinfo.image_height) {
		const uint32_t *in = px + (size_t) cinfo.next_scanline * w;
		JSAMPROW rows[1] = { row };
		for (int x = 0; x < w; x++) {
			row[3 * x] = (in[x] >> 16) & 0xff;
			row[3 * x + 1] = (in[x] >> 8) & 0xff;
			row[3 * x + 2] = in[x] & 0xff;
		}
		jpeg_write_scanlines(&cinfo, rows, 1);
	}
	jpeg_finish_compress(&cinfo);
	jpeg_destroy_compress(&cinfo);
	free(row);
	if (fclose(f) != 0) {
		remove(path);
		return PT_ERR_ENCODE;
	}
	return PT_OK;
}
