package com.rallato.coloring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.rallato.coloring.R;
import com.rallato.coloring.TestSupport;
import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.model.Page;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Brush and blend pickers through ColoringActivity. The page is white, as wide as the screen (so the
 * view fits it at scale 1 and patterns keep their size) and 40 high, with a black square outline
 * from (10,10) to (30,30). Strokes are touches on the ColoringImageView.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
	private static final int CLIPART_RED = 0xFFE02020;

	private Application app;
	private ColoringActivity activity;
	private SharedPreferences prefs;
	private PopupWindow popup;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		int width = app.getResources().getDisplayMetrics().widthPixels;
		Bitmap b = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		new Canvas(b).drawRect(10, 10, 30, 30, paint);
		Page page = TestSupport.storePage(b, "shapes/square.png");
		Configuration conf = Configuration.getInstance(app);
		conf.setLastVersion("0");
		conf.setCurrentPageId(page.getId());
		activity = Robolectric.buildActivity(ColoringActivity.class).setup().get();
		TestSupport.idle();
	}

	/** Clicks a toolbar view and returns the content of the popup it shows. */
	private View open(int toolbarId) {
		activity.findViewById(toolbarId).performClick();
		TestSupport.idle();
		popup = shadowOf(app).getLatestPopupWindow();
		return popup.getContentView();
	}

	private void clickItem(View content, int position) {
		GridView grid = (GridView) content.findViewById(R.id.list_brush);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		assertFalse(popup.isShowing());
	}

	/** Chooses a coloring mode and one of its patterns in the brush picker. */
	private void pick(int modeId, int position) {
		View content = open(R.id.action_mode);
		content.findViewById(modeId).performClick();
		clickItem(content, position);
	}

	/** Touches the page at a bitmap pixel (a DOWN, or a MOVE of a drag) and reads that pixel. */
	private int drawAndRead(int action, int x, int y) {
		TestSupport.touch((ImageView) activity.findViewById(R.id.image_main), action, x, y);
		return page().getPixel(x, y);
	}

	private int drawAndRead(int x, int y) {
		return drawAndRead(MotionEvent.ACTION_DOWN, x, y);
	}

	/** The bitmap being coloured, as the activity hands it over on a configuration change. */
	private Bitmap page() {
		return ((Page) activity.onRetainNonConfigurationInstance()).getImage();
	}

	@Test
	public void brushPatternIsStoredTintedAndDrawn() {
		activity.findViewById(R.id.action_color_8).performClick(); // blue
		pick(R.id.action_mode_brush, 1);
		assertEquals(1, prefs.getInt("_brush", -1));
		assertEquals(1, prefs.getInt("_cbid", -1));
		// the white pattern is drawn in the current colour, around its centre only
		assertEquals(Color.BLUE, drawAndRead(20, 20));
		assertEquals(Color.WHITE, page().getPixel(20, 4));
	}

	@Test
	public void clipArtDrawsUntinted() {
		activity.findViewById(R.id.action_color_8).performClick();
		pick(R.id.action_mode_clipart, 0);
		assertEquals(2, prefs.getInt("_brush", -1));
		assertEquals(CLIPART_RED, drawAndRead(20, 20));
	}

	@Test
	public void eraserErasesWhateverBlendIsChosen() {
		clickItem(open(R.id.action_mix_mode_picker), 13); // multiply keeps black under white
		pick(R.id.action_mode_eraser, 1);
		assertEquals(Color.BLACK, page().getPixel(10, 20));
		assertEquals(Color.WHITE, drawAndRead(10, 20));
	}

	@Test
	public void fillIsChosenFromThePicker() {
		pick(R.id.action_mode_brush, 0);
		open(R.id.action_mode).findViewById(R.id.action_mode_filling).performClick();
		assertEquals(0, prefs.getInt("_brush", -1));
		assertFalse(popup.isShowing());
	}

	@Test
	public void undoAndRedoTheLastDraw() {
		pick(R.id.action_mode_brush, 0); // 9x9, current colour red
		drawAndRead(15, 15);
		drawAndRead(MotionEvent.ACTION_MOVE, 25, 25); // a drag: each point is one draw, undone alone
		shadowOf(activity).clickMenuItem(R.id.action_undo);
		assertEquals(Color.RED, page().getPixel(15, 15));
		assertEquals(Color.WHITE, page().getPixel(25, 25));
		shadowOf(activity).clickMenuItem(R.id.action_redo);
		assertEquals(Color.RED, page().getPixel(25, 25));
	}

	@Test
	public void blendModeIsStoredAndUsedByTheNextDraw() {
		clickItem(open(R.id.action_mix_mode_picker), 7); // difference
		assertEquals(7, prefs.getInt("_ccid", -1));
		pick(R.id.action_mode_brush, 1);
		// red against white differs by cyan
		assertEquals(Color.CYAN, drawAndRead(20, 20));
	}

	@Test
	public void brushImagePickerMakesTheFileThePattern() throws Exception {
		pick(R.id.action_mode_brush, 1);
		shadowOf(activity).clickMenuItem(R.id.action_brush_image_picker);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileBrowser.class.getName(), started.getComponent().getClassName());
		Bitmap b = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		File file = TestSupport.png(b, new File(app.getCacheDir(), "brush.png"));
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_STREAM, file.getAbsolutePath()));
		assertEquals(Color.GREEN, drawAndRead(20, 20));
		assertEquals(Color.WHITE, page().getPixel(22, 20));
	}
}
