/*
 * Builds the screen where the user types a surname, picks a historical figure whose crest goes on
 * the charm, and taps one of eight designs to open SengokuOmamoriPreviewFragment. onCreate takes
 * an optional surname and comeFamousId from the arguments. onCreateView fills one row per entry of
 * bushoNames, unless comeFamousId is set, which hides that list and shows its own image in the
 * header instead. Tapping a figure row only updates bushoId, the header image and the label.
 * Tapping a design reads the text field as it is then and passes bushoId, the text, the design
 * number and comeFamousId on; a history button opens OmamoriHistoryFragment.
 */
package net.obdefen.myojiBakumatsu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;

import jp.obmenix.android.urlimageview.UrlImageView;

public class SengokuOmamoriSelectFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    private static final String ARG_PARAM1 = "myojiKanji";
    private static final String ARG_PARAM2 = "comeFamousId";

    private ProgressDialog progressDialog;

    String str;
    String yuraiStr;

    /**
     * Entry i-1 names asset number i, so this array and the busho_NN.png files must stay in the
     * same order; the number of rows comes from this array's length.
     */
    String[] bushoNames = {
            "高杉晋作",   // 1
            "佐久間象山", // 2
            "坂本龍馬",   // 3
            "中岡慎太郎", // 4
            "後藤象二郎", // 5
            "陸奥宗光",   // 6
            "西郷隆盛",   // 7
            "大久保利通", // 8
            "大山巌",     // 9
            "木戸孝允",   // 10
            "岩倉具視",   // 11
            "近藤勇",     // 12
            "土方歳三",   // 13
            "板垣退助",   // 14
            "伊藤博文"    // 15
    };

    /**
     * 家紋御守の選択画面（KamonOmamoriSelectFragment）は、bushoNames とこれらを家紋のものに替える。
     * idKey はプレビューに選んだ家紋・志士を渡すキー。
     */
    String crestAsset = "sengoku_omamori/busho_";
    String designAsset = "sengoku_omamori/sengoku_img_";
    String crestLabel = "選択中の幕末志士：";
    String title = "幕末志士御守を作る";
    String idKey = "bushoId";

    private String myojiKanji = "";
    /**
     * The selected figure, counted from 1; it starts at 1 so the header shows the first entry
     * before any tap. It keeps its value while the fragment instance lives, so a view rebuilt on
     * return from the back stack shows the last choice.
     */
    int bushoId = 1;
    int comeFamousId = 0;
    String selectId = "0";

    public SengokuOmamoriSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is copied only when present: a null surname keeps "", and get() tells an
        // absent comeFamousId apart, leaving it at 0.
        if (getArguments() != null) {
            if(getArguments().getString(ARG_PARAM1) != null) {
                myojiKanji = getArguments().getString(ARG_PARAM1);
            }
            if(getArguments().get(ARG_PARAM2) != null) {
                comeFamousId = getArguments().getInt(ARG_PARAM2);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View v = inflater.inflate(R.layout.sengoku_omamori_select, container, false);

        // キーボード
        final EditText myojiKanjiEditText = (EditText)v.findViewById(R.id.myojiKanjiEditText);
        if(myojiKanji != null && myojiKanji.length() != 0) {
            myojiKanjiEditText.setText(myojiKanji);
        }
        // Enter on key down closes the soft keyboard and is consumed, so it never reaches the
        // field; every other key returns false and is handled normally.
        myojiKanjiEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        final Button historyButton = (Button)v.findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 御守履歴画面に移動
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Tagged so the fragment can be found by name; adding to the back stack makes back
                // return here.
                transaction.replace(R.id.container, new OmamoriHistoryFragment(), "OmamoriHistoryFragment");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Rows are inflated with a null parent, so root layout attributes in the row layout are
        // not applied and addView gives them the LinearLayout's default parameters.
        LayoutInflater inflater2 = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout2 = (LinearLayout)v.findViewById(R.id.linearLayout2);

        if(comeFamousId == 0) {
            // Example: i=3 loads sengoku_omamori/busho_03.png, and tapping that row sets bushoId
            // to 3 and shows bushoNames[2].
            for (int i = 1; i <= bushoNames.length; i++) {
                View view = inflater2.inflate(R.layout.sengoku_omamori_select_list, null);
                ImageView sengokuOmamoriImageView = (ImageView) view.findViewById(R.id.sengokuOmamoriImageView);

                try {
                    AssetManager as = getResources().getAssets();
                    InputStream is = as.open(crestAsset + String.format("%02d", i) + ".png");
                    Bitmap bitmap = BitmapFactory.decodeStream(is);

                    SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
                    sengokuOmamoriImageView.setImageBitmap(bmpRef.get());
                    is.close();
                } catch (Exception e) {
                }
                // Final copy captured by this row's listener, so each row keeps its own number.
                final int position = i;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        bushoId = position;

                        // 画面上部の家紋画像と志士名を更新
                        final UrlImageView kamonImageView = (UrlImageView) v.findViewById(R.id.kamonImageView);
                        try {
                            AssetManager as = getResources().getAssets();
                            InputStream is = as.open(crestAsset + String.format("%02d", bushoId) + ".png");
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
                            kamonImageView.setImageBitmap(bmpRef.get());
                            is.close();
                        } catch (Exception e) {
                        }

                        TextView bushoTextView = (TextView) v.findViewById(R.id.bushoTextView);
                        bushoTextView.setText(crestLabel + bushoNames[bushoId - 1]);
                    }
                });

                layout2.addView(view);
            }
        } else {
            // With a comeFamousId no figure can be chosen: the list is hidden and bushoId keeps
            // its current value.
            layout2.setVisibility(View.GONE);
        }

        LinearLayout layout1 = (LinearLayout)v.findViewById(R.id.linearLayout1);

        // Eight designs are fixed; with the default fields, i=2 shows
        // sengoku_omamori/sengoku_img_02.png, and the preview opens sengoku_img_02_preview.png for
        // the omamoriId 2 passed on.
        for (int i = 1; i <= 8; i++) {
            View view = inflater2.inflate(R.layout.kamon_omamori_select_list, null);
            ImageView omamoriImageView = (ImageView)view.findViewById(R.id.omamoriImageView);
            try {
                AssetManager as = getResources().getAssets();
                InputStream is = as.open(designAsset + String.format("%02d", i) + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(is);

                SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
                omamoriImageView.setImageBitmap(bmpRef.get());
                is.close();

            } catch (Exception e) { }
            final int position = i;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is closed first, then the surname is read from the field at tap
                    // time, so edits made after onCreate are carried over.
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // EditText
                    EditText myojiKanjiEditText = (EditText) getView().findViewById(R.id.myojiKanjiEditText);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    Bundle data = new Bundle();
                    // These keys must match the argument names that SengokuOmamoriPreviewFragment
                    // reads: bushoId (kamonId for a crest), myojiKanji, omamoriId and comeFamousId.
                    data.putInt(idKey, bushoId);
                    data.putString(ARG_PARAM1, myojiKanjiEditText.getText().toString());
                    data.putInt("omamoriId", position);
                    data.putInt(ARG_PARAM2, comeFamousId);

                    SengokuOmamoriPreviewFragment sengokuOmamoriPreviewFragment = new SengokuOmamoriPreviewFragment();
                    sengokuOmamoriPreviewFragment.setArguments(data);

                    transaction.replace(R.id.container, sengokuOmamoriPreviewFragment, "SengokuOmamoriPreviewFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            layout1.addView(view);
        }

        // The header starts with the crest for the current bushoId, or with the unpadded
        // comeFamous image when comeFamousId is set.
        final UrlImageView kamonImageView = (UrlImageView) v.findViewById(R.id.kamonImageView);
        try {
            if (comeFamousId == 0) {
                AssetManager as = getResources().getAssets();
                InputStream is = as.open(crestAsset + String.format("%02d", bushoId) + ".png");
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

        TextView bushoTextView = (TextView) v.findViewById(R.id.bushoTextView);
        // bushoNames[bushoId - 1] needs bushoId between 1 and the array length; with comeFamousId
        // set, the label is cleared to match the hidden list.
        if (comeFamousId == 0) {
            bushoTextView.setText(crestLabel + bushoNames[bushoId - 1]);
        } else {
            bushoTextView.setText("");
        }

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
        // Reports this screen to Firebase Analytics under the class's simple name; any failure is
        // only printed, so the screen still starts.
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
            analytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Uses the title field; if the activity has no framework action bar, the exception is
            // only printed and the title stays unchanged.
            getActivity().getActionBar().setTitle(title);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
