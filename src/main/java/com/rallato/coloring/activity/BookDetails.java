/*
 * Shows the pages of the book whose sid arrives in the "_sid" extra and returns the user's choice
 * to the caller. Stored pages are read from the database first. GetPageListTask then asks the API
 * for the page list, appends pages not yet in mPages and saves them, and starts a LoadImageTask
 * that fills in the bitmaps. Both tasks share mPages and mAdapter. The activity finishes with
 * RESULT_IMAGE_SELECTED and the chosen Page under PAGE, or with RESULT_SHOW_BOOK_MANAGER when the
 * book is unknown or the home action is pressed.
 */
package com.rallato.coloring.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallato.coloring.API;
import com.rallato.coloring.DbHelper;
import com.rallato.coloring.R;
import com.rallato.coloring.adapter.BookDetailAdapter;
import com.rallato.coloring.exception.ColoringException;
import com.rallato.coloring.model.Book;
import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.model.Page;
import com.rallato.coloring.util.Util;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;

public class BookDetails extends Activity {

	protected static final int LOAD_IMAGE = 0;

	private GridView mListview;

	private Configuration mConf;

	private DbHelper mHelper;

	private BookDetailAdapter mAdapter;

	private ArrayList<Page> mPages;

	private ActionBar mActionBar;

	private TextView mTextEmpty;

	private TextView mTextMessage;

	private Book mBook;

	private ImageView mStarredView;

	public final static String PAGE = "_p";

	public static final int RESULT_IMAGE_SELECTED = 2;

	public static final int RESULT_SHOW_BOOK_MANAGER = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_detail_activity);
		// The same sid serves as the database key here, as the page query argument and as the API
		// argument.
		String id = getIntent().getStringExtra("_sid");
		mHelper = DbHelper.getInstance(this);
		mBook = mHelper.queryBook(id);
		mConf = Configuration.getInstance(this);
		// Unknown book: the activity sends the caller back to the manager and finishes before any
		// view field is set, so nothing below may run on this path.
		if (mBook == null) {
			Toast.makeText(this, getString(R.string.invalid_book, id), Toast.LENGTH_SHORT).show();
			setResult(RESULT_SHOW_BOOK_MANAGER);
			finish();
		} else {
			setupActionBar();
			mTextMessage = (TextView) findViewById(R.id.text_messages);
			mTextEmpty = (TextView) findViewById(R.id.text_empty);
			// Must follow setupActionBar, because mStarredView is assigned there and would still
			// be null before it.
			setStarredView();
			mPages = mHelper.queryPages("_book_id = ? ", new String[] { id });
			// A book with no stored pages gets a background API download call; its result is not
			// awaited and a failure is only printed.
			if (mPages.size() == 0) {
				markDownloadBook();
			}
			mListview = (GridView) findViewById(R.id.gridView1);
			mListview.setEmptyView(mTextEmpty);
			// The empty view shows the downloading text while the grid has no pages.
			mTextEmpty.setText(R.string.downloading);
			mAdapter = new BookDetailAdapter(this, mPages);
			mListview.setAdapter(mAdapter);
			mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Guards against positions outside the list that the adapter may report.
					if (position >= 0 && position < mPages.size()) {
						Intent data = new Intent();
						data.putExtra(PAGE, mPages.get(position));
						setResult(RESULT_IMAGE_SELECTED, data);
						finish();
					}
				}
			});
			// start load image
			new LoadImageTask().execute();
			// update page list
			new GetPageListTask().execute(id);
		}
	}

	private void markDownloadBook() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					API.getInstance().download(mBook.getSid());
				} catch (ColoringException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute();
	}

	private void setupActionBar() {
		mActionBar = (ActionBar) findViewById(R.id.actionbar);

		String bookName = mBook.getName();
		if (TextUtils.isEmpty(bookName)) {
			mActionBar.setTitle(R.string.unknown_book_name);
		} else {
			mActionBar.setTitle(bookName);
		}

		mActionBar.setHapticFeedbackEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				setResult(RESULT_SHOW_BOOK_MANAGER);
				finish();
			}

			@Override
			public int getDrawable() {
				return R.drawable.ic_book;
			}
		});

		// addAction returns the action's view, used as the star icon; it starts as "off" and
		// setStarredView corrects it right after.
		mStarredView = (ImageView) mActionBar.addAction(new ActionBar.Action() {

			@Override
			public void performAction(View view) {
				// set new book state
				mBook.setStarred(mBook.getStarred() == DbHelper.TRUE ? DbHelper.FALSE : DbHelper.TRUE);
				// The database update is keyed by the book's id, not by the sid used for lookup.
				mHelper.updateBookStar(mBook.getId(), mBook.getStarred());
				setStarredView();
			}

			@Override
			public int getDrawable() {
				return android.R.drawable.btn_star_big_off;
			}
		});
	}

	protected void setStarredView() {
		mStarredView.setImageResource(mBook.getStarred() == DbHelper.TRUE ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
	}

	class GetPageListTask extends AsyncTask<String, Void, ArrayList<Page>> {

		/**
		 * -1 means success, 1 means offline and 2 means the API call threw; onPostExecute picks
		 * the message from this value.
		 */
		int error = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActionBar.setProgressBarVisibility(View.VISIBLE);
			mTextMessage.setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<Page> doInBackground(String... params) {
			ArrayList<Page> pages;
			if (!Util.isOnline(BookDetails.this)) {
				error = 1;
				pages = new ArrayList<Page>();
			} else {
				API api = API.getInstance();
				try {
					pages = api.getPages(params[0]);
				} catch (Exception e) {
					pages = new ArrayList<Page>();
					error = 2;
					e.printStackTrace();
				}
			}
			return pages;
		}

		@Override
		protected void onPostExecute(ArrayList<Page> result) {
			super.onPostExecute(result);
			// On error the page list is left unchanged and no image load starts.
			if (error > 0) {
				mTextMessage.setText(error == 1 ? R.string.update_network_error : R.string.update_server_error);
				mTextMessage.setVisibility(View.VISIBLE);
				mActionBar.setProgressBarVisibility(View.GONE);
			} else {
				for (Page p : result) {
					// Page equality decides duplicates. Only new pages are appended and stored,
					// and each takes the id returned by insertOrUpdatePage.
					if (!mPages.contains(p)) {
						mPages.add(p);
						p.setId(String.valueOf(mHelper.insertOrUpdatePage(p)));
					}
				}
				// The book state becomes 1 after every successful listing, even one that added no
				// pages.
				mHelper.updateBookState(mBook.getId(), 1);
				mAdapter.notifyDataSetChanged();
				// A second image load picks up the bitmaps of pages appended just above.
				new LoadImageTask().execute();

			}
		}

	}

	class LoadImageTask extends AsyncTask<Void, Void, Void> {
		private int error = -1;

		@Override
		protected void onPreExecute() {
			mActionBar.setProgressBarVisibility(View.VISIBLE);
			mTextMessage.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			synchronized (mPages) {
				// The size is read once, so pages appended later are left to the next
				// LoadImageTask run.
				int size = mPages.size();
				for (int i = 0; i < size; i++) {
					// Connectivity is checked before each page. Going offline stops the loop with
					// error 1, while a page that fails to load sets error 2 and the loop moves on.
					if (Util.isOnline(BookDetails.this)) {
						Page p = mPages.get(i);
						try {
							p.loadBitmap(getApplicationContext(), mConf.isInAsset(), false, 2);
						} catch (ColoringException e) {
							error = 2;
							e.printStackTrace();
						}
						// The grid refreshes after every page, and the page is then saved whether
						// or not its bitmap loaded.
						publishProgress();
						mHelper.insertOrUpdatePage(p);
					} else {
						error = 1;
						break;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The final refresh reuses the progress handler, so the bar is hidden and any error
			// shown even when no page was processed.
			onProgressUpdate();
		}

		/**
		 * The first update, or the end of the run, hides the progress bar; the error text appears
		 * once any page has failed or the connection dropped.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			mAdapter.notifyDataSetChanged();
			mActionBar.setProgressBarVisibility(View.GONE);
			if (error > 0) {
				mTextMessage.setText(error == 1 ? R.string.update_network_error : R.string.update_server_error);
				mTextMessage.setVisibility(View.VISIBLE);
			}
		}
	}

}
