package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing consume callback.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
