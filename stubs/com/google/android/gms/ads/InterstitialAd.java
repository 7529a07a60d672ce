// Stand-in for Google AdMob (com.google.android.gms.ads.InterstitialAd): no ad is ever loaded,
// so isLoaded() is always false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // No ad server: nothing arrives.
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
