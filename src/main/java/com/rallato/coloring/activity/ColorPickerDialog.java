/*
 * Wraps a ColorPickerView in an AlertDialog. The old-colour panel is painted once with the
 * starting colour, while the new-colour panel follows each change the picker reports through
 * onColorChanged. getColor asks the picker, so the dialog keeps no colour of its own.
 */
package com.rallato.coloring.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.rallato.coloring.R;
import com.rallato.coloring.view.ColorPickerView;

/**
 * The picker under the old colour and the colour picked so far.
 */
public class ColorPickerDialog extends AlertDialog implements
		ColorPickerView.OnColorChangedListener {
	private ColorPickerView mPicker;
	private View mNewColor;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
		mPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		mNewColor = layout.findViewById(R.id.new_color_panel);
		layout.findViewById(R.id.old_color_panel).setBackgroundColor(initialColor);
		mPicker.setOnColorChangedListener(this);
		mPicker.setColor(initialColor);
		// The picker's setColor does not call the listener, so this call fills the new-colour
		// panel before any touch.
		onColorChanged(initialColor);
		setTitle(R.string.pick_a_color);
		setView(layout);
	}

	@Override
	public void onColorChanged(int color) {
		mNewColor.setBackgroundColor(color);
	}

	public void setAlphaSliderVisible(boolean visible) {
		mPicker.setAlphaSliderVisible(visible);
	}

	public int getColor() {
		return mPicker.getColor();
	}
}
