// Stand-in for ExoPlayer 2 (not served here): the selected tracks, a type only.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
