package com.rallato.coloring.view;

public interface OnFillListener {
	/**
	 * A tap at (x, y), in bitmap pixels, while filling.
	 */
	void onFill(int x, int y);
}
