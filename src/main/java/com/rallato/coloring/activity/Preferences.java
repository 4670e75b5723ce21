package com.rallato.coloring.activity;

// SKELETON: to be written for real (issue 7)
public class Preferences extends android.preference.PreferenceActivity {
}
