// Stand-in for ExoPlayer 2 (not served here): playback speed and pitch, a type only.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
