package com.rallato.coloring.view;

public interface OnDrawListener {
	/**
	 * A touch at (x, y), in bitmap pixels, while drawing, at the view's current scale.
	 */
	void onDraw(int x, int y, float pressure, float scale);
}
