// Stand-in for the AdMob mediation adapter class. Only its Class object is used, as the key for
// network extras in AdRequest.Builder.addNetworkExtrasBundle; it does nothing.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
