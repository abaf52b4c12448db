package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing client: answers unpaid. Connecting succeeds; a purchase flow
 * stays pending until a test completes it with {@link #completePurchaseForTest()}; only such
 * purchases are owned (by this client) and can be consumed. Callbacks are posted on the main
 * looper, except the test hook's own delivery. Keeps the 1.x names (BillingResponse) the
 * callers use.
 */
public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponse {
        int OK = 0;
        int ITEM_NOT_OWNED = 8;
    }

    private static BillingClient pendingClient;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<Purchase>();
    private String pendingSku;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Always OK without binding any service; Play Billing can also report the service
                // or billing as unavailable.
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
        if (pendingClient == this) {
            pendingClient = null;
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>(owned));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        pendingSku = params.getSku();
        pendingClient = this;
        // No purchase screen is shown, unlike Play Billing, which opens its purchase UI over the
        // activity.
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(p);
                code = BillingResponse.OK;
                break;
            }
        }
        final int responseCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    /**
     * Test hook: the user pays the last launched, still connected purchase flow. The purchase
     * becomes owned and is delivered at once to the client's PurchasesUpdatedListener.
     * Returns it, or null when no flow is pending.
     */
    public static Purchase completePurchaseForTest() {
        BillingClient client = pendingClient;
        if (client == null) {
            return null;
        }
        pendingClient = null;
        Purchase purchase = new Purchase(client.pendingSku, "token." + System.nanoTime(), System.currentTimeMillis());
        client.owned.add(purchase);
        List<Purchase> list = new ArrayList<Purchase>();
        list.add(purchase);
        client.listener.onPurchasesUpdated(BillingResponse.OK, list);
        return purchase;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // A null listener is accepted here, unlike Play Billing, whose builder throws
            // IllegalArgumentException.
            return new BillingClient(listener);
        }
    }
}
