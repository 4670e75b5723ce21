package com.rallato.coloring.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.rallato.coloring.view.ColoringImageView.ColoringMode;

/**
 * One grid cell per pattern icon of a coloring mode.
 */
public class BrushAdapter extends BaseAdapter {
	private Context mContext;
	private TypedArray mIcons;

	/** The mode's icons are shown as they are, so the mode itself is not kept. */
	public BrushAdapter(Context context, TypedArray icons, ColoringMode mode) {
		mContext = context;
		mIcons = icons;
	}

	public int getCount() {
		return mIcons.length();
	}

	public Object getItem(int position) {
		return mIcons.getDrawable(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			int size = (int) (64 * mContext.getResources().getDisplayMetrics().density);
			view = new ImageView(mContext);
			view.setLayoutParams(new GridView.LayoutParams(size, size));
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		view.setImageDrawable(mIcons.getDrawable(position));
		return view;
	}
}
