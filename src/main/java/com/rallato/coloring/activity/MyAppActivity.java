package com.rallato.coloring.activity;

// SKELETON: to be written for real (issue 7)
public class MyAppActivity extends android.app.ListActivity {
}
