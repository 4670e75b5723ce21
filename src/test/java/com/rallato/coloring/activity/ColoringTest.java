/*
 * Exercises ColoringActivity on a stored page. open stores a 160x160 white page with a black
 * square outline, starts the activity with book 1 current, and hands the page back as the book
 * pages screen would. Most tests then touch the view in bitmap pixels or click menu items, and
 * check the shown pixels, the fill history, the saved PNG and its database row, toasts, started
 * intents, preferences and the colour picker dialog. Two tests skip the activity: they check that
 * Coloring.fill ends on a region that already has the fill colour, and that repeated saving and
 * loading does not keep files open.
 */
package com.rallato.coloring.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rallato.coloring.Coloring;
import com.rallato.coloring.DbHelper;
import com.rallato.coloring.R;
import com.rallato.coloring.TestSupport;
import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.model.Page;
import com.rallato.coloring.util.BitmapUtil;
import com.rallato.coloring.util.Util;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ColoringTest {
	/**
	 * Opaque red: the colour a tap fills with when no colour has been picked in a test.
	 */
	private static final int RED = 0xffff0000;

	private Application app;
	private SharedPreferences prefs;
	private ActivityController<ColoringActivity> controller;
	private ColoringActivity activity;
	private File saved;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The page's image path book1/p1.dat is expected to be saved as book1/p1.png under the
		// saved image directory.
		saved = new File(Util.getSavedImagePath(), "book1/p1.png");
	}

	/**
	 * Starts the screen and opens a white 160x160 page with a black square outline at 40..119, as
	 * the book pages screen returns it.
	 */
	private void open() throws Exception {
		Bitmap b = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		// Each pass draws one pixel of all four sides, for i from 40 to 119, so the inside runs
		// from 41 to 118 on both axes.
		for (int i = 40; i < 120; i++) {
			b.setPixel(i, 40, Color.BLACK);
			b.setPixel(i, 119, Color.BLACK);
			b.setPixel(40, i, Color.BLACK);
			b.setPixel(119, i, Color.BLACK);
		}
		// The path ends in .dat, but the stored file is a PNG.
		Page page = TestSupport.storePage(b, "book1/p1.dat");
		Configuration conf = Configuration.getInstance(app);
		conf.setLastVersion("0");
		conf.setCurrentBookId("1");

		controller = Robolectric.buildActivity(ColoringActivity.class).setup();
		TestSupport.idle();
		activity = controller.get();
		Intent selector = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookDetails.class.getName(), selector.getComponent().getClassName());
		// Result code 2 with the page in the "_p" extra is handed back directly, and the page's id
		// then lands in the "_page_id" preference.
		shadowOf(activity).receiveResult(selector, 2, new Intent().putExtra("_p", page));
		assertEquals(page.getId(), prefs.getString("_page_id", null));
	}

	private ImageView view() {
		return (ImageView) activity.findViewById(R.id.image_main);
	}

	/** A pixel of the page on screen. */
	private int pixel(int x, int y) {
		// Reads the bitmap the view actually displays, so the checks see what is on screen.
		return ((BitmapDrawable) view().getDrawable()).getBitmap().getPixel(x, y);
	}

	private void touch(int action, float... xy) {
		TestSupport.touch(view(), action, xy);
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		// Idling lets background work started by the menu item, such as a save, post its result.
		TestSupport.idle();
	}

	@Test
	public void tapFillsRegionUndoRedo() throws Exception {
		open();
		// (40,80) lies on the left black side. Neither a black pixel nor a point above the bitmap
		// fills anything, so the history stays empty.
		tap(40, 80); // black
		tap(80, -5); // off the bitmap
		assertTrue(activity.mHistories.isEmpty());
		tap(80, 80);
		// (60,100) is inside the outline and (20,20) outside it, so the fill stops at the black
		// lines.
		assertEquals(RED, pixel(60, 100));
		assertEquals(Color.WHITE, pixel(20, 20));
		// Filling a region already red adds no history entry, so the count stays at 1.
		tap(70, 70); // already in the current colour
		assertEquals(1, activity.mHistories.size());
		menu(R.id.action_undo);
		assertEquals(Color.WHITE, pixel(60, 100));
		menu(R.id.action_redo);
		assertEquals(RED, pixel(60, 100));
		// a fill after an undo drops the undone one: undo goes back to the inside fill
		tap(10, 10);
		menu(R.id.action_undo);
		tap(10, 10);
		menu(R.id.action_undo);
		assertEquals(Color.WHITE, pixel(10, 10));
		menu(R.id.action_undo);
		assertEquals(Color.WHITE, pixel(80, 80));
	}

	/** Two columns of one colour each push the other: a fill with that colour must still end. */
	@Test
	public void fillWithTheRegionsOwnColourEnds() throws Exception {
		Bitmap b = Bitmap.createBitmap(2, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		// Filling a white bitmap with white must return. A white 2x4 bitmap is enough for the case
		// named above.
		Thread fill = new Thread(() -> new Coloring(b).fill(0, 0, Color.WHITE));
		// A daemon thread cannot keep the JVM alive if the fill never ends.
		fill.setDaemon(true);
		fill.start();
		// Wait at most 20 seconds, so a fill that never ends fails the test instead of hanging the
		// run.
		fill.join(20000);
		assertFalse(fill.isAlive());
	}

	@Test
	public void pinToggleAndDetectorSwitch() throws Exception {
		open();
		View pin = activity.findViewById(R.id.action_pin);
		// The pin starts selected, which is colouring mode; one click turns it and the "_pin"
		// preference off.
		assertTrue(pin.isSelected());
		pin.performClick();
		assertFalse(pin.isSelected());
		assertFalse(prefs.getBoolean("_pin", true));
		// The options menu item shows ic_pin after the switch.
		assertEquals(R.drawable.ic_pin, shadowOf(shadowOf(activity).getOptionsMenu()
				.findItem(R.id.action_pin).getIcon()).getCreatedFromResId());
		tap(80, 80); // zoom mode: no fill
		assertEquals(Color.WHITE, pixel(80, 80));
		pin.performClick();
		assertTrue(prefs.getBoolean("_pin", false));

		// a second finger while colouring: zoom mode, then a pinch zooms no further than 4x
		touch(MotionEvent.ACTION_DOWN, 30, 80);
		// ACTION_POINTER_DOWN with index 1 shifted into the action is a second finger at (130,80).
		// It switches to zoom mode, clears "_pin" and unselects the pin view.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 80, 130, 80);
		assertEquals(app.getString(R.string.color_draw_mode), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("_pin", true));
		assertFalse(pin.isSelected());
		touch(MotionEvent.ACTION_MOVE, 20, 80, 140, 80);
		// This second move spreads the fingers far wider (-100 to 260); the scale still stays at
		// 4.
		touch(MotionEvent.ACTION_MOVE, -100, 80, 260, 80);
		float[] v = new float[9];
		view().getImageMatrix().getValues(v);
		// MSCALE_X is the horizontal scale of the image matrix.
		assertEquals(4f, v[Matrix.MSCALE_X], 0.001f);
	}

	@Test
	public void saveWritesPngUpdatesRowAndToasts() throws Exception {
		open();
		menu(R.id.action_save);
		// Saving an unchanged page shows no toast.
		assertEquals(0, ShadowToast.shownToastCount()); // unchanged page
		tap(80, 80);
		menu(R.id.action_save);
		assertEquals(app.getString(R.string.save_image_at, saved.getPath()), ShadowToast.getTextOfLatestToast());
		assertEquals(RED, BitmapFactory.decodeFile(saved.getPath()).getPixel(80, 80));
		// The saved path is also stored on the page's database row.
		assertEquals(saved.getPath(), DbHelper.getInstance(app).queryPage(activity.mPage.getId()).getSavedImage());
		// an undone fill is a change too
		menu(R.id.action_undo);
		menu(R.id.action_save);
		// Two toasts: the earlier save after the fill, and this one after the undo.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(Color.WHITE, BitmapFactory.decodeFile(saved.getPath()).getPixel(80, 80));
	}

	@Test
	public void fillWhileSavingIsSavedNextTime() throws Exception {
		open();
		tap(80, 80);
		// Without idling, the save's work runs in place but its result waits on the looper. The
		// tap in between changes the page, and the next save must write that change.
		shadowOf(activity).clickMenuItem(R.id.action_save); // the save ends before its result is handed back
		tap(10, 10);
		TestSupport.idle();
		menu(R.id.action_save);
		assertEquals(RED, BitmapFactory.decodeFile(saved.getPath()).getPixel(10, 10));
	}

	private static int openFiles() {
		// /proc/self/fd holds one entry per descriptor open in the process, so its length counts
		// open files.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void savingAndLoadingImagesCloseTheirFiles() throws Exception {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		Page page = new Page();
		page.setImagePath("book1/p1.dat");
		page.saveColoringBitmap(b);
		// These first calls run before the count, so files opened only once are not counted.
		BitmapUtil.loadBitmap(app, true, "guide.html", 1);
		int open = openFiles();
		for (int i = 0; i < 20; i++) {
			page.saveColoringBitmap(b);
			BitmapUtil.loadBitmap(app, false, page.getSavedImage(), 1);
			BitmapUtil.loadBitmap(app, true, "guide.html", 1);
		}
		// The loop makes 60 calls, so leaking one file per call of any kind would go past the
		// margin of 10.
		assertTrue(openFiles() < open + 10);
	}

	@Test
	public void shareSavesThenOffersPng() throws Exception {
		open();
		// Sharing before any save shows save_image_error, and no chooser is started.
		menu(R.id.action_share); // never saved: nothing to share
		assertEquals(app.getString(R.string.save_image_error), ShadowToast.getTextOfLatestToast());
		tap(80, 80);
		menu(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The stream is a file URI of the saved PNG, so a share saves the changed page first.
		assertEquals("file://" + saved.getAbsolutePath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(saved.isFile());
	}

	@Test
	public void resetAfterConfirmBringsOriginalBack() throws Exception {
		open();
		tap(80, 80);
		menu(R.id.action_save);
		menu(R.id.action_reset);
		// Reset asks for confirmation first; only the positive button runs it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.reset_warning), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Reset deletes the saved file, shows the white original and clears the history.
		assertFalse(saved.exists());
		assertEquals(Color.WHITE, pixel(80, 80));
		assertTrue(activity.mHistories.isEmpty());
	}

	@Test
	public void backSavesThenOpensPageSelector() throws Exception {
		open();
		tap(80, 80);
		// Back saves the changed page, then asks BookDetails for the current book, sid 1.
		activity.onBackPressed();
		TestSupport.idle();
		assertTrue(saved.isFile());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookDetails.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("_sid"));
	}

	@Test
	public void contactOffersMailToSupport() throws Exception {
		open();
		menu(R.id.action_contact);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "support@coloring.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void configurationChangeKeepsUnsavedColouring() throws Exception {
		open();
		tap(80, 80);
		// recreate destroys the activity and builds a new one, as on a configuration change, so
		// activity must be read again.
		controller.recreate();
		activity = controller.get();
		// The unsaved fill carries over into the new instance, and saving from there writes it.
		assertEquals(RED, pixel(80, 80));
		menu(R.id.action_save);
		assertEquals(RED, BitmapFactory.decodeFile(saved.getPath()).getPixel(80, 80));
	}

	private int background(int id) {
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void paletteAndRecentColoursBecomeCurrent() throws Exception {
		open();
		// Palette button 3 is lime: it becomes "_color" and the picker button's background.
		activity.findViewById(R.id.action_color_3).performClick();
		int lime = app.getResources().getColor(R.color.lime);
		assertEquals(lime, prefs.getInt("_color", 0));
		assertEquals(lime, background(R.id.action_color_picker));

		// Read before the click: action_color_13 shows a recent colour. Picking it makes it
		// current and puts it first in the recent list, in "_rcolor1", shown on action_color_12.
		int second = background(R.id.action_color_13);
		activity.findViewById(R.id.action_color_13).performClick();
		assertEquals(second, prefs.getInt("_color", 0));
		assertEquals(second, background(R.id.action_color_picker));
		assertEquals(second, prefs.getInt("_rcolor1", 0));
		assertEquals(second, background(R.id.action_color_12));

		int third = background(R.id.action_color_14);
		// A RoboMenuItem has no view attached, so this checks that the handler works without an
		// anchor view.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_color_14)); // no anchor view
		assertEquals(third, prefs.getInt("_color", 0));
		assertEquals(third, background(R.id.action_color_picker));
	}

	/** Opens the picker; touches the hue bar at hue (0..1), the square's top and the alpha bar. */
	private ColorPickerDialog picker(float hue) {
		activity.findViewById(R.id.action_color_picker).performClick();
		TestSupport.idle();
		ColorPickerDialog d = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		View p = d.findViewById(R.id.color_picker_view);
		// The old-colour panel starts at the current colour, or red if none is stored.
		assertEquals(prefs.getInt("_color", RED), ((ColorDrawable) d.findViewById(R.id.old_color_panel).getBackground()).getColor());
		// Three points, in order: the right edge at the given hue height (the hue bar), the top
		// middle of the square, and the bottom middle (the alpha bar).
		float[][] at = { { p.getWidth() - 2, p.getHeight() * hue }, { p.getWidth() / 2f, 2 },
				{ p.getWidth() / 2f, p.getHeight() - 2 } };
		for (float[] xy : at) {
			// Each point is a separate DOWN with no UP, which is enough for the view to take it.
			p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		}
		return d;
	}

	@Test
	public void pickerOkSetsColourCancelChangesNothing() throws Exception {
		open();
		ColorPickerDialog d = picker(1 / 3f); // green
		int picked = d.getColor();
		// A hue of one third gives a mostly green colour, and the alpha touch lowers alpha below
		// 0xc0.
		assertTrue(Color.green(picked) > 0x80 && Color.red(picked) < 0x80 && Color.alpha(picked) < 0xc0);
		assertEquals(picked, ((ColorDrawable) d.findViewById(R.id.new_color_panel).getBackground()).getColor());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(picked, prefs.getInt("_color", 0));
		// OK also puts the picked colour first in the recent list and on action_color_12.
		assertEquals(picked, prefs.getInt("_rcolor1", 0));
		assertEquals(picked, background(R.id.action_color_picker));
		assertEquals(picked, background(R.id.action_color_12));

		d = picker(2 / 3f); // blue
		assertTrue(d.getColor() != picked);
		// Cancel leaves the colour, the recent list and the picker button as they were after the
		// first pick.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertEquals(picked, prefs.getInt("_color", 0));
		assertEquals(picked, prefs.getInt("_rcolor1", 0));
		assertEquals(picked, background(R.id.action_color_picker));
	}
}
