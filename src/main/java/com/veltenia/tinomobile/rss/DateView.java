/*
 * A TextView whose only addition is setDate, which writes a date in the device's date and time
 * formats.
 */
package com.veltenia.tinomobile.rss;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A text view in a story slot of a {@link FeedView} that shows the story's publication date.
 *
 */
public class DateView extends TextView {

	public DateView(Context context) {
		super(context);
	}

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Both parts follow the context's locale and 12/24-hour setting and are joined by one space.
	 * The date must not be null.
	 */
	public void setDate(Calendar date) {
		setText(DateFormat.getDateFormat(getContext()).format(date.getTime()) + " "
				+ DateFormat.getTimeFormat(getContext()).format(date.getTime()));
	}
}
