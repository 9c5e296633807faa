/*
 * Robolectric tests of the picture pipeline. They cover effects, frame, rotation, flip, crop and
 * save in ApplyEffects, handing the result to PicPostingPage, capture in CameraView, and the
 * avatar's route through crop and effects to the server. They also cover error handling, and two
 * filters and the crop view's scaling on their own. Native graphics mode gives bitmaps real
 * pixels, so colours are checked at chosen points of a two-colour picture. Effects render off the
 * main thread, so await pumps the main looper until a new bitmap is shown; ApplyEffects' static
 * fields are set before and read after each screen runs.
 */
package com.quasano.pictwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.Gallery;
import android.widget.ImageView;

import com.quasano.pictwitter.picprocessing.CameraUtils;
import com.quasano.pictwitter.picprocessing.ConvolveFilter;
import com.quasano.pictwitter.picprocessing.ImageCropView;
import com.quasano.pictwitter.picprocessing.PicProcessing;
import com.quasano.pictwitter.settings.InfoSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import standin.Store;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest extends StandInTest {

	/** A 400x300 JPEG: red left half, blue right half, a white square at the top left. */
	private static File picture() throws Exception {
		BufferedImage im = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				im.setRGB(x, y, x < 40 && y < 40 ? 0xffffff : x < 200 ? 0xc03020 : 0x2040c0);
		File f = File.createTempFile("pic", ".jpg");
		ImageIO.write(im, "jpg", f);
		return f;
	}

	/** Runs the main looper until the effect thread's result is in. */
	private static void await(BooleanSupplier done) throws Exception {
		// Runs at most 500 rounds of 10 ms, about five seconds, before the final assertion fails
		// the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Bitmap shown(Activity a) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.image_to_process)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** ApplyEffects on a picture chosen from the gallery, the chosen effect rendered. */
	private static ApplyEffects open(File pic) throws Exception {
		// The static source flag is set before the activity is built, so that setup already sees
		// it.
		ApplyEffects.PicFromWhere = ApplyEffects.PIC_FROM_GALLERY;
		ApplyEffects a = Robolectric.buildActivity(ApplyEffects.class,
				new Intent().putExtra("uri", Uri.fromFile(pic))).setup().get();
		// Done when the kept effect is 0, the unchanged picture, or when the shown bitmap is no
		// longer mBitmap, meaning the kept effect has been rendered.
		await(() -> new CameraUtils(a).getEffectSelected() == 0 || shown(a) != ApplyEffects.mBitmap);
		return a;
	}

	private static ApplyEffects choose(ApplyEffects a, int effect) throws Exception {
		Bitmap before = shown(a);
		((Gallery) a.findViewById(R.id.effects_list)).performItemClick(null, effect, effect);
		// A click counts as done only once a different bitmap object is shown.
		await(() -> shown(a) != null && shown(a) != before);
		return a;
	}

	private static boolean isGrey(int c) {
		return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
	}

	private static BufferedImage result(Activity a) throws Exception {
		return ImageIO.read(new File(CameraUtils.getRealPathFromURI(ApplyEffects.resultImageUri, a)));
	}

	@Test
	public void chosenEffectChangesThePixelsAndIsKept() throws Exception {
		File pic = picture();
		ApplyEffects a = open(pic);
		// 18 effects are on offer, and the right half, blue at (300,150), starts out coloured.
		assertEquals(18, ((Gallery) a.findViewById(R.id.effects_list)).getAdapter().getCount());
		assertTrue(!isGrey(shown(a).getPixel(300, 150)));
		choose(a, 10);  // black and white, with its frame
		assertTrue(isGrey(shown(a).getPixel(300, 150)));
		// x = 1 lies on the frame, so toggling the frame must change that pixel.
		int framed = shown(a).getPixel(1, 150);
		Bitmap before = shown(a);
		a.findViewById(R.id.frame_bt).performClick();
		await(() -> shown(a) != null && shown(a) != before);
		assertNotEquals(framed, shown(a).getPixel(1, 150));
		a.findViewById(R.id.rotate_bt).performClick();
		// Turning the 400x300 picture makes it 300 wide; flipping then moves (10,20) to (300-1-10,
		// 20) = (289,20).
		assertEquals(300, shown(a).getWidth());
		Bitmap turned = shown(a).copy(Bitmap.Config.ARGB_8888, false);
		a.findViewById(R.id.flip_bt).performClick();
		assertEquals(turned.getPixel(10, 20), shown(a).getPixel(289, 20));
		a.finish();

		// Reopening the same file shows it in black and white again, so the chosen effect is kept
		// between screens.
		Bitmap again = shown(open(pic));
		assertTrue(isGrey(again.getPixel(300, 150)));
	}

	@Test
	public void cropGivesTheBaseImageAndTheFinalPicture() throws Exception {
		ApplyEffects a = open(picture());
		a.findViewById(R.id.crop_bt).performClick();
		// The crop screen is run by hand with the intent ApplyEffects asked for, and its OK is fed
		// back.
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		ImageCropView cv = Robolectric.buildActivity(ImageCropView.class, crop).setup().get();
		cv.findViewById(R.id.nextBt).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cv).getResultCode());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		Rect area = ImageCropView.cropAreaOriFile;
		// The shown picture, and later the saved file, both take the size of
		// ImageCropView.cropAreaOriFile.
		assertEquals(area.width(), shown(a).getWidth());
		assertEquals(area.height(), shown(a).getHeight());
		a.findViewById(R.id.nextBt).performClick();
		BufferedImage saved = result(a);
		assertEquals(area.width(), saved.getWidth());
		assertEquals(area.height(), saved.getHeight());
	}

	@Test
	public void nextSavesTheEffectTurnAndFlipAndOpensThePosting() throws Exception {
		ApplyEffects a = choose(open(picture()), 9);  // rouge, thin white frame
		a.findViewById(R.id.rotate_bt).performClick();
		a.findViewById(R.id.flip_bt).performClick();
		a.findViewById(R.id.nextBt).performClick();
		BufferedImage saved = result(a);  // turned and flipped: the top half was the left, red
		assertEquals(300, saved.getWidth());
		assertEquals(400, saved.getHeight());
		assertTrue(Color.red(saved.getRGB(150, 100)) > Color.blue(saved.getRGB(150, 100)));
		assertTrue(Color.blue(saved.getRGB(150, 300)) > Color.red(saved.getRGB(150, 300)));
		assertTrue(Color.green(saved.getRGB(20, 20)) > 150);  // the top-left square stays there
		assertTrue(Color.red(saved.getRGB(150, 1)) > 220 && Color.blue(saved.getRGB(150, 1)) > 220);  // frame
		// Next opens PicPostingPage for a result, and that page previews the very same
		// resultBitmap object.
		Intent posting = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PicPostingPage.class.getName(), posting.getComponent().getClassName());
		PicPostingPage p = Robolectric.buildActivity(PicPostingPage.class, posting).setup().get();
		assertEquals(ApplyEffects.resultBitmap,
				((BitmapDrawable) ((ImageView) p.findViewById(R.id.preview_thumb)).getDrawable()).getBitmap());
	}

	/** The host's camera: its shutter gives the JPEG in jpeg. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Set by the test before the shutter is pressed, and shared by every shadowed Camera.
		 */
		static byte[] jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback pic) {
			// Only the JPEG callback is called, directly, so the capture completes within the
			// click.
			pic.onPictureTaken(jpeg, null);
		}
	}

	@Test
	@Config(shadows = PictureCamera.class)
	public void cameraShutterSendsThePictureToApplyEffects() throws Exception {
		logOn(user("ann@example.com", "ann", "secret"));
		Camera.CameraInfo back = new Camera.CameraInfo();
		// A back camera mounted at 90 degrees; the test expects this as the saved file's EXIF
		// orientation, and ApplyEffects to load the 400x300 picture turned to 300x400.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		PictureCamera.jpeg = Files.readAllBytes(picture().toPath());
		CameraView c = Robolectric.buildActivity(CameraView.class).setup().get();
		c.findViewById(R.id.shutter).performClick();
		Intent effects = shadowOf(c).getNextStartedActivityForResult().intent;
		Uri taken = effects.getParcelableExtra("uri");
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
				new ExifInterface(taken.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		ApplyEffects a = Robolectric.buildActivity(ApplyEffects.class, effects).setup().get();
		assertEquals(300, ApplyEffects.mBitmap.getWidth());
		assertEquals(400, ApplyEffects.mBitmap.getHeight());
	}

	@Test
	public void avatarGoesThroughCropAndEffectsToTheServer() throws Exception {
		Store.User ann = user("ann@example.com", "ann", "secret");
		logOn(ann);
		InfoSettings s = Robolectric.buildActivity(InfoSettings.class).setup().get();
		// The avatar click and the first dialog item ask for a picture. The pick goes to crop,
		// crop's OK goes to effects, and the effects result code goes back to InfoSettings; idle()
		// lets the upload finish.
		s.findViewById(R.id.setting_profile_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		Intent crop = shadowOf(s).getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(ImageCropView.class, crop).setup().get().findViewById(R.id.nextBt).performClick();
		shadowOf(s).receiveResult(crop, Activity.RESULT_OK, null);
		Intent effects = shadowOf(s).getNextStartedActivityForResult().intent;
		ApplyEffects a = choose(Robolectric.buildActivity(ApplyEffects.class, effects).setup().get(), 10);
		a.findViewById(R.id.nextBt).performClick();
		shadowOf(s).receiveResult(effects, shadowOf(a).getResultCode(), null);
		idle();
		// The avatar is fetched from the address the server stored for ann.
		BufferedImage head = ImageIO.read(new java.net.URL(ann.head));
		assertEquals(400, head.getWidth());
		int c = head.getRGB(200, 200);  // the picture's red, in black and white
		assertTrue(isGrey(c) && Color.red(c) > 30);
	}

	@Test
	public void unreadablePictureOrMissingCameraIsToldAndClosed() throws Exception {
		File broken = File.createTempFile("broken", ".jpg");
		// A short file that cannot be decoded as a picture.
		Files.write(broken.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2 });
		ApplyEffects a = open(broken);
		// A decoding failure is toasted and closes ApplyEffects; a missing camera does the same
		// for CameraView.
		assertEquals(context().getString(R.string.failed_decoding_image), lastToast());
		assertTrue(a.isFinishing());
		CameraView c = Robolectric.buildActivity(CameraView.class).setup().get();  // the host has no camera
		assertEquals(context().getString(R.string.mytubo_camera_failed), lastToast());
		assertTrue(c.isFinishing());
	}

	@Test
	public void blurTakesNoColourFromTheOppositeEdge() throws Exception {
		// An 8x4 grey bitmap with a white right column: a blur that wrapped round would carry
		// white into column 0.
		Bitmap bm = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff808080);
		for (int y = 0; y < 4; y++)
			bm.setPixel(7, y, Color.WHITE);  // only the right edge is white
		Bitmap sharpened = ConvolveFilter.sharpenConvolve(bm);  // an unsharp mask over a blur
		for (int y = 0; y < 4; y++)
			assertEquals(0xff808080, sharpened.getPixel(0, y));  // its blur sees only grey
		// Next to the white edge, the sharpening does show.
		assertNotEquals(0xff808080, sharpened.getPixel(5, 1));
	}

	@Test
	public void portraitVignetteDarkensEachCornerAlike() throws Exception {
		// A bitmap taller than it is wide, in one grey: the output must be symmetric about both
		// centre lines, so all four corners darken alike.
		int w = 40, h = 60;
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff808080);
		Bitmap out = PicProcessing.xProPlusNashvilleFilter2(bm);
		int centre = out.getPixel(w / 2, h / 2);
		assertEquals(centre, out.getPixel(w / 2, 20));  // within the unchanged disc
		// A corner ends up darker than the centre.
		assertTrue(Color.green(out.getPixel(0, h - 1)) < Color.green(centre));
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				assertEquals(out.getPixel(x, y), out.getPixel(w - 1 - x, y));
				assertEquals(out.getPixel(x, y), out.getPixel(x, h - 1 - y));
			}
	}

	@Test
	public void portraitPictureFitsTheCropScreen() throws Exception {
		// A blank picture twice as tall as it is wide.
		BufferedImage im = new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB);
		File f = File.createTempFile("tall", ".jpg");
		ImageIO.write(im, "jpg", f);
		ImageCropView cv = Robolectric.buildActivity(ImageCropView.class,
				new Intent().putExtra("ImageUri", Uri.fromFile(f))).setup().get();
		float[] m = new float[9];
		((ImageView) cv.findViewById(R.id.imageview)).getImageMatrix().getValues(m);
		// The image matrix's vertical scale times the bitmap height is the height shown, which
		// must equal the display height.
		int shownHeight = Math.round(m[Matrix.MSCALE_Y] * cv.originalBitmap.getHeight());
		assertEquals(cv.getWindowManager().getDefaultDisplay().getHeight(), shownHeight);
	}
}
