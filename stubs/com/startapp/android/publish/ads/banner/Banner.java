// Stand-in for the StartApp SDK banner (com.startapp.android.publish.ads.banner.Banner): no ad
// ever arrives, so it is an empty view that takes no room.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.view.View;

public class Banner extends View {

    public Banner(Context context) {
        super(context);
        setVisibility(GONE); // an empty banner takes no room
    }
}
