/*
 * Drives ColoringActivity under Robolectric through its menu items. Each test takes the intent a
 * menu click started, builds that screen from it, and, where a result matters, feeds the result
 * back with receiveResult. The checks cover settings, the guide page, saving on exit, the store
 * link on the my-apps list, file browsing and the toasts for bad picks. Each test starts from
 * TestSupport.reset and a fresh Configuration with a stored last version.
 */
package com.rallato.coloring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovik.coloringbook.R;
import com.rallato.coloring.TestSupport;
import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.view.ColoringImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** Settings, guide, exit, my-apps and file browser, reached from ColoringActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Taken fresh in setUp for each test and used to build the launcher intent.
	 */
	private Application app;
	/**
	 * Read back after a screen returns, to check what the activity stored or reloaded.
	 */
	private Configuration conf;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		conf = Configuration.getInstance(app);
		// StartTest shows that a launch with a stored last version and page starts no other
		// screen, unlike a first start.
		conf.setLastVersion("0");
	}

	private ColoringActivity launch() {
		// The package's launch intent gives ColoringActivity the same intent it gets from the home
		// screen.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives create, start and resume; TestSupport.idle is then called before the
		// activity is handed back.
		ColoringActivity activity = Robolectric.buildActivity(ColoringActivity.class, launcher).setup().get();
		TestSupport.idle();
		return activity;
	}

	/** Starts on a stored white 20x10 page. */
	private ColoringActivity launchWithPage() throws Exception {
		Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		// Making the stored page current is what makes the launch open it, as StartTest's
		// later-start test checks with this same 20x10 white bitmap.
		conf.setCurrentPageId(TestSupport.storePage(b, "animals/cat.png").getId());
		return launch();
	}

	/**
	 * Writes a PNG of one colour, width pixels wide and always 10 high, and returns what
	 * TestSupport.png returns; the empty-folder test compares its absolute path with the browser's
	 * result.
	 */
	private static File png(File file, int color, int width) throws Exception {
		Bitmap b = Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return TestSupport.png(b, file);
	}

	private static Intent menu(Activity activity, int id) {
		// StartTest's comment notes that getNextStartedActivity gives the latest intent first, so
		// the screen this click starts comes ahead of any screen started at launch; it is null if
		// the click started nothing.
		shadowOf(activity).clickMenuItem(id);
		TestSupport.idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static List<String> entries(FileBrowser browser) {
		// Each item is cast to String, so FileBrowser's adapter must hold plain entry names, with
		// ".." first.
		ListAdapter adapter = browser.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add((String) adapter.getItem(i));
		}
		return names;
	}

	private static void click(ListView list, int position) {
		// A null view and the position as the id are enough for the list's item-click listener to
		// act on that row.
		list.performItemClick(null, position, position);
	}

	@Test
	public void settingsFromMenuAreReloadedOnReturn() {
		ColoringActivity activity = launch();
		Intent settings = menu(activity, R.id.action_setting);
		Preferences prefs = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		CheckBoxPreference sound = (CheckBoxPreference) prefs.findPreference("sound_on");
		CheckBoxPreference detector = (CheckBoxPreference) prefs.findPreference("coloring_mode_detector");
		assertTrue(sound.isChecked() && detector.isChecked());
		sound.setChecked(false);
		detector.setChecked(false);

		// The result is RESULT_CANCELED with no data, yet the changed checkboxes must still reach
		// conf, so the activity reloads settings on any return from this screen.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertFalse(conf.isSoundOn());
		assertFalse(conf.isColoringModeDetector());
		// a second finger while colouring no longer switches to zoom
		ColoringImageView view = activity.findViewById(R.id.image_main);
		TestSupport.touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		// Pointer index 1 going down: ACTION_POINTER_DOWN is 5 and the shift is 8, so the action
		// is 5 | 256 = 261, with fingers at (5,5) and (50,5).
		TestSupport.touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 5, 5, 50, 5);
		assertTrue(view.isColoringEnable());
		assertTrue(conf.getPin());
	}

	@Test
	public void guideFromMenuShowsAssetPage() throws Exception {
		Intent guide = menu(launch(), R.id.action_guide);
		HowtoActivity howto = Robolectric.buildActivity(HowtoActivity.class, guide).setup().get();
		WebView web = howto.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/guide.html", shadowOf(web).getLastLoadedUrl());
		// open() throws if guide.html is missing from the assets, so the loaded URL is checked to
		// point at a real file.
		howto.getAssets().open("guide.html").close();
	}

	@Test
	public void exitSavesPageOpensMyAppsAndFinishes() throws Exception {
		ColoringActivity activity = launchWithPage();
		// (5,5) lies inside the 20x10 page, so this fill changes a pixel that the saved file must
		// hold in the current colour.
		activity.onFill(5, 5);
		Intent next = menu(activity, R.id.action_exit);
		assertEquals(MyAppActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		Bitmap saved = BitmapFactory.decodeFile(activity.mPage.getSavedImage());
		assertEquals(conf.getCurrentColor(), saved.getPixel(5, 5));
	}

	@Test
	public void myAppRowOpensStorePage() {
		Intent myApps = menu(launch(), R.id.action_exit);
		MyAppActivity screen = Robolectric.buildActivity(MyAppActivity.class, myApps).setup().get();
		assertEquals("My apps", screen.getTitle().toString());
		ListView list = screen.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row for position 1.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Animal Sounds", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.image_icon)).getDrawable());

		click(list, 1);
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Clicking row 1 opens the Play Store details page of that app through a market: URI.
		assertEquals("market://details?id=com.pelvovik.animalsounds", store.getDataString());
	}

	@Test
	public void browseWalksFoldersAndOpensPickedImage() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "pics");
		dir.mkdirs();
		// 30 pixels wide against the 20-pixel page, so the shown width later proves which image
		// was loaded.
		png(new File(dir, "green.png"), Color.GREEN, 30);
		ColoringActivity activity = launchWithPage();
		activity.onFill(5, 5);

		Intent browse = menu(activity, R.id.action_browse);
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, browse).setup().get();
		ListView list = browser.getListView();
		assertEquals("..", entries(browser).get(0));
		// The index is looked up on each listing because the order of the root's entries is not
		// fixed.
		click(list, entries(browser).indexOf("pics"));
		assertEquals(Arrays.asList("..", "green.png"), entries(browser));
		// Row 0 is "..", which goes back up a level; "pics" is then opened again before row 1,
		// green.png, is picked, which finishes the browser.
		click(list, 0);
		click(list, entries(browser).indexOf("pics"));
		click(list, 1);
		assertTrue(browser.isFinishing());

		shadowOf(activity).receiveResult(browse, shadowOf(browser).getResultCode(),
				shadowOf(browser).getResultIntent());
		ImageView view = activity.findViewById(R.id.image_main);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(30, shown.getWidth());
		// the former page's fills are no longer undone on the new image
		shadowOf(activity).clickMenuItem(R.id.action_undo);
		assertEquals(Color.GREEN, shown.getPixel(5, 5));
	}

	@Test
	public void browsedFileThatIsNoImageToasts() throws Exception {
		File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(text.toPath(), "notes".getBytes());
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no image, no bitmap
		ColoringActivity activity = launchWithPage();
		Intent browse = menu(activity, R.id.action_browse);
		// Skips the browser and hands back the result it would give for this path.
		shadowOf(activity).receiveResult(browse, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_STREAM, text.getAbsolutePath()));
		assertEquals("can not load bitmap", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFolderToastsAndKeepsListing() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "empty").mkdirs();
		File image = png(new File(root, "a.png"), Color.GREEN, 10);
		Intent browse = menu(launch(), R.id.action_browse);
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, browse).setup().get();
		// Listed once: the same indexes stay valid for the second click only because clicking an
		// empty folder leaves the listing as it was.
		List<String> shown = entries(browser);

		click(browser.getListView(), shown.indexOf("empty"));
		assertEquals("No entry found", ShadowToast.getTextOfLatestToast());
		click(browser.getListView(), shown.indexOf("a.png"));
		assertEquals(image.getAbsolutePath(),
				shadowOf(browser).getResultIntent().getStringExtra(Intent.EXTRA_STREAM));
	}
}
