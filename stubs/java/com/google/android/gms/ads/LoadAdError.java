// Stand-in for the Google Mobile Ads SDK class of the same name (the SDK is not on Maven Central).
// Holds an error code, message and domain and prints them in toString(); the stand-in only ever
// creates the "no fill" error.
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
