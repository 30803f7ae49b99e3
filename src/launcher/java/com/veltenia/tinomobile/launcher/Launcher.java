/*
 * Drives one Host from start to the end of the URI list, numbering every screenshot with the shot
 * counter so the files sort in the order they were taken. The splash is shot before anything
 * moves. The test then waits for the page to change and shows the page reached. Each URI is opened
 * through Host.open and followed either by a music report or by showing the new page.
 */
package com.veltenia.tinomobile.launcher;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.veltenia.tinomobile.stubs.ShadowMovie;

/**
 * Starts the app under Robolectric as a user would, lets the splash move on, then opens in turn
 * each URI of the system property "uris" (space separated page:, play: or pause: URIs). After
 * each page shown it writes target/screens/NN-page.png and prints the page's layout name; after a
 * play: or pause: it prints whether music is playing instead. Not part
 * of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMovie.class)
public class Launcher {

    /**
     * Starts at 0, so the splash is 00 and the page after it is 01.
     */
    private int shot;

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        shoot(host);
        String splash = host.pageName();
        // The result is not checked: if the splash is still shown after 5 s, it is shown and shot
        // a second time.
        host.waitFor(() -> !host.pageName().equals(splash), 5000);
        show(host);
        String uris = System.getProperty("uris", "").trim();
        // An empty property yields no URIs rather than one empty one, since splitting an empty
        // string gives a single empty element. "page:page646  play:music" gives two URIs.
        for (String uri : uris.isEmpty() ? new String[0] : uris.split("\\s+")) {
            System.out.println("open " + uri);
            host.open(uri);
            // play: and pause: leave the page as it is, and the looper time that show() lets pass
            // would end the 0.5 s tone before the next URI.
            if (uri.startsWith("play:") || uri.startsWith("pause:")) {
                System.out.println("music " + (host.musicPlaying() ? "playing" : "not playing"));
            } else {
                show(host);
            }
        }
    }

    /** Lets the transition end and a loading dialog (the news feed) close, then shoots. */
    private void show(Host host) throws Exception {
        host.finishTransition();
        // Done when no dialog was ever shown or the latest one is closed.
        host.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 5000);
        // Gives background threads half a second of real time to post their results, which the
        // following settle then runs.
        Thread.sleep(500);
        host.settle();
        shoot(host);
    }

    private void shoot(Host host) throws Exception {
        String name = host.pageName();
        // Padded to at least two digits: shot 3 on page646 gives 03-page646.png.
        File file = new File("target/screens", String.format("%02d-%s.png", shot++, name));
        host.screenshot(file);
        System.out.println("page " + name + " -> " + file);
    }
}
