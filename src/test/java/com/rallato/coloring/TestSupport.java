package com.rallato.coloring;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.ImageView;

import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.model.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared by the tests: fresh singletons for each test, AsyncTask work run in place so that a
 * test sees its result once the main looper is idle, page images, and touches on the colouring
 * view.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Drops the singletons that keep the first Context, so one test's instance does not leak. */
	public static void reset() {
		clear(Configuration.class, "instance");
		clear(DbHelper.class, "mDbHelper");
		clear(API.class, "instance");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs what the main looper holds, including the onPostExecute of tasks run in place. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes the bitmap to the file as a PNG. */
	public static File png(Bitmap b, File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Stores a page of book 1 whose local image is the bitmap, and returns it as stored. */
	public static Page storePage(Bitmap b, String imagePath) throws IOException {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Page page = new Page();
		page.setBookId("1");
		page.setImagePath(imagePath);
		page.setLocalImage(png(b, new File(app.getCacheDir(), imagePath.replace('/', '_')))
				.getAbsolutePath());
		DbHelper db = DbHelper.getInstance(app);
		db.insertOrUpdatePage(page);
		return db.queryPages("_image = ?", new String[] { imagePath }).get(0);
	}

	/** Dispatches a touch to the view at points given in bitmap pixels: x0, y0[, x1, y1]. */
	public static void touch(ImageView view, int action, float... xy) {
		view.getImageMatrix().mapPoints(xy);
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void clear(Class<?> type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
