package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the InterstitialAd of Google's mobile ads library, which no registry here serves.
 * It reaches no ad server: a loaded ad is a blank one, and show() uses it up without showing anything.
 */
public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = adUnitId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
