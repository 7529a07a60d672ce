// Stand-in for the StartApp SDK interstitial (com.startapp.android.publish.adsCommon.StartAppAd):
// no ad is ever loaded, so isReady() is always false and nothing is ever shown.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public enum AdMode {
        AUTOMATIC
    }

    public StartAppAd(Context context) {
    }

    public void loadAd(AdMode mode) {
        // No ad server: nothing arrives.
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }

    public void onBackPressed() {
        // Would show an ad on leaving the app; there is never one.
    }
}
