/*
 * Robolectric shadows for the player tests. SpeedMediaPlayer keeps the PlaybackParams last set so
 * speed changes can be read back. RoutedMediaSession stores the callback a session registers in
 * sSessionCallback. RoutedTransportControls forwards play, pause, skip and seek to that callback
 * by posting to the main looper. A command whose posted task runs before any setCallback is
 * dropped.
 */
package tv.wizzard.podcastapp.Player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;

/** What a device does and Robolectric's shadows do not: playback params, and transport controls reaching the session. */
public class HostShadows {
    /**
     * Last callback given to any MediaSession. It is static so the separate shadow classes share
     * it, and each later setCallback overwrites it.
     */
    private static MediaSession.Callback sSessionCallback;

    @Implements(MediaPlayer.class)
    public static class SpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts at speed 1.0, so a read before any set gives normal speed.
         */
        private PlaybackParams mParams = new PlaybackParams().setSpeed(1.0f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return mParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            mParams = params;
        }
    }

    @Implements(MediaSession.class)
    public static class RoutedMediaSession extends ShadowMediaSession {
        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The handler argument is ignored; commands reach the callback on the main looper
            // through RoutedTransportControls.post.
            sSessionCallback = callback;
        }
    }

    /** The system passes a controller's commands on to the session's callback on its thread. */
    @Implements(MediaController.TransportControls.class)
    public static class RoutedTransportControls {
        private static void post(Runnable r) {
            // The null check runs when the posted task executes, not when it is queued, and the
            // main looper must run for any command to arrive.
            new Handler(Looper.getMainLooper()).post(() -> { if (sSessionCallback != null) r.run(); });
        }

        @Implementation
        protected void play() { post(() -> sSessionCallback.onPlay()); }

        @Implementation
        protected void pause() { post(() -> sSessionCallback.onPause()); }

        @Implementation
        protected void skipToNext() { post(() -> sSessionCallback.onSkipToNext()); }

        @Implementation
        protected void skipToPrevious() { post(() -> sSessionCallback.onSkipToPrevious()); }

        @Implementation
        protected void seekTo(long pos) { post(() -> sSessionCallback.onSeekTo(pos)); }
    }
}
