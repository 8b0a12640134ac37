// Stand-in for the StartApp ads SDK entry point: no ad is ever served, so there is nothing to set up.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAds) {
    }
}
