// Stand-in for Facebook Audience Network (com.facebook.ads.InterstitialAd): no ad is ever loaded,
// so isAdLoaded() is always false and show() does nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {
    private final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void loadAd() {
        // No ad server: nothing arrives.
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
