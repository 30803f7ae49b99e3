/*
 * A ViewFlipper with no behaviour of its own; its displayed child follows the selected thumb, as
 * WidgetsTest checks.
 */
package com.veltenia.tinomobile.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The full images of a {@link TinoGallery}, one shown at a time for the selected thumb.
 *
 */
public class Image extends ViewFlipper {

	public Image(Context context) {
		super(context);
	}

	public Image(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
