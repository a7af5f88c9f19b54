/*
 * Records a completed PRO purchase in the default shared preferences. It sets the unlock flag that
 * Monetization.isPro reads, plus a "purchased_now" flag, and ignores purchases of any other SKU.
 */
package com.obmera.itemswipe.billing;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.obmera.itemswipe.Init;

import java.util.List;

/**
 * Keeps a purchase of PRO in the preferences that ItemViewActivity reads.
 */
public class MyBillingUpdateListener implements BillingManager.BillingUpdatesListener {

    @Override
    public void onPurchasesUpdated(Context context, List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Comparing on the constant's side means a purchase with a null SKU simply does not
            // match.
            if (Init.SKU_PRO.equals(purchase.getSku())) {
                // Both flags go into one edit, so they are applied together.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("PURCHASED." + Init.SKU_PRO, true)
                        .putBoolean("purchased_now", true)
                        .apply();
            }
        }
    }
}
