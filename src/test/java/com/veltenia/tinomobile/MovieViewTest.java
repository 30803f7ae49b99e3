/*
 * Takes the MovieView at the top of the splash page and measures it under several spec pairs,
 * checking how it sizes itself against the GIF.
 */
package com.veltenia.tinomobile;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.veltenia.tinomobile.launcher.Host;
import com.veltenia.tinomobile.stubs.ShadowMovie;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = ShadowMovie.class)
public class MovieViewTest extends AppTest {

    private MovieView view;

    @Before
    public void startOnTheSplash() {
        // No settle follows, so the splash is still the page shown.
        Host host = new Host();
        view = (MovieView) ((ViewGroup) host.flipper().getCurrentView()).getChildAt(0);
    }

    /**
     * Only the measured size changes; the laid-out width and height stay as the activity's own
     * layout set them.
     */
    private void assertMeasures(int width, int height, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void splashMovieMeasuresToTheGifAsTheSpecsAllow() {
        assertEquals(120, view.getWidth());
        assertEquals(80, view.getHeight());
        assertMeasures(120, 80, makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(0, UNSPECIFIED));
        // AT_MOST caps the width at 100, while 80 already fits under 500. Each side is limited on
        // its own, so the ratio is not kept.
        assertMeasures(100, 80, makeMeasureSpec(100, AT_MOST), makeMeasureSpec(500, AT_MOST));
        // EXACTLY gives the spec sizes whatever the GIF's size.
        assertMeasures(300, 40, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(40, EXACTLY));
    }
}
