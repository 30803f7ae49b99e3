/*
 * Opens a page in a new Host per test and checks its custom widgets once the transition has ended:
 * fonts of styled text, carousel layout and taps, gallery arrows, and text wrapped around an
 * image. tap goes through the activity's touch dispatch. finishTransition lets the looper's clock
 * pass, both for page changes and for gestures waiting on a timeout.
 */
package com.veltenia.tinomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.veltenia.tinomobile.app354.R;
import com.veltenia.tinomobile.gallery.Image;
import com.veltenia.tinomobile.gallery.Thumbs;
import com.veltenia.tinomobile.launcher.Host;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

public class WidgetsTest extends AppTest {

    private static Host show(String page) {
        Host host = new Host();
        host.open("page:" + page);
        // Lets the opening transition end before any check.
        host.finishTransition();
        return host;
    }

    private static TextView text(Host host, int id) {
        return (TextView) host.activity().findViewById(id);
    }

    /** A finger down and up at the middle of the view, as the window hands it on. */
    private static void tap(Host host, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Uses window coordinates, since the activity dispatches events in window space; a 300 px
        // wide view at x 10 gives x 160.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        host.activity().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down 50 ms later at the same point, so it counts as a tap rather than
        // a move or a long press.
        host.activity().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The single tap is confirmed once the double-tap time has passed.
        host.finishTransition();
    }

    private static String font(TextView view) {
        // The shadow typeface records the asset path the font was created from, such as
        // fonts/Alwyn.ttf.
        return ((ShadowTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName();
    }

    @Test
    public void titlesAndCarouselItemsGetTheFontOfTheirStyle() {
        Host host = show("page651");
        assertEquals("fonts/Alwyn.ttf", font(text(host, R.id.id11676239)));
        // The first item is not laid out in the carousel, and still has its font.
        TinoCarousel carousel = (TinoCarousel) host.activity().findViewById(R.id.id31432444);
        assertEquals("fonts/Alwyn.ttf", font((TextView) carousel.getItemAtPosition(0)));
    }

    @Test
    public void aStyleWithNoMappedPartKeepsTheDefaultFont() {
        Host host = show("page652");
        // Checks for different typefaces, and that the second is not the styled font.
        assertNotEquals(text(host, R.id.id24694055).getTypeface(), text(host, R.id.id27104651).getTypeface());
        assertNotEquals("fonts/Alwyn.ttf", font(text(host, R.id.id27104651)));
    }

    @Test
    public void carouselStartsCentredAndATapRunsTheSelectedItemsAction() {
        Host host = show("page651");
        TinoCarousel carousel = (TinoCarousel) host.activity().findViewById(R.id.id31432444);
        // Five items, with the middle one, position 2, selected at the start.
        assertEquals(5, carousel.getCount());
        assertEquals(2, carousel.getSelectedItemPosition());
        View selected = carousel.getSelectedView();
        // The selected view's centre lies within 1 px of the carousel's centre.
        assertEquals(carousel.getWidth() / 2, (selected.getLeft() + selected.getRight()) / 2, 1);
        // Three items share the width plus a tenth, so the neighbours show in part.
        int w = carousel.getWidth();
        // With w of 320, each item is (320 + 32) / 3 = 117 px wide.
        assertEquals((w + w / 10) / 3, selected.getWidth());
        assertEquals("page651", host.pageName());
        // A tap at the carousel's centre hits the selected item, whose action opens page650.
        tap(host, carousel);
        assertEquals("page650", host.pageName());
    }

    @Test
    public void galleryArrowsMoveTheSelectionAndHideAtTheEnds() {
        Host host = show("page650");
        Thumbs thumbs = (Thumbs) host.activity().findViewById(R.id.id17442506);
        Image image = (Image) host.activity().findViewById(R.id.id31857416);
        View left = host.activity().findViewById(R.id.id33067376);
        View right = host.activity().findViewById(R.id.id24047789);
        // Each row gives the expected selected position, then the left and right arrows'
        // visibility. The steps in turn are right three times, with the third at the end changing
        // nothing, then left once.
        int[][] steps = {{0, View.INVISIBLE, View.VISIBLE}, {1, View.VISIBLE, View.VISIBLE},
                {2, View.VISIBLE, View.INVISIBLE}, {2, View.VISIBLE, View.INVISIBLE}, {1, View.VISIBLE, View.VISIBLE}};
        for (int i = 0; i < steps.length; i++) {
            if (i > 0) {
                (i < 4 ? right : left).performClick();
                host.finishTransition();
            }
            assertEquals(steps[i][0], thumbs.getSelectedItemPosition());
            // The image flipper shows the child of the selected thumb.
            assertEquals(steps[i][0], image.getDisplayedChild());
            assertEquals(steps[i][1], left.getVisibility());
            assertEquals(steps[i][2], right.getVisibility());
        }
    }

    @Test
    public void wrappedTextKeepsEveryWordBesideOrBelowTheImage() {
        Host host = show("page652");
        String whole = host.activity().getString(R.string.id5381492);
        TextView beside = text(host, R.id.id25907488);
        TextView below = text(host, R.id.id27104651);
        View image = host.activity().findViewById(R.id.id15905417);
        // Width 0 keeps the first layout as shown; 200 re-measures the window 200 px wide at the
        // same height.
        for (int width : new int[] {0, 200}) {
            if (width > 0) {
                // Measured again at another width, as after a rotation.
                View decor = host.activity().getWindow().getDecorView();
                decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, width, decor.getHeight());
            }
            // Joining the text beside and the text below must give back every word of the string,
            // once and in order, whatever the split; trim drops a space at either end.
            assertEquals(Arrays.asList(whole.split(" ")),
                    Arrays.asList((beside.getText() + "" + below.getText()).trim().split(" ")));
            // Words stop moving once the text beside is as tall as the image, or when none is left.
            assertTrue(beside.getHeight() >= image.getHeight() || below.getText().length() == 0);
        }
    }

    @Test
    public void anImageNoTallerThanALineTakesNoWordsBeside() {
        Host host = show("page652");
        View image = host.activity().findViewById(R.id.id15905417);
        // An image 1 px high is no taller than a line, so the whole text goes below it.
        image.getLayoutParams().height = 1;
        image.requestLayout();
        host.finishTransition();
        assertEquals(1, image.getHeight());
        assertEquals("", text(host, R.id.id25907488).getText().toString());
        // The text below ends with a space after the whole string.
        assertEquals(host.activity().getString(R.string.id5381492) + " ",
                text(host, R.id.id27104651).getText().toString());
    }
}
