/*
 * Keeps an editable Bitmap together with a same-sized pixel array, and applies composite drawing
 * with a single-step undo and redo, plus a scanline flood fill. The array _srcPix is shared
 * between the two. Before a draw it holds a snapshot of the prior image, which undoLastDraw()
 * swaps with the bitmap. A fill reloads the array from the bitmap, paints in it and writes it
 * back, which also clears undo and redo.
 */
package com.rallato.coloring;

import android.graphics.Bitmap;

import com.mivavan.graphics.image.composite.Composite;
import com.rallato.coloring.model.History;

public class Coloring {

	private Stack _stack = null;
	private int _width;
	private int _height;
	boolean[] state;
	private Bitmap _src = null;
	private int[] _srcPix = null;

	java.util.Stack<Integer> nextPixels;

	public Bitmap getSrc() {
		return _src;
	}

	public Coloring(final Bitmap bitmap) {
		_width = bitmap.getWidth();
		_height = bitmap.getHeight();
		_src = bitmap;

		_stack = new Stack(_width * _height);
		_srcPix = new int[_width * _height];
		_src.getPixels(_srcPix, 0, _width, 0, 0, _width, _height);
	}

	/**
	 * Recycles the bitmap and drops the arrays, so no other method may be called afterwards.
	 */
	public void recycle() {
		if (_stack != null) {
			_stack.emptyStack();
			_stack = null;
		}

		if (_src != null) {
			_src.recycle();
			_src = null;
		}
		_srcPix = null;
	}

	/**
	 * The snapshot taken before composing is what undoLastDraw() restores; a null composite
	 * changes nothing.
	 */
	public void draw(final int x, final int y, final Bitmap bitmap, final Composite composite) {
		if (composite != null) {
			if (_src == null) {
				L.e("Coloring.draw(): source is null ");
			}
			_src.getPixels(_srcPix, 0, _width, 0, 0, _width, _height);
			composite.createContext().compose(x, y, bitmap, _src);
			mUndoable = true;
			mRedoable = false;
		}
	}

	private boolean mUndoable;

	public boolean isUndoable() {
		return mUndoable;
	}

	private boolean mRedoable;

	public boolean isRedoable() {
		return mRedoable;
	}

	/**
	 * Swaps the bitmap pixels with the snapshot and flips both flags, so a second call redoes the
	 * draw.
	 */
	public void undoLastDraw() {
		int[] tempPix = new int[_width * _height];
		_src.getPixels(tempPix, 0, _width, 0, 0, _width, _height);

		_src.setPixels(_srcPix, 0, _width, 0, 0, _width, _height);

		_srcPix = tempPix;
		mUndoable = !mUndoable;
		mRedoable = !mRedoable;
	}

	public void fill(History hist) {

		_src.getPixels(_srcPix, 0, _width, 0, 0, _width, _height);
		floodFill(hist.x, hist.y, hist.newColor);
		mUndoable = false;
		mRedoable = false;
	}

	public void fill(final int x, final int y, final int newColor) {
		_src.getPixels(_srcPix, 0, _width, 0, 0, _width, _height);
		floodFill(x, y, newColor);
		mUndoable = false;
		mRedoable = false;
	}

	/**
	 * Precondition: x and y lie inside the image. Each popped offset splits into column and row:
	 * width 100 and offset 250 give column 50, row 2. The fill climbs to the top of the matching
	 * run, then paints downward. spanLeft and spanRight push only the first matching pixel of each
	 * neighbouring run.
	 */
	private void floodFill(final int x, final int y, final int newColor) {
		int startColor = _srcPix[y * _width + x];
		// Also prevents an endless loop, since painted pixels would still match startColor.
		if (startColor == newColor) {
			return;
		}

		_stack.emptyStack();
		if (!_stack.push(y * _width + x)) {
			return;
		}

		final int lastx = _width - 1;
		while (_stack.hasItem()) {
			int offset = _stack.pop();
			int startx = offset % _width;
			int starty = offset / _width;

			// Move to top of current
			int ly = starty;
			while (ly >= 0 && startColor == _srcPix[ly * _width + startx]) {
				ly--;
			}
			ly++;

			Boolean spanLeft = false;
			Boolean spanRight = false;

			while (ly < _height && (startColor == _srcPix[ly * _width + startx])) {
				_srcPix[ly * _width + startx] = newColor;
				if (!spanLeft && (startx > 0) && (startColor == _srcPix[ly * _width + startx - 1])) {
					// When the stack is full, the partly filled pixels are written back and the
					// fill stops.
					if (!_stack.push(ly * _width + startx - 1)) {
						_src.setPixels(_srcPix, 0, _width, 0, 0, _width, _height);
						return;
					}
					spanLeft = true;
				} else if (spanLeft && (startx > 0) && (startColor != _srcPix[ly * _width + startx - 1])) {
					spanLeft = false;
				}
				if (!spanRight && (startx < lastx) && (startColor == _srcPix[ly * _width + startx + 1])) {
					if (!_stack.push(ly * _width + startx + 1)) {
						_src.setPixels(_srcPix, 0, _width, 0, 0, _width, _height);
						return;
					}
					spanRight = true;
				} else if (spanRight && (startx < lastx) && (startColor != _srcPix[ly * _width + startx + 1])) {
					spanRight = false;
				}
				ly++;
			}
		}
		_src.setPixels(_srcPix, 0, _width, 0, 0, _width, _height);
	}

	private class Stack {
		private int mIndex;
		private int mSize;
		private int[] mStack;

		public boolean hasItem() {
			return mIndex > 0;
		}

		public Stack(final int size) {
			mSize = size;
			mStack = new int[mSize];
			mIndex = 0;
		}

		public void emptyStack() {
			mIndex = 0;
		}

		/**
		 * Holds at most size - 1 entries and returns false when full rather than growing.
		 */
		public boolean push(final int pixelIndex) {
			boolean pushed = false;
			if (mIndex < mSize - 1) {
				mStack[mIndex++] = pixelIndex;
				pushed = true;
			}
			return pushed;
		}

		/**
		 * Returns -1 when empty; floodFill only pops after hasItem().
		 */
		public int pop() {
			int pixelIndex = -1;
			if (mIndex > 0) {
				pixelIndex = mStack[--mIndex];
			}
			return pixelIndex;
		}
	}
}
