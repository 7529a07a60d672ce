// Stand-in for Google AdMob (com.google.android.gms.ads.AdListener): the app has no ad account,
// so no ad is ever shown and onAdClosed is never called by the stand-in.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
