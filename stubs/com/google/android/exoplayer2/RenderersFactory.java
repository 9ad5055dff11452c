// Stand-in for ExoPlayer 2 (not served here): makes the renderers of a player.
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
