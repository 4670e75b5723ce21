package com.rallato.coloring.view;

public interface OnColoringModeChangeListener {
	/**
	 * The view switched between coloring and pan/zoom by itself.
	 */
	void onChange(boolean isColoring);
}
