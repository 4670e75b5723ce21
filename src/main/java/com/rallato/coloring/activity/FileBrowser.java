/*
 * Lets the user pick a file, starting at external storage or at "/" when that is not a directory.
 * Clicking a directory lists it; ".." moves to the parent. Clicking a file returns its absolute
 * path in EXTRA_STREAM with RESULT_OK and finishes. directoryEntries backs the list adapter, and
 * onListItemClick turns an entry back into a File by resolving its name against currentDirectory.
 */
package com.rallato.coloring.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.rallato.coloring.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowser extends ListActivity {

	private static final String ROOT = "/";

	private enum DISPLAYMODE {
		ABSOLUTE,
		RELATIVE
	};

	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;

	private List<String> directoryEntries = new ArrayList<String>();
	private File currentDirectory = new File(ROOT);

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		browseToDefaultFolder();
	}

	private void browseToDefaultFolder() {
		String f = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(f);
		if (!file.isDirectory()) {
			file = new File(ROOT);
		}
		browseTo(file);
	}

	private void upOneLevel() {
		// At the root the parent is null, so the click does nothing.
		if (this.currentDirectory.getParent() != null) {
			this.browseTo(this.currentDirectory.getParentFile());
		}
	}

	private void browseTo(File aDirectory) {
		if (aDirectory.isDirectory()) {
			File[] files = aDirectory.listFiles();
			// An empty or unlistable directory leaves currentDirectory and the shown list
			// unchanged; fill only shows a toast.
			if (files != null && files.length > 0)
				this.currentDirectory = aDirectory;
			fill(files);
		} else {// open file
			openFile(aDirectory);
		}
	}

	private void openFile(File aFile) {
		Intent i = new Intent();
		i.putExtra(Intent.EXTRA_STREAM, aFile.getAbsolutePath());
		setResult(RESULT_OK, i);
		finish();
	}

	private void fill(File[] files) {
		if (files == null || files.length == 0) {
			Toast.makeText(this, "No entry found", Toast.LENGTH_SHORT).show();
			return;
		}
		this.directoryEntries.clear();

		// ".." == 'Up one level'
		if (this.currentDirectory.getParent() != null)
			this.directoryEntries.add("..");

		switch (displayMode) {
			case ABSOLUTE:
				for (File file : files) {
					this.directoryEntries.add(file.getPath());
				}
				break;
			case RELATIVE:
				for (File file : files) {
					this.directoryEntries.add(file.getName());
				}
				break;
		}

		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.file_row, this.directoryEntries);

		this.setListAdapter(directoryList);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// For an ArrayAdapter the row id equals the position, so it indexes directoryEntries
		// directly.
		int selectionRowID = (int) id;
		String selectedFileString = this.directoryEntries.get(selectionRowID);
		if (selectedFileString.equals("..")) {
			this.upOneLevel();
		} else {
			File clickedFile = null;
			switch (this.displayMode) {
				case RELATIVE:
					// In RELATIVE mode entries are bare names and are resolved against
					// currentDirectory.
					clickedFile = new File(this.currentDirectory.getAbsolutePath(), this.directoryEntries.get(selectionRowID));
					break;
				case ABSOLUTE:
					clickedFile = new File(this.directoryEntries.get(selectionRowID));
					break;
			}
			if (clickedFile != null)
				this.browseTo(clickedFile);
		}
	}
}
