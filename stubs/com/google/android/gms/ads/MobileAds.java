// Stand-in for the Google Mobile Ads entry point: no ad is ever served, so there is nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }
}
