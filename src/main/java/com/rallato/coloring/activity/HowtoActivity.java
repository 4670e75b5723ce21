/*
 * Loads the guide HTML from the app's assets folder into the layout's WebView each time the screen
 * is created.
 */
package com.rallato.coloring.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.rallato.coloring.R;

/**
 * Shows the guide page shipped in the assets.
 */
public class HowtoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howto_activity);
		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.loadUrl("file:///android_asset/guide.html");
	}
}
