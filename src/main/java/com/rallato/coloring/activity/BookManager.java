/*
 * Lists books from the database and returns the tapped book's "_sid" and "_name" with RESULT_OK.
 * onCreate starts one icon load and the first GetBookListTask for mPage. Each fetch appends and
 * stores new books, advances mPage on success, clears mGetBookListTask and starts another
 * LoadImageTask for icons. onScroll starts the next fetch only when none is running and
 * mIsLastPage is false, so mBooks, mPage, mIsLastPage and mGetBookListTask hold the paging state
 * shared by the tasks and the scroll listener.
 */
package com.rallato.coloring.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.rallato.coloring.API;
import com.rallato.coloring.DbHelper;
import com.rallato.coloring.R;
import com.rallato.coloring.adapter.BookAdapter;
import com.rallato.coloring.exception.ColoringException;
import com.rallato.coloring.model.Book;
import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.util.BitmapUtil;
import com.rallato.coloring.util.Util;
import com.markupartist.android.widget.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookManager extends Activity implements AbsListView.OnScrollListener {

	protected static final int BOOK_DETAIL_ACTIVITY = 0;

	public final static int LOAD_IMAGE = 0;

	private GridView mListview;

	private Configuration mConf;

	private DbHelper mHelper;

	private BookAdapter mAdapter;

	private ArrayList<Book> mBooks;

	private ActionBar mActionBar;

	private TextView mTextEmpty;

	private TextView mTextMessage;

	/**
	 * Set once a fetch returns fewer than 20 books and never reset in this class, which ends
	 * paging.
	 */
	boolean mIsLastPage = false;
	/**
	 * Zero-based index of the next page to request.
	 */
	int mPage = 0;
	/**
	 * Non-null while a fetch is in flight; onScroll uses this to avoid starting a second one.
	 */
	GetBookListTask mGetBookListTask = null;

	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_manager_activity);

		setupActionBar();

		mTextMessage = (TextView) findViewById(R.id.text_messages);
		mTextEmpty = (TextView) findViewById(R.id.text_empty);

		mHelper = DbHelper.getInstance(this);
		mConf = Configuration.getInstance(this);
		mBooks = mHelper.queryBooks(null);

		mListview = (GridView) findViewById(R.id.gridView1);
		mListview.setEmptyView(mTextEmpty);
		mTextEmpty.setText(R.string.downloading);
		mAdapter = new BookAdapter(this, mBooks);
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (position >= 0 && position < mBooks.size()) {
					Intent intent = new Intent();
					intent.putExtra("_sid", mBooks.get(position).getSid());
					intent.putExtra("_name", mBooks.get(position).getName());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		mListview.setOnScrollListener(this);
		// start load image
		new LoadImageTask().execute();
		// update book list
		mGetBookListTask = new GetBookListTask();
		mGetBookListTask.execute(mPage);
	}

	private void setupActionBar() {
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setTitle(R.string.book_manager);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				finish();
			}

			@Override
			public int getDrawable() {
				return R.drawable.icon;
			}
		});
	}

	class LoadImageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActionBar.setProgressBarVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A read-only view of mBooks, not a copy; the size is read once, so books appended
			// later wait for the next run.
			List<Book> books = Collections.unmodifiableList(mBooks);
			int size = books.size();
			for (int i = 0; i < size; i++) {
				// An offline check fails per book without breaking the loop, so every remaining
				// book is skipped the same way.
				if (Util.isOnline(BookManager.this)) {
					Book b = books.get(i);
					Bitmap res = b.getIcon();
					// A book whose icon is already in memory gets no database write and no
					// progress update.
					if (res != null) {
						// has icon -> skip
					} else {
						String path = b.getLocalIcon();
						// The stored local path is tried first, loaded from assets or files
						// according to the configuration.
						res = BitmapUtil.loadBitmap(getApplicationContext(), mConf.isInAsset(), path, 1);
						if (res == null) {
							path = b.getFullIconPath();
							try {
								// Fallback: the icon is downloaded into the cache directory under
								// its own icon path, and parent directories are created first.
								String cachedpath = Util.getCacheImagePath() + File.separator + b.getIconPath();
								// create directory if not exists
								File file = new File(cachedpath);
								file.getParentFile().mkdirs();
								// download image
								BitmapUtil.downloadBitmap(path, cachedpath);
								// load small bitmap
								res = BitmapUtil.loadBitmap(getApplicationContext(), false, cachedpath, 1);
								// The cached path is recorded only if the download and the load
								// did not throw.
								b.setLocalIcon(cachedpath);
							} catch (ColoringException e) {
								e.printStackTrace();
							}
						}
						// The icon is set and saved even when it is still null, and each handled
						// book triggers a grid refresh.
						b.setIcon(res);
						// update database
						mHelper.insertOrUpdateBook(b);
						publishProgress();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onProgressUpdate();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			mAdapter.notifyDataSetChanged();
			mActionBar.setProgressBarVisibility(View.GONE);
		}
	}

	class GetBookListTask extends AsyncTask<Integer, Void, ArrayList<Book>> {

		/**
		 * -1 means success, 0 means asset mode with nothing fetched, 1 means offline and 2 means
		 * the API call threw; only 1 and 2 show a message.
		 */
		int error = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActionBar.setProgressBarVisibility(View.VISIBLE);
			mTextMessage.setVisibility(View.GONE);
			mTextEmpty.setText("");
		}

		@Override
		protected ArrayList<Book> doInBackground(Integer... params) {
			ArrayList<Book> books;
			// Asset mode returns no books and sets error 0, so no message is shown and mPage is
			// not advanced.
			if (mConf.isInAsset()) {
				error = 0;
				books = new ArrayList<Book>();
			} else {
				int page = params[0];
				if (!Util.isOnline(BookManager.this)) {
					error = 1;
					books = new ArrayList<Book>();
				} else {
					API api = API.getInstance();
					try {
						books = api.getBooks("" + page);
						// 20 is taken as a full page: a page of 20 books keeps paging open, while
						// 7 marks it as the last.
						if (books.size() < 20) {
							mIsLastPage = true;
						}
					} catch (Exception e) {
						books = new ArrayList<Book>();
						error = 2;
						e.printStackTrace();
					}
				}
			}
			return books;
		}

		@Override
		protected void onPostExecute(ArrayList<Book> result) {
			super.onPostExecute(result);

			if (error > 0) {
				mTextMessage.setText(error == 1 ? R.string.update_network_error : R.string.update_server_error);
				mTextMessage.setVisibility(View.VISIBLE);
			}

			for (Book b : result) {
				// Book equality decides duplicates. New books are marked not starred with state 5,
				// then appended and stored.
				if (!mBooks.contains(b)) {
					// set book as new (not starred)
					b.setStarred(DbHelper.FALSE);
					b.setState(5);
					// add new book to the view
					mBooks.add(b);
					mHelper.insertOrUpdateBook(b);
				}
			}
			// The next fetch asks for the following page; a failed one is asked for again.
			if (error < 0) {
				mPage++;
			}
			mActionBar.setProgressBarVisibility(View.GONE);

			// start next task
			mGetBookListTask = null;
			// Runs after every fetch, failed or not, so icons of any newly appended books get
			// loaded.
			new LoadImageTask().execute();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Also true for an empty grid (0 + 0 >= 0), so an empty list requests the next page on
		// each scroll callback while no fetch is running, until a short page was the last one.
		boolean lastItemVisible = (firstVisibleItem + visibleItemCount >= totalItemCount);
		if (lastItemVisible) {
			// For example, after page 0 succeeds mPage is 1, and reaching the end again requests
			// page 1.
			if (mGetBookListTask == null && !mIsLastPage) {
				mGetBookListTask = new GetBookListTask();
				mGetBookListTask.execute(mPage);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
