// Stand-in for the StartApp SDK entry point (com.startapp.android.publish.adsCommon.StartAppSDK):
// there is no ad account, so initialising does nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }
}
