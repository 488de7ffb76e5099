// Stand-in for the Google Mobile Ads SDK rewarded video ad (get it from
// MobileAds.getRewardedVideoAdInstance). No ad ever loads and no reward is ever granted:
// isLoaded() is always false, show() does nothing, and loadAd() posts
// onRewardedVideoAdFailedToLoad(3) (no fill) to the current listener on the main looper.
// resume() and pause() do nothing.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardedVideoAdListener current = listener;
            if (current != null) {
                current.onRewardedVideoAdFailedToLoad(3);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }
}
