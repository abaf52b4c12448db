/*
 * Sells in-game 稲 points. The product list is fetched from the server off the UI thread and shown
 * as list rows, and only then is the billing manager created, so every purchase it reports can be
 * matched against productList. Each matched purchase is consumed, its points are added to the
 * stored balance and history, a dialog is shown, and the purchase is reported to the server in the
 * background. Tapping a row starts the purchase flow for that row's productId; the back button or
 * key returns to the village or the area map.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

/**
 * 稲チャージ。商品は chargeJSON.htm から取得し、購入した分の稲を加える。
 */
public class ChargeActivity extends TemplateGameMainActivity {

    MyojiBakumatsuUserData myojiBakumatsuUserData;

    /**
     * Null until the product list has loaded; taps before then, or after a failed fetch, start no
     * purchase.
     */
    private BillingManager mBillingManager;

    // 遷移元の地域(AroundBattleから)。0なら村へ戻る
    int area = 0;

    // 商品(chargeJSON の productId / message / points)
    List<JSONObject> productList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge);

        // Without extras, area stays 0, which back() reads as coming from the village.
        if (getIntent().getExtras() != null) {
            area = getIntent().getExtras().getInt("area", 0);
        }

        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());

        ((TextView) findViewById(R.id.ineTextView)).setText(IneCrypt.getInePoints(this) + "\n稲");

        // 商品をタップで購入
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position indexes productList directly; the parse loop keeps labels and
                // products in step.
                if (mBillingManager != null) {
                    mBillingManager.initiatePurchaseFlow(productList.get(position).optString("productId"), BillingClient.SkuType.INAPP);
                }
            }
        });

        charge();

        ((Button) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        ((ImageButton) this.findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton) this.findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton) this.findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton) this.findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton) this.findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton) this.findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection if it was ever created.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    // 村(地域制圧から来た場合は地域マップ)へ戻る
    private void back() {
        Intent intent;
        if (area != 0) {
            intent = new Intent(this, AroundActivity.class);
            intent.putExtra("area", area);
        } else {
            intent = new Intent(this, VillageActivity.class);
        }
        // The target screen is started and this one finished, so back never returns here through
        // the stack.
        startActivity(intent);
        finish();
    }

    /**
     * 商品一覧を取得して表示し、その後で課金を始める(未消費の購入もこの一覧で処理する)
     */
    private void charge() {
        // Runs on the thread pool executor so it does not wait behind other AsyncTasks on the
        // default serial executor.
        new AsyncTask<Void, Void, Void>() {
            String result = "";

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The request goes to chargeJSON.htm with the stored uuid as its only
                    // parameter.
                    String urlString = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiBakumatsuWeb/chargeJSON.htm?";
                    List<NameValuePair> paramsList = new ArrayList<>();
                    paramsList.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
                    NetworkUtil networkUtil = new NetworkUtil();
                    networkUtil.doGetHttp(urlString, paramsList);
                    result = networkUtil.getData();
                } catch (Exception e) {
                }
                // Any network failure leaves result empty, which onPostExecute treats as having no
                // products.
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Nothing is shown and no billing manager is made when the activity is closing,
                // the fetch failed, or the server answered "fail".
                if (isFinishing() || result == null || result.length() == 0 || result.equals("fail")) {
                    return;
                }
                List<String> labels = new ArrayList<>();
                try {
                    JSONArray dataArray = new JSONArray(result);
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject product = dataArray.getJSONObject(i);
                        // The label is added only after both message and points parse, and the
                        // product right after it, so a bad entry stops the loop without shifting
                        // row indexes; e.g. if entry 2 lacks points, rows 0 and 1 still map to
                        // products 0 and 1.
                        labels.add(product.getString("message") + "\n" + product.getInt("points") + "稲");
                        productList.add(product);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<>(ChargeActivity.this, android.R.layout.simple_list_item_1, labels));
                // Created last so that purchases reported during setup find a filled productList.
                mBillingManager = new BillingManager(ChargeActivity.this, new UpdateListener());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives billing callbacks; only onPurchasesUpdated does any work.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Each purchase is matched to a product by comparing productId with its sku. When
            // several products share an id the last one wins, and a purchase with no match is
            // skipped without being consumed or credited.
            for (final Purchase purchase : purchases) {
                JSONObject product = null;
                for (JSONObject p : productList) {
                    if (p.optString("productId").equals(purchase.getSku())) {
                        product = p;
                    }
                }
                if (product == null) {
                    continue;
                }

                // 消費
                mBillingManager.consumeAsync(purchase.getPurchaseToken());

                // 稲を加える
                int points = product.optInt("points");
                // Worked example: a balance of 120 and a 50-point product store 170, and the
                // history row records 50 and 170 under type "4".
                int inePoints = IneCrypt.getInePoints(ChargeActivity.this) + points;
                // The new total is written before the history row and the label, so all of them
                // show the same sum.
                IneCrypt.setInePoints(ChargeActivity.this, inePoints);
                myojiBakumatsuUserData.insertIneUseHistory("4", "稲チャージ", "", "ine0.png", points, inePoints);
                ((TextView) findViewById(R.id.ineTextView)).setText(inePoints + "\n稲");

                // One dialog per credited purchase; tapping outside does not close it.
                new AlertDialog.Builder(new ContextThemeWrapper(ChargeActivity.this, R.style.MyDialogTheme))
                        .setTitle("稲チャージ")
                        .setMessage(points + "稲をチャージしました！")
                        .setNegativeButton("OK", null)
                        .show().setCanceledOnTouchOutside(false);

                // サーバーへ購入を報告する(適用済み)
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Sends the uuid, order id, product id, purchase time, signed JSON and
                            // signature, with applied=1 because the points were already added
                            // locally.
                            String urlString = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiBakumatsuWeb/purchaseGooglePlay.htm";
                            HttpClient httpClient = HttpClients.createDefault();
                            HttpPost httpPost = new HttpPost(urlString);

                            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                            postParams.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
                            postParams.add(new BasicNameValuePair("orderId", purchase.getOrderId()));
                            postParams.add(new BasicNameValuePair("productId", purchase.getSku()));
                            postParams.add(new BasicNameValuePair("purchaseTime", Long.toString(purchase.getPurchaseTime())));
                            postParams.add(new BasicNameValuePair("signedData", purchase.getOriginalJson()));
                            postParams.add(new BasicNameValuePair("signature", purchase.getSignature()));
                            postParams.add(new BasicNameValuePair("applied", "1"));
                            httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

                            // 返答は使わない
                            httpClient.execute(httpPost);
                        } catch (Exception e) {
                        }
                        // Failures are swallowed, so a lost report never undoes or repeats the
                        // credit.
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Nothing extra is done once consumption finishes.
         */
        @Override
        public void onConsumeFinished(String token, int result) {
        }
    }
}
