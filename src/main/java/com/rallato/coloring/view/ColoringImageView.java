/*
 * Draws the page through mMatrix, which starts as the fit from setImage and is then changed by
 * pans and pinches. While coloring, touches are mapped through the inverse matrix into bitmap
 * pixels: a single tap goes to the fill listener in FILL mode, downs and moves go to the draw
 * listener in the other modes. Otherwise the same gestures move and zoom. With the detector on, a
 * second finger turns coloring off and notifies the mode-change listener.
 */
package com.rallato.coloring.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the page through a matrix. While coloring, touches fill or draw in bitmap pixels;
 * otherwise one finger pans and two fingers zoom.
 */
public class ColoringImageView extends ImageView {
	public enum ColoringMode {
		FILL, BRUSH, CLIPART, ERASER;

		public int getValue() {
			return ordinal();
		}

		public static ColoringMode create(int value) {
			// values()[value] throws for anything outside the ordinals that getValue returns.
			return values()[value];
		}
	}

	/** Largest zoom; brush patterns are scaled down by the scale, so they must be wider than this. */
	private static final float MAX_SCALE = 4f;

	private Matrix mMatrix = new Matrix();
	/**
	 * reset returns to mFit, and pinching never zooms below mFitScale.
	 */
	private Matrix mFit = new Matrix();
	private float mFitScale = 1f;
	private int mBitmapWidth, mBitmapHeight;

	private boolean mColoringEnable = true;
	private boolean mModeDetector = false;
	private ColoringMode mMode = ColoringMode.FILL;

	private OnFillListener mOnFill;
	private OnDrawListener mOnDraw;
	private OnColoringModeChangeListener mOnModeChange;

	private GestureDetector mGestures;
	private ScaleGestureDetector mScaler;

	public ColoringImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int[] p = toBitmap(e);
				if (mColoringEnable && mMode == ColoringMode.FILL && p != null && mOnFill != null) {
					mOnFill.onFill(p[0], p[1]);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (!mColoringEnable) {
					// Scroll distances are the last position minus the current one, so they are
					// negated to move the image with the finger.
					mMatrix.postTranslate(-dx, -dy);
					setImageMatrix(mMatrix);
				}
				return true;
			}
		});
		// taps in quick succession are two fills, not a double tap
		mGestures.setOnDoubleTapListener(null);
		mGestures.setIsLongpressEnabled(false);
		mScaler = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector d) {
						if (!mColoringEnable) {
							float scale = getScale();
							// The upper bound is MAX_SCALE unless the fit itself is larger; e.g.
							// current 3.5 and factor 1.5 give 5.25, clamped to 4, so the matrix is
							// scaled by 4 / 3.5 around the focus.
							float to = Math.max(mFitScale, Math.min(Math.max(mFitScale, MAX_SCALE),
									scale * d.getScaleFactor()));
							mMatrix.postScale(to / scale, to / scale, d.getFocusX(), d.getFocusY());
							setImageMatrix(mMatrix);
						}
						return true;
					}
				});
	}

	/**
	 * Shows the bitmap fitted into width x height, centred.
	 */
	public void setImage(Bitmap bitmap, int width, int height) {
		mBitmapWidth = bitmap.getWidth();
		mBitmapHeight = bitmap.getHeight();
		// The smaller ratio keeps the whole bitmap visible; e.g. 1000x500 into 500x500 gives 0.5,
		// offset 0 across and 125 down.
		mFitScale = Math.min((float) width / mBitmapWidth, (float) height / mBitmapHeight);
		mFit.setScale(mFitScale, mFitScale);
		mFit.postTranslate((width - mBitmapWidth * mFitScale) / 2,
				(height - mBitmapHeight * mFitScale) / 2);
		setImageBitmap(bitmap);
		reset();
	}

	/** Back to the fit of setImage. */
	public void reset() {
		mMatrix.set(mFit);
		setImageMatrix(mMatrix);
	}

	private float getScale() {
		float[] v = new float[9];
		mMatrix.getValues(v);
		// The x scale is the zoom because the matrix only ever gets scales and translations.
		return v[Matrix.MSCALE_X];
	}

	/** The event's point in bitmap pixels, or null off the bitmap. */
	private int[] toBitmap(MotionEvent e) {
		Matrix inverse = new Matrix();
		mMatrix.invert(inverse);
		float[] p = { e.getX(), e.getY() };
		inverse.mapPoints(p);
		// Checked on the floats before truncation; e.g. 999.7 on a 1000 px bitmap passes and
		// becomes 999.
		if (p[0] < 0 || p[1] < 0 || p[0] >= mBitmapWidth || p[1] >= mBitmapHeight) {
			return null;
		}
		return new int[] { (int) p[0], (int) p[1] };
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		// After this switch the same event reaches the scale detector below, so the pinch starts
		// at once.
		if (mColoringEnable && mModeDetector && action == MotionEvent.ACTION_POINTER_DOWN) {
			mColoringEnable = false;
			if (mOnModeChange != null) {
				mOnModeChange.onChange(false);
			}
		}
		if (mColoringEnable && mMode != ColoringMode.FILL && mOnDraw != null
				&& (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
			int[] p = toBitmap(e);
			if (p != null) {
				mOnDraw.onDraw(p[0], p[1], e.getPressure(), getScale());
			}
		}
		// Both detectors see every event even while coloring, since each listener checks
		// mColoringEnable itself; returning true keeps the gesture coming to this view.
		mScaler.onTouchEvent(e);
		mGestures.onTouchEvent(e);
		return true;
	}

	public void setColoringEnable(boolean enable) {
		mColoringEnable = enable;
	}

	public boolean isColoringEnable() {
		return mColoringEnable;
	}

	public void toggleColoringEnable() {
		mColoringEnable = !mColoringEnable;
	}

	public void setColoringMode(ColoringMode mode) {
		mMode = mode;
	}

	public void setColoringModeDetector(boolean on) {
		mModeDetector = on;
	}

	public void setOnFillListener(OnFillListener l) {
		mOnFill = l;
	}

	public void setOnDrawListener(OnDrawListener l) {
		mOnDraw = l;
	}

	public void setOnColoringModeChangeListener(OnColoringModeChangeListener l) {
		mOnModeChange = l;
	}
}
