/*
 * Round-trips data through ImageUtils. One test covers the two pairs of pixel readers and writers,
 * plus filling an array with one colour. The other covers building a file name, saving a bitmap as
 * JPEG and reading it back as a mutable bitmap. Each check compares what comes back with what went
 * in.
 */
package com.cs.findinganonymous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cs.findinganonymous.util.ImageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static int[] pixels(Bitmap bmp) {
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return pixels;
	}

	@Test
	public void pixelHelpersGiveBackWhatTheyWereGiven() {
		// These are eight opaque colours for a 4x2 bitmap, all distinct so that any reordering
		// would show.
		int[] colors = {0xFF112233, 0xFF445566, 0xFF778899, 0xFFAABBCC, 0xFFDDEEFF, 0xFF000000,
				0xFFFFFFFF, 0xFF123456};
		Bitmap bmp = Bitmap.createBitmap(colors, 4, 2, Bitmap.Config.ARGB_8888);

		byte[] bytes2 = ImageUtils.readPixels2(bmp);
		// 0x11 is the red of the first pixel, 0xFF112233, so readPixels2 puts that red at index 1.
		assertEquals(0x11, bytes2[1]);
		Bitmap copy = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		ImageUtils.putPixels2(copy, bytes2);
		// The bytes from readPixels2 give every colour back exactly, with alpha.
		assertArrayEquals(colors, pixels(copy));

		copy = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		// This pair is checked only as a round trip, without looking at its middle form.
		ImageUtils.putPixels(copy, ImageUtils.readPixels(bmp));
		assertArrayEquals(colors, pixels(copy));

		int[] filled = new int[3];
		ImageUtils.fillPixels(filled, Color.GREEN);
		assertArrayEquals(new int[] {Color.GREEN, Color.GREEN, Color.GREEN}, filled);
	}

	@Test
	public void savedJpegIsReadBackMutable() throws Exception {
		assertTrue(ImageUtils.buildFileName().matches("\\d{8}_\\d{6}\\.jpg"));
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		// The file is written in the rule's temporary folder, which is deleted after the test.
		String filename = new File(folder.getRoot(), ImageUtils.buildFileName()).getPath();

		File saved = ImageUtils.saveBitmap(bmp, filename);
		byte[] head = java.nio.file.Files.readAllBytes(saved.toPath());
		// Every JPEG file begins with the bytes FF D8.
		assertEquals((byte) 0xFF, head[0]);
		assertEquals((byte) 0xD8, head[1]);

		Bitmap read = ImageUtils.getMutableBitmap(filename);
		assertTrue(read.isMutable());
		assertEquals(40, read.getWidth());
		assertEquals(30, read.getHeight());
		// The check is loose because JPEG is lossy and the read-back blue is not exactly 255.
		assertTrue(Color.blue(read.getPixel(20, 15)) > 200);
	}
}
