package com.veltenia.tinomobile.rss;

import java.net.URI;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * A RSS feed contains publication date and time, time to live, title, link, image and a collection of
 * stories.
 *
 */
public class Feed {

	private static final int DEFAULT_TTL = 10;

	private Calendar generated = Calendar.getInstance();

	private int ttl = DEFAULT_TTL;

	private String title;

	private URI link;

	private Image image;

	private List<Story> stories = new LinkedList<Story>();

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setGenerated(Calendar generated) {
		this.generated = generated;
	}

	public Calendar getGenerated() {
		return generated;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public int getTtl() {
		return ttl;
	}

	public void setLink(URI link) {
		this.link = link;
	}

	public URI getLink() {
		return link;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Adds a {@link Story} to the collection stories. New stories are inserted first
	 * so older stories will build at the bottom.
	 *
	 * @param story the story to add to the feed.
	 */
	public void addStory(Story story) {
		// Keeps stories ordered newest first. The new story goes before the first one posted
		// earlier. With stories at 10:00 and 09:00, adding 09:30 inserts at index 1. Equal times
		// go after the existing ones.
		for(int i = 0; i < stories.size(); i++) {
			Story s = stories.get(i);
			if(s.getPosted().before(story.getPosted())) {
				stories.add(i, story);
				return;
			}
		}
		// Reached when the list is empty or no story is older, so the story goes at the end.
		stories.add(story);
	}

	public List<Story> getStories() {
		return stories;
	}

	/**
	 * Tells whether or not the feed has expired
	 *
	 * @return returns true if the feed has expired
	 */
	public boolean expired() {
		// A feed with no generated time counts as expired, so it is fetched again.
		boolean expired = true;

		if(generated != null) {
			Calendar expiryDate = (Calendar)generated.clone();
			// The TTL is in minutes. Generated at 12:00 with the default 10, the feed expires
			// after 12:10.
			expiryDate.add(Calendar.MINUTE, getTtl());

			Calendar now = Calendar.getInstance();

			expired = expiryDate.before(now);
		}

		return expired;
	}
}
