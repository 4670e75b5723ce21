/*
 * Adapts a caller-owned list of Page objects into book_detail_item rows that show only each page's
 * image, reusing recycled rows. The list is kept by reference and read on every call.
 */
package com.rallato.coloring.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rallato.coloring.R;
import com.rallato.coloring.model.Page;

import java.util.ArrayList;

/**
 * Shows the given pages, each as its image (a placeholder until the image is loaded).
 */
public class BookDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private ArrayList<Page> mPages;

	public BookDetailAdapter(Context context, ArrayList<Page> pages) {
		mInflater = LayoutInflater.from(context);
		mPages = pages;
	}

	public int getCount() {
		return mPages.size();
	}

	public Object getItem(int position) {
		return mPages.get(position);
	}

	public long getItemId(int position) {
		// Position as id: ids shift when pages are inserted or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.book_detail_item, parent, false);
		}
		Page page = mPages.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.image_1);
		// Setting the placeholder when the image is null also clears a reused row that still
		// showed another page's bitmap.
		if (page.getImage() != null) {
			image.setImageBitmap(page.getImage());
		} else {
			image.setImageResource(R.drawable.ic_book);
		}
		return convertView;
	}
}
