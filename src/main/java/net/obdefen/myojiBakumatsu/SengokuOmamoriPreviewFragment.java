/*
 * Shows a preview of a charm built from the chosen design, crest and surname, then sells it as an
 * in-app product before moving on to the created-charm screen. onCreate reads the arguments and
 * picks the charm name from kamonId. onCreateView loads the images from assets and wires the buy
 * button, whose dialog starts the purchase through BillingManager once storage permission is held.
 * Purchase callbacks arrive in UpdateListener, which consumes bought charms and, when a consume
 * reports 0, shows a dialog that can only be closed with OK. That OK runs CompletedListener, which
 * hands the same arguments plus the product id to SengokuOmamoriCreatedFragment; onDestroy
 * releases the billing manager.
 */
package net.obdefen.myojiBakumatsu;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

import jp.obmenix.android.urlimageview.UrlImageView;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

public class SengokuOmamoriPreviewFragment extends Fragment {
    /**
     * Argument keys matching the select screen's bundle and reused when handing off to the created
     * screen; the crest id uses the literal key "kamonId" instead.
     */
    private static final String ARG_PARAM1 = "bushoId";
    private static final String ARG_PARAM2 = "myojiKanji";
    private static final String ARG_PARAM3 = "omamoriId";
    private static final String ARG_PARAM4 = "comeFamousId";
    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    /**
     * Product ids: a non-zero kamonId picks SKU_KAMON_OMAMORI, both when starting the purchase and
     * when passing productId on, and onPurchasesUpdated consumes only these two.
     */
    final static String SKU_OMAMORI = "11203";
    final static String SKU_KAMON_OMAMORI = "11201";
    static final int RC_REQUEST = 10001;
    /**
     * Request code passed to requestPermissions when storage access is asked for directly.
     */
    static final int REQUEST_CODE = 1;
    // The helper object
    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    /**
     * Set true by UpdateListener.onBillingClientSetupFinished; starts false for each new fragment
     * instance.
     */
    boolean isBillingManagerActive = false;

    Typeface tKaisho;

    private OnFragmentInteractionListener mListener;

    private ProgressDialog progressDialog;

    /**
     * These defaults apply only when no arguments are set; with arguments present, getInt returns
     * 0 for an absent key, so bushoId becomes 0 if its key is missing.
     */
    private int bushoId = 1;
    private int omamoriId;
    private String myojiKanji = "";
    int comeFamousId = 0;
    /**
     * Non-zero for a crest charm from KamonOmamoriSelectFragment: crest and design come from
     * kamon_omamori/, and the name and product are the crest charm's.
     */
    int kamonId = 0;
    String omamoriName = "幕末志士御守";

    public SengokuOmamoriPreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bushoId = getArguments().getInt(ARG_PARAM1);
            myojiKanji = getArguments().getString(ARG_PARAM2);
            omamoriId = getArguments().getInt(ARG_PARAM3);
            comeFamousId = getArguments().getInt(ARG_PARAM4);
            kamonId = getArguments().getInt("kamonId");
        }
        // Changing the name here makes the dialog texts and the action bar title name the crest
        // charm.
        if (kamonId != 0) omamoriName = "家紋御守";
        mUpdateListener = new UpdateListener();
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        final View v = inflater.inflate(R.layout.sengoku_omamori_preview, container, false);

        final ImageView omamoriImageView = (ImageView)v.findViewById(R.id.omamoriImageView);
        try {
            AssetManager as = getResources().getAssets();
            // Example: omamoriId 3 with kamonId 0 opens
            // sengoku_omamori/sengoku_img_03_preview.png; %02d pads to at least two digits, so 12
            // stays 12 and 123 stays three digits.
            InputStream is = as.open((kamonId != 0 ? "kamon_omamori/kamon_img_" : "sengoku_omamori/sengoku_img_") + String.format("%02d", omamoriId) + "_preview.png");
            Bitmap bitmap = BitmapFactory.decodeStream(is);

            // The local bitmap still holds a strong reference, so get() returns the decoded bitmap
            // here rather than null.
            SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
            omamoriImageView.setImageBitmap(bmpRef.get());
            is.close();

        } catch (Exception e) { }

        final UrlImageView kamonImageView = (UrlImageView)v.findViewById(R.id.kamonImageView);
        try {
            // A non-zero comeFamousId replaces the crest image even for a crest charm; its number
            // is not padded, e.g. id 5 opens comeFamous/comeFamous5.png.
            if(comeFamousId == 0) {
                AssetManager as = getResources().getAssets();
                // Example: kamonId 7 opens kamon_omamori/kamon_07.png; with kamonId 0, bushoId 3
                // opens sengoku_omamori/busho_03.png.
                InputStream is = as.open(kamonId != 0 ? "kamon_omamori/kamon_" + String.format("%02d", kamonId) + ".png" : "sengoku_omamori/busho_" + String.format("%02d", bushoId) + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
                kamonImageView.setImageBitmap(bmpRef.get());
                is.close();
            } else {
                AssetManager as = getResources().getAssets();
                InputStream is = as.open("comeFamous/comeFamous" + comeFamousId + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
                kamonImageView.setImageBitmap(bmpRef.get());
                is.close();
            }
        } catch (Exception e) { }

        FontFitTextView myojiTextView = (FontFitTextView)v.findViewById(R.id.myojiTextView);
        myojiTextView.setTypeface(tKaisho);
        myojiTextView.setText(myojiKanji);

        ImageButton omamoriImageButton= (ImageButton)v.findViewById(R.id.omamoriImageButton);
        omamoriImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is bought unless the positive button is tapped; cancel only closes the
                // dialog.
                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                dlg.setTitle(omamoriName + "を作成");
                dlg.setMessage(omamoriName + "を作成しますか？(300円)");
                dlg.setPositiveButton("作成する", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // パーミッションの確認
                        if (ActivityCompat.checkSelfPermission(getActivity(),
                                WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // 許可されている
                            mBillingManager.initiatePurchaseFlow(kamonId != 0 ? SKU_KAMON_OMAMORI : SKU_OMAMORI, BillingClient.SkuType.INAPP);

                        } else {
                            // 許可されていないので許可ダイアログを表示する
                            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)){
                                // Shown when the system reports that a rationale is due; OK opens
                                // this app's details page in system settings so storage can be
                                // granted there, and cancel does nothing.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("お知らせ");
                                builder.setMessage("ストレージへのアクセスを許可してください");
                                builder.setNegativeButton("キャンセル", null);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface p1, int p2) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            } else {
                                // This branch only asks for the permission; it does not start the
                                // purchase itself.
                                requestPermissions(new String[]{ WRITE_EXTERNAL_STORAGE }, REQUEST_CODE);
                            }
                        }
                    }
                });
                dlg.setNegativeButton("キャンセル", null);
                dlg.show();

            }
        });

        return v;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar returns null when the activity has no framework action bar; the
            // resulting exception is only printed and the title stays unchanged.
            getActivity().getActionBar().setTitle(omamoriName + "プレビュー");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class so the callbacks can reach mBillingManager, the fragment's argument fields and
     * getActivity().
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // 0: 成功
            if(result == 0){
                CompletedListener completedListener = new CompletedListener();
                // 購入完了ダイアログを表示
                new AlertDialog.Builder(getActivity())
                        .setTitle("完了")
                        .setMessage("御守を購入しました。")
                        .setNeutralButton("OK", completedListener)
                        // 他のダイアログをキャンセルできないようにする
                        .setCancelable(false)
                        .show()
                        // どこをタッチしても消えないようにする
                        .setCanceledOnTouchOutside(false);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Purchases in any state other than PURCHASED are skipped, and other products fall
            // through the switch untouched; each matching purchase is consumed by its token, which
            // lets the same charm be bought again.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                switch (purchase.getSku()) {
                    case SKU_OMAMORI:
                    case SKU_KAMON_OMAMORI:
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                        break;
                }
            }
        }
    }

    /**
     * Acts only for the neutral button, the OK of the completion dialog. It replaces the container
     * with SengokuOmamoriCreatedFragment and adds the step to the back stack, so back returns to
     * this preview.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_NEUTRAL ){
                // 御守作成画面に移動
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Bundle data = new Bundle();
                data.putInt(ARG_PARAM1, bushoId);
                data.putString(ARG_PARAM2, myojiKanji);
                data.putInt(ARG_PARAM3, omamoriId);
                data.putInt(ARG_PARAM4, comeFamousId);
                data.putInt("kamonId", kamonId);
                // Example: kamonId 4 passes "11201", kamonId 0 passes "11203", matching the
                // product bought from this screen.
                data.putString("productId", kamonId != 0 ? SKU_KAMON_OMAMORI : SKU_OMAMORI);
                SengokuOmamoriCreatedFragment sengokuOmamoriCreatedFragment = new SengokuOmamoriCreatedFragment();
                sengokuOmamoriCreatedFragment.setArguments(data);

                transaction.replace(R.id.container, sengokuOmamoriCreatedFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the BillingManager created in onCreate before the fragment itself is torn down.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

}
