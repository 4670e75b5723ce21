package com.mivavan.graphics.image.composite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompositeTest {

	private static Bitmap bitmap(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** Composes a 1x1 src over a 1x1 dst and returns the result. */
	private static int compose(int id, float alpha, int src, int dst) {
		Bitmap d = bitmap(1, 1, dst);
		CompositeFactory.getInstance(id, alpha).createContext().compose(0, 0, bitmap(1, 1, src), d);
		return d.getPixel(0, 0);
	}

	/** Channels may differ by 1: HSV round trips round. */
	private static void assertColor(String msg, int expected, int actual) {
		int[] shifts = { 24, 16, 8, 0 };
		for (int s : shifts) {
			int e = (expected >>> s) & 0xff, a = (actual >>> s) & 0xff;
			if (Math.abs(e - a) > 1) {
				assertEquals(msg, Integer.toHexString(expected), Integer.toHexString(actual));
			}
		}
	}

	@Test
	public void modesBlendKnownPixels() {
		// s = (51, 204, 153) = (.2, .8, .6), HSV (160, .75, .8);
		// d = (153, 102, 255) = (.6, .4, 1), HSV (260, .6, 1)
		int s = Color.rgb(51, 204, 153), d = Color.rgb(153, 102, 255);
		int[][] table = {
				{ 0, 204, 255, 255 }, // add
				{ 1, 102, 153, 204 }, // average
				{ 2, 0, 128, 153 }, // burn: 1 - (1 - s) / d
				{ 3, 64, 255, 191 }, // color: hue and saturation of s
				{ 4, 0, 64, 255 }, // color burn: 1 - (1 - d) / s
				{ 5, 191, 255, 255 }, // color dodge: d / (1 - s)
				{ 6, 51, 102, 153 }, // darken
				{ 7, 102, 102, 102 }, // difference
				{ 8, 127, 255, 255 }, // dodge: s / (1 - d)
				{ 9, 143, 143, 102 }, // exclusion
				{ 10, 61, 194, 255 }, // hard light
				{ 11, 102, 255, 204 }, // hue of s
				{ 12, 153, 204, 255 }, // lighten
				{ 13, 30, 81, 153 }, // multiply
				{ 14, 204, 204, 102 }, // negation
				{ 15, 92, 163, 255 }, // overlay
				{ 16, 102, 153, 255 }, // pin light
				{ 17, 128, 64, 255 }, // saturation of s
				{ 18, 174, 225, 255 }, // screen
				{ 19, 116, 138, 255 }, // soft light
				{ 20, 102, 0, 102 }, // subtract
				{ 21, 122, 82, 204 }, // value of s
				{ 22, 51, 204, 153 }, // normal
				{ 23, 255, 255, 255 }, // erase
		};
		for (int[] row : table) {
			assertColor("mode " + row[0], Color.rgb(row[1], row[2], row[3]),
					compose(row[0], 1f, s, d));
		}
	}

	@Test
	public void srcAlphaTimesCompositeAlphaWeightsTheBlend() {
		// black at alpha 128, composite alpha 0.5: a quarter of the way from white to black
		assertColor("weighted", Color.rgb(191, 191, 191), compose(22, 0.5f, 0x80000000, Color.WHITE));
		assertColor("clear src", Color.BLUE, compose(22, 1f, Color.TRANSPARENT, Color.BLUE));
		assertColor("zero alpha", Color.BLUE, compose(13, 0f, Color.BLACK, Color.BLUE));
		// erase turns even a transparent pixel opaque white, half way at alpha 0.5
		assertColor("erase", Color.WHITE, compose(23, 1f, Color.BLACK, Color.TRANSPARENT));
		assertColor("half erase", Color.rgb(128, 128, 128), compose(23, 0.5f, Color.RED, Color.BLACK));
	}

	@Test
	public void srcIsCentredAndClippedToDst() {
		Bitmap src = bitmap(3, 3, Color.TRANSPARENT);
		src.setPixel(0, 0, Color.BLACK);
		src.setPixel(2, 2, Color.BLACK);
		Bitmap dst = bitmap(4, 4, Color.WHITE);
		Composite.Context c = CompositeFactory.getInstance(22, 1f).createContext();
		c.compose(0, 0, src, dst); // src (2,2) lands on (1,1), src (0,0) falls off
		c.compose(3, 3, src, dst); // src (0,0) lands on (2,2), src (2,2) falls off
		c.compose(-5, 9, src, dst); // wholly outside
		int[] pix = new int[16];
		dst.getPixels(pix, 0, 4, 0, 0, 4, 4);
		for (int i = 0; i < 16; i++) {
			assertEquals("pixel " + i, i == 5 || i == 10 ? Color.BLACK : Color.WHITE, pix[i]);
		}
	}

	@Test
	public void unknownIdGivesNull() {
		assertNull(CompositeFactory.getInstance(-1, 1f));
		assertNull(CompositeFactory.getInstance(24, 1f));
	}
}
