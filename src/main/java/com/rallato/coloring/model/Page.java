package com.rallato.coloring.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.rallato.coloring.exception.ColoringException;
import com.rallato.coloring.util.BitmapUtil;
import com.rallato.coloring.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Page implements Parcelable {
	String id;
	String sid;
	String bookId;
	String imagePath;
	String localImage;
	String savedImage;

	@Override
	public void writeToParcel(Parcel par, int flags) {
		par.writeString(id);
		par.writeString(sid);
		par.writeString(bookId);
		par.writeString(imagePath);
		par.writeString(localImage);
		par.writeString(savedImage);

	}
	/**
	 * Must read fields in exactly the order writeToParcel writes them. The Bitmap is not
	 * parcelled, so a page rebuilt from a Parcel starts with no image.
	 */
	protected Page(Parcel in){
		id = in.readString();
		sid = in.readString();
		bookId = in.readString();
		imagePath = in.readString();
		localImage = in.readString();
		savedImage = in.readString();
	}
	
	public static final Parcelable.Creator<Page> CREATOR
			= new Parcelable.Creator<Page>() {
		public Page createFromParcel(Parcel in) {
			return new Page(in);
		}

		public Page[] newArray(int size) {
			return new Page[size];
		}
	};

	public Page(){
	}


	Bitmap image;

	/**
	 * Two pages are equal when their imagePath values are equal, and two null paths count as
	 * equal. Ids, book and image are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Page other = (Page) obj;
		if (imagePath == null) {
			if (other.imagePath != null)
				return false;
		} else if (!imagePath.equals(other.imagePath))
			return false;
		return true;
	}

	public final String getId() {
		return id;
	}

	public final String getImagePath() {
		return imagePath;
	}

	public final void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public final Bitmap getImage() {
		return image;
	}

	public final void setImage(Bitmap image) {
		this.image = image;
	}

	public final String getSid() {
		return sid;
	}

	public final void setSid(String sid) {
		this.sid = sid;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getBookId() {
		return bookId;
	}

	public final void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public final String getLocalImage() {
		return localImage;
	}

	public final void setLocalImage(String localImage) {
		this.localImage = localImage;
	}

	/**
	 * @return the savedImage
	 */
	public final String getSavedImage() {
		return savedImage;
	}

	/**
	 * @param savedImage the savedImage to set
	 */
	public final void setSavedImage(String savedImage) {
		this.savedImage = savedImage;
	}

	/**
	 * Joins the base location, a separator and imagePath. For example, "animals/cat.dat" ends the
	 * path with "/animals/cat.dat".
	 */
	public final String getFullImagePath() {
		return "http://cdn.example/images" + File.separator + imagePath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fetch bitmap from several sources
	 * 
	 * 1. in memory 
	 * 2. from saved file 
	 * 3. from original file 
	 * 4. download from web
	 * 
	 * @param isInAsset whether the original file is read from assets
	 * @param forceOriginal skip the saved file
	 * @throws ColoringException if the download fails
	 */
	public Bitmap loadBitmap(Context context, boolean isInAsset, boolean forceOriginal, int sampleFactor) throws ColoringException {
		// The in-memory image wins even when forceOriginal is true; forceOriginal only skips the
		// saved file.
		Bitmap res = getImage();
		// Saved files are always read from the file system, never from assets.
		if (forceOriginal == false && res == null) {
			String imgPath = getSavedImage();
			if (imgPath != null) {
				res = BitmapUtil.loadBitmap(context, false, imgPath, sampleFactor);
			}
		}

		if (res == null) {
			String imgPath = getLocalImage();
			if (imgPath != null) {
				res = BitmapUtil.loadBitmap(context, isInAsset, imgPath, sampleFactor);
			}
		}

		if (res == null) {
			String fullPath = getFullImagePath();
			String cachedPath = Util.getCacheImagePath() + File.separator
					+ getImagePath();
			new File(cachedPath).getParentFile().mkdirs();
			BitmapUtil.downloadBitmap(fullPath, cachedPath);
			// The download goes to the cache path on the file system, and later loads use that path
			// through localImage.
			res = BitmapUtil.loadBitmap(context, false, cachedPath, sampleFactor);
			setLocalImage(cachedPath);
		}

		// The result is cached even when it is null.
		setImage(res);

		return res;
	}






	/**
	 * Saves the colored bitmap as PNG in the saved images folder.
	 */
	public void saveColoringBitmap(Bitmap bitmap) throws ColoringException {
		// Must derive the same path as resetColoringPage. replace swaps every ".dat" in the path,
		// so "animals/cat.dat" becomes ".../saved/animals/cat.png".
		String savedPath = Util.getSavedImagePath() + File.separator
				+ getImagePath();
		savedPath = savedPath.replace(".dat", ".png");

		new File(savedPath).getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(savedPath);
			try {
				// The PNG format is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			setSavedImage(savedPath);
			setImage(bitmap);
		} catch (IOException e) {
			throw new ColoringException(3, "can not save bitmap");
		}

	}
	/**
	 * Reset color page to empty
	 */
	public void resetColoringPage(){
		String savedPath = Util.getSavedImagePath() + File.separator
				+ getImagePath();
		savedPath = savedPath.replace(".dat", ".png");
		new File(savedPath).delete();
		// Recycles the bitmap and drops it so the next loadBitmap decodes it again.
		if (image != null){
			image.recycle();
		}
		image = null;
	}

}
