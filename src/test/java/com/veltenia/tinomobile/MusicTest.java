/*
 * Drives MusicPlayer through the app. Pages and play:/pause: URIs reach the activity through
 * Host.open, and each test then reads the service's private mediaPlayer field and its Robolectric
 * shadow state. A new Host per test means a new service and activity bound to each other. A settle
 * after a lifecycle step lets Host unbind and destroy the service.
 */
package com.veltenia.tinomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.veltenia.tinomobile.app354.R;
import com.veltenia.tinomobile.launcher.Host;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class MusicTest extends AppTest {

    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    /**
     * Null while the service holds no player, as before the first play or after its release.
     */
    private MediaPlayer player() throws Exception {
        Field field = MusicPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(host.music.get());
    }

    private State state() throws Exception {
        return shadowOf(player()).getState();
    }

    private void clickPlay() {
        // The play and pause buttons are on page654.
        host.open("page:page654");
        host.activity().findViewById(R.id.id31514899).performClick();
        host.settle();
    }

    @Test
    public void playButtonPlaysTheTrackByName() throws Exception {
        clickPlay();
        assertEquals(State.STARTED, state());
        assertEquals(R.raw.music, shadowOf(player()).getSourceResId());
    }

    @Test
    public void playByIdRestartsTheSameTrackAndReplacesAnother() throws Exception {
        host.open("play:" + R.raw.music);
        MediaPlayer first = player();
        // The shadow player advances its position with the looper clock, so 200 ms of looper time
        // gives position 200.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(200, first.getCurrentPosition());
        // Playing the same track again keeps its player, seeks it back to 0 and keeps it playing.
        host.open("play:" + R.raw.music);
        assertSame(first, player());
        assertEquals(0, first.getCurrentPosition());
        assertTrue(first.isPlaying());

        // Registers the splash resource with the shadow player, as Host does for music, with a
        // length of 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.splash),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Here the track is given by name rather than by id. Another track releases the first
        // player and creates a new one, while the activity stays bound through a single
        // connection.
        host.open("play:splash");
        assertNotSame(first, player());
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(R.raw.splash, shadowOf(player()).getSourceResId());
        assertEquals(State.STARTED, state());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void pauseTogglesAndIsIgnoredBeforePlay() throws Exception {
        host.open("pause:");
        // A pause with nothing played neither binds the service nor creates a player.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(player());

        clickPlay();
        host.activity().findViewById(R.id.id26864146).performClick();
        host.settle();
        // After this, a pause: URI toggles the paused track back to playing.
        assertEquals(State.PAUSED, state());
        host.open("pause:");
        assertEquals(State.STARTED, state());
    }

    @Test
    public void stopPausesOnlyWhilePlaying() throws Exception {
        // Stopping the activity pauses a playing track.
        host.open("play:music");
        host.controller.pause().stop();
        assertEquals(State.PAUSED, state());
        host.controller.restart().resume();
        // Resuming the activity does not restart the track, so this pause: toggles it back to
        // playing. The next pause: pauses it again, and a stop then leaves it paused.
        host.open("pause:");
        assertEquals(State.STARTED, state());
        host.open("pause:");
        host.controller.pause().stop();
        assertEquals(State.PAUSED, state());
    }

    @Test
    public void destroyUnbindsAndTheServiceReleasesThePlayer() throws Exception {
        host.open("play:music");
        MediaPlayer player = player();
        host.controller.pause().stop().destroy();
        // The settle lets Host notice the unbinding and run the service's onUnbind and onDestroy.
        host.settle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(player());
        // The reference kept before destroy sees the released player, while the service's field is
        // already null.
        assertFalse(player.isPlaying());
    }
}
