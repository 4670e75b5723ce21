/*
 * Feeds a list of blend modes from three parallel inputs: labels set the count and the item, ids
 * give getItemId, and icons are read from the TypedArray on every getView. The TypedArray is
 * therefore kept and must stay unrecycled while the adapter is in use.
 */
package com.rallato.coloring.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallato.coloring.R;

/**
 * One blend_item per blend mode: its icon and label; the item id is the composite id.
 */
public class BlendAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] mLabels;
	private int[] mIds;
	private TypedArray mIcons;

	public BlendAdapter(Context context, String[] labels, int[] ids, TypedArray icons) {
		mInflater = LayoutInflater.from(context);
		mLabels = labels;
		mIds = ids;
		mIcons = icons;
	}

	public int getCount() {
		return mLabels.length;
	}

	public Object getItem(int position) {
		return mLabels[position];
	}

	public long getItemId(int position) {
		// Widens the caller's int id to long; ids must line up with labels by position.
		return mIds[position];
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only a null convertView is inflated; a recycled row is refilled below with this
		// position's icon and label.
		if (view == null) {
			view = mInflater.inflate(R.layout.blend_item, parent, false);
		}
		((ImageView) view.findViewById(R.id.image_icon)).setImageDrawable(mIcons
				.getDrawable(position));
		((TextView) view.findViewById(R.id.text_name)).setText(mLabels[position]);
		return view;
	}
}
