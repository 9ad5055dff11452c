// Stand-in for Google Mobile Ads (not served here): the reward of a rewarded ad.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
