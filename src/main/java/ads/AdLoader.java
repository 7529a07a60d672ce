package ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Puts AdMob banners into a screen's ad container. The unit ids are placeholders: this app has
 * no ad account.
 */
public class AdLoader {
    public static final String interstitialUnitId = "0";
    static final String bannerUnitId = "0";

    public static void loadBanner(Activity activity, LinearLayout container) {
        loadBanner(activity, container, AdSize.BANNER);
    }

    public static void loadBanner(Activity activity, LinearLayout container, AdSize size) {
        AdView adView = new AdView(activity);
        adView.setAdSize(size);
        adView.setAdUnitId(bannerUnitId);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
