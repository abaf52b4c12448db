/*
 * Shows a preview of the chosen name charm with the surname laid over it and lets the user buy it.
 * Tapping the image asks for confirmation and checks external-storage write permission. Only when
 * permission is already granted does it start an in-app purchase through BillingManager.
 * UpdateListener consumes matching purchases, and after a successful consume a completion dialog's
 * button moves to MyojiOmamoriCreatedFragment with the surname, charm id and product id.
 */
package net.obdefen.myojiBakumatsu;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.widget.FontFitTextView;

/**
 * A simple {@link Fragment} subclass.
 */
public class MyojiOmamoriPreviewFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private ProgressDialog progressDialog;

    private String myojiKanji = "";
    private int omamoriId;
    Typeface tKaisho;
    private static final String ARG_MYOJI_KANJI = "myojiKanji";
    private static final String ARG_OMAMORI_ID = "omamoriId";

    /**
     * Request code sent with the storage permission request.
     */
    static final int REQUEST_CODE = 1;

    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    /**
     * Product id used to start the purchase and to pick which purchases to consume; it is also
     * handed on as the productId argument.
     */
    static final String SKU_OMAMORI = "11202";
    static final int RC_REQUEST = 10001;
    private BillingManager mBillingManager;
    private UpdateListener mUpdateListener;
    boolean isBillingManagerActive = false;

    public MyojiOmamoriPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            myojiKanji = getArguments().getString(ARG_MYOJI_KANJI);
            omamoriId = getArguments().getInt(ARG_OMAMORI_ID);
        }

        // The listener is created first because the manager takes it at construction and reports
        // setup, purchases and consumes to it.
        mUpdateListener = new UpdateListener();
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);
        tKaisho = Typeface.createFromAsset(getActivity().getAssets(), "TKaisho-GT01.ttc");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // メニューを扱う特別なフラグメントの宣言
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.myoji_omamori_preview, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.omamoriImageView);
        try {
            // Opens the preview variant of the charm picture, using the same two-digit padding as
            // the created image plus a _preview suffix. If opening or decoding throws, nothing is
            // reported and the image view keeps what the layout gives it.
            InputStream inputStream = getResources().getAssets().open("myoji_omamori/" + "myoji_img_" + String.format("%02d", omamoriId) + "_preview.png");

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            SoftReference<Bitmap> bmpScreenImageResized = new SoftReference<Bitmap>(bitmap);

            imageView.setImageBitmap(bmpScreenImageResized.get());
            inputStream.close();

        } catch (Exception e) {
        }

        FontFitTextView txtMyojiKanji = (FontFitTextView) view.findViewById(R.id.myojiTextView);
        // Uses the same typeface that the created fragment later paints with.
        txtMyojiKanji.setTypeface(tKaisho);
        txtMyojiKanji.setText(myojiKanji);

        ImageButton omamoriImageButton = (ImageButton) view.findViewById(R.id.omamoriImageButton);
        omamoriImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //名字御守の画像をタッチした場合、作成（購入）確認ダイアログを表示する。
                AlertDialog.Builder saveGalleryDialog = new AlertDialog.Builder(getActivity());
                saveGalleryDialog.setTitle("名字御守を作成");
                saveGalleryDialog.setMessage("名字御守を作成しますか？(300円)");
                saveGalleryDialog.setPositiveButton("作成する", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ストレージ書き込み権限が無ければ許可を求める
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setTitle("お知らせ");
                                alertDialog.setMessage("ストレージへのアクセスを許可してください");
                                alertDialog.setNegativeButton("キャンセル", null);
                                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package: URI makes the settings screen open on this
                                        // app's details page.
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(intent);
                                    }
                                }).show();

                            } else {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                            }
                        } else {
                            // ここでストレージ書き込み権限はすでに許可されている
                            mBillingManager.initiatePurchaseFlow(SKU_OMAMORI, BillingClient.SkuType.INAPP);
                        }
                    }
                });
                saveGalleryDialog.setNegativeButton("キャンセル", null);
                saveGalleryDialog.show();
            }
        });

        return view;
    }

    /**
     * 購入完了ダイアログのボタン押下時に作成画面へ遷移する
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        /**
         * Only the neutral button, which is the completion dialog's OK, moves on; any other button
         * value does nothing.
         */
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    args.putString(ARG_MYOJI_KANJI, myojiKanji);
                    args.putInt(ARG_OMAMORI_ID, omamoriId);
                    // This key matches ARG_PRODUCT_ID in MyojiOmamoriCreatedFragment, which stores
                    // the value with the history row.
                    args.putString("productId", SKU_OMAMORI);
                    // 今回利用するフラグメントのインスタンスを生成
                    MyojiOmamoriCreatedFragment fragment = new MyojiOmamoriCreatedFragment();
                    fragment.setArguments(args);

                    // フラグメントの置き換えを通知
                    transaction.replace(R.id.container, fragment);
                    // 戻るボタンを押下したときに一つ前のフラグメントに戻るようにするための設定
                    transaction.addToBackStack(null);
                    // 画面遷移を確定
                    transaction.commit();
                    break;
                default:
                    break;
            }
        }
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
            getActivity().getActionBar().setTitle("名字御守プレビュー");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * フラグメントが破棄されるときの処理
     */
    @Override
    public void onDestroy() {
        if (mBillingManager != null) {
            // Releases the billing connection when the fragment is destroyed.
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * 品が購入された場合の処理を行う
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        /**
         * 購入品の消費が完了したときのメソッドです。
         *
         * @param token
         * @param result
         */
        @Override
        public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {
            // Only a successful consume shows the dialog, and it cannot be dismissed by back or an
            // outside touch, so the user must press OK to reach creation. Other result codes
            // produce no message.
            if (result == BillingClient.BillingResponse.OK) {
                CompletedListener completedListener = new MyojiOmamoriPreviewFragment.CompletedListener();
                AlertDialog.Builder completedDialog = new AlertDialog.Builder(getActivity());
                completedDialog.setTitle("完了").setMessage("御守を購入しました。")
                        .setNeutralButton("OK", completedListener)
                        .setCancelable(false)
                        .show().setCanceledOnTouchOutside(false);
            }
        }


        /**
         * 購入を行った際の処理
         *
         * @param purchases
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Each purchase of SKU_OMAMORI is consumed, which lets the product be bought again;
            // the consume result comes back in onConsumeFinished. Purchases of other products are
            // ignored.
            for (Purchase purchase : purchases) {
                switch (purchase.getSku()) {
                    case SKU_OMAMORI:
                        mBillingManager.consumeAsync(purchase.getPurchaseToken());
                        break;
                }
            }
        }
    }
}
