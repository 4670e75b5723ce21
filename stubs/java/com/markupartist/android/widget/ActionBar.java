// Stands in for the action-bar widget library (com.markupartist.android.widget.ActionBar) that the
// book screens put in their layouts: a home view, a title, a progress bar and action views.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

	private final ImageView mHome;

	private final TextView mTitle;

	private final ProgressBar mProgress;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHome = new ImageView(context);
		mHome.setVisibility(GONE);
		mTitle = new TextView(context);
		mProgress = new ProgressBar(context);
		mProgress.setVisibility(GONE);
		addView(mHome);
		addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(mProgress);
	}

	public void setTitle(int resid) {
		mTitle.setText(resid);
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setDisplayHomeAsUpEnabled(boolean show) {
		mHome.setVisibility(show ? VISIBLE : GONE);
	}

	public void setHomeAction(Action action) {
		bind(mHome, action);
	}

	public void setProgressBarVisibility(int visibility) {
		mProgress.setVisibility(visibility);
	}

	/** Adds a view for the action at the end and returns it. */
	public View addAction(Action action) {
		ImageView view = new ImageView(getContext());
		bind(view, action);
		addView(view);
		return view;
	}

	private void bind(ImageView view, final Action action) {
		view.setImageResource(action.getDrawable());
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action.performAction(v);
			}
		});
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}
}
