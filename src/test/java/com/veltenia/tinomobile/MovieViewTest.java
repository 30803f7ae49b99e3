package com.veltenia.tinomobile;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.veltenia.tinomobile.launcher.Host;
import com.veltenia.tinomobile.stubs.ShadowMovie;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@Config(shadows = ShadowMovie.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieViewTest extends AppTest {

    private MovieView view;

    @Before
    public void startOnTheSplash() {
        Host host = new Host();
        // The splash may have moved on already if starting took its 3 s.
        host.open("page:page32209890");
        view = (MovieView) ((ViewGroup) host.flipper().getCurrentView()).getChildAt(0);
    }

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
        assertMeasures(100, 80, makeMeasureSpec(100, AT_MOST), makeMeasureSpec(500, AT_MOST));
        assertMeasures(300, 40, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(40, EXACTLY));
    }

    @Test
    public void drawsTheMovieCentredAtTheTop() {
        view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(100, EXACTLY));
        view.layout(0, 0, 300, 100);
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(0, bitmap.getPixel(89, 10));
        assertEquals(0xfff1c40f, bitmap.getPixel(90, 10));
        assertEquals(0xfff1c40f, bitmap.getPixel(209, 79));
        assertEquals(0, bitmap.getPixel(210, 10));
        assertEquals(0, bitmap.getPixel(150, 80));
    }
}
