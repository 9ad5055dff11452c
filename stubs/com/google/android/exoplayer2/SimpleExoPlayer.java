// Stand-in for ExoPlayer 2 (not served here): a player that decodes nothing but keeps its state
// (source, play-when-ready, position, playback state) and tells its listeners. A prepared source
// turns READY on the next main-looper turn; the position runs on the clock while READY and playing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs, sinceMs;

    SimpleExoPlayer() {
    }

    public static final class Builder {

        /**
         * Both arguments are ignored here; ExoPlayer's Builder uses the renderers factory to make
         * the renderers that decode and draw.
         */
        public Builder(Context context, RenderersFactory renderersFactory) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        setState(STATE_BUFFERING);
        positionMs = 0;
        handler.post(() -> {
            if (this.mediaSource == mediaSource && state == STATE_BUFFERING) {
                setState(STATE_READY);
            }
        });
    }

    private boolean running() {
        return playWhenReady && state == STATE_READY;
    }

    private void mark() {
        positionMs = getCurrentPosition();
        sinceMs = SystemClock.uptimeMillis();
    }

    private void setState(int newState) {
        mark();
        if (state != newState) {
            state = newState;
            for (EventListener l : listeners) {
                l.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            mark();
            this.playWhenReady = playWhenReady;
            for (EventListener l : listeners) {
                l.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        sinceMs = SystemClock.uptimeMillis();
        for (EventListener l : listeners) {
            l.onSeekProcessed();
        }
    }

    @Override
    public long getCurrentPosition() {
        // No duration is known here, so the position grows without bound and the player never
        // reaches STATE_ENDED, unlike ExoPlayer at the end of the media.
        return running() ? positionMs + SystemClock.uptimeMillis() - sinceMs : positionMs;
    }

    @Override
    public void release() {
        listeners.clear();
        mediaSource = null;
        setState(STATE_IDLE);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Ignored here; ExoPlayer scales its audio output by this volume.
     */
    public void setVolume(float volume) {
    }
}
