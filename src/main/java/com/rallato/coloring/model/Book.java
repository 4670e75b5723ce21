/*
 * Holds one book's fields as strings and ints plus an icon Bitmap, with plain accessors. Identity
 * rests on sid alone: equals and hashCode ignore id and every other field, so two objects with the
 * same sid match in lists and hash sets even if the rest differs. getFullIconPath builds an
 * address by joining API.IMAGES_URL and iconPath.
 */
package com.rallato.coloring.model;

import android.graphics.Bitmap;

import com.rallato.coloring.API;

import java.io.File;

public class Book {
	String id;
	String sid;
	String name;
	String desc;
	String iconPath;
	String localIcon;
	int downloadCount;
	int pageCount;
	int workPage;
	int starred;
	int state;

	/**
	 * The decoded icon; BookAdapter shows a placeholder while it is null.
	 */
	Bitmap icon;

	/**
	 * Two books are equal when their sid values are equal, and two null sids count as equal, so
	 * a book from the server matches its stored row.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so a subclass instance never equals a plain Book and
		// equals stays symmetric.
		if (getClass() != obj.getClass())
			return false;
		Book other = (Book) obj;
		if (sid == null) {
			return other.sid == null;
		}
		return sid.equals(other.sid);
	}

	@Override
	public int hashCode() {
		// Matches equals: a null sid hashes to 0, and equal sids give equal hashes.
		return sid == null ? 0 : sid.hashCode();
	}

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getSid() {
		return sid;
	}

	public final void setSid(String sid) {
		this.sid = sid;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDesc() {
		return desc;
	}

	public final void setDesc(String desc) {
		this.desc = desc;
	}

	public final String getIconPath() {
		return iconPath;
	}

	public final void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public final String getLocalIcon() {
		return localIcon;
	}

	public final void setLocalIcon(String localIcon) {
		this.localIcon = localIcon;
	}

	public final int getDownloadCount() {
		return downloadCount;
	}

	public final void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public final int getPageCount() {
		return pageCount;
	}

	public final void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public final int getWorkPage() {
		return workPage;
	}

	public final void setWorkPage(int workPage) {
		this.workPage = workPage;
	}

	public final int getStarred() {
		return starred;
	}

	public final void setStarred(int starred) {
		this.starred = starred;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final Bitmap getIcon() {
		return icon;
	}

	public final void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	/**
	 * Joins the images location, a separator and iconPath.
	 */
	public final String getFullIconPath() {
		// File.separator is "/" on Android, so it works as a URL separator here; a null iconPath
		// ends the string in "null".
		return API.IMAGES_URL + File.separator + iconPath;
	}
}
