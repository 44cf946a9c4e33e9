package com.rennenia.applib.a4u;

import android.graphics.Bitmap;

/**
 * One app of the apps-for-you list: name, description, store link and icon.
 */
public class App4You {

	private String name;
	private String description;
	private String link;
	private Bitmap icon;

	/**
	 * The icon may be null. A4UDialog then passes icon id 0, and the row keeps whatever image its
	 * layout gives it.
	 */
	public App4You(String name, String description, String link, Bitmap icon) {
		this.name = name;
		this.description = description;
		this.link = link;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public Bitmap getIcon() {
		return icon;
	}

}
