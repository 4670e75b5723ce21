package com.rallato.coloring.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallato.coloring.view.ColoringImageView.ColoringMode;

// SKELETON: to be written for real (issue 4)
public class BrushAdapter extends BaseAdapter {
	public BrushAdapter(Context context, TypedArray icons, ColoringMode mode) {
	}

	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
