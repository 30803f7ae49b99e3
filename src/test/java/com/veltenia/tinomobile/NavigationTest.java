/*
 * Runs navigation with real ViewAnimator animations. Each test builds a Host, usually reaching
 * page646 through main, then acts through taps, the back key, menu items or page: URIs. It checks
 * with shows that the app's current page and the flipper's view agree. Background tasks get one
 * thread each, recorded in tasks so that a test can join them. transition and look read the
 * flipper's ended in and out animations.
 */
package com.veltenia.tinomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

import com.veltenia.tinomobile.app354.R;
import com.veltenia.tinomobile.launcher.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow flips pages without their animations; this class runs the
 * real ViewAnimator.
 */
@Config(shadows = NavigationTest.RealViewAnimator.class)
public class NavigationTest extends AppTest {

    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    private Host host;
    /**
     * Filled by the executor as tasks start; only splashLeftBeforeThreeSecondsStaysLeft joins
     * them.
     */
    private final List<Thread> tasks = new ArrayList<Thread>();

    /** Each AsyncTask gets a thread of its own, so that a test can wait for the splash's to end. */
    @Before
    public void ownThreads() {
        // Runs after AppTest's @Before and replaces its single-thread executor.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            tasks.add(thread);
            thread.start();
        });
    }

    @Test
    public void backKeyWalksTheHistoryAndLeavesFromTheMainPage() {
        // main leads to page646. The two taps go to page656 and then page657, and the back key
        // walks back one page at a time.
        main();
        click(R.id.id29766214);
        click(R.id.id18932597);
        back();
        shows("page656", R.id.id17554188);
        back();
        shows("page646", R.id.id4256240);
        // On page646 the back key keeps the page and moves the task to the back instead.
        back();
        shows("page646", R.id.id4256240);
        assertTrue(shadowOf(host.activity()).isTaskMovedToBack());
    }

    @Test
    public void historyIsPoppedTwiceAndEndsOnTheMainPage() {
        main();
        host.open("page:page656");
        host.open("page:page657");
        host.open("page:page658");
        // Each _back pops one page from the history: 658 to 657, then 656, then page646.
        host.open("page:_back");
        shows("page657", R.id.id8313128);
        host.open("page:_back");
        shows("page656", R.id.id17554188);
        host.open("page:_back");
        shows("page646", R.id.id4256240);
    }

    @Test
    public void menuItemsRunTheirActions() {
        main();
        // menuaction1 opens page656, menuaction0 returns to page646, and menuaction2 moves the
        // task to the back.
        menu(R.id.menuaction1);
        shows("page656", R.id.id17554188);
        menu(R.id.menuaction0);
        shows("page646", R.id.id4256240);
        menu(R.id.menuaction2);
        assertTrue(shadowOf(host.activity()).isTaskMovedToBack());
    }

    @Test
    public void nextAndPrevWalkThePageset() {
        main();
        // Two steps forward from page646 reach page649; one step back gives page648.
        host.open("page:_next");
        host.open("page:_next");
        shows("page649", R.id.id19381682);
        host.open("page:_prev");
        shows("page648", R.id.id25296580);
    }

    @Test
    public void pageByNameOrLayoutId() {
        main();
        host.open("page:page652");
        shows("page652", R.id.id24694055);
        // A page: URI takes a layout id as well as a layout name.
        host.open("page:" + R.layout.page653);
        shows("page653", R.id.id27358972);
    }

    @Test
    public void pageChangesRunTheirTransitionsToTheEnd() {
        main();
        click(R.id.id29766214);
        // "0.5/1.5": the incoming page starts at half scale and the outgoing one ends at one and a
        // half times its size.
        assertEquals("0.5/1.5", transition());
        click(R.id.id18932597);
        // "1.0/-1.0": no scale, the incoming page starts offset to the right and the outgoing one
        // ends offset to the left.
        assertEquals("1.0/-1.0", transition());
        click(R.id.id8313128);
        assertEquals("-1.0/1.0", transition());
        click(R.id.id17554188);
        assertEquals("1.5/0.5", transition());
        shows("page646", R.id.id4256240);
    }

    @Test
    public void pageShownSurvivesRecreation() {
        main();
        click(R.id.id29766214);
        click(R.id.id18932597);
        // recreate destroys and rebuilds the activity, and controller.get() then gives the new
        // one. The page and its history survive, so back still reaches page656.
        host.controller.recreate();
        shows("page657", R.id.id8313128);
        back();
        shows("page656", R.id.id17554188);
    }

    @Test
    public void askingForThePageShownKeepsIt() {
        main();
        host.open("page:page656");
        // The activity asks for it when a tap during the transition to it was dropped.
        host.flipper().showPage(R.layout.page656, TinoViewFlipper.UP);
        host.settle();
        shows("page656", R.id.id17554188);
        assertEquals(1, host.flipper().getChildCount());
    }

    @Test
    public void pagesetEndsFallBackToTheMainPage() {
        // Each row pairs a page at an end of a pageset with the id to tap there; ids are stored as
        // strings because the array holds strings.
        for (String[] end : new String[][] {{"page645", "" + R.id.id9544412},
                {"page663", "" + R.id.id29767673}, {"page656", "" + R.id.id17554188}}) {
            // A new Host per row, while the Factory singletons stay those of this one test, since
            // AppTest resets them only before it.
            host = new Host();
            host.open("page:" + end[0]);
            click(Integer.parseInt(end[1]));
            shows("page646", R.id.id4256240);
        }
    }

    @Test
    public void splashLeftBeforeThreeSecondsStaysLeft() throws InterruptedException {
        host = new Host();
        // menuaction0 is picked on the splash before its three seconds are up.
        menu(R.id.menuaction0);
        shows("page646", R.id.id4256240);
        // Joining every task thread waits out the splash's delayed work; the page must still be
        // page646 afterwards.
        for (Thread task : tasks) {
            task.join();
        }
        host.settle();
        shows("page646", R.id.id4256240);
    }

    @Test
    public void splashShowsTrialAndMovesOnAfterThreeSeconds() {
        host = new Host();
        assertEquals("page32209890", host.pageName());
        // The splash draws TRIAL along a path; page645 draws no text that way.
        assertEquals(List.of("TRIAL"), watermark());
        // Allows up to 10 s of real time for the splash's task to move on.
        assertTrue(host.waitFor(() -> !host.pageName().equals("page32209890"), 10000));
        shows("page645", R.id.id9544412);
        assertEquals(List.of(), watermark());
    }

    private void main() {
        host = new Host();
        host.open("page:page646");
    }

    private void click(int id) {
        // Looks only in the flipper's current page, so an id in an outgoing page is not found.
        host.flipper().getCurrentView().findViewById(id).performClick();
        host.settle();
    }

    private void back() {
        // Calls onKeyDown directly, without dispatching through the window.
        host.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
    }

    private void menu(int id) {
        // Picks the options-menu item with this id as if the user chose it, without opening the
        // menu.
        host.activity().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        host.settle();
    }

    /** Checks the page both in the app's model and in the flipper's view shown. */
    private void shows(String page, int id) {
        assertEquals(page, host.pageName());
        assertNotNull(host.flipper().getCurrentView().findViewById(id));
    }

    private List<String> watermark() {
        List<String> texts = new ArrayList<String>();
        // The canvas subclass records only text drawn along a path; everything else is drawn into
        // the 320×480 bitmap as usual.
        host.flipper().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawTextOnPath(String text, Path path, float h, float v, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** The last transition, ended: the incoming page's start and the outgoing page's end. */
    private String transition() {
        Animation in = host.flipper().getInAnimation();
        Animation out = host.flipper().getOutAnimation();
        // Both animations must have started and ended; a transition cut short fails here.
        assertTrue(in.hasStarted() && in.hasEnded() && out.hasStarted() && out.hasEnded());
        return look(in, 0) + "/" + look(out, 1);
    }

    /** A scale's factor, else a move's direction, at the start (0) or end (1) of an animation. */
    private static float look(Animation animation, int end) {
        Transformation t = new Transformation();
        // Asks for the transformation at the start time plus end times the duration, so 0 reads
        // the first frame and 1 the last.
        animation.getTransformation(animation.getStartTime() + end * animation.getDuration(), t);
        float[] v = new float[9];
        t.getMatrix().getValues(v);
        // A scale other than 1 is returned as is; otherwise the sign of the x translation is
        // returned. An outgoing page that ends moved 320 px left gives -1.0.
        return v[Matrix.MSCALE_X] != 1 ? v[Matrix.MSCALE_X] : Math.signum(v[Matrix.MTRANS_X]);
    }
}
