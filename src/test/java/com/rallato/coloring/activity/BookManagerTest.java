/*
 * Checks the book manager as ColoringActivity opens it when no book is current. open builds both
 * screens and idles, and can leave the manager's grid unlaid. The tests check that the first
 * server page is merged with the stored book and stored with cached icons, and that scrolling to
 * the end asks for further pages until a short page comes. They also check that a picked book goes
 * back to ColoringActivity, which then asks for that book's BookDetails, and that server and
 * network failures show a message and leave the page counter at 0.
 */
package com.rallato.coloring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallato.coloring.DbHelper;
import com.rallato.coloring.R;
import com.rallato.coloring.TestSupport;
import com.rallato.coloring.model.Book;
import com.rallato.coloring.util.Util;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BookManagerTest {

	private Application app;

	private ColoringActivity coloring;

	private Intent request;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		ContentServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts ColoringActivity with no current book and opens the book manager it asks for; not
	 * shown, its grid is never laid out, so it never scrolls.
	 */
	private BookManager open(boolean shown) {
		// After reset no current book is set, so ColoringActivity asks for BookManager instead of
		// BookDetails.
		coloring = Robolectric.buildActivity(ColoringActivity.class).setup().get();
		TestSupport.idle();
		request = shadowOf(coloring).getNextStartedActivity();
		assertEquals(BookManager.class.getName(), request.getComponent().getClassName());
		ActivityController<BookManager> manager = Robolectric.buildActivity(BookManager.class, request)
				.create().start().resume();
		if (shown) {
			// visible() attaches the views so the grid is laid out; without it the grid never
			// reaches its end and never asks for more.
			manager.visible();
		}
		TestSupport.idle();
		return manager.get();
	}

	@Test
	public void listsMergesAndLoadsBooksThenPickOpensItsPages() {
		BookManager manager = open(true);
		GridView grid = (GridView) manager.findViewById(R.id.gridView1);
		// the stored book, then the new books of the server's first page
		assertEquals(20, grid.getCount());
		assertEquals("Animals", ((Book) grid.getItemAtPosition(0)).getName());
		DbHelper db = DbHelper.getInstance(app);
		Book birds = db.queryBook("2");
		// The server's state and starred values are stored on the row, and the icon is downloaded
		// to the cache path and exists as a file.
		assertEquals(5, birds.getState());
		assertEquals(DbHelper.FALSE, birds.getStarred());
		assertEquals(Util.getCacheImagePath() + "/birds/icon.png", birds.getLocalIcon());
		assertTrue(new File(birds.getLocalIcon()).isFile());
		assertEquals(Util.getCacheImagePath() + "/animals/icon.png", db.queryBook("1").getLocalIcon());
		View item = grid.getAdapter().getView(1, null, grid);
		assertEquals("Birds", ((TextView) item.findViewById(R.id.text_name)).getText().toString());
		ImageView icon = (ImageView) item.findViewById(R.id.image_icon);
		// The icon shown in the grid is 32 pixels wide.
		assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		// Selecting item 19, the last of the 20, brings the grid's end into view. That asks for
		// the next page, and after idling it adds 2 books, for 22.
		grid.setSelection(19);
		TestSupport.idle();
		assertEquals(22, grid.getCount());
		// that page was short, so the last one: no page is asked for after it
		grid.setSelection(21);
		TestSupport.idle();
		assertEquals(2, manager.mPage);

		// Position 1 is Birds, sid 2.
		grid.performItemClick(null, 1, 1);
		ShadowActivity result = shadowOf(manager);
		assertTrue(manager.isFinishing());
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals("2", result.getResultIntent().getStringExtra("_sid"));
		assertEquals("Birds", result.getResultIntent().getStringExtra("_name"));
		// The result intent goes back as it is, with no Parcel round trip, unlike in
		// BookDetailsTest.
		shadowOf(coloring).receiveResult(request, result.getResultCode(), result.getResultIntent());
		Intent details = shadowOf(coloring).getNextStartedActivity();
		assertEquals(BookDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("2", details.getStringExtra("_sid"));
	}

	@Test
	public void showsServerAndNetworkErrors() throws Exception {
		// Not shown: the grid's end would be in view, and each failed icon load would fetch again.
		ContentServer.stop();
		try {
			assertMessage(R.string.update_server_error, open(false));
		} finally {
			// The server is restarted even if the check fails, so the network case and later tests
			// can reach it.
			ContentServer.start();
		}
		// With no active network, the same opening shows the network error instead.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertMessage(R.string.update_network_error, open(false));
	}

	private void assertMessage(int resId, BookManager manager) {
		TextView message = (TextView) manager.findViewById(R.id.text_messages);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(app.getString(resId), message.getText().toString());
		// the failed page is asked for again
		assertEquals(0, manager.mPage);
	}
}
