// Stand-in for Google Mobile Ads (not served here): the media of a native ad.
package com.google.android.gms.ads;

public interface MediaContent {
}
