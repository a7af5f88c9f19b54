package com.android.billingclient.api;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the BillingClient of Google Play's billing library, which no registry here serves.
 * It reaches no store: every purchase flow is answered unpaid, USER_CANCELED with no purchase.
 */
public class BillingClient {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    private final PurchasesUpdatedListener listener;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public int launchBillingFlow(Activity activity, String sku, String skuType) {
        listener.onPurchasesUpdated(USER_CANCELED, Collections.<Purchase>emptyList());
        return USER_CANCELED;
    }
}
