/*
 * A plain holder of one parsed story. Every field is null until its setter is called, and the
 * getters return the objects given, without copies. The link is an android.net.Uri, while an
 * image's location is a java.net.URI.
 */
package com.veltenia.tinomobile.rss;

import android.net.Uri;

import java.util.Calendar;

/**
 * A story of a RSS feed: title, description, publication date, link and image.
 *
 */
public class Story {

	private String title;

	private String description;

	private Calendar posted;

	private Uri link;

	private Image image;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setPosted(Calendar posted) {
		this.posted = posted;
	}

	public Calendar getPosted() {
		return posted;
	}

	public void setLink(Uri link) {
		this.link = link;
	}

	public Uri getLink() {
		return link;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}
}
