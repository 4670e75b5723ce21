package com.mivavan.graphics.image.composite;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One blend mode with an opacity; the ids are CompositeFactory's. Channels run 0..255, s from the
 * source, d from the destination. Burn and dodge are color burn and color dodge with the two
 * layers' roles swapped; hue, saturation, color and value work in HSV.
 */
public class Composite {
	private final int mMode;
	private final float mAlpha;

	Composite(int mode, float alpha) {
		mMode = mode;
		mAlpha = alpha;
	}

	public Context createContext() {
		return this::compose;
	}

	public interface Context {
		void compose(int x, int y, Bitmap src, Bitmap dst);
	}

	/**
	 * Lays src centred on (x, y) over dst; the part outside dst is dropped.
	 */
	private void compose(int x, int y, Bitmap src, Bitmap dst) {
		int left = x - src.getWidth() / 2;
		int top = y - src.getHeight() / 2;
		int x0 = Math.max(0, left);
		int y0 = Math.max(0, top);
		int w = Math.min(dst.getWidth(), left + src.getWidth()) - x0;
		int h = Math.min(dst.getHeight(), top + src.getHeight()) - y0;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] s = new int[w * h];
		int[] d = new int[w * h];
		src.getPixels(s, 0, w, x0 - left, y0 - top, w, h);
		dst.getPixels(d, 0, w, x0, y0, w, h);
		for (int i = 0; i < s.length; i++) {
			d[i] = mix(s[i], d[i], Color.alpha(s[i]) / 255f * mAlpha);
		}
		dst.setPixels(d, 0, w, x0, y0, w, h);
	}

	/** Moves d toward blend(s, d) by a; the alpha moves toward opaque. */
	private int mix(int s, int d, float a) {
		int b = mMode == 23 ? Color.WHITE : blend(s, d);
		return Color.argb(lerp(Color.alpha(d), 255, a), lerp(Color.red(d), Color.red(b), a),
				lerp(Color.green(d), Color.green(b), a), lerp(Color.blue(d), Color.blue(b), a));
	}

	private static int lerp(int from, int to, float a) {
		return Math.round(from + (to - from) * a);
	}

	private int blend(int s, int d) {
		if (mMode == 3 || mMode == 11 || mMode == 17 || mMode == 21) {
			float[] hs = new float[3];
			float[] hd = new float[3];
			Color.colorToHSV(s, hs);
			Color.colorToHSV(d, hd);
			if (mMode == 3 || mMode == 11) {
				hd[0] = hs[0];
			}
			if (mMode == 3 || mMode == 17) {
				hd[1] = hs[1];
			}
			if (mMode == 21) {
				hd[2] = hs[2];
			}
			return Color.HSVToColor(hd);
		}
		return Color.rgb(channel(Color.red(s), Color.red(d)),
				channel(Color.green(s), Color.green(d)),
				channel(Color.blue(s), Color.blue(d)));
	}

	private int channel(int s, int d) {
		switch (mMode) {
		case 0: // add
			return Math.min(255, s + d);
		case 1: // average
			return (s + d) / 2;
		case 2: // burn
			return d == 0 ? 0 : Math.max(0, 255 - (255 - s) * 255 / d);
		case 4: // color burn
			return s == 0 ? 0 : Math.max(0, 255 - (255 - d) * 255 / s);
		case 5: // color dodge
			return s == 255 ? 255 : Math.min(255, d * 255 / (255 - s));
		case 6: // darken
			return Math.min(s, d);
		case 7: // difference
			return Math.abs(s - d);
		case 8: // dodge
			return d == 255 ? 255 : Math.min(255, s * 255 / (255 - d));
		case 9: // exclusion
			return s + d - 2 * s * d / 255;
		case 10: // hard light
			return s < 128 ? 2 * s * d / 255 : 255 - 2 * (255 - s) * (255 - d) / 255;
		case 12: // lighten
			return Math.max(s, d);
		case 13: // multiply
			return s * d / 255;
		case 14: // negation
			return 255 - Math.abs(255 - s - d);
		case 15: // overlay
			return d < 128 ? 2 * s * d / 255 : 255 - 2 * (255 - s) * (255 - d) / 255;
		case 16: // pin light
			return s < 128 ? Math.min(d, 2 * s) : Math.max(d, 2 * s - 255);
		case 18: // screen
			return 255 - (255 - s) * (255 - d) / 255;
		case 19: // soft light: (1 - 2s)d^2 + 2sd on 0..1
			return ((255 - 2 * s) * d * d / 255 + 2 * s * d) / 255;
		case 20: // subtract
			return Math.max(0, d - s);
		default: // 22 normal
			return s;
		}
	}
}
