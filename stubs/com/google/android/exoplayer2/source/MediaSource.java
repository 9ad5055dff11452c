// Stand-in for ExoPlayer 2 (not served here): a source of media for a player.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
