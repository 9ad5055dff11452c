// Stand-in for ExoPlayer 2 (not served here): constants.
package com.google.android.exoplayer2;

public final class C {
    public static final long LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
}
