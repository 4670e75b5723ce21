package com.rallato.coloring.activity;

import android.app.AlertDialog;
import android.content.Context;

// SKELETON: to be written for real (issue 5)
public class ColorPickerDialog extends AlertDialog {
	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
	}

	public void setAlphaSliderVisible(boolean visible) {
	}

	public int getColor() {
		return 0;
	}
}
