// Stand-in for the Google Mobile Ads SDK interface of the same name. The app only receives it in
// RewardedVideoAdListener.onRewarded and reads nothing from it; the stand-in never grants a reward.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
