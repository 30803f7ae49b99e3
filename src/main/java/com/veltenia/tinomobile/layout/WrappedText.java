/*
 * Re-splits one block of text on every measure pass so that the part beside the image ends roughly
 * level with the image's bottom edge. It finds the nested row, the image or movie, and both text
 * views among its children. It then grows the text beside the image word by word, re-measuring
 * after each word, and puts the unused words into the text below.
 */
package com.veltenia.tinomobile.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltenia.tinomobile.MovieView;

/**
 * WrappedText is a LinearLayout that wraps text around an image. It contains a LinearLayout holding an
 * ImageView (or MovieView) and a TextView beside it, and a TextView holding the whole text.
 * 
 * When measured, words are moved into the TextView beside the image until it is as tall as the image;
 * the remaining words stay in the other TextView.
 */
public class WrappedText extends LinearLayout {

	/**
	 * Captured from the lower text view on the first measure and reused afterwards, because later
	 * passes overwrite that view with only the remaining words.
	 */
	private String[] words;

	public WrappedText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrappedText(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		LinearLayout ll = null;
		ImageView iv = null;
		TextView wrappedText = null;
		TextView remainderText = null;
		MovieView movieView = null;
		
		// The last direct TextView child becomes the lower text. The image, the side text and the
		// movie are looked up only inside a nested LinearLayout.
		for (int i = 0; i < getChildCount(); ++i) {
			View v = getChildAt(i);
			if (v instanceof TextView) {
				remainderText = (TextView) v;
			}

			if (v instanceof LinearLayout) {
				ll = (LinearLayout) v;
				for (int j = 0; j < ll.getChildCount(); ++j) {
					View vv = ll.getChildAt(j);
					if (vv instanceof ImageView) {
						iv = (ImageView) vv;
					} else if (vv instanceof TextView) {
						wrappedText = (TextView) vv;
					} else if (vv instanceof MovieView) {
						movieView = (MovieView) vv;
					}
				}
			}
		}

		if (ll == null || wrappedText == null || remainderText == null) {
			return;
		}

		// Clearing the side text makes every measure pass start again from zero words.
		wrappedText.setText("");

		if (words == null) {
			// Do once only the first time
			words = remainderText.getText().toString().split("\\s");
		}

		// reset the text
		int boundary = 0;
		StringBuffer text = new StringBuffer();

		// This first pass gives the image height and the side text's width before any words are
		// placed.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int h = 0;
		if (iv != null) {
			h = getViewHeight(iv);
		} else if (movieView != null) {
			h = getViewHeight(movieView);
		}

		// calculate where to split
		while (wrappedText.getMeasuredWidth() > 0 && wrappedText.getMeasuredHeight() < h && boundary < words.length) {
			text.append(words[boundary++]).append(' ');
			wrappedText.setText(text);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		// set the text that will not be wrapped
		text = new StringBuffer();
		// The words left over are rejoined with single spaces, so the original line breaks in the
		// source text are not kept.
		while (boundary < words.length) {
			text.append(words[boundary++]).append(' ');
		}

		remainderText.setText(text);
	}

	private int getViewHeight(View v) {
		return v.getMeasuredHeight();
	}

}
