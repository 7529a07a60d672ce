// Stand-in for Facebook Audience Network (com.facebook.ads.AdView): the banner view. No ad ever
// arrives, so it stays an empty view that takes no room.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setVisibility(GONE); // an empty banner takes no room
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void loadAd() {
        // No ad server: the banner stays empty.
    }
}
