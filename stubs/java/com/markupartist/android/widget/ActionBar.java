package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

// SKELETON: to be written for real (issue 6)
public class ActionBar extends LinearLayout {
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(int resid) {
	}

	public void setTitle(CharSequence title) {
	}

	public void setDisplayHomeAsUpEnabled(boolean show) {
	}

	public void setHomeAction(Action action) {
	}

	public void setProgressBarVisibility(int visibility) {
	}

	public View addAction(Action action) {
		return null;
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}
}
