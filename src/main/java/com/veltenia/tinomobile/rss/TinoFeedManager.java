package com.veltenia.tinomobile.rss;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The main interface to the feed that takes care of retrieval, parsing and population of the {@link FeedView}'s.
 *
 */
public class TinoFeedManager {

	/**
	 * One cache shared by all instances, keyed by feed URI. It is filled only after a complete
	 * parse.
	 */
	private static Map<URI, Feed> feeds = Collections.synchronizedMap(new HashMap<URI, Feed>());

	private static HttpClient httpClient;

	private static SAXParser parser;

	// We assume the context is an activity
	private Context context;

	/**
	 * The constructor assigns the static parser and client, and every later fetch reuses them.
	 */
	private TinoFeedManager(Context context) throws ParserConfigurationException, SAXException, FactoryConfigurationError {
		this.context = context;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		parser = factory.newSAXParser();
		httpClient = new DefaultHttpClient();
	}

	/**
	 * Populates the feeds using the view as the parent. If the view is a {@link FeedView} then that is populated.
	 *
	 * @param view the parent or feed view.
	 */
	public void populateFeeds(View view) {
		if(view instanceof FeedView) {
			FeedView feedView = (FeedView)view;
			try {
				loadFeed(feedView);
			} catch(WindowManager.BadTokenException e) {
				// The progress dialog could not be shown, so fall back to the cached feed
				Feed feed = feeds.get(feedView.getLocation());
				if(feed != null) {
					feedView.loadFeed(feed);
				}
			} catch (Exception e) {
				feedView.error();
			}
		} else if(view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for(int i = 0; i < viewGroup.getChildCount(); i++) {
				populateFeeds(viewGroup.getChildAt(i));
			}
		}
	}

	/**
	 * Loads the RSS feed data for the feed view extracting details from the feeds attribute of
	 * the feed view object.
	 *
	 */
	public void loadFeed(final FeedView feedView) throws ParserConfigurationException, SAXException, FactoryConfigurationError, IOException {
		URI location = feedView.getLocation();

		Feed feed = feeds.get(location);
		// A cached feed that has not expired is shown at once, with no dialog and no network call.
		if(feed == null || feed.expired()) {
			// Fetch the feed from the source in the background
			new AsyncTask<URI, Integer, Feed>() {

				private Dialog dialog;
				// Keeps only the id and looks the view up again after the fetch. If the view is no
				// longer in the activity, nothing is updated.
				private int feedViewId = feedView.getId();

				@Override
				protected void onPreExecute() {
					dialog = ProgressDialog.show(context, "", context.getText(feedView.getLoadingMessage()), true);
				}

				@Override
				protected Feed doInBackground(URI... location) {
					// Stays null on any failure, and onPostExecute then shows the error state.
					Feed feed = null;

					try {
						feed = parseFeed(location[0]);
					} catch (Exception e) {
						Log.e(getClass().getName(), "", e);
					}

					return feed;
				}

				@Override
				protected void onPostExecute(Feed feed) {
					if(context instanceof Activity) {
						Activity activity = (Activity)context;

						View feedView = activity.findViewById(feedViewId);

						if(feedView instanceof FeedView) {
							if(feed != null) {
								((FeedView)feedView).loadFeed(feed);
							} else {
								((FeedView)feedView).error();
							}
						}
					}


					// The dialog is dismissed only after the view has been updated or set to
					// error.
					if(dialog != null) {
						dialog.dismiss();
					}
				}
			}.execute(location);
		} else {
			feedView.loadFeed(feed);
		}
	}

	/**
	 * Parses the contents of the location and returns the created feed.
	 *
	 * @param location the location of the RSS feed.
	 * @return a {@link Feed} object.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws FactoryConfigurationError
	 * @throws IOException
	 */
	private Feed parseFeed(URI location) throws ParserConfigurationException, SAXException, FactoryConfigurationError, IOException {
		Feed feed = new Feed();
		RSSFeedHandler feedHandler = new RSSFeedHandler(feed);
		InputStream stream = getFeedStream(location);
		try {
			parser.parse(stream, feedHandler);
		} finally {
			// Closing the stream hands the connection back to the client for the next fetch.
			stream.close();
		}
		// Replaces any expired entry. Nothing is cached when parsing throws, because the put is
		// never reached.
		feeds.put(location, feed);

		return feed;
	}

	/**
	 * Gets an input stream for the location.
	 *
	 * @param location the location to link to.
	 * @return an input stream
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private InputStream getFeedStream(URI location) throws ClientProtocolException, IOException {
		HttpResponse response = httpClient.execute(new HttpGet(location));

		return response.getEntity().getContent();
	}

	/**
	 * The handler of the XML content that constructs the {@link Feed} objects extracting element data.
	 *
	 *
	 */
	private static class RSSFeedHandler extends DefaultHandler {
		private static final String LASTBUILDDATE = "lastBuildDate";
		private static final String PUBDATE = "pubDate";
		private static final String CONTENT = "content";
		private static final String LINK = "link";
		private static final String URL = "url";
		private static final String TYPE = "type";
		private static final String TITLE = "title";
		private static final String DESCRIPTION = "description";
		private static final String ITEM = "item";
		private static final String IMAGE = "image";
		private static final String DATE = "date";

		private static final String PUBDATEPATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";
		private static final String DATEPATTERN_ZULU = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		private static final String DATEPATTERN = "yyyy-MM-dd'T'HH:mm:sszzz";

		private static final SimpleDateFormat PUBDATEFORMAT = new SimpleDateFormat(PUBDATEPATTERN, Locale.US);
		private static final SimpleDateFormat DATEFORMAT_ZULU = new SimpleDateFormat(DATEPATTERN_ZULU);
		private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat(DATEPATTERN);

		static {
			// The literal 'Z' means UTC, not the device's zone
			DATEFORMAT_ZULU.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		// The feed that is being populated.
		private Feed feed;

		// The current story being populated
		private Story currentStory = null;

		// The current image being populated
		private Image currentImage = null;

		// The string builder for characters data
		private StringBuilder builder = new StringBuilder();

		public RSSFeedHandler(Feed feed) {
			this.feed = feed;
		}

		// External entities are never resolved
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			// "content" matches case-sensitively and "image" case-insensitively. Both open an
			// image that nested elements fill in.
			if (localName.equals(CONTENT) || localName.equalsIgnoreCase(IMAGE)) {
				currentImage = new Image();
				if (localName.equals(CONTENT)) {
					URI location = null;
					String type = null;
					for(int i = 0; i < attributes.getLength(); i++) {
						// The first url and the first type attribute win. The location is kept
						// only when the type starts with "image/".
						if(location == null && attributes.getLocalName(i).equalsIgnoreCase(URL)) {
							location = URI.create(attributes.getValue(i));
						}
						if(type == null && attributes.getLocalName(i).equalsIgnoreCase(TYPE)) {
							type = attributes.getValue(i);
						}
						if(location != null && type != null) {
							break;
						}
					}

					if(location != null && type != null && type.startsWith("image/")) {
						currentImage.setLocation(location);
					}
				}
			} else if(localName.equalsIgnoreCase(ITEM)) {
				currentStory = new Story();
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// SAX may split text across several calls, so it is gathered here. It is cleared at
			// every end tag, so a value also holds any text left since the previous end tag.
			builder.append(ch, start, length);
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			try {
				String value = builder.toString().trim();
				if (localName.equalsIgnoreCase(TITLE)) {
					// A title inside an image is ignored. Outside an item it belongs to the feed.
					if(currentImage == null) {
						if(currentStory != null) {
							currentStory.setTitle(value);
						} else {
							feed.setTitle(value);
						}
					}
				} else if (localName.equalsIgnoreCase(DESCRIPTION)) {
					if(currentImage == null && currentStory != null) {
						currentStory.setDescription(value);
					}
				} else if (localName.equalsIgnoreCase(LASTBUILDDATE)) {
					Calendar calendar = Calendar.getInstance();
					calendar.clear();
					calendar.setTime(PUBDATEFORMAT.parse(value));
					feed.setGenerated(calendar);
				} else if (localName.equalsIgnoreCase(PUBDATE)) {
					if(currentImage == null && currentStory != null) {
						Calendar calendar = Calendar.getInstance();
						calendar.clear();
						calendar.setTime(PUBDATEFORMAT.parse(value));
						currentStory.setPosted(calendar);
					}
				} else if (localName.equalsIgnoreCase(DATE)) {
					if(currentImage == null && currentStory != null) {
						Calendar calendar = Calendar.getInstance();
						calendar.clear();
						try {
							// Tries the literal 'Z' form first, then the form with a zone suffix.
							// If both fail, the ParseException ends the parse.
							calendar.setTime(DATEFORMAT_ZULU.parse(value));
						} catch(ParseException e) {
							calendar.setTime(DATEFORMAT.parse(value));
						}
						currentStory.setPosted(calendar);
					}
				} else if(localName.equals(LINK)) {
					if(currentImage == null) {
						if(currentStory != null) {
							currentStory.setLink(Uri.parse(value));
						} else {
							feed.setLink(URI.create(value));							
						}
					}
				} else if(localName.equalsIgnoreCase(URL)) {
					if(currentImage != null) {
						currentImage.setLocation(URI.create(value));
					}
				} else if(localName.equalsIgnoreCase(CONTENT) || localName.equalsIgnoreCase(IMAGE)) {
					if(currentStory != null) {
						// Only the first image with a location is kept for each story or feed.
						// Images without a location are dropped.
						if(currentStory.getImage() == null && currentImage.getLocation() != null) {
							currentStory.setImage(currentImage);
						}
					} else {
						if(feed.getImage() == null && currentImage.getLocation() != null) {
							feed.setImage(currentImage);
						}
					}
					currentImage = null;
				} else if(localName.equalsIgnoreCase(ITEM)) {
					// Inserted in date order by Feed.addStory, not in document order.
					feed.addStory(currentStory);
					currentStory = null;
				}
				// Runs only when the element was handled without error. Any failure is rethrown
				// unchecked, which ends the parse, and doInBackground then logs it and returns
				// null.
				builder.setLength(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A thread safe factory of the {@link TinoFeedManager} class. Uses the synchronized access to a
	 * singleton (will only create one instance in memory for the whole application).
	 *
	 */
	public static class Factory {

		private static TinoFeedManager feedManager;

		/**
		 * One manager serves the application, and it works in the context of the latest call, so
		 * that a recreated activity gets its dialogs and feeds.
		 */
		public static synchronized TinoFeedManager getInstance(Context context) throws ParserConfigurationException, SAXException, FactoryConfigurationError {
			if (feedManager == null) {
				feedManager = new TinoFeedManager(context);
			}
			feedManager.context = context;

			return feedManager;
		}
	}

}
