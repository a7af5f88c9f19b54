package com.android.billingclient.api;

/**
 * Stand-in for the Purchase of Google Play's billing library, which no registry here serves.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
