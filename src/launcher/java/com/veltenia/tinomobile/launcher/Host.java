/*
 * Builds the app's process under Robolectric in a fixed order. The MusicPlayer service is created
 * and its binder registered before the activity is set up, so the activity's bind during setup is
 * answered with that same binder. Every driver method ends in settle, the loop that drains the
 * main looper and routes started intents, so open, finishTransition and waitFor all leave the
 * activity idle with its own intents handled. The musicUnbound flag is the only state settle keeps
 * across calls, and it makes the service's teardown happen once.
 */
package com.veltenia.tinomobile.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.veltenia.tinomobile.MusicPlayer;
import com.veltenia.tinomobile.TinoViewFlipper;
import com.veltenia.tinomobile.app354.R;
import com.veltenia.tinomobile.app354.TinoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the part of Android for the app under Robolectric: starts TinoActivity, hands the intents
 * that it starts for itself back to it, as its singleTop launch mode does on a device, and keeps
 * the others for whoever asks. It runs the MusicPlayer service that the activity binds, and tells
 * Robolectric's MediaPlayer about the track (music.wav, a 0.5 s tone).
 */
public class Host {

    /**
     * Set up by the constructor: created, started, resumed and made visible. Tests drive further
     * lifecycle steps through it, such as pause, stop, recreate or destroy.
     */
    public final ActivityController<TinoActivity> controller;
    /**
     * Already created when the constructor returns; settle destroys it once the activity has
     * unbound.
     */
    public final ServiceController<MusicPlayer> music;
    /**
     * The binder the service returned from onBind, kept so that musicPlaying can ask it directly
     * rather than through the activity.
     */
    private final MusicPlayer.Client musicClient;
    /**
     * Set the first time settle sees an unbound connection, so that onUnbind and destroy run only
     * once per Host.
     */
    private boolean musicUnbound;

    public Host() {
        Application app = RuntimeEnvironment.getApplication();
        // The service must exist before the activity is set up, because the activity binds to it
        // while starting.
        music = Robolectric.buildService(MusicPlayer.class, new Intent(app, MusicPlayer.class)).create();
        musicClient = (MusicPlayer.Client) music.get().onBind(music.getIntent());
        // Registered before the activity exists. From then on, bindService for this component
        // hands musicClient to the caller's connection, the same object that onBind returned
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayer.class), musicClient);
        // Robolectric's MediaPlayer.create(context, id) opens "android.resource://<package>/<id>".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.music), new ShadowMediaPlayer.MediaInfo(500, 0));
        // setup() runs the activity through create, start, resume and visibility, so a page is
        // shown when the constructor returns.
        controller = Robolectric.buildActivity(TinoActivity.class).setup();
    }

    public TinoActivity activity() {
        return controller.get();
    }

    public TinoViewFlipper flipper() {
        // The flipper is taken as the first child of the content frame; if anything else sits
        // there, the cast throws ClassCastException.
        return (TinoViewFlipper) ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Runs the main looper and delivers the activity's own intents to onNewIntent until none is
     * left; returns the intents meant for other apps.
     */
    public List<Intent> settle() {
        // Collects intents for other targets in the order they were started; the activity's own
        // intents are consumed here instead.
        List<Intent> external = new ArrayList<Intent>();
        // Runs everything already due on the main looper before looking at started intents, so
        // intents started by those tasks are seen too.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedActivity removes the intent it returns. The loop therefore ends only once
        // every started intent is taken, including those started while earlier ones were handled.
        while ((intent = shadowOf(activity()).getNextStartedActivity()) != null) {
            // Only an explicit intent naming the activity's own class counts as its own; an intent
            // with no component always goes to the external list.
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(activity().getClass().getName())) {
                controller.newIntent(intent);
                // Idling after each delivery lets the page change it caused run; that change may
                // start further intents, which this same loop then picks up.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                external.add(intent);
            }
        }
        // Once the activity unbinds, the service hears of it; Android hands onUnbind an Intent
        // object of its own, equal to the bound one by filterEquals only.
        if (!musicUnbound && !shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty()) {
            // getUnboundServiceConnections becomes non-empty once the activity has called
            // unbindService, as after its destroy in MusicTest. The flag keeps later settles from
            // tearing the service down again.
            musicUnbound = true;
            music.get().onUnbind(new Intent(music.getIntent()));
            // destroy runs the service's onDestroy; MusicTest expects the player to be released
            // after it.
            music.destroy();
        }
        return external;
    }

    /** Opens a page:, play: or pause: URI as a user's intent would. */
    public void open(String uri) {
        // Builds an explicit intent to the activity's own class and delivers it through newIntent,
        // just like the intents settle routes back. The settle that follows handles the page
        // change and any intents it starts before returning.
        controller.newIntent(new Intent(activity(), activity().getClass()).setData(Uri.parse(uri)));
        settle();
    }

    /** Whether the MusicPlayer service is playing a track. */
    public boolean musicPlaying() {
        // Asks the binder kept from onBind rather than the activity.
        return musicClient.isPlaying();
    }

    /** Lets a page transition run to its end on the looper's clock. */
    public void finishTransition() {
        // Advances the looper clock by one second and runs every task due by then, so a transition
        // of up to one second ends. The settle after it delivers intents that the ended transition
        // started.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        settle();
    }

    /** Waits for work of background threads (AsyncTask) to be posted, settling as it goes. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        // The deadline is in wall-clock time, not looper time, because the work waited for runs on
        // real background threads.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each round settles first, so results that background threads posted are run before
            // the condition is checked.
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is tested after the check, so the condition is always tried at least
            // once, even with millis 0, and once more after time has run out. With millis 5000
            // there are about a hundred rounds of 50 ms.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException exc) {
                // An interrupt ends the wait with false, as a timeout does.
                return false;
            }
        }
    }

    /** The layout name of the page shown. */
    public String pageName() {
        try {
            // getCurrentPage gives a layout id, which the resources turn into its entry name, such
            // as page646 for R.layout.page646.
            int page = com.veltenia.tinomobile.TinoApplication.Factory.getInstance(activity()).getCurrentPage();
            return activity().getResources().getResourceEntryName(page);
        } catch (Exception exc) {
            // Any exception is rethrown unchecked, so pageName can be called inside the
            // BooleanSupplier lambdas given to waitFor.
            throw new RuntimeException(exc);
        }
    }

    /** Draws the window into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = activity().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already have been
        // laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the parent directories as needed, such as target/screens for Launcher.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect. The try block closes the
            // stream even when compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
