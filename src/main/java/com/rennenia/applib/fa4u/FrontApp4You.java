package com.rennenia.applib.fa4u;

import android.graphics.Bitmap;

/**
 * One front app: the package it promotes, the link a tap opens, and its image (may be null).
 */
public class FrontApp4You {

	private String packageName;
	private String link;
	private Bitmap image;

	/**
	 * image may be null. Such an app is skipped by FA4UDataLoader, and no dialog is built for it.
	 */
	public FrontApp4You(String packageName, String link, Bitmap image) {
		this.packageName = packageName;
		this.link = link;
		this.image = image;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getLink() {
		return link;
	}

	public Bitmap getImage() {
		return image;
	}

}
