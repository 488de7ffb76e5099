// Stand-in for the Google Mobile Ads SDK class of the same name. The builder accepts network
// extras (e.g. the "npa" consent flag) but keeps nothing, since the stand-in never requests ads.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    /** The "no fill" error (code 3) the stand-in reports for every load. */
    static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }

    public static final class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
