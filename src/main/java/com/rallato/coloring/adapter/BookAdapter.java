package com.rallato.coloring.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rallato.coloring.model.Book;

import java.util.ArrayList;

// SKELETON: to be written for real (issue 6)
public class BookAdapter extends BaseAdapter {
	public BookAdapter(Context context, ArrayList<Book> books) {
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
