// Stand-in for the ad service's interstitial: the ad service cannot be had here. It contacts
// nothing and shows nothing; loadAd marks the ad loaded and tells the listener, so the app's own
// code runs through.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * onAdClosed never fires here; the real ad shows full screen and calls onAdClosed once the
     * user dismisses it.
     */
    public void show() {
    }
}
