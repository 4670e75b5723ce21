package com.mivavan.quickactions;

import android.view.View;

// SKELETON: to be written for real (issue 4)
public abstract class BetterPopupWindow {
	public BetterPopupWindow(View anchor) {
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
	}

	public void showLikePopDownMenu() {
	}

	public void dismiss() {
	}
}
