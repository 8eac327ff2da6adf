// Stand-in for the Google Mobile Ads SDK (an ad service, not served here and not rebuilt): only the
// members AdMobManager calls. No ad is fetched or drawn.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
