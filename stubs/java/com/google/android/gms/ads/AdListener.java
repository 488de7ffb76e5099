// Stand-in for the Google Mobile Ads SDK class of the same name. All callbacks are empty by
// default. The stand-in SDK reports a failed load by calling onAdFailedToLoad(LoadAdError) only;
// its default body forwards the code to the deprecated onAdFailedToLoad(int), so overriding either
// one works, and an override of the LoadAdError version that calls super reaches the int one too.
// onAdOpened and onAdClosed are never called, since no ad ever loads or shows.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    @Deprecated
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
        onAdFailedToLoad(loadAdError.getCode());
    }
}
