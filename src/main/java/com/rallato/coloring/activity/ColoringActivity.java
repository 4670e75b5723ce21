/*
 * Runs a coloring screen: it loads a page bitmap into a Coloring model and a ColoringImageView,
 * which calls back onFill and onDraw as the user touches the image. Fills are kept in a History
 * list for undo and redo, while the draw modes rely on Coloring's own undo state;
 * mLastColoringMode decides which one onUndo and onRedo use. Toolbar clicks, option menu items and
 * the brush picker's buttons all pass through doAction. Saving goes through SaveImageTask, which
 * copies the bitmap on the UI thread when mHasFill is set and writes it in the background. Page
 * navigation, sharing and the back key start a save first and continue in onPostExecute.
 */
package com.rallato.coloring.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.mivavan.graphics.image.composite.Composite;
import com.mivavan.graphics.image.composite.CompositeFactory;
import com.mivavan.quickactions.BetterPopupWindow;
import com.rallato.coloring.Coloring;
import com.rallato.coloring.DbHelper;
import com.rallato.coloring.R;
import com.rallato.coloring.adapter.BlendAdapter;
import com.rallato.coloring.adapter.BrushAdapter;
import com.rallato.coloring.exception.ColoringException;
import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.model.History;
import com.rallato.coloring.model.Page;
import com.rallato.coloring.util.BitmapUtil;
import com.rallato.coloring.view.ColoringImageView;
import com.rallato.coloring.view.ColoringImageView.ColoringMode;
import com.rallato.coloring.view.OnColoringModeChangeListener;
import com.rallato.coloring.view.OnDrawListener;
import com.rallato.coloring.view.OnFillListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Listens to the view's fill, draw and mode-change callbacks; onClick forwards any clicked view's
 * id to doAction, so toolbar views and menu items share one dispatcher.
 */
public class ColoringActivity extends Activity implements OnFillListener,
		OnDrawListener, OnClickListener, OnColoringModeChangeListener {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int PAGE_SELECTOR_ACTIVITY = 1;
	private static final int BOOK_MANAGER_ACTIVITY = 2;
	private static final int FILE_BROWSER_ACTIVITY = 3;
	public static final int BRUSH_BROWSER_ACTIVITY = 4;
	private static final int ACTIVITY_SETTINGS = 5;

	ColoringImageView mColoringView;
	DbHelper mHelper;
	private ActionBar mActionBar;
	private View mColorView;
	/**
	 * Three toolbar views for the recent colors; refreshCustomColor gives each one a background
	 * and a tag holding its color.
	 */
	private ImageView[] mCustomColorViews;
	/**
	 * Created on the first playSound call and released in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	
	/**
	 * These stay null until onCreateOptionsMenu runs, so setZoomState and setUnRedoViewStates
	 * check each one before use.
	 */
	private MenuItem mPinMenu, mUndo, mRedo;
	private View mPinView, mUndoView, mRedoView;
	
	private Configuration mConf = null;
	/**
	 * Fill history with the newest entry at index 0. Entries before mHistoryIndex are undone fills
	 * that redo can replay. For example, after fills A, B, C the list is [C,B,A] with index 0;
	 * undo returns C and moves to 1, and redo moves back to 0 and returns C.
	 */
	ArrayList<History> mHistories;
	int mHistoryIndex = 0;

	Page mPage = null;
	private Coloring mColoring;
	/**
	 * Brush bitmap stamped by onDraw; it is set by loadCurrentPattern or taken unchanged from the
	 * brush file browser.
	 */
	private Bitmap mCurrentPattern;
	/**
	 * Blend used by onDraw; when it is null, onDraw falls back to a fixed composite.
	 */
	private Composite mComposite = null;
	/**
	 * True while the bitmap holds changes not yet captured by a SaveImageTask; onPreExecute clears
	 * it when it takes its copy.
	 */
	boolean mHasFill = false;

	/**
	 * Blocks a second fill from starting while one is running; every exception path resets it so
	 * later fills are not locked out.
	 */
	private boolean mIsFilling = false;
	/**
	 * Chooses the undo source: the History list for FILL, Coloring's draw undo for any other mode.
	 */
	ColoringMode mLastColoringMode = ColoringMode.FILL;

	// check undo and redo
	private boolean mUndoable = false;
	/**
	 * Both flags are mirrored into the toolbar views and menu items by setUnRedoViewStates.
	 */
	private boolean mRedoable = false;

	private int mViewWidth = 0;
	private int mViewHeight = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//check expire
		Date now = new Date();
		if(now.getYear() >= 2012) {
			finish();
		}
		
		// Before Honeycomb the window goes full screen without a title. requestWindowFeature must
		// run before setContentView, which is why this step comes first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Remove title bar
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// These must be set before setupToolBar, which reads colors and pin state from mConf.
		mConf = Configuration.getInstance(this);
		mHelper = DbHelper.getInstance(this);

		setContentView(R.layout.coloring_activity);
		setupToolBar();
		mHistories = new ArrayList<History>();

		mColoringView = (ColoringImageView) findViewById(R.id.image_main);
		mColoringView.setBackgroundColor(Color.TRANSPARENT);
		mColoringView.setOnFillListener(this);
		mColoringView.setOnDrawListener(this);
		mColoringView.setOnColoringModeChangeListener(this);
		// The view starts with the stored pin state, mode and mode-detector setting, so the screen
		// comes back the way it was left.
		mColoringView.setColoringEnable(mConf.getPin());
		mColoringView.setColoringMode(mConf.getColoringMode());
		mColoringView.setColoringModeDetector(mConf.isColoringModeDetector());

		mComposite = CompositeFactory.getInstance(
				mConf.getCurrentCompositeId(), 1.0f);
		
		// Builds the brush pattern before any touch, so onDraw has something to stamp.
		loadCurrentPattern();

		// The guide opens only while the stored last version differs from "0"; storing "0" first
		// makes it a one-time step.
		if (!mConf.getLastVersion().equals("0")) {
			mConf.setLastVersion("0");
			onGuide();
		}
		// Runs last because it may leave the screen at once for the page selector.
		reloadOnStartUp();
	}

	/**
	 * Tries the page retained across a configuration change first, then the page whose id is
	 * stored in the configuration, and opens the page selector only when neither gives a page.
	 */
	private void reloadOnStartUp() {
		Page page = null;
		Object reloaded = getLastNonConfigurationInstance();
		if (reloaded != null) {
			// retained across a configuration change, just reload image
			page = (Page) reloaded;
		}
		if (page == null && !TextUtils.isEmpty(mConf.getCurrentPageId())) {
			// restore the last opened page
			page = mHelper.queryPage(mConf.getCurrentPageId());
		}
		if (page == null) {
			// no pre-load
			onPageSelector();
		} else {
			// pre load the current session
			loadColoringImage(page);
			// retained pixels may hold unsaved coloring
			mHasFill = reloaded != null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The ActionBar exists only from Honeycomb on; its home button reaches doAction as
		// android.R.id.home and opens the page selector.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mActionBar = getActionBar();
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Puts the current bitmap into the page, so reloadOnStartUp in the new instance can show the
	 * unsaved pixels; with no page it returns null and the new instance falls back to the stored
	 * page id.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (mPage != null) {
			mPage.setImage(mColoring.getSrc());
		}
		return mPage;
	}

	private void setupToolBar() {
		mPinView = findViewById(R.id.action_pin);
		mColorView = findViewById(R.id.action_color_picker);
		mColorView.setBackgroundColor(mConf.getCurrentColor());

		// Three slots, matching the three recent colors that refreshCustomColor reads.
		mCustomColorViews = new ImageView[3];
		mCustomColorViews[0] = (ImageView) findViewById(R.id.action_color_12);
		mCustomColorViews[1] = (ImageView) findViewById(R.id.action_color_13);
		mCustomColorViews[2] = (ImageView) findViewById(R.id.action_color_14);

		setZoomState(mConf.getPin());
		refreshCustomColor();
	}

	/**
	 * When b is true the pin view is selected and the menu shows the zoom icon; otherwise it shows
	 * the pin icon. setupToolBar calls it before the menu exists, and onCreateOptionsMenu calls it
	 * again once it does.
	 */
	private void setZoomState(boolean b) {
		if (mPinView != null) {
			mPinView.setSelected(b);
		}
		if (mPinMenu != null) {
			mPinMenu.setIcon(b ? R.drawable.ic_zoom : R.drawable.ic_pin);
		}
	}
	
	/**
	 * Clears the fill history and the fill flags before a new image is loaded, so undo cannot
	 * reach fills from an earlier page.
	 */
	void reset() {
		if (mColoringView != null) {
			mColoringView.reset();
		}
		mHistories = new ArrayList<History>();
		mHistoryIndex = 0;
		mHasFill = false;
		mIsFilling = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_option_menu, menu);
		
		// The items are kept so that the pin icon and the undo and redo enabled states can be
		// updated later without the menu.
		mPinMenu = menu.findItem(R.id.action_pin);
		mUndo = menu.findItem(R.id.action_undo);
		mRedo = menu.findItem(R.id.action_redo);
		
		setZoomState(mConf.getPin());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Brings the enabled states up to date each time the menu is shown, which also picks up
		// changes made by onDraw.
		setUnRedoViewStates();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items pass a null anchor to doAction; every item is reported as handled.
		doAction(item.getItemId(), null);
		return true;
	}

	protected void onBrushPicker(View anchor) {
		BrushPickerDialog d = new BrushPickerDialog(anchor);
		d.showLikePopDownMenu();
	}

	/**
	 * In FILL mode redo replays the History entry as it was recorded; in other modes it acts only
	 * when Coloring reports a redoable step.
	 */
	protected void onRedo() {
		if (mLastColoringMode == ColoringMode.FILL) {
			History h = redo();
			if (h != null) {
				fillUnReDo(h);
			}
		} else {
			if (mColoring.isRedoable()) {
				drawUnRedo();
			}
		}
	}

	/**
	 * After the step it marks the bitmap as changed and copies Coloring's undo and redo flags into
	 * the views.
	 */
	private void drawUnRedo() {
		mColoring.undoLastDraw();
		mHasFill = true;
		mColoringView.invalidate();
		mUndoable = mColoring.isUndoable();
		mRedoable = mColoring.isRedoable();
		setUnRedoViewStates();
	}

	/**
	 * Undoing a fill replays it from the same point with the colors swapped. For example, a fill
	 * that turned white to red at (10,20) is undone by filling red back to white from (10,20).
	 */
	protected void onUndo() {
		if (mLastColoringMode == ColoringMode.FILL) {
			History h = undo();
			if (h != null) {
				History reversed = new History();
				reversed.x = h.x;
				reversed.y = h.y;
				reversed.newColor = h.oldColor;
				reversed.oldColor = h.newColor;
				fillUnReDo(reversed);
			}
		} else {
			if (mColoring.isUndoable()) {
				drawUnRedo();
			}
		}
	}

	private void fillUnReDo(History h) {
		try {
			// A fill that is already running makes this call do nothing.
			if (!mIsFilling) {
				mIsFilling = true;
				mColoring.fill(h);

				mIsFilling = false;
				mHasFill = true;
				mColoringView.invalidate();
			}
		} catch (Exception e) {
			// Resetting the flag here keeps one failed fill from blocking every later fill.
			mIsFilling = false;
			e.printStackTrace();
		}
	}

	/**
	 * Opens a color dialog with an alpha slider, starting from the current color.
	 */
	protected void onAdvancedColorPicker() {
		final ColorPickerDialog picker = new ColorPickerDialog(this,
				mConf.getCurrentColor());
		picker.setAlphaSliderVisible(true);
		picker.setButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On OK the color becomes current and is added to the recent colors. The
						// pattern is rebuilt because brush patterns are tinted with the current
						// color.
						mConf.setCurrentColor(picker.getColor());
						mColorView.setBackgroundColor(mConf.getCurrentColor());
						mConf.addRecentColor(picker.getColor());
						refreshCustomColor();
						loadCurrentPattern();
					}
				});
		picker.setButton2(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		picker.show();
	}

	/**
	 * Saves first and shares the saved file afterwards. When nothing changed, no new file is
	 * written, but a file from an earlier save can still be shared.
	 */
	protected void onShare() {
		if (mPage != null) {
			SaveImageTask task = new SaveImageTask() {
				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					// page is the field that doInBackground set from the executed argument.
					File file = new File(String.valueOf(page.getSavedImage()));
					// A missing file means the image was never saved, so a toast is shown instead
					// of the chooser.
					if (file.isFile()) {
						// share the saved image
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/png");
						shareIntent.putExtra(
								Intent.EXTRA_STREAM,
								Uri.parse("file://" + file.getAbsolutePath()));
						startActivity(Intent.createChooser(shareIntent,
								getString(R.string.share_image)));
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.save_image_error, Toast.LENGTH_SHORT)
								.show();
					}
				}
			};
			task.execute(mPage);
		}
	}

	protected void onSave() {
		if (mPage != null) {
			new SaveImageTask() {
				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					String msg = "";
					// Result codes come from doInBackground: 0 saved, 1 failed with an exception,
					// 2 no page.
					switch (result) {
					case 0:
						msg = getString(R.string.save_image_at,
								mPage.getSavedImage());
						break;
					case 1:
						msg = getString(R.string.save_image_error);
						break;
					case 2:
						msg = getString(R.string.save_empty_page);
						break;
					}
					// -1 means nothing changed since the last save, so no toast is shown for it.
					if (result >= 0) {
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					}
					// Runs whatever the result was.
					mHelper.updateBookState(mPage.getBookId(), 2);
				};
			}.execute(mPage);
		}
	}

	void addHistory(History h) {
		// A new fill drops the undone entries before mHistoryIndex, since they can no longer be
		// redone. For example, [C,B,A] with index 1 and a new fill D gives [B,A] and then [D,B,A]
		// with index 0.
		mHistories.subList(0, mHistoryIndex).clear();
		mHistories.add(0, h);
		mHistoryIndex = 0;
		mUndoable = true;
		mRedoable = false;
		setUnRedoViewStates();
	}

	/**
	 * Returns the entry at mHistoryIndex, or null when none is left, then moves the index toward
	 * older entries.
	 */
	History undo() {
		History item = null;
		int size = mHistories.size();

		if (mHistoryIndex < size) {
			item = mHistories.get(mHistoryIndex);
		}

		++mHistoryIndex;
		// Clamps at the list size and turns undo off. For example, with two entries and index 1,
		// it returns entry 1, the index becomes 2, and undo is disabled.
		if (mHistoryIndex >= size) {
			mUndoable = false;
			mHistoryIndex = size;
		}

		mRedoable = true;
		setUnRedoViewStates();

		return item;
	}
	
	/**
	 * Updates the toolbar views and the menu items, whichever of them exist.
	 */
	private void setUnRedoViewStates() {
		if (mUndoView != null) {
			mUndoView.setEnabled(mUndoable);			
		}
		if (mRedoView != null) {
			mRedoView.setEnabled(mRedoable);			
		}
		if (mUndo != null) {
			mUndo.setEnabled(mUndoable);
		}
		if (mRedo != null) {
			mRedo.setEnabled(mRedoable);
		}
	}

	/**
	 * Moves the index toward newer entries and returns the entry there. From index 0 it goes to
	 * -1, returns null, and is clamped back to 0.
	 */
	History redo() {
		History item = null;
		--mHistoryIndex;
		if (mHistoryIndex >= 0) {
			item = mHistories.get(mHistoryIndex);
		}

		// Reaching index 0 means the newest fill is active again, so redo turns off.
		if (mHistoryIndex <= 0) {
			mRedoable = false;
			mHistoryIndex = 0;
		}
		mUndoable = true;
		setUnRedoViewStates();

		return item;
	}

	/**
	 * The chosen book comes back through the BOOK_MANAGER_ACTIVITY case.
	 */
	private void onBookManager() {
		Intent intent = new Intent(this, BookManager.class);
		startActivityForResult(intent, BOOK_MANAGER_ACTIVITY);
	}

	/**
	 * Saves the current page before leaving it. At startup mPage is null and mHasFill is false, so
	 * the task returns -1 at once and only the navigation runs.
	 */
	private void onPageSelector() {
		SaveImageTask task = new SaveImageTask() {
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// With no current book the user must choose one first; otherwise the stored book's
				// pages open at once.
				if (TextUtils.isEmpty(mConf.getCurrentBookId())) {
					onBookManager();
				} else {
					Intent intent = new Intent(ColoringActivity.this,
							BookDetails.class);
					intent.putExtra("_sid", mConf.getCurrentBookId());
					startActivityForResult(intent, PAGE_SELECTOR_ACTIVITY);
				}
			}
		};
		task.execute(mPage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PAGE_SELECTOR_ACTIVITY:
			// The page selector returns the chosen page, or asks for the book manager.
			if (resultCode == BookDetails.RESULT_IMAGE_SELECTED) {
				Page page = data.getParcelableExtra(BookDetails.PAGE);
				loadColoringImage(page);
			} else if (resultCode == BookDetails.RESULT_SHOW_BOOK_MANAGER) {
				onBookManager();
			}
			break;
		case BOOK_MANAGER_ACTIVITY:
			// The chosen book id is stored and its pages open right away, so picking a page
			// finishes in the PAGE_SELECTOR_ACTIVITY case.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(this, BookDetails.class);
				mConf.setCurrentBookId(data.getStringExtra("_sid"));
				intent.putExtra("_sid", mConf.getCurrentBookId());
				startActivityForResult(intent, PAGE_SELECTOR_ACTIVITY);
			}
			break;
		case FILE_BROWSER_ACTIVITY:
			// Loads any image file as a coloring page; it has no Page, so saving does not apply to
			// it.
			if (resultCode == Activity.RESULT_OK) {
				String path = data
						.getStringExtra(Intent.EXTRA_STREAM);
				loadColoringImage(path);
			}
			break;
		case BRUSH_BROWSER_ACTIVITY:
			// The decoded file replaces the pattern untinted; the next color or brush change
			// rebuilds it through loadCurrentPattern.
			if (resultCode == Activity.RESULT_OK) {
				String path = data
						.getStringExtra(Intent.EXTRA_STREAM);
				mCurrentPattern = BitmapFactory.decodeFile(path);
			}
			break;
		// Runs for any result code, picking up settings changed in the preferences screen.
		case ACTIVITY_SETTINGS:
			mConf.reload();
			mColoringView.setColoringModeDetector(mConf.isColoringModeDetector());
			break;
		}
	}

	/**
	 * Reloads only when the image path differs from the current page's. Returning to the same page
	 * keeps its in-memory coloring and history.
	 */
	private void loadColoringImage(Page page) {
		try {
			if (mPage == null || page == null || mPage.getImagePath() == null
					|| !mPage.getImagePath().equals(page.getImagePath())) {
				mPage = page;
				loadNewImage(false);
			}
		} catch (Throwable e) {
			// This catches any Throwable, including errors raised while decoding, and reports it
			// with a toast instead of closing the activity.
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					R.string.load_image_error_sdcard, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * forceOrig is passed to Page.loadBitmap; the reset action passes true after resetting the
	 * page.
	 */
	private void loadNewImage(boolean forceOrig) throws ColoringException {
		reset();
		Bitmap b;
		try {
			b = mPage.loadBitmap(getApplicationContext(), mConf.isInAsset(),
					forceOrig, 1);
			// A mutable ARGB_8888 copy, so the fill and draw code can write into its pixels.
			b = b.copy(Config.ARGB_8888, true);

			setColoringBitmap(b);
			// The page id is stored only after a successful load, so the next launch restores this
			// page.
			mConf.setCurrentPageId(mPage.getId());

		} catch (ColoringException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void setColoringBitmap(Bitmap b) {
		// The previous source bitmap is recycled before being replaced, freeing its pixel memory.
		if (mColoring != null) {
			mColoring.getSrc().recycle();
		}
		
		mColoring = new Coloring(b);
		mComposite = CompositeFactory.getInstance(mConf.getCurrentCompositeId(),
		 1.0f);
		int width = mViewWidth;
		int height = mViewHeight;
		// When the stored view size is zero, it uses the display size, minus 48 pixels in height.
		if (width == 0 || height == 0) {
			Display display = getWindowManager().getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight() - 48;
		}
		mColoringView.setImage(b, width, height);
		mIsFilling = false;
		// A freshly loaded image has nothing unsaved.
		mHasFill = false;
	}

	private void loadColoringImage(String path) {
		reset();
		try {
			Bitmap b = BitmapUtil.loadBitmap(this, false, path, 1);
			// A null decode becomes an IOException, so a bad file takes the same toast path as a
			// read error.
			if (b == null) {
				throw new IOException("not an image: " + path);
			}
			b = b.copy(Config.ARGB_8888, true);
			setColoringBitmap(b);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(),
					"can not load bitmap", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Loads from an app resource without the reset or error handling of the other loaders.
	 */
	private void loadColoringImage(int resId) {
		Bitmap b = BitmapUtil.fromResource(this, resId);
		b = b.copy(Config.ARGB_8888, true);
		setColoringBitmap(b);
	}

	/**
	 * Called by the view when the user taps in fill mode.
	 */
	@Override
	public void onFill(int x, int y) {
		try {
			int oldColor = mColoring.getSrc().getPixel(x, y);
			// Seeds on black, or on a pixel already in the current color, are ignored, so no
			// history entry is added for them.
			if (!mIsFilling && oldColor != Color.BLACK
					&& oldColor != mConf.getCurrentColor()) {
				mIsFilling = true;

				// will be used for undo
				History h = new History();
				h.newColor = mConf.getCurrentColor();
				h.oldColor = oldColor;
				h.x = x;
				h.y = y;
				// Recorded before filling, which also clears any redo entries.
				addHistory(h);
				playSound();
				mColoring.fill(h);
				stopSound();
				mIsFilling = false;
				mHasFill = true;
				mColoringView.invalidate();
				mLastColoringMode = mConf.getColoringMode();
			}
		} catch (Exception e) {
			mIsFilling = false;
			e.printStackTrace();
		}
	}

	private void stopSound() {
	}

	private void playSound() {
		// The player is created even when sound is off; only start depends on the setting.
		if (mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, R.raw.sound);
		}
		if (mConf.isSoundOn()) {
			try {
				mediaPlayer.start();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Divides the pattern's size by scale, for example a 64x64 pattern with scale 2 gives 32x32. The
	 * int cast truncates, so scale must be positive and small enough that neither side reaches 0,
	 * which createScaledBitmap rejects.
	 */
	Bitmap refineBrush(Bitmap src, float pressure, float scale) {
		float w = src.getWidth();
		float h = src.getHeight();

		return Bitmap.createScaledBitmap(src, (int) (w / scale),
				(int) (h / scale), true);
	}

	@Override
	public void onDraw(int x, int y, float pressure, float scale) {
		// With no pattern loaded, draw touches are ignored.
		if (mCurrentPattern != null) {
			Bitmap brush = refineBrush(mCurrentPattern,
					pressure, scale);
			Composite composite = mComposite;
			// The eraser mode, or a missing composite, uses the fixed composite id 23 instead of
			// the chosen blend.
			if (mConf.getColoringMode() == ColoringMode.ERASER
					|| composite == null) {
				composite = CompositeFactory.getInstance(23, 1f);
			}

			playSound();
			mColoring.draw(x, y, brush, composite);
			stopSound();

			mColoringView.invalidate();
			mHasFill = true;
			mLastColoringMode = mConf.getColoringMode();

			// Only the flags change here; the menu items pick them up in onPrepareOptionsMenu.
			mUndoable = mColoring.isUndoable();
			mRedoable = mColoring.isRedoable();
		}
	}

	/**
	 * Back saves and then opens the page selector; this override does not finish the activity
	 * itself.
	 */
	@Override
	public void onBackPressed() {
		SaveImageTask task = new SaveImageTask() {
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				onPageSelector();
			}
		};
		task.execute(mPage);
	}

	/**
	 * Popup for choosing a coloring mode and, for modes with icons, a brush. mCurBrush tracks the
	 * mode whose grid is shown. The mode is committed at once only for FILL; for the others it is
	 * committed when a grid item is picked.
	 */
	public class BrushPickerDialog extends BetterPopupWindow implements
			android.view.View.OnClickListener, OnItemClickListener {

		private TypedArray brushes;
		private Button fillView, brushView, clipArtView, eraserView;
		private GridView mListView;
		private ColoringMode mCurBrush;

		public BrushPickerDialog(View anchor) {
			super(anchor);
		}

		@Override
		protected void onCreate() {
			LayoutInflater inflater = (LayoutInflater) ColoringActivity.this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_brush_picker, null);

			fillView = (Button) layout.findViewById(R.id.action_mode_filling);
			fillView.setOnClickListener(this);

			brushView = (Button) layout.findViewById(R.id.action_mode_brush);
			brushView.setOnClickListener(this);

			clipArtView = (Button) layout
					.findViewById(R.id.action_mode_clipart);
			clipArtView.setOnClickListener(this);

			eraserView = (Button) layout.findViewById(R.id.action_mode_eraser);
			eraserView.setOnClickListener(this);

			mListView = (GridView) layout.findViewById(R.id.list_brush);
			mListView.setOnItemClickListener(this);

			setContentView(layout);

			// Opens on the mode currently stored in the configuration.
			mCurBrush = mConf.getColoringMode();
			setTitle();

			loadBrush(mCurBrush);
		}

		/**
		 * Gives each mode button its selected icon when its mode equals mCurBrush.
		 */
		private void setTitle() {
			fillView.setCompoundDrawablesWithIntrinsicBounds(
					0,
					mCurBrush == ColoringMode.FILL ? R.drawable.ic_cm_fill_selected
							: R.drawable.ic_cm_fill, 0, 0);
			brushView.setCompoundDrawablesWithIntrinsicBounds(
					0,
					mCurBrush == ColoringMode.BRUSH ? R.drawable.ic_cm_brush_selected
							: R.drawable.ic_cm_brush, 0, 0);
			clipArtView.setCompoundDrawablesWithIntrinsicBounds(
					0,
					mCurBrush == ColoringMode.CLIPART ? R.drawable.ic_cm_clipart_selected
							: R.drawable.ic_cm_clipart, 0, 0);
			eraserView.setCompoundDrawablesWithIntrinsicBounds(
					0,
					mCurBrush == ColoringMode.ERASER ? R.drawable.ic_cm_eraser_selected
							: R.drawable.ic_cm_eraser, 0, 0);
		}

		@Override
		public void onClick(View anchor) {
			// The mode button ids have no case in doAction, so this call does nothing for them;
			// the switch below handles them.
			doAction(anchor.getId(), anchor);
			
			switch (anchor.getId()) {
			// Fill has no brushes, so it is applied immediately and the popup closes.
			case R.id.action_mode_filling:
				setCurrentMode(ColoringMode.FILL);
				mListView.setVisibility(View.GONE);
				
				setTitle();
				this.dismiss();
				break;

			case R.id.action_mode_brush:
				loadBrush(ColoringMode.BRUSH);
				setTitle();
				break;

			case R.id.action_mode_clipart:
				loadBrush(ColoringMode.CLIPART);
				setTitle();
				break;

			case R.id.action_mode_eraser:
				loadBrush(ColoringMode.ERASER);
				setTitle();
				break;

			default:
				break;
			}
		}

		/**
		 * getColoringModeIcons returns null for FILL, which hides the grid. The eraser grid gets a
		 * black background, while the other grids are transparent.
		 */
		private void loadBrush(ColoringMode coloringMode) {
			mCurBrush = coloringMode;
			brushes = getColoringModeIcons(coloringMode);
			if (brushes != null) {
				mListView.setAdapter(new BrushAdapter(getApplicationContext(),
						brushes, coloringMode));
				mListView.setVisibility(View.VISIBLE);
				if (coloringMode == ColoringMode.ERASER) {
					mListView.setBackgroundColor(ColoringActivity.this
							.getResources().getColor(R.color.black));
				} else {
					mListView.setBackgroundColor(ColoringActivity.this
							.getResources().getColor(android.R.color.transparent));
				}
			} else {
				mListView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The bounds check uses the array of the mode currently shown.
			if (position >= 0 && position < brushes.length()) {
				// The shown mode is stored together with the brush index, and the pattern is
				// rebuilt from them.
				setCurrentMode(mCurBrush);
				mConf.setCurrentBrushId(position);
				loadCurrentPattern();
				this.dismiss();
			}
		}
	}

	/**
	 * Result codes: -1 nothing to save, 0 saved, 1 exception, 2 no page. Callers subclass it and
	 * act in onPostExecute.
	 */
	class SaveImageTask extends AsyncTask<Page, Void, Integer> {
		/**
		 * Set in doInBackground and read by the subclasses' onPostExecute.
		 */
		protected Page page;
		private Bitmap mSnapshot;

		/**
		 * The pixels are copied here, on the UI thread, and the page counts as unchanged from now
		 * on, even if the save fails: fills and draws made while the save runs stay out of it and
		 * are saved next time.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mHasFill) {
				mSnapshot = mColoring.getSrc().copy(Config.ARGB_8888, false);
				mHasFill = false;
			}
		}

		@Override
		protected Integer doInBackground(Page... params) {
			page = params[0];
			try {
				// nothing was changed since the last save
				if(mSnapshot == null) {
					return -1;
				}
				
				// The snapshot is written and the page row stored, both on the background thread.
				if (page != null) {
					page.saveColoringBitmap(mSnapshot);
					mHelper.insertOrUpdatePage(page);
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			}
			// Reached only when there was a snapshot but no page.
			return 2;
		}

		/**
		 * Subclasses override this and call super.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Persists the mode and applies it to the view.
	 */
	public void setCurrentMode(ColoringMode mode) {
		mConf.setColoringMode(mode);
		mColoringView.setColoringMode(mode);
	}

	/**
	 * Returns null for FILL and any other mode without icons. Callers must recycle a non-null
	 * array.
	 */
	public TypedArray getColoringModeIcons(ColoringMode mode) {
		TypedArray brushes = null;
		switch (mode) {
		case BRUSH:
			brushes = getResources().obtainTypedArray(R.array.brush_icons);

			break;

		case CLIPART:
			brushes = getResources().obtainTypedArray(R.array.clipart_icons);
			break;

		case ERASER:
			brushes = getResources().obtainTypedArray(R.array.eraser_icons);
			break;

		default:
			break;
		}

		return brushes;
	}

	/**
	 * Loads the stored brush index for the current mode. An index past the array end, or FILL
	 * mode, leaves the previous pattern in place.
	 */
	public void loadCurrentPattern() {
		TypedArray brushes = getColoringModeIcons(mConf
				.getColoringMode());
		if (brushes != null && brushes.length() > mConf.getCurrentBrushId()) {
			mCurrentPattern = ((BitmapDrawable) brushes.getDrawable(mConf
					.getCurrentBrushId())).getBitmap();
			
			// The copy is mutable, which setPixels below requires.
			mCurrentPattern = mCurrentPattern.copy(Config.ARGB_8888, true);

			// Only BRUSH patterns are tinted; clipart and eraser icons keep their own colors.
			if (mConf.getColoringMode() == ColoringMode.BRUSH) {
				int w = mCurrentPattern.getWidth();
				int h = mCurrentPattern.getHeight();

				int size = w * h;
				int[] pix = new int[size];
				
				int drawColor = mConf.getCurrentColor();
				mCurrentPattern.getPixels(pix, 0, w, 0, 0, w, h);
				int srcColor;
				for (int i = 0; i < size; i++) {
					srcColor = pix[i];
					// Each pixel other than 0 keeps its alpha and takes the current color. For
					// example, 0x80FFFFFF with current color 0xFFFF0000 becomes 0x80FF0000.
					if(srcColor == 0) {
						continue;
					}

					pix[i] = Color.argb(
							Color.alpha(srcColor),
							Color.red(drawColor),
							Color.green(drawColor),
							Color.blue(drawColor));
				}

				mCurrentPattern.setPixels(pix, 0, w, 0, 0, w, h);
			}
		}
		// Recycled only after the bitmap has been copied out of it.
		if (brushes != null) {
			brushes.recycle();
		}
	}

	/**
	 * anchor is null when called from the options menu. The popup pickers for mode and blend use
	 * it as their anchor.
	 */
	private void doAction(int id, View anchor) {
		switch (id) {
		case R.id.action_page_selector:
		case android.R.id.home:
			onPageSelector();
			break;
		case R.id.action_pin:
			onPin();
			break;
		case R.id.action_mode:
			onBrushPicker(anchor);
			break;
		case R.id.action_mix_mode_picker:
			onMixModePicker(anchor);
			break;
		case R.id.action_color_picker:
			onAdvancedColorPicker();
			break;
		// Twelve fixed palette colors, read from resources.
		case R.id.action_color_0:
			onSelectCurrentColor(getResources().getColor(R.color.red));
			break;
		case R.id.action_color_1:
			onSelectCurrentColor(getResources().getColor(R.color.purple));
			break;
		case R.id.action_color_2:
			onSelectCurrentColor(getResources().getColor(R.color.fuchsia));
			break;
		case R.id.action_color_3:
			onSelectCurrentColor(getResources().getColor(R.color.lime));
			break;
		case R.id.action_color_4:
			onSelectCurrentColor(getResources().getColor(R.color.green));
			break;
		case R.id.action_color_5:
			onSelectCurrentColor(getResources().getColor(R.color.aqua));
			break;
		case R.id.action_color_6:
			onSelectCurrentColor(getResources().getColor(R.color.yellow));
			break;
		case R.id.action_color_7:
			onSelectCurrentColor(getResources().getColor(R.color.olive));
			break;
		case R.id.action_color_8:
			onSelectCurrentColor(getResources().getColor(R.color.blue));
			break;
		case R.id.action_color_9:
			onSelectCurrentColor(getResources().getColor(R.color.maroon));
			break;
		case R.id.action_color_10:
			onSelectCurrentColor(getResources().getColor(R.color.teal));
			break;
		case R.id.action_color_11:
			onSelectCurrentColor(getResources().getColor(R.color.navy));
			break;
		case R.id.action_color_12:
		case R.id.action_color_13:
		case R.id.action_color_14:
			// The tag of the toolbar view holds the color set by refreshCustomColor. Reached from
			// the options menu, anchor is null, so the view is looked up by its id.
			onCustomColorSelection((Integer) findViewById(id).getTag());
			break;
		case R.id.action_undo:
			onUndo();
			break;
		case R.id.action_redo:
			onRedo();
			break;
		case R.id.action_reset:
			onResetPage();
			break;
		case R.id.action_save:
			onSave();
			break;
		case R.id.action_share:
			onShare();
			break;
		case R.id.action_setting:
			onSetting();
			break;
		case R.id.action_guide:
			onGuide();
			break;
		case R.id.action_contact:
			onContact();
			break;
		// Starts a save and leaves for MyAppActivity; the save task runs on after finish is
		// called.
		case R.id.action_exit:
			onSave();
			startActivity(new Intent(ColoringActivity.this,
					MyAppActivity.class));
			finish();
			break;
		case R.id.action_brush_image_picker:
			onBrushImagePicker();
			break;
		case R.id.action_book_manager:
			onBookManager();
			break;
		case R.id.action_browse:
			onBrowse();
			break;
		}
	}

	/**
	 * Opens a chooser for a mail request with a fixed recipient and subject.
	 */
	private void onContact() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@coloring.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Coloring & Painting Box Request");
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));	
	}

	private void onGuide() {
		startActivity(new Intent(this, HowtoActivity.class));
	}

	private void onSetting() {
		Intent i = new Intent(this, Preferences.class);
		startActivityForResult(i, ACTIVITY_SETTINGS);
	}

	/**
	 * The confirmation cannot be dismissed without choosing yes or no.
	 */
	private void onResetPage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.reset_warning)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (mPage != null) {
									try {
										// The page is reset first and then reloaded with forceOrig
										// true; a load failure shows a toast.
										mPage.resetColoringPage();
										loadNewImage(true);
									} catch (ColoringException e) {
										Toast.makeText(ColoringActivity.this,
												R.string.load_image_error_sdcard,
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void onMixModePicker(View anchor) {
		BlendModePickerDialog d = new BlendModePickerDialog(anchor);
		d.showLikePopDownMenu();
	}

	/**
	 * The chosen file comes back through the BRUSH_BROWSER_ACTIVITY case.
	 */
	private void onBrushImagePicker() {
		Intent intent = new Intent(this, FileBrowser.class);
		startActivityForResult(intent, BRUSH_BROWSER_ACTIVITY);
	}

	/**
	 * The pattern is rebuilt because BRUSH patterns carry the current color.
	 */
	private void onSelectCurrentColor(int color) {
		mConf.setCurrentColor(color);
		mColorView.setBackgroundColor(color);
		loadCurrentPattern();
	}

	/**
	 * Also moves the color into the recent list and refreshes the three custom swatches.
	 */
	private void onCustomColorSelection(int color) {
		onSelectCurrentColor(color);
		mConf.addRecentColor(color);
		refreshCustomColor();
	}

	/**
	 * The three recent colors fill the three views in order, and each tag holds a boxed Integer
	 * that doAction reads.
	 */
	private void refreshCustomColor() {
		int[] colors = { mConf.getRecentColor1(), mConf.getRecentColor2(),
				mConf.getRecentColor3() };
		int count = mCustomColorViews.length;
		for (int i = 0; i < count; i++) {
			mCustomColorViews[i].setBackgroundColor(colors[i]);
			mCustomColorViews[i].setTag(Integer.valueOf(colors[i]));
		}
	}

	/**
	 * Toggles coloring in the view, then persists and shows whatever state the view reports.
	 */
	private void onPin() {
		mColoringView.toggleColoringEnable();
		mConf.setPin(mColoringView.isColoringEnable());
		setZoomState(mColoringView.isColoringEnable());
	}

	/**
	 * Popup listing blend modes. Labels, ids and icons are parallel resource arrays indexed by
	 * grid position.
	 */
	public class BlendModePickerDialog extends BetterPopupWindow implements
			OnItemClickListener {
		private String[] mLabels;
		private int[] mIds;
		private TypedArray mIcons;

		public BlendModePickerDialog(View anchor) {
			super(anchor);
		}

		@Override
		protected void onCreate() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_blend_mode_picker,
					null);

			mLabels = getResources().getStringArray(R.array.composite_names);
			mIds = getResources().getIntArray(R.array.composite_ids);
			mIcons = getResources().obtainTypedArray(R.array.composite_icons);

			GridView listview = (GridView) layout.findViewById(R.id.list_brush);
			ListAdapter adapter = new BlendAdapter(
					ColoringActivity.this.getApplicationContext(), mLabels,
					mIds, mIcons);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(this);
			setContentView(layout);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The chosen id is persisted and used for later draws, except in eraser mode.
			if (position >= 0 && position < mIds.length) {
				int compositeId = mIds[position];
				mConf.setCurrentCompositeId(compositeId);
				mComposite = CompositeFactory.getInstance(compositeId, 1.0f);
				this.dismiss();
			}
		}
	}

	/**
	 * The chosen file comes back through the FILE_BROWSER_ACTIVITY case.
	 */
	private void onBrowse() {
		Intent intent = new Intent(this, FileBrowser.class);
		startActivityForResult(intent, FILE_BROWSER_ACTIVITY);
	}

	@Override
	public void onClick(View v) {
		doAction(v.getId(), v);
	}

	/**
	 * The pin state is read back from the view, then persisted and shown along with a toast.
	 */
	@Override
	public void onChange(boolean isColoring) {
		mConf.setPin(mColoringView.isColoringEnable());
		setZoomState(mColoringView.isColoringEnable());
		Toast.makeText(this, R.string.color_draw_mode, Toast.LENGTH_SHORT)
				.show();
	}
}
