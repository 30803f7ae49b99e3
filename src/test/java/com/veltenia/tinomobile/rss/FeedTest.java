/*
 * Checks the feed view on page648 against a StubServer that serves a feed folder on the fixed port
 * 8354 the page fetches from. open starts the server, makes a fresh Host, opens the page and waits
 * for the loading dialog to close. The helpers then read the FeedView: its first three children
 * are story slots and the fourth is the error text, and each slot holds title, summary, date,
 * image and read-more views in that order. cached reads the parsed Feed that TinoFeedManager keeps
 * in its static feeds map, keyed by the view's location.
 */
package com.veltenia.tinomobile.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltenia.tinomobile.AppTest;
import com.veltenia.tinomobile.app354.R;
import com.veltenia.tinomobile.launcher.Host;
import com.veltenia.tinomobile.stubs.StubServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class FeedTest extends AppTest {

	private StubServer server;
	private Host host;
	private FeedView feed;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Opens page648 from the start, serving the feed folder on the page's port 8354 (none: down),
	 * after the activity is recreated if asked.
	 */
	private Dialog open(String folder, boolean recreated) throws Exception {
		if (folder != null) {
			// The port is fixed because the page's feed location names it; the answers path is
			// unused by these GETs.
			server = StubServer.start(Paths.get(folder), 8354, Paths.get("target/answers.txt"));
		}
		host = new Host();
		if (recreated) {
			// Recreating before opening makes the page load on a second activity instance.
			host.controller.recreate();
		}
		host.open("page:page648");
		feed = (FeedView) host.activity().findViewById(R.id.id3756866);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Every open, even with no server, must show the loading dialog at once; waitFor then
		// allows 15000 ms for the fetch to end.
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		assertTrue(host.waitFor(() -> !dialog.isShowing(), 15000));
		return dialog;
	}

	private ViewGroup slot(int i) {
		return (ViewGroup) feed.getChildAt(i);
	}

	private String text(int slot, int view) {
		return ((TextView) slot(slot).getChildAt(view)).getText().toString();
	}

	private Bitmap bitmap(int slot) {
		Drawable d = ((ImageView) slot(slot).getChildAt(3)).getDrawable();
		// Null until an image has been loaded, which is why tests poll sized instead of checking
		// at once.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private boolean sized(int slot, int width, int height) {
		Bitmap b = bitmap(slot);
		return b != null && b.getWidth() == width && b.getHeight() == height;
	}

	private Feed cached() throws Exception {
		// The field is static, so the cache outlives each Host and activity; get(null) reads it
		// and the cast is unchecked. Gives null when nothing was stored for this location.
		Field feeds = TinoFeedManager.class.getDeclaredField("feeds");
		feeds.setAccessible(true);
		return ((Map<URI, Feed>) feeds.get(null)).get(feed.getLocation());
	}

	@Test
	public void showsTheStoriesNewestFirstWithImagesAndReadMore() throws Exception {
		open("stubs/server", false);
		assertEquals("Trains run late this week", text(0, 0));
		assertEquals("Track works between the two stations slow the morning trains.", text(0, 1));
		Date posted = new Date(1705492800000L); // Wed, 17 Jan 2024 12:00:00 GMT
		// The expected text is built with the device's own date and time formats, so it holds in
		// any locale or time zone.
		assertEquals(DateFormat.getDateFormat(host.activity()).format(posted) + " "
				+ DateFormat.getTimeFormat(host.activity()).format(posted), text(0, 2));
		assertEquals("New library wing", text(1, 0));
		String summary = text(1, 1);
		assertTrue(summary, summary.startsWith("The new wing of the town library opens")
				&& summary.endsWith("the old brick facade and added a..."));
		// The second story has no image, so its image view is gone rather than empty.
		assertEquals(View.GONE, slot(1).getChildAt(3).getVisibility());
		assertEquals("Harbour festival opens on Saturday", text(2, 0));
		// The feed's fourth and oldest story has no slot left; the error text stays hidden.
		assertEquals(View.GONE, feed.getChildAt(3).getVisibility());

		// blue.png is 40x40; red.png, the first image/* content of the festival story, is 48x32.
		assertTrue(host.waitFor(() -> sized(0, 40, 40) && sized(2, 48, 32), 10000));

		// Child 4 is the read-more view; its click hands the story link to another app.
		slot(0).getChildAt(4).performClick();
		List<Intent> out = host.settle();
		assertEquals(Intent.ACTION_VIEW, out.get(0).getAction());
		assertEquals(Uri.parse("http://127.0.0.1:8354/stories/trains.html"), out.get(0).getData());
	}

	@Test
	public void recreatedActivityShowsTheFeed() throws Exception {
		open("stubs/server", true);
		assertEquals("Trains run late this week", text(0, 0));
	}

	/**
	 * RFC 822 dates are English on a German device too. Packages of its own give the test a fresh
	 * sandbox, so the feed classes start on this device.
	 */
	@Test
	@Config(qualifiers = "de-rDE", instrumentedPackages = "com.veltenia.tinomobile.rss")
	public void germanDeviceReadsThePubDates() throws Exception {
		open("stubs/server", false);
		// Comparing milliseconds keeps the check free of German date formatting, while the parse
		// itself runs under the German locale.
		assertEquals(1705492800000L, cached().getStories().get(0).getPosted().getTimeInMillis());
		assertEquals(View.GONE, feed.getChildAt(3).getVisibility());
	}

	@Test
	public void secondVisitWithinTheTtlShowsTheCachedFeedWithoutFetching() throws Exception {
		Dialog first = open("stubs/server", false);
		// With the server gone, a fresh fetch could not succeed, so the stories below can only
		// come from the cache.
		server.stop();
		server = null;
		host.finishTransition();
		host.open("page:page646");
		host.finishTransition();
		host.open("page:page648");
		host.finishTransition();
		// There is no dialog newer than the first visit's, so the second visit showed no loading
		// dialog.
		assertSame(first, ShadowDialog.getLatestDialog());
		// The page was reopened, so the view is looked up again.
		feed = (FeedView) host.activity().findViewById(R.id.id3756866);
		assertEquals(View.VISIBLE, slot(0).getVisibility());
		assertEquals("Trains run late this week", text(0, 0));
		assertEquals(View.GONE, feed.getChildAt(3).getVisibility());
	}

	@Test
	public void showsTheErrorTextWhenTheServerIsDown() throws Exception {
		open(null, false);
		for (int i = 0; i < 3; i++) {
			assertEquals(View.GONE, slot(i).getVisibility());
		}
		assertEquals(View.VISIBLE, feed.getChildAt(3).getVisibility());
		// A failed fetch leaves nothing in the cache.
		assertNull(cached());
	}

	@Test
	public void handlerKeepsTheFirstImageWithALocationReadsBothDateFormsAndTheFeedTitle() throws Exception {
		open("stubs/server/rules", false);
		Feed parsed = cached();
		// A title inside <image> is neither the feed's nor the story's.
		assertEquals("Rules feed", parsed.getTitle());
		assertEquals("http://127.0.0.1:8354/logo.png", parsed.getImage().getLocation().toString());
		List<Story> stories = parsed.getStories();
		assertEquals(2, stories.size());
		assertEquals("Zulu story", stories.get(0).getTitle());
		assertEquals(1706954400000L, stories.get(0).getPosted().getTimeInMillis()); // 2024-02-03T10:00:00Z
		assertNull(stories.get(0).getImage());
		assertEquals("Zone story", stories.get(1).getTitle());
		assertEquals(1706778000000L, stories.get(1).getPosted().getTimeInMillis()); // 2024-02-01T09:00:00Z
		// media:content without a type has no location; the <image> after it wins over later ones.
		assertNotNull(stories.get(1).getImage());
		assertEquals("http://127.0.0.1:8354/green.png", stories.get(1).getImage().getLocation().toString());

		assertEquals("Zulu story", text(0, 0));
		// Its summary is one word of 320 characters, cut at 300.
		assertEquals("Zulu-".repeat(60) + "...", text(0, 1));
		assertEquals(View.GONE, slot(0).getChildAt(3).getVisibility());
		assertEquals(View.VISIBLE, slot(1).getChildAt(3).getVisibility());
		// Two stories for three slots: the spare one is hidden.
		assertEquals(View.GONE, slot(2).getVisibility());
	}
}
