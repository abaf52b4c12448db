package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing purchase-update callback (purchases may be null when not OK).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
