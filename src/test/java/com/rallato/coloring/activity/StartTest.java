/*
 * Checks which screens ColoringActivity starts at launch. From reset state, the first launch
 * starts the guide and then BookManager, and a second launch starts only BookManager. With a
 * stored last version and a current page, launch opens that page and starts nothing else.
 */
package com.rallato.coloring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.rallato.coloring.TestSupport;
import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.model.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private ColoringActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails with a clear message if the manifest declares no launcher activity, not with a
		// null pointer inside buildActivity.
		assertNotNull(launcher);
		ColoringActivity activity = (ColoringActivity) Robolectric.buildActivity(
				ColoringActivity.class, launcher).setup().get();
		TestSupport.idle();
		return activity;
	}

	@Test
	public void firstStartShowsGuideOnceThenBookManager() {
		// getNextStartedActivity gives the latest first
		ShadowActivity first = shadowOf(launch());
		assertEquals(BookManager.class.getName(),
				first.getNextStartedActivity().getComponent().getClassName());
		assertEquals(HowtoActivity.class.getName(),
				first.getNextStartedActivity().getComponent().getClassName());

		// The second launch in the same test shares the state the first one left, so only
		// BookManager follows, and a second poll gives null.
		ShadowActivity second = shadowOf(launch());
		assertEquals(BookManager.class.getName(),
				second.getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, second.getNextStartedActivity());
	}

	@Test
	public void laterStartReopensStoredPage() throws Exception {
		Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Page stored = TestSupport.storePage(b, "animals/cat.png");
		Configuration conf = Configuration.getInstance(app);
		// The stored version and page id together are what make this launch start no other screen.
		conf.setLastVersion("0");
		conf.setCurrentPageId(stored.getId());

		ColoringActivity activity = launch();
		assertEquals(stored.getId(), activity.mPage.getId());
		// Width 20 comes only from the stored bitmap, so this proves the page image itself was
		// reopened, not just its id.
		assertEquals(20, activity.mPage.getImage().getWidth());
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(null, shadow.getNextStartedActivity());
	}
}
