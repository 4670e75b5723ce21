package com.rallato.coloring.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

// SKELETON: to be written for real (issue 3)
public class ColoringImageView extends ImageView {
	public enum ColoringMode {
		FILL, BRUSH, CLIPART, ERASER;

		public int getValue() {
			return ordinal();
		}

		public static ColoringMode create(int value) {
			return values()[value];
		}
	}

	public ColoringImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap, int width, int height) {
	}

	public void reset() {
	}

	public void setColoringEnable(boolean enable) {
	}

	public boolean isColoringEnable() {
		return false;
	}

	public void toggleColoringEnable() {
	}

	public void setColoringMode(ColoringMode mode) {
	}

	public void setColoringModeDetector(boolean on) {
	}

	public void setOnFillListener(OnFillListener l) {
	}

	public void setOnDrawListener(OnDrawListener l) {
	}

	public void setOnColoringModeChangeListener(OnColoringModeChangeListener l) {
	}
}
