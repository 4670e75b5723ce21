package com.mivavan.quickactions;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * A PopupWindow shown under its anchor. Subclasses build their content in onCreate, which runs
 * once, before the window is first shown.
 */
public abstract class BetterPopupWindow {
	protected final View anchor;
	private final PopupWindow window;
	private boolean mCreated = false;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		// A background lets a touch outside the window dismiss it.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	public void showLikePopDownMenu() {
		if (!mCreated) {
			mCreated = true;
			onCreate();
		}
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
