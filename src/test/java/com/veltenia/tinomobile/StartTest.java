/*
 * Checks the state right after the activity's setup: the splash page alone in the flipper, shown
 * as a FrameLayout.
 */
package com.veltenia.tinomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.veltenia.tinomobile.launcher.Host;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startsOnTheSplashPage() {
        Host host = new Host();
        assertEquals("page32209890", host.pageName());
        assertEquals(1, host.flipper().getChildCount());
        assertTrue(host.flipper().getCurrentView() instanceof FrameLayout);
    }
}
