// Stand-in for ExoPlayer 2 (not served here): selects tracks for a player, a type only.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
