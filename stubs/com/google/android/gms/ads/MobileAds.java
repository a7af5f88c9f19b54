package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the MobileAds entry point of Google's mobile ads library, which no registry here
 * serves. Starting it only records that it was started.
 */
public class MobileAds {

    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
