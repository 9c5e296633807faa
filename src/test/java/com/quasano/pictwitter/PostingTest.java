package com.quasano.pictwitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Spanned;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.pictwitter.location.PlaceSelectionPage;
import com.quasano.pictwitter.util.ClickSpan;
import com.quasano.pictwitter.util.HttpUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Store;

public class PostingTest extends StandInTest {

	/** The posting page for a finished picture, as ApplyEffects leaves it, with ann logged on. */
	private PicPostingPage page(Intent intent) throws Exception {
		File f = File.createTempFile("pic", ".jpg");
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", f);
		ApplyEffects.resultImageUri = Uri.fromFile(f);
		if (server.store.users.isEmpty())
			logOn(user("ann@example.com", "ann", "secret"));
		return Robolectric.buildActivity(PicPostingPage.class, intent).setup().get();
	}

	private static void type(PicPostingPage p, int id, String text) {
		((EditText) p.findViewById(id)).setText(text);
	}

	private static void post(PicPostingPage p) {
		p.findViewById(R.id.pic_title_input).requestFocus();
		p.findViewById(R.id.nextBt).performClick();
		idle();
	}

	private Store.Pic last() {
		Store.Pic last = null;
		for (Store.Pic p : server.store.pics.values())
			last = p;
		return last;
	}

	@Test
	public void postWithTitleUploadsThePictureAndHeadsTheStream() throws Exception {
		logOn(user("ann@example.com", "ann", "secret"));
		Robolectric.buildActivity(PicStream.class).setup();
		idle();
		PicPostingPage p = page(new Intent().putExtra("effecttype", 3));
		type(p, R.id.pic_title_input, "x".repeat(141));
		assertEquals("141/140", ((TextView) p.findViewById(R.id.pic_title_charcnt)).getText().toString());
		post(p);
		assertTrue(server.store.pics.isEmpty());
		type(p, R.id.pic_title_input, "sunset #sea");
		post(p);
		Store.Pic pic = last();
		assertEquals("sunset #sea", pic.title);
		assertEquals(3, (int) server.store.picEffects.get(pic.id));
		byte[] sent = Files.readAllBytes(new File(ApplyEffects.resultImageUri.getPath()).toPath());
		assertArrayEquals(sent, HttpUtils.getBytesFromUrl(pic.url));
		assertEquals(context().getString(R.string.uploading_done), lastToast());
		assertEquals(pic.id, PicStream.itemList.get(0).getPicID());
		assertTrue(p.isFinishing());
	}
}
