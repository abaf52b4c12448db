/*
 * Shows the special-seller page from the game server in a WebView and turns the page's link clicks
 * into commands: Play purchase flows through BillingManager, item detail dialogs, a help dialog,
 * or a prize draw plus a server call. When a purchase of one of seven product ids arrives,
 * UpdateListener consumes it, runs lottery, and posts the purchase details to the server on a
 * background thread. The lottery plays an animation, then awards either a random item from a range
 * tied to the product or office-rank points stored in the inherited settings. The two sound
 * players and the billing manager are created in onCreate and released in onDestroy.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.widget.CustomAnimationDrawable;

/**
 * 特別行商人
 */
public class SpecialSellerActivity extends TemplateGameMainActivity {

    /**
     * shortSound plays when the draw animation starts and shortSoundWin when the result dialog
     * opens; onDestroy releases and nulls both, and every playback site checks for null first.
     */
    MediaPlayer shortSound;
    MediaPlayer shortSoundWin;

    // data
    MyojiBakumatsuData myojiBakumatsuData;
    /**
     * Item master data and per-user ownership and history records, both obtained through
     * getInstance in onCreate and used by the click handler and the draw.
     */
    MyojiBakumatsuUserData myojiBakumatsuUserData;

    // ProgressDialog
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate with mUpdateListener as its callback target, so purchase results come
     * back through UpdateListener.onPurchasesUpdated.
     */
    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    static final int RC_REQUEST = 10001;

    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    /**
     * Set to true by UpdateListener.onBillingClientSetupFinished once the billing client has
     * connected.
     */
    boolean isBillingManagerActive = false;

    /**
     * Opens HowToUseActivity with the extra name "specialSeller" and finishes this activity, so
     * going back does not return to this screen.
     */
    View.OnClickListener howToUseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(SpecialSellerActivity.this, HowToUseActivity.class);
            intent.putExtra("name", "specialSeller");
            startActivity(intent);
            finish();
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout
        setContentView(R.layout.special_seller);

        // The listener must exist before BillingManager is built because it is passed to the
        // constructor.
        mUpdateListener = new UpdateListener();
        mBillingManager = new BillingManager(this, mUpdateListener);

        // data
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());

        // 効果音
        shortSoundWin = MediaPlayer.create(this, R.raw.correct_answer2);
        // MediaPlayer.create returns null when the player cannot be created, which is why each
        // later start is guarded by a null check.
        shortSound = MediaPlayer.create(this, R.raw.special_seller);

        List<NameValuePair> paramsList = new ArrayList<>();
        // The uuid is read from settings under the key held in R.string.uuid, with an empty
        // default, and becomes the query string, e.g. "uuid=abc" for the stored value "abc".
        paramsList.add(new BasicNameValuePair("uuid", settings.getString(this.getText(R.string.uuid).toString(), "")));
        String paramString = URLEncodedUtils.format(paramsList, "UTF-8");

        final WebView webView;
        webView = (WebView) findViewById(R.id.webView);
        // Page address is the scheme string, then the server string, then the page path, then the
        // encoded uuid query.
        webView.loadUrl(this.getText(R.string.https).toString() + this.getText(R.string.serverUrl).toString() + "/myojiBakumatsuWeb/specialSellerAndroid.htm?" + paramString);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);

        // Every navigation the page attempts passes through this method, and it always returns
        // true, so the WebView never follows a link itself; each link acts only as a command
        // decoded below.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // A null url is swallowed without doing anything.
                if (url == null) {
                    return true;
                }
                String productId;
                final Dialog dialog;
                View okBtn;

                // Rank is read once per click with default 0 and is used only to block products
                // 11225 and 11226.
                int officeRank = settings.getInt("officeRank", 0);

                // Checked first, so a link containing "get" takes this branch even if it also
                // names a product. Example: ".../get11220.htm" is cut between the last "/" and the
                // last "." to "get11220", then "get" is removed, giving "11220". lottery animates
                // only the seven product ids, while applySpecialSeller sends whatever id was
                // extracted.
                if (url.contains("get")) {
                    productId = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".")).replace("get", "");
                    lottery(productId);
                    applySpecialSeller(productId);
                } else if (url.contains("11220.htm")) {
                    // Product links are matched by substring; the reward is not granted here but
                    // when the completed purchase reaches UpdateListener.
                    mBillingManager.initiatePurchaseFlow("11220", BillingClient.SkuType.INAPP);
                } else if (url.contains("11221.htm")) {
                    mBillingManager.initiatePurchaseFlow("11221", BillingClient.SkuType.INAPP);
                } else if (url.contains("11222.htm")) {
                    mBillingManager.initiatePurchaseFlow("11222", BillingClient.SkuType.INAPP);
                } else if (url.contains("11223.htm")) {
                    mBillingManager.initiatePurchaseFlow("11223", BillingClient.SkuType.INAPP);
                } else if (url.contains("11224.htm")) {
                    mBillingManager.initiatePurchaseFlow("11224", BillingClient.SkuType.INAPP);
                } else if (url.contains("11225.htm")) {
                    // Product 11225 is refused at rank 295 or above, the same ceiling that lottery
                    // clamps rank to.
                    if (officeRank >= 295) {
                        // 太政大臣以上の官位を持っている場合、購入できない
                        new AlertDialog.Builder(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme))
                                .setTitle("お知らせ")
                                .setMessage("太政大臣以上の官位を持っている場合、購入できません")
                                .setNegativeButton("OK", null)
                                .show().setCanceledOnTouchOutside(false);
                    } else {
                        mBillingManager.initiatePurchaseFlow("11225", BillingClient.SkuType.INAPP);
                    }
                } else if (url.contains("11226.htm")) {
                    // Product 11226 grants two or three points, and it is refused one rank
                    // earlier, at 294 or above; from 293 a three-point gain reaches 296 and is
                    // clamped back to 295.
                    if (officeRank >= 294) {
                        // 左大臣以上の官位を持っている場合、購入できない
                        new AlertDialog.Builder(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme))
                                .setTitle("お知らせ")
                                .setMessage("左大臣以上の官位を持っている場合、購入できません")
                                .setNegativeButton("OK", null)
                                .show().setCanceledOnTouchOutside(false);
                    } else {
                        mBillingManager.initiatePurchaseFlow("11226", BillingClient.SkuType.INAPP);
                    }
                } else if (url.contains("description.htm")) {
                    // Non-cancelable help dialog that closes only through its okButton; unlike the
                    // first-visit copy below, closing it does not touch the firstTime flag.
                    final Dialog descriptionDialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
                    descriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    descriptionDialog.setContentView(R.layout.special_seller_description_dialog);
                    descriptionDialog.setCancelable(false);
                    descriptionDialog.setCanceledOnTouchOutside(false);
                    WebView descriptionWebView = (WebView) descriptionDialog.findViewById(R.id.webView);
                    descriptionWebView.getSettings().setJavaScriptEnabled(true);
                    descriptionWebView.loadUrl("file:///android_asset/html/specialSeller/description.html");
                    View closeButton = descriptionDialog.findViewById(R.id.okButton);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            descriptionDialog.dismiss();
                        }
                    });
                    descriptionDialog.show();
                } else if (url.contains(".png")) {
                    // The item id is the file name without extension, e.g. ".../723.png" gives
                    // "723"; a non-numeric name makes parseInt throw.
                    String itemId = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                    Map<String, Object> item = myojiBakumatsuData.getItem(Integer.parseInt(itemId));

                    dialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.result_dialog);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    TextView title = (TextView) dialog.findViewById(R.id.titleTextView);
                    title.setText(item.get("item_name").toString());

                    TextView message = (TextView) dialog.findViewById(R.id.messageTextView);
                    message.setText(item.get("item_text").toString());

                    try {
                        String itemFilePath = "";
                        // item_kind picks the asset folder: 1 uses item/1/, 2 and 3 share item/2/,
                        // 4 and 5 use their own folders; any other kind leaves the prefix empty so
                        // the image name is looked up at the asset root.
                        if (item.get("item_kind").toString().equals("1")) {
                            itemFilePath = "item/1/";
                        } else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                            itemFilePath = "item/2/";
                        } else if (item.get("item_kind").toString().equals("4")) {
                            itemFilePath = "item/4/";
                        } else if (item.get("item_kind").toString().equals("5")) {
                            itemFilePath = "item/5/";
                        }

                        // If the asset cannot be opened or decoded the exception is swallowed and
                        // the dialog still shows, just without an image.
                        InputStream is = getResources().getAssets().open(itemFilePath + item.get("item_image").toString());
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        SoftReference<Bitmap> softReferenceBitmap = new SoftReference<>(bmp);
                        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                        imageView.setImageBitmap(softReferenceBitmap.get());
                        is.close();
                    } catch (Exception e) {
                    }
                    // Dialog is non-cancelable, so this button is the only way to close it.
                    okBtn = dialog.findViewById(R.id.okButton);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                // True for every URL, including ones that match no branch, so unknown links simply
                // do nothing.
                return true;
            }
        });

        ((Button) this.findViewById(R.id.howToUseButton)).setOnClickListener(howToUseListener);

        ((ImageButton) this.findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton) this.findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton) this.findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton) this.findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton) this.findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton) this.findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

        // On the first visit the help dialog opens automatically; firstTime defaults to true and
        // is cleared only when OK is pressed, so leaving the screen before pressing OK shows it
        // again next time.
        if (settings.getBoolean("firstTime", true)) {

            final Dialog descriptionDialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
            descriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            descriptionDialog.setContentView(R.layout.special_seller_description_dialog);
            descriptionDialog.setCancelable(false);
            descriptionDialog.setCanceledOnTouchOutside(false);
            WebView descriptionWebView = (WebView) descriptionDialog.findViewById(R.id.webView);
            descriptionWebView.getSettings().setJavaScriptEnabled(true);
            descriptionWebView.loadUrl("file:///android_asset/html/specialSeller/description.html");
            View closeButton = descriptionDialog.findViewById(R.id.okButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("firstTime", false);
                    // commit writes synchronously, so the flag is stored before the dialog is
                    // dismissed.
                    editor.commit();
                    descriptionDialog.dismiss();
                }
            });
            descriptionDialog.show();

        }
    }

    @Override
    protected void onDestroy() {
        // Billing connection and both players are released before super.onDestroy; the players are
        // nulled so no callback tries to start a released player.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        if (shortSound != null) {
            shortSound.release();
            shortSound = null;
        }
        if (shortSoundWin != null) {
            shortSoundWin.release();
            shortSoundWin = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Does nothing for ids other than the seven products. Otherwise it lays a popup over
     * specialSellerFrameLayout, runs the special_seller frame animation, and only in
     * onAnimationFinish removes the popup and grants the prize, so the reward and result dialog
     * always follow the animation.
     */
    private void lottery(final String productId) {
        if (productId.equals("11220") || productId.equals("11221") || productId.equals("11222") || productId.equals("11223") || productId.equals("11224") || productId.equals("11225") || productId.equals("11226")) {

            final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.specialSellerFrameLayout);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final FrameLayout newview = (FrameLayout) inflater.inflate(R.layout.special_seller_popup, null);

            // アニメーション中のクリックが下のコンポーネントに届かないようにする
            newview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 何もしない。アニメーション終了を待つ
                }
            });
            // The overlay's empty click listener consumes taps so views underneath cannot be used
            // while the animation plays.
            frameLayout.addView(newview);

            final ImageView eventImageView = (ImageView) newview.findViewById(R.id.imageView);

            // アニメーションの開始
            CustomAnimationDrawable customAnimationDrawable = new CustomAnimationDrawable((AnimationDrawable) getResources().getDrawable(R.drawable.special_seller)) {
                @Override
                public void onAnimationStart() {
                    if (shortSound != null) {
                        // Sound plays only when the "music" setting is "1"; a missing setting also
                        // counts as "1".
                        if (settings.getString("music", "1").equals("1")) {
                            shortSound.start();
                            shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                }
                            });
                        }
                    }
                }

                @Override
                public void onAnimationFinish() {
                    frameLayout.removeView(newview);

                    int officeRank = settings.getInt("officeRank", 0);

                    // Starts as an empty map and is replaced by getItem in both award branches
                    // below.
                    Map<String, Object> item = new HashMap<>();

                    // Item products draw from minHonzonId to minHonzonId + spanItemId - 1, e.g.
                    // 11220 covers 648 to 662 and 11224 covers 712 to 721; rank products use one
                    // fixed item, 722 for 11225 and 723 for 11226.
                    int minItemId = 0;
                    int minHonzonId = 0;
                    int spanItemId = 1;
                    if (productId.equals("11220")) {
                        minHonzonId = 648;
                        spanItemId = 15;
                    } else if (productId.equals("11221")) {
                        minHonzonId = 663;
                        spanItemId = 18;
                    } else if (productId.equals("11222")) {
                        minHonzonId = 681;
                        spanItemId = 16;
                    } else if (productId.equals("11223")) {
                        minHonzonId = 697;
                        spanItemId = 15;
                    } else if (productId.equals("11224")) {
                        minHonzonId = 712;
                        spanItemId = 10;
                    } else if (productId.equals("11225")) {
                        minItemId = 722;
                    } else if (productId.equals("11226")) {
                        minItemId = 723;
                    }

                    int quantity = 0;

                    if (productId.equals("11220") || productId.equals("11221") || productId.equals("11222") || productId.equals("11223") || productId.equals("11224")) {
                        int randomNum = 0;
                        // Up to five draws, stopping at the first id the user owns neither as a
                        // building nor as an item; if all five draws hit owned ids, the fifth is
                        // granted anyway, so duplicates are possible.
                        for (int i = 0; i < 5; i++) {
                            // Math.random is in [0, 1), so multiplying by the span and truncating
                            // gives 0 to span - 1, e.g. 0.99 * 15 truncates to 14.
                            randomNum = (int) ((Math.random()) * spanItemId);
                            if (!myojiBakumatsuUserData.isOwnedBuilding(minHonzonId + randomNum) && !myojiBakumatsuUserData.isOwnedItem(minHonzonId + randomNum)) {
                                break;
                            }
                        }
                        item = myojiBakumatsuData.getItem(minHonzonId + randomNum);
                        myojiBakumatsuUserData.insertItem(item);
                    } else {
                        item = myojiBakumatsuData.getItem(minItemId);
                        // Base gain is 1 for 11225 and 2 for 11226.
                        if (productId.equals("11225")) {
                            quantity += 1;
                        } else {
                            quantity += 2;
                        }
                        // (int) (random * 5) is 0 with probability one in five, giving one bonus
                        // point.
                        if (((int) (Math.random() * 5) < 1)) {
                            quantity++;
                        }
                        officeRank += quantity;
                        // Rank is clamped to 295: e.g. rank 293 with 11226 plus the bonus reaches
                        // 296, so the reported gain drops to 2 and the stored rank becomes 295.
                        if (officeRank >= 296) {
                            quantity--;
                            officeRank = 295;
                        }
                        // editor is inherited; the new rank is committed before it is converted to
                        // a title and written to the rank history.
                        editor.putInt("officeRank", officeRank);
                        editor.commit();

                        String officeString = myojiBakumatsuData.getByRank(officeRank);
                        myojiBakumatsuUserData.insertOfficeRankHistory(officeString, officeRank);
                    }

                    // Every prize, item or rank, adds a village history entry naming the received
                    // item.
                    myojiBakumatsuUserData.insertVillageHistory("岩崎弥太郎から「" + item.get("item_name").toString() + "」を入手しました", "50");

                    final Dialog dialog;
                    View okBtn;

                    dialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.result_dialog);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    // Item products show the item name with a "you won" suffix and an empty
                    // message; rank products show the gain and the new title and add a second
                    // history entry for the appointment.
                    if (productId.equals("11220") || productId.equals("11221") || productId.equals("11222") || productId.equals("11223") || productId.equals("11224")) {
                        TextView title = (TextView) dialog.findViewById(R.id.titleTextView);
                        title.setText(item.get("item_name").toString() + "が当たりました！");
                        TextView message = (TextView) dialog.findViewById(R.id.messageTextView);
                        message.setText("");
                    } else {
                        String officeString = myojiBakumatsuData.getByRank(officeRank);

                        TextView title = (TextView) dialog.findViewById(R.id.titleTextView);
                        title.setText(item.get("item_name").toString());

                        TextView message = (TextView) dialog.findViewById(R.id.messageTextView);
                        message.setText("おめでとうございます。官位が" + quantity + "上がり、" + officeString + "に任命されました！");
                        myojiBakumatsuUserData.insertVillageHistory("「" + officeString + "」に任命されました！", "13");
                    }

                    try {
                        String itemFilePath = "";
                        if (item.get("item_kind").toString().equals("1")) {
                            itemFilePath = "item/1/";
                        } else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                            itemFilePath = "item/2/";
                        } else if (item.get("item_kind").toString().equals("4")) {
                            itemFilePath = "item/4/";
                        } else if (item.get("item_kind").toString().equals("5")) {
                            itemFilePath = "item/5/";
                        }

                        // Same kind-to-folder lookup as the detail dialog; a failed image load
                        // still leaves the result dialog usable.
                        InputStream is = getResources().getAssets().open(itemFilePath + item.get("item_image").toString());
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        SoftReference<Bitmap> softReferenceBitmap = new SoftReference<>(bmp);
                        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                        imageView.setImageBitmap(softReferenceBitmap.get());
                        is.close();
                    } catch (Exception e) {
                    }
                    okBtn = dialog.findViewById(R.id.okButton);
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    if (shortSoundWin != null) {
                        if (settings.getString("music", "1").equals("1")) {
                            // Win sound follows the same "music" setting rule as the start sound.
                            shortSoundWin.start();
                            shortSoundWin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                }
                            });
                        }
                    }
                }
            };

            eventImageView.setBackgroundDrawable(customAnimationDrawable);

            customAnimationDrawable.start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // For id 0 a spinner progress dialog titled "connecting" is built; every other id returns
        // whatever the superclass created.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog = progressDialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * GETでJSONを取得する
     * @return String
     */
    public String charge() {
        // charge sends the stored uuid to chargeJSON.htm through NetworkUtil on the calling thread
        // and returns the body from getData; since errorString is null, any exception makes charge
        // return null.
        final String errorString = null;

        final String urlString = this.getText(R.string.https).toString() + this.getText(R.string.serverUrl).toString() + "/myojiBakumatsuWeb/chargeJSON.htm?";

        try {
            // パラメータをリストに格納
            List<NameValuePair> paramsList = new ArrayList<>();
            // This local settings shadows the inherited field and reopens the preferences by the
            // name in R.string.prefs_name.
            SharedPreferences settings = this.getSharedPreferences(getText(R.string.prefs_name).toString(), 0);

            paramsList.add(new BasicNameValuePair("uuid", settings.getString(this.getText(R.string.uuid).toString(), "")));
            // GETで送信
            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(urlString, paramsList);
            return networkUtil.getData();

        } catch (Exception e) {
            return errorString;
        }
    }

    /**
     * Sends uuid and itemId to applySpecialSeller.htm off the UI thread; the response is stored
     * but not read, and errors are swallowed. onPostExecute runs on the UI thread and reloads the
     * seller page whether or not the request succeeded.
     */
    public void applySpecialSeller(final String itemId) {
        AsyncTask<Void, Void, Void> test = new AsyncTask<Void, Void, Void>() {
            String result = "";
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String urlString = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiBakumatsuWeb/applySpecialSeller.htm?";

                    // パラメータをリストに格納
                    List<NameValuePair> paramsList = new ArrayList<>();
                    SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                    paramsList.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
                    paramsList.add(new BasicNameValuePair("itemId", itemId));
                    // GETで送信
                    NetworkUtil networkUtil = new NetworkUtil();
                    networkUtil.doGetHttp(urlString, paramsList);
                    result = networkUtil.getData();

                } catch (Exception e) {

                }
                return null;
            }

            protected void onPostExecute(Void unused) {
                final WebView webView;
                webView = (WebView) findViewById(R.id.webView);
                webView.reload();
            }
        };
        // Runs on the thread pool, so the request does not wait behind other AsyncTasks on the
        // default serial executor.
        test.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives billing callbacks from mBillingManager: setup completion, purchase updates and
     * consumption results.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Walks the list from the last entry to the first and stops after the first
            // special-seller product it finds, so at most one such purchase is rewarded per
            // callback; a list with no matching ids does nothing.
            int count = purchases.size();
            for (int i = count - 1; i >= 0; i--) {
                final Purchase purchase = purchases.get(i);
                // Purchase fields are copied into final locals so the anonymous task below can
                // read them after the loop has moved on.
                final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                final String orderId = purchase.getOrderId();
                final String productId = purchase.getSku();
                final long purchaseTime = purchase.getPurchaseTime();
                final String signedData = purchase.getOriginalJson();
                final String signature = purchase.getSignature();

                // 特別行商人
                List<String> tokenList = new ArrayList<>();
                tokenList.add("11220");
                tokenList.add("11221");
                tokenList.add("11222");
                tokenList.add("11223");
                tokenList.add("11224");
                tokenList.add("11225");
                tokenList.add("11226");

                // Only these seven product ids are handled; any other purchase in the list is
                // skipped.
                if (tokenList.contains(productId)) {

                    // 消費
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());

                    // ガチャを引く
                    lottery(productId);

                    // サーバーで結果を処理する
                    AsyncTask<Void, Void, Void> test = new AsyncTask<Void, Void, Void>() {
                        String result = "";
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Posts uuid, order id, product id, purchase time, the signed
                                // purchase JSON and its signature as a URL-encoded form to
                                // purchaseGooglePlay.htm.
                                String urlString = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiBakumatsuWeb/purchaseGooglePlay.htm";

                                HttpClient httpClient = HttpClients.createDefault();

                                HttpPost httpPost = new HttpPost(urlString);

                                List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                                postParams.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
                                postParams.add(new BasicNameValuePair("orderId", orderId));
                                postParams.add(new BasicNameValuePair("productId", productId));
                                postParams.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                                postParams.add(new BasicNameValuePair("signedData", signedData));
                                postParams.add(new BasicNameValuePair("signature", signature));

                                // 適用済み
                                postParams.add(new BasicNameValuePair("applied", "1"));

                                try {
                                    // If UTF-8 encoding were unsupported the stack trace is
                                    // printed and the request still goes out without a body.
                                    httpPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();

                                }

                                // POSTを実行
                                HttpResponse response = httpClient.execute(httpPost);

                                // Response body is read as UTF-8; any network failure is swallowed
                                // and leaves result as the empty string.
                                result = EntityUtils.toString(response.getEntity(), "UTF-8");

                            } catch (Exception e) {

                            }
                            return null;
                        }

                        protected void onPostExecute(Void unused) {
                            if (result != null && result.length() != 0) {
                                if (result.equals("{\"result\":\"fail\"}")) {
                                }
                            }
                        }
                    };
                    test.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Ends the loop after handling one matching purchase.
                    break;
                }
            }
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }
    }
}
