package com.rallato.coloring;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallato.coloring.model.Configuration;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared by the tests: fresh singletons for each test, and AsyncTask work run in place so that a
 * test sees its result once the main looper is idle.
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
