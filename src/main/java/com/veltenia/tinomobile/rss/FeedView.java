/*
 * Lays out RSS stories inside a LinearLayout whose XML attributes give the feed URI, a
 * loading-message resource and whether summaries show. The feed manager reads getLocation and
 * getLoadingMessage, then passes the parsed Feed to loadFeed or calls error on failure. loadFeed
 * hands stories, in list order, to the direct child groups and fills each group's leaf views by
 * type and position. Story images download on a background task and are set when they arrive.
 */
package com.veltenia.tinomobile.rss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FeedView extends LinearLayout {

	private URI location;

	/**
	 * Stays 0 when the layout has no loading attribute.
	 */
	private int loadingMessage;

	/**
	 * A Boolean that stays null when the attribute is absent, which leaves summaries hidden.
	 */
	Boolean showsummary;

	public FeedView(Context context) {
		super(context);
	}

	public FeedView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int atCount = attrs.getAttributeCount();
		for (int i = 0; i < atCount; i++) {
			String atName = attrs.getAttributeName(i);
			String atValue = attrs.getAttributeValue(i);
			if ("feed".equals(atName)) {
				location = URI.create(atValue);
			} else if ("loading".equals(atName)) {
				// Drops the first character of the raw attribute value and parses the rest as an
				// int resource id, so any value without a leading character before the digits is
				// misread.
				loadingMessage = Integer.parseInt(atValue.substring(1));
			} else if ("showsummary".equals(atName)) {
				showsummary = Boolean.parseBoolean(atValue);
			}
		}
	}

	/**
	 * Gets the location of this FeedView.
	 *
	 * @return the URI of the RSS feed.
	 */
	public URI getLocation() {
		return location;
	}

	/**
	 * Populates the views of the feed view group.
	 *
	 * @param feed
	 */
	protected void loadFeed(final Feed feed) {
		List<Story> stories = feed.getStories();

		// Index of the next story, advanced only when a child group takes one.
		int s = 0;
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			if(child instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)child;
				
				if(s < stories.size()) {
					// Get the story to display, we will stop when run out
					final Story story = stories.get(s++);
					
					TextView title = null;
					TextView desc = null;
					TextView readMore = null;
					DateView date = null;
					ImageView image = null;
					
					// Leaves are matched in depth-first order: the first TextView is the title,
					// the second the description, and every later TextView replaces readMore, so
					// the last one wins; a later ImageView likewise replaces an earlier one.
					// DateView is tested first.
					for(View view : findViews(viewGroup)) {
						if(view instanceof DateView) {
							date = (DateView)view;
						} else if(view instanceof TextView) {
							if(title == null) {
								title = (TextView)view;
							} else if(desc == null) {
								desc = (TextView)view;
							} else {
								readMore = (TextView)view;
							}
						} else if(view instanceof ImageView) {
							image = (ImageView)view;
						}
					}
					
					if(title != null) {
						if (story.getTitle() != null && story.getTitle().length() > 0) {
							title.setText(cleanText(story.getTitle()));
							title.setVisibility(View.VISIBLE);
						} else {
							title.setVisibility(View.GONE);
						}
					}
				
					if (readMore != null) {
						if (story.getLink() != null) {
							readMore.setOnClickListener(new View.OnClickListener() {
								// Start the default action when clicking on the view
								private Intent intent = new Intent(Intent.ACTION_VIEW, story.getLink());

								@Override
								public void onClick(View v) {
									getContext().startActivity(intent);
								}
							});
							readMore.setVisibility(View.VISIBLE);
						} else {
							readMore.setVisibility(View.GONE);
						}
					}

					// Boolean.TRUE.equals also covers a null showsummary, which hides the
					// description.
					if(Boolean.TRUE.equals(showsummary) && desc != null) {
						String feedDescription = story.getDescription();

						if (feedDescription != null && feedDescription.length() > 0) {
							feedDescription = cleanText(feedDescription);
							// If it is too long then get the first 300 characters and end the summary on a word
							if (feedDescription.length() > 300) {
								// Cuts at the last space at or before index 300 and adds "...", so
								// a word is never split; a first word longer than that is cut at 300.
								int end = feedDescription.lastIndexOf(' ', 300);
								// For a 400-character text whose last space at or before 300 is at
								// 297, this keeps 297 characters plus "...", giving 300.
								feedDescription = feedDescription.substring(0, end < 0 ? 300 : end) + "...";
							}
							desc.setText(feedDescription);
							desc.setVisibility(View.VISIBLE);
						} else {
							desc.setVisibility(View.GONE);
						}
					} else if(desc != null) {
						desc.setVisibility(View.GONE);
					}
	
					if (date != null) {
						if (story.getPosted() != null) {
							date.setDate(story.getPosted());
							date.setVisibility(View.VISIBLE);
						} else {
							date.setVisibility(View.GONE);
						}
					}
					
					if(image != null) {
						if(story.getImage() != null) {
							// It has an image
							final ImageView imageView = image;
							// The view is shown at once and keeps its old drawable until the
							// download finishes.
							new AsyncTask<URI, Integer, Bitmap>() {

								@Override
								protected Bitmap doInBackground(URI... location) {
									Bitmap bitmap = null;
									DefaultHttpClient client = new DefaultHttpClient();
									try {
										bitmap = BitmapFactory.decodeStream(
												client
												.execute(new HttpGet(location[0]))
												.getEntity().getContent());
									} catch (Exception e) {
										// A failed download returns null, and onPostExecute then
										// leaves the image unchanged.
										Log.e(getClass().getName(), "", e);
									} finally {
										// Closes the connection and its stream.
										client.getConnectionManager().shutdown();
									}

									return bitmap;
								}

								@Override
								protected void onPostExecute(Bitmap image) {
									if(image != null) {
										imageView.setImageBitmap(image);
									}
								};
							}.execute(story.getImage().getLocation());
							
							image.setVisibility(View.VISIBLE);
						} else {
							// No image so we hide it
							image.setVisibility(View.GONE);
						}
					}
					
					viewGroup.setVisibility(View.VISIBLE);
				} else {
					// Nothing more to show in this view
					viewGroup.setVisibility(View.GONE);					
				}
			} else if(child instanceof ImageView && !(getChildAt(i - 1) instanceof ImageView)) {
				// Show an image view unless it follows another image view
				child.setVisibility(View.VISIBLE);
			} else {
				// Nothing to show so hide
				child.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns only non-group views, walking nested groups recursively; the groups themselves are
	 * left out.
	 */
	private List<View> findViews(ViewGroup viewGroup) {
		List<View> views = new LinkedList<View>();
		
		for(int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);

			if(view instanceof ViewGroup) {
				views.addAll(findViews((ViewGroup)view));
			} else {
				views.add(view);
			}
		}
		
		return views;
	}
	
	private static String cleanText(String text) {
		// For "<b>Hi</b>\n\nthere", both newlines and both tags become spaces, and trimming leaves
		// "Hi" and "there" split by three spaces.
		text = text.replaceAll("\\s", " ").replaceAll("<.*?>", " ").trim();
		
		int len = -1;

		// Each pass turns a run of three spaces into two, repeating until the length stops
		// changing, so the example above ends as "Hi  there" with two spaces.
		while(len != text.length()) {
			len = text.length();
			text = text.replaceAll("   ", "  ");
		}

		return text;
	}

	/**
	 * Hides every story group and shows the other children, so views placed outside the groups can
	 * carry the failure state.
	 */
	public void error() {
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			
			if(child instanceof ViewGroup) {
				child.setVisibility(View.GONE);
			} else {
				child.setVisibility(View.VISIBLE);				
			}
		}
	}

	/**
	 * The feed manager passes this to Context.getText for the progress dialog.
	 */
	public int getLoadingMessage() {
		return loadingMessage;
	}
}
