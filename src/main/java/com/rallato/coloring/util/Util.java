/*
 * Builds fixed folder paths under external storage and makes sure each folder exists, and reports
 * whether a network connection is active or being set up.
 */
package com.rallato.coloring.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Utilities
 */
public class Util {
	/**
	 * Each call runs mkdirs, so the folder exists before the path is returned. The path has no
	 * trailing separator, so callers add File.separator themselves.
	 */
	public static String getCacheImagePath() {
		String path = Environment.getExternalStorageDirectory()
				.toString() + "/ColoringBook/images/cache";
		new File(path).mkdirs();
		return path;
	}

	public static String getSavedImagePath() {
		String path = Environment.getExternalStorageDirectory()
				.toString() + "/ColoringBook/images/saved";
		new File(path).mkdirs();
		return path;
	}
	
	public static String getTestImagePath() {
		String path = Environment.getExternalStorageDirectory()
				.toString() + "/ColoringBook/images/test";
		new File(path).mkdirs();
		return path;
	}

	
	

	public static boolean isOnline(Context context) {
		boolean online = true;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// This gives false only when the manager reports no active network, or one that is
			// neither connected nor connecting.
			online = netInfo != null && netInfo.isConnectedOrConnecting();
		} catch (Throwable e) {
			// assume online when the state can not be read
		}
		return online;
	}


}
