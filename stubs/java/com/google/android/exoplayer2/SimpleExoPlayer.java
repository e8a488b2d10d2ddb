/*
 * Stand-in for ExoPlayer 2 (not served here), with only the members the app calls. A player is a
 * renderer, so this is a plain stand-in: it plays nothing.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;

/**
 * prepare() tells the listeners STATE_BUFFERING at once and STATE_READY from the main thread.
 */
public class SimpleExoPlayer implements Player {

    private final ArrayList<EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int state = STATE_IDLE;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        changeState(STATE_BUFFERING);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_BUFFERING) {
                    changeState(STATE_READY);
                }
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void seekTo(long positionMs) {
    }

    public void stop() {
        state = STATE_IDLE;
    }

    public void release() {
        listeners.clear();
        mediaSource = null;
    }

    private void changeState(int newState) {
        state = newState;
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }
}
