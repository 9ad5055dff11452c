// Stand-in for ExoPlayer 2 (not served here): a track selection and its factory, types only.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
