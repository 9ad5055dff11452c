// Stand-in for ExoPlayer 2 (not served here): estimates bandwidth, a type only.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
