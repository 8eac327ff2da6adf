// Stand-in for the Google Mobile Ads SDK (an ad service, not served here and not rebuilt): only the
// members AdMobManager calls. No ad is fetched or drawn.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
