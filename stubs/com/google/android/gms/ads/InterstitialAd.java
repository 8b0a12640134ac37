// Stand-in for the Google Mobile Ads interstitial: no ad is ever served, so one never loads
// and show does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }

    /** Always false: no ad ever loads. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
