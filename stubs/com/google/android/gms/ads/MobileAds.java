package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the MobileAds entry point of Google's mobile ads library, which no registry here
 * serves. There is no ad service to start.
 */
public class MobileAds {

    public static void initialize(Context context) {
    }
}
