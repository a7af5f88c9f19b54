/*
 * Wraps the billing client for purchase flows. Results come back to onPurchasesUpdated, which
 * passes successful purchases to the listener given at construction. The activity given at
 * construction is what the listener receives as its context.
 */
package com.obmera.itemswipe.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts purchases through the billing client and hands the purchases it reports to the listener.
 */
public class BillingManager implements BillingClient.PurchasesUpdatedListener {

    /**
     * Implemented by whoever reacts to completed purchases, for example by storing an unlock flag.
     */
    public interface BillingUpdatesListener {
        void onPurchasesUpdated(Context context, List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mUpdatesListener;
    private final BillingClient mBillingClient;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mUpdatesListener = updatesListener;
        // The client is given this manager as its purchase callback, so every result arrives at
        // onPurchasesUpdated below.
        mBillingClient = new BillingClient(this);
    }

    public void initiatePurchaseFlow(String skuId, ArrayList<String> oldSkus, String billingType, Activity activity) {
        // Only skuId and billingType reach the client; the flow runs on the activity passed here,
        // not the one stored at construction.
        mBillingClient.launchBillingFlow(activity, skuId, billingType);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Only an OK response with a non-null list reaches the listener. Any other response, such
        // as a cancelled or failed purchase, is only logged.
        if (responseCode == BillingClient.OK && purchases != null)
            mUpdatesListener.onPurchasesUpdated(mActivity, purchases);
        else
            Log.i("BillingManager", "No purchase, response code " + responseCode);
    }
}
