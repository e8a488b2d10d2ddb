/*
 * Stand-in for ExoPlayer 2 (not served here), with only the members the app calls. A player is a
 * renderer, so this is a plain stand-in: it plays nothing.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Shows the default artwork, as the real view does for media without video.
 */
public class SimpleExoPlayerView extends ImageView {

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
    }

    public void setDefaultArtwork(Bitmap artwork) {
        setImageBitmap(artwork);
    }
}
