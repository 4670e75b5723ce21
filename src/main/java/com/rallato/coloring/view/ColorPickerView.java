/*
 * Keeps the colour as HSV floats plus an int alpha and draws from them: a saturation-value square,
 * a hue strip mBar wide on the right and an optional alpha strip along the bottom. A touch down
 * picks which of the three the gesture drives; later moves keep changing that one even outside it.
 * Each change redraws and passes getColor to the listener.
 */
package com.rallato.coloring.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A square for saturation (left to right) and value (top to bottom), a hue bar on the right and,
 * while its slider is visible, an alpha bar at the bottom. Each is set by touch.
 */
public class ColorPickerView extends View {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private float[] mHsv = { 0f, 0f, 1f };
	private int mAlpha = 0xff;
	private boolean mAlphaVisible = false;
	/**
	 * Strip thickness: 30 dp in pixels, e.g. 60 px at density 2.
	 */
	private int mBar;
	/** 0 the square, 1 the hue bar, 2 the alpha bar: where the touch went down. */
	private int mTracking;
	private Paint mPaint = new Paint();
	private OnColorChangedListener mListener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBar = (int) (30 * getResources().getDisplayMetrics().density);
	}

	public int getColor() {
		return Color.HSVToColor(mAlpha, mHsv);
	}

	public void setColor(int color) {
		Color.colorToHSV(color, mHsv);
		mAlpha = Color.alpha(color);
		invalidate();
	}

	public void setAlphaSliderVisible(boolean visible) {
		mAlphaVisible = visible;
		invalidate();
	}

	public void setOnColorChangedListener(OnColorChangedListener l) {
		mListener = l;
	}

	private int squareRight() {
		return getWidth() - mBar;
	}

	private int squareBottom() {
		return mAlphaVisible ? getHeight() - mBar : getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = squareRight(), h = squareBottom();
		int hue = Color.HSVToColor(new float[] { mHsv[0], 1f, 1f });
		// White-to-hue across, multiplied by white-to-black down, gives each point saturation x /
		// w and value 1 - y / h, the same mapping onTouchEvent uses.
		mPaint.setShader(new ComposeShader(
				new LinearGradient(0, 0, w, 0, Color.WHITE, hue, TileMode.CLAMP),
				new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, TileMode.CLAMP),
				PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(0, 0, w, h, mPaint);
		// Seven stops 60 degrees apart, 0 to 360, so the strip starts and ends on red.
		int[] hues = new int[7];
		for (int i = 0; i < 7; i++) {
			hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
		}
		mPaint.setShader(new LinearGradient(0, 0, 0, h, hues, null, TileMode.CLAMP));
		canvas.drawRect(w, 0, getWidth(), h, mPaint);
		if (mAlphaVisible) {
			int rgb = getColor() | 0xff000000;
			// Fades from the colour at alpha 0 on the left to fully opaque on the right, so x /
			// width maps to alpha as in the touch handler.
			mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, rgb & 0xffffff, rgb,
					TileMode.CLAMP));
			canvas.drawRect(0, h, getWidth(), getHeight(), mPaint);
		}
		mPaint.setShader(null);
		mPaint.setColor(Color.GRAY);
		canvas.drawCircle(mHsv[1] * w, (1 - mHsv[2]) * h, 6, mPaint);
		canvas.drawRect(w, mHsv[0] / 360f * h - 2, getWidth(), mHsv[0] / 360f * h + 2, mPaint);
		if (mAlphaVisible) {
			float x = mAlpha / 255f * getWidth();
			canvas.drawRect(x - 2, h, x + 2, getHeight(), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		int w = squareRight(), h = squareBottom();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// The alpha strip is tested first, so the bottom-right corner belongs to it.
			mTracking = y >= h ? 2 : x >= w ? 1 : 0;
		}
		if (mTracking == 0) {
			mHsv[1] = clamp(x / w);
			mHsv[2] = 1 - clamp(y / h);
		} else if (mTracking == 1) {
			// Clamped, so dragging past the strip pins the hue at 0 or 360; e.g. y = 150 with h =
			// 300 gives 180.
			mHsv[0] = clamp(y / h) * 360f;
		} else {
			// The cast truncates, so alpha 255 is reached only at or past the right edge.
			mAlpha = (int) (clamp(x / getWidth()) * 255);
		}
		invalidate();
		if (mListener != null) {
			mListener.onColorChanged(getColor());
		}
		return true;
	}

	private static float clamp(float f) {
		return Math.max(0f, Math.min(1f, f));
	}
}
