package com.rallato.coloring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import com.rallato.coloring.model.Configuration;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: Robolectric is the host. The content-server stand-in serves the catalogue, the
 * launcher activity that the manifest names is started, and each screen it reaches is printed:
 * the guide, the book list, the first book's pages, then the first page opened for colouring.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ContentServer.start();
		TestSupport.reset();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = open(launcher);
		ShadowActivity shadow = shadowOf(main);

		// the latest started first: the book list, then the guide
		Intent books = shadow.getNextStartedActivity();
		open(shadow.getNextStartedActivity());
		pick(main, books);
		pick(main, shadow.getNextStartedActivity());
		print("colouring page " + Configuration.getInstance(app).getCurrentPageId() + " of book "
				+ Configuration.getInstance(app).getCurrentBookId() + " in", main);
	}

	/** Starts the screen that the intent names, as the platform would, and prints it. */
	private Activity open(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class
				.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		TestSupport.idle();
		print("started", activity);
		return activity;
	}

	/** Opens a list screen started for a result, taps its first item and hands the result back. */
	private void pick(Activity caller, Intent started) throws ClassNotFoundException {
		Activity screen = open(started);
		GridView grid = (GridView) screen.findViewById(R.id.gridView1);
		print(grid.getCount() + " items in", screen);
		grid.performItemClick(null, 0, 0);
		ShadowActivity shadow = shadowOf(screen);
		shadowOf(caller).receiveResult(started, shadow.getResultCode(),
				shadow.getResultIntent());
		TestSupport.idle();
	}

	private static void print(String what, Activity activity) {
		System.out.println("[start] " + what + ": " + activity.getClass().getSimpleName());
	}
}
