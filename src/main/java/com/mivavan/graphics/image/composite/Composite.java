package com.mivavan.graphics.image.composite;

import android.graphics.Bitmap;

// SKELETON: to be written for real (issue 4)
public abstract class Composite {
	public abstract Context createContext();

	public interface Context {
		void compose(int x, int y, Bitmap src, Bitmap dst);
	}
}
