/*
 * Adapts a list of Book objects that the caller owns. The list is kept by reference and read on
 * each call, so changes to it show after notifyDataSetChanged. Rows are recycled: a null
 * convertView inflates book_item, and every call resets both the icon and the name.
 */
package com.rallato.coloring.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallato.coloring.R;
import com.rallato.coloring.model.Book;

import java.util.ArrayList;

/**
 * Shows the given books, each with its icon (a placeholder until the icon is loaded) and name.
 */
public class BookAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private ArrayList<Book> mBooks;

	public BookAdapter(Context context, ArrayList<Book> books) {
		mInflater = LayoutInflater.from(context);
		mBooks = books;
	}

	public int getCount() {
		return mBooks.size();
	}

	public Object getItem(int position) {
		return mBooks.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids move when books are inserted, removed or
		// reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.book_item, parent, false);
		}
		Book book = mBooks.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.image_icon);
		// The placeholder branch also clears a reused row that still shows another book's bitmap.
		if (book.getIcon() != null) {
			icon.setImageBitmap(book.getIcon());
		} else {
			icon.setImageResource(R.drawable.ic_book);
		}
		((TextView) convertView.findViewById(R.id.text_name)).setText(book.getName());
		return convertView;
	}
}
