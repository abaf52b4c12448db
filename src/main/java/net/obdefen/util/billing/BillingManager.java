/*
 * Wraps a Play Billing BillingClient for one activity. The constructor builds the client with
 * itself as purchase listener and starts connecting. A successful setup notifies the listener,
 * then replays owned in-app purchases through the same onPurchasesUpdated path that new purchases
 * use. Purchase and consume calls go straight to the client, and destroy ends the connection.
 */
package net.obdefen.util.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * 課金クライアントとの接続・購入・消費をまとめ、結果を BillingUpdatesListener へ渡す。
 * 接続完了で onBillingClientSetupFinished、続けて所有中(未消費)の購入品を onPurchasesUpdated へ渡す。
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mUpdatesListener;
    private final BillingClient mBillingClient;

    /**
     * Connection starts right away, so the other calls can run before setup finishes; callbacks
     * arrive later.
     */
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // A failed setup is only logged. The listener never gets
                // onBillingClientSetupFinished, and nothing here retries.
                if (responseCode != BillingResponse.OK) {
                    Log.w(TAG, "setup failed: " + responseCode);
                    return;
                }
                mUpdatesListener.onBillingClientSetupFinished();
                // 前回までに購入して消費していないものを渡す
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
            }
        });
    }

    /** 購入画面を開く */
    public void initiatePurchaseFlow(String skuId, String billingType) {
        // billingType is a BillingClient.SkuType value such as INAPP. The outcome arrives
        // asynchronously in onPurchasesUpdated.
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    /** 購入品を消費する。結果は onConsumeFinished(token, 応答コード) */
    public void consumeAsync(String purchaseToken) {
        mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                // Reordered to match the listener: token first, then the response code.
                mUpdatesListener.onConsumeFinished(token, responseCode);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Cancelled and failed updates come with a non-OK code or null list and are only logged,
        // so the listener sees successful updates only.
        if (responseCode == BillingResponse.OK && purchases != null) {
            mUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.i(TAG, "purchases not updated: " + responseCode);
        }
    }

    public void destroy() {
        // Call from the owning activity's teardown; the client needs a new connection before it
        // can be used again.
        mBillingClient.endConnection();
    }
}
