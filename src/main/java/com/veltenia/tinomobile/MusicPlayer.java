/*
 * Bound service that plays one raw audio resource at a time through a MediaPlayer, controlled
 * through the Client binder handed to every binding. onBind lazily creates a single Client and
 * records each distinct binding Intent. When onUnbind removes the last recorded Intent, the player
 * is released and the Client dropped, so the next bind creates a fresh one. All Client methods act
 * on the service's resource and mediaPlayer fields.
 */
package com.veltenia.tinomobile;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.util.LinkedList;
import java.util.List;

public class MusicPlayer extends Service {

    private int resource;
    private MediaPlayer mediaPlayer;
    /**
     * Binding intents compared with filterEquals through FilterComparison; equal intents are
     * recorded once.
     */
    private List<Intent.FilterComparison> binders = new LinkedList<Intent.FilterComparison>();
    private Client client = null;

    public class Client extends Binder {

        private Client() {
        }

        public void play(int resource) {
            // A player is created only when none exists or a different resource is requested, and
            // the old one is released first.
            if (mediaPlayer == null || MusicPlayer.this.resource != resource) {
                stop();
                MusicPlayer.this.resource = resource;
                mediaPlayer = MediaPlayer.create(getApplicationContext(), resource);
            }
            // Playing the resource that is already playing restarts it from the beginning; a
            // paused player of the same resource resumes from its position.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }
            mediaPlayer.start();
        }

        /**
         * Fraction of the track played, from 0 to 1: position 30000 of 120000 ms gives 0.25. It
         * stays 0 without a player or with a duration of zero or less.
         */
        public float getProgress() {
            float result = 0;
            if (mediaPlayer != null && mediaPlayer.getDuration() > 0) {
                result = (float)mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
            }
            return result;
        }

        public boolean isPlaying() {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        }

        /**
         * Toggles playback: pauses when playing and resumes otherwise; does nothing without a
         * player.
         */
        public void pause() {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }
        }

        private void stop() {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One Client is shared by all bindings until the last one is removed.
        if (client == null) {
            client = new Client();
        }
        if (!binders.contains(new Intent.FilterComparison(intent))) {
            binders.add(new Intent.FilterComparison(intent));
        }
        return client;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android hands onUnbind its own Intent object, so bindings are matched by filterEquals.
        binders.remove(new Intent.FilterComparison(intent));
        // The player is released only after the last distinct binding is gone.
        if (binders.isEmpty() && client != null) {
            client.stop();
            client = null;
        }
        // The default Service.onUnbind returns false, so no onRebind is requested.
        return super.onUnbind(intent);
    }
}
