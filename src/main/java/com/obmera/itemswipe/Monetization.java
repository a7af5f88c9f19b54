/*
 * Decides whether PRO is active and starts the ad service only when it is not. PRO comes from a
 * stored purchase flag or the build constant.
 */
package com.obmera.itemswipe;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;

public class Monetization {

    private static Monetization instance;

    private Monetization() {
    }

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static Monetization getInstance(Context context) {
        if (instance == null)
            instance = new Monetization();
        return instance;
    }

    // PRO is bought, or given by the build
    public static boolean isPro(Context context) {
        // The key matches what the billing listener writes on a PRO purchase; a missing key counts
        // as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PURCHASED." + Init.SKU_PRO, false) || Init.IS_PRO;
    }

    // Starts the ad service for users without PRO
    public static void initAds(Context context, Activity activity) {
        if (!isPro(context))
            MobileAds.initialize(activity);
    }
}
