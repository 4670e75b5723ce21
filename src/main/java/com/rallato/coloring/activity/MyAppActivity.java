/*
 * Builds one list row per entry of the name array from parallel resource arrays (icon, name,
 * description, price), which SimpleAdapter binds to the item layout by key. The package array is
 * kept so that a tap can send a VIEW intent with a market: details URI for that row's package.
 */
package com.rallato.coloring.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.rallato.coloring.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists our other apps; a tap opens the app's store page.
 */
public class MyAppActivity extends ListActivity {

	private String[] mPackages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myapp_activity);

		Resources res = getResources();
		TypedArray icons = res.obtainTypedArray(R.array.myapp_icons);
		String[] names = res.getStringArray(R.array.myapp_name);
		String[] descs = res.getStringArray(R.array.myapp_desc);
		String[] prices = res.getStringArray(R.array.myapp_price);
		mPackages = res.getStringArray(R.array.myapp_package);

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The name array sets the row count; the other string arrays are indexed with the same i,
		// so each must be at least as long or the loop throws.
		for (int i = 0; i < names.length; i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("icon", icons.getResourceId(i, 0));
			row.put("name", names[i]);
			row.put("desc", descs[i]);
			row.put("price", prices[i]);
			rows.add(row);
		}
		// The resource ids were copied into the rows first, so recycling the TypedArray here
		// leaves them valid.
		icons.recycle();

		setListAdapter(new SimpleAdapter(this, rows, R.layout.myapp_item,
				new String[] { "icon", "name", "desc", "price" },
				new int[] { R.id.image_icon, R.id.text_name, R.id.text_desc, R.id.text_price }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes mPackages directly, which holds because rows were added in the same
		// order as the package array.
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + mPackages[position])));
	}
}
