/*
 * Stand-in for ExoPlayer 2 (not served here), with only the members the app calls. A player is a
 * renderer, so this is a plain stand-in: it plays nothing.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
