// Stand-in for Google AdMob (com.google.android.gms.ads.AdRequest): an empty request, nothing is
// ever sent to an ad server.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
