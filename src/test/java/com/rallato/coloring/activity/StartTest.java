package com.rallato.coloring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.rallato.coloring.DbHelper;
import com.rallato.coloring.TestSupport;
import com.rallato.coloring.model.Configuration;
import com.rallato.coloring.model.Page;

import java.io.File;
import java.io.FileOutputStream;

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

		ShadowActivity second = shadowOf(launch());
		assertEquals(BookManager.class.getName(),
				second.getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, second.getNextStartedActivity());
	}

	@Test
	public void laterStartReopensStoredPage() throws Exception {
		File file = new File(app.getCacheDir(), "page.png");
		Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Page page = new Page();
		page.setBookId("1");
		page.setImagePath("animals/cat.png");
		page.setLocalImage(file.getAbsolutePath());
		DbHelper.getInstance(app).insertOrUpdatePage(page);
		Page stored = DbHelper.getInstance(app).queryPages(null, null).get(0);
		Configuration conf = Configuration.getInstance(app);
		conf.setLastVersion("0");
		conf.setCurrentPageId(stored.getId());

		ColoringActivity activity = launch();
		assertEquals(stored.getId(), activity.mPage.getId());
		assertEquals(20, activity.mPage.getImage().getWidth());
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(null, shadow.getNextStartedActivity());
	}
}
