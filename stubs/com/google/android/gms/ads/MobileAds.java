// Stand-in for Google Mobile Ads (not served here): MobileAds, nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
