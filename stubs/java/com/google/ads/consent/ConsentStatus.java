// Stand-in for the Google consent SDK enum of the same name (the SDK is not on Maven Central).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
