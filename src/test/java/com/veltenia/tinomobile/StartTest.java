package com.veltenia.tinomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltenia.tinomobile.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheSplashPage() {
        Host host = new Host();
        assertEquals("page32209890", host.pageName());
        assertEquals(1, host.flipper().getChildCount());
        assertTrue(host.flipper().getCurrentView() instanceof android.widget.FrameLayout);
    }
}
