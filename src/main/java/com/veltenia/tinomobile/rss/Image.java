/*
 * Holds one location, which stays null until set.
 */
package com.veltenia.tinomobile.rss;

import java.net.URI;

/**
 * An image of a RSS feed or story, given by its location.
 *
 */
public class Image {

	private URI location;

	public void setLocation(URI location) {
		this.location = location;
	}

	public URI getLocation() {
		return location;
	}
}
