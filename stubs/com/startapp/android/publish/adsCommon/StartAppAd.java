// Stand-in for the StartApp ad class: no ad is ever served, so there is no splash to turn off.
package com.startapp.android.publish.adsCommon;

public class StartAppAd {
    private StartAppAd() {
    }

    public static void disableSplash() {
    }
}
