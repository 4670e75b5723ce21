package com.rallato.coloring.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.rallato.coloring.R;

/**
 * Settings: sound and the automatic coloring mode switch, stored in the default
 * SharedPreferences under the keys Configuration reads.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
