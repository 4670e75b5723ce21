/*
 * Drives the book pages screen the way ColoringActivity opens it. pagesOf makes a book current,
 * lets ColoringActivity ask for BookDetails, and builds that screen from the captured intent.
 * returnResult checks the finished screen's result code, sends its intent through a Parcel and
 * back into ColoringActivity, and reports the next screen started. The tests cover pages fetched
 * from the content server and stored, stored pages shown at once, the star and home buttons, a
 * connection lost before the page list is handled, asset-mode loading and an unknown book id.
 */
package com.rallato.coloring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.rallato.coloring.DbHelper;
import com.rallato.coloring.R;
import com.rallato.coloring.TestSupport;
import com.rallato.coloring.model.Book;
import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.model.Page;
import com.rallato.coloring.util.Util;

import contentserver.ContentServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {

	private Application app;

	private DbHelper db;

	private ColoringActivity coloring;

	private Intent request;

	@Before
	public void setUp() throws Exception {
		// Reset before DbHelper.getInstance, so the helper is built with this test's application
		// instead of an earlier test's.
		TestSupport.reset();
		ContentServer.start();
		app = RuntimeEnvironment.getApplication();
		db = DbHelper.getInstance(app);
	}

	/** Starts ColoringActivity with book sid current and no page; it asks for the book's pages. */
	private ActivityController<BookDetails> pagesOf(String sid) {
		Configuration conf = Configuration.getInstance(app);
		conf.setLastVersion("0");
		conf.setCurrentBookId(sid);
		coloring = Robolectric.buildActivity(ColoringActivity.class).setup().get();
		// Runs ColoringActivity's queued work, so its request for BookDetails is recorded before
		// it is read below.
		TestSupport.idle();
		request = shadowOf(coloring).getNextStartedActivity();
		assertEquals(BookDetails.class.getName(), request.getComponent().getClassName());
		assertEquals(sid, request.getStringExtra("_sid"));
		// The screen is only created here, so callers choose how far the lifecycle goes; one test
		// counts the grid right after create.
		return Robolectric.buildActivity(BookDetails.class, request).create();
	}

	/**
	 * Feeds the screen's result back to ColoringActivity, parcelled as on a device, and returns
	 * what it started next.
	 */
	private String returnResult(BookDetails details, int resultCode) {
		ShadowActivity result = shadowOf(details);
		assertTrue(details.isFinishing());
		assertEquals(resultCode, result.getResultCode());
		Intent data = result.getResultIntent();
		if (data != null) {
			// Writing the intent to a Parcel and reading it back unmarshals its extras, so
			// ColoringActivity gets new objects, not the ones the screen put in.
			Parcel parcel = Parcel.obtain();
			data.writeToParcel(parcel, 0);
			// Rewind to the start, or createFromParcel would read from the end of the written
			// data.
			parcel.setDataPosition(0);
			data = Intent.CREATOR.createFromParcel(parcel);
		}
		shadowOf(coloring).receiveResult(request, resultCode, data);
		Intent next = shadowOf(coloring).getNextStartedActivity();
		// Returns null when ColoringActivity starts nothing, which is the case after a page is
		// picked.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void fetchesStoresAndLoadsPagesThenPickOpensOne() {
		// stored as the second row, so its row id is not its sid
		Book boats = new Book();
		boats.setSid("3");
		boats.setName("Boats");
		db.insertOrUpdateBook(boats);
		// The count is read first and compared after, so downloads from earlier tests do not
		// matter.
		int downloads = ContentServer.count("download", "3");
		BookDetails details = pagesOf("3").start().resume().visible().get();
		TestSupport.idle();
		// no stored page: the book is marked downloaded on the server, by its sid
		assertEquals(downloads + 1, ContentServer.count("download", "3"));
		ArrayList<Page> stored = db.queryPages("_book_id = ? ", new String[] { "3" });
		// The server lists two pages for book 3, in order ship then canoe; both are stored with a
		// local path under the cache image directory.
		assertEquals(2, stored.size());
		assertEquals("boats/ship.png", stored.get(0).getImagePath());
		assertEquals(Util.getCacheImagePath() + "/boats/ship.png", stored.get(0).getLocalImage());
		GridView grid = (GridView) details.findViewById(R.id.gridView1);
		ImageView thumbnail = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.image_1);
		// The thumbnail is 128 pixels wide, while the same kind of page opened for colouring below
		// is 256 wide.
		assertEquals(128, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		// Position 1 is the second page, canoe.
		grid.performItemClick(null, 1, 1);
		assertEquals(null, returnResult(details, BookDetails.RESULT_IMAGE_SELECTED));
		assertEquals("boats/canoe.png", coloring.mPage.getImagePath());
		// stored as the current page, so a later start reopens it
		assertEquals(stored.get(1).getId(), Configuration.getInstance(app).getCurrentPageId());
		assertEquals(256, coloring.mPage.getImage().getWidth());
	}

	@Test
	public void showsStoredPagesTogglesStarAndGoesHome() {
		Page cat = new Page();
		cat.setBookId("1");
		cat.setImagePath("animals/cat.png");
		db.insertOrUpdatePage(cat);
		int downloads = ContentServer.count("download", "1");
		ActivityController<BookDetails> controller = pagesOf("1");
		BookDetails details = controller.get();
		GridView grid = (GridView) details.findViewById(R.id.gridView1);
		// Right after create, only the one stored page is in the grid; the server's list has not
		// been handled yet.
		assertEquals(1, grid.getCount());
		controller.start().resume().visible();
		TestSupport.idle();
		// After start and idle, the server's list brings a second page, which is stored as well.
		// Because a page was already stored, no download is counted.
		assertEquals(2, grid.getCount());
		assertEquals(2, db.queryPages("_book_id = ? ", new String[] { "1" }).size());
		assertEquals(downloads, ContentServer.count("download", "1"));

		ActionBar bar = (ActionBar) details.findViewById(R.id.actionbar);
		// The star is the last child of the action bar.
		ImageView star = (ImageView) bar.getChildAt(bar.getChildCount() - 1);
		// The star starts off; one click stores the book as starred and switches the drawable to
		// the on image.
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(DbHelper.TRUE, db.queryBook("1").getStarred());
		assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());

		// Child 0 of the action bar is the home button; it ends the screen with
		// RESULT_SHOW_BOOK_MANAGER.
		bar.getChildAt(0).performClick();
		assertEquals(BookManager.class.getName(), returnResult(details, BookDetails.RESULT_SHOW_BOOK_MANAGER));
	}

	@Test
	public void connectionLostBeforePagesLoadShowsNetworkError() {
		// The screen is created but not started. The network is removed before idling, so the
		// queued result is handled with no connection.
		BookDetails details = pagesOf("1").get();
		// the page list came; its result is handed back once the connection is gone
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		TestSupport.idle();
		TextView message = (TextView) details.findViewById(R.id.text_messages);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(app.getString(R.string.update_network_error), message.getText().toString());
		ActionBar bar = (ActionBar) details.findViewById(R.id.actionbar);
		// The progress bar is hidden again once the error is shown.
		assertEquals(View.GONE, bar.getChildAt(2).getVisibility()); // the progress bar
	}

	@Test
	public void assetModeLoadsDownloadedPageFromItsFile() throws Exception {
		Page owl = new Page();
		owl.setImagePath("birds/owl.png");
		// The page has only an image path, with no book id and no local image set, and it still
		// loads at its full 256-pixel width.
		assertEquals(256, owl.loadBitmap(app, true, false, 1).getWidth());
	}

	@Test
	public void unknownBookReturnsToBookManager() {
		BookDetails details = pagesOf("99").get();
		// The toast and the finish both happen during create, with no start or idling of
		// BookDetails.
		assertEquals(app.getString(R.string.invalid_book, "99"), ShadowToast.getTextOfLatestToast());
		assertEquals(BookManager.class.getName(), returnResult(details, BookDetails.RESULT_SHOW_BOOK_MANAGER));
	}
}
