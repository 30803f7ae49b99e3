/*
 * Adds nothing to TinoCarousel. It gives the thumbnail strip its own type, which WidgetsTest finds
 * by id and casts to read the selected position.
 */
package com.veltenia.tinomobile.gallery;

import android.content.Context;
import android.util.AttributeSet;

import com.veltenia.tinomobile.TinoCarousel;

/**
 * The thumbnails of a {@link TinoGallery}, given as its XML children.
 *
 */
public class Thumbs extends TinoCarousel {

	public Thumbs(Context context) {
		super(context);
	}

	public Thumbs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
