// Stand-in for ExoPlayer 2 (not served here): the media timeline, a type only.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
