/*
 * Shows a bundled HTML how-to page for the bakumatsu shishi omamori. When the page navigates to a
 * URL containing omamori.html, it replaces itself with the matching selection screen and passes on
 * the myoji and a numeric id from its arguments. The WebViewClient swallows every navigation, so
 * nothing else in the page can leave it. On each start it reports this screen to Firebase
 * Analytics, and once the activity exists it sets the action bar title.
 */
package net.obdefen.myojiBakumatsu;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows the how-to page for the bakumatsu shishi omamori and opens the omamori
 * selection when its link is tapped.
 */
public class HowToUseSengokuOmamoriFragment extends Fragment {

    private static final String ARG_PARAM1 = "myojiKanji";
    private static final String ARG_PARAM2 = "comeFamousId";

    private OnFragmentInteractionListener mListener;

    String myojiKanji = "";
    int comeFamousId = 0;

    public HowToUseSengokuOmamoriFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if(getArguments().getString(ARG_PARAM1)!=null) myojiKanji = getArguments().getString(ARG_PARAM1);
            // The presence check uses get because getInt cannot tell a missing key from a stored
            // 0. Either way, a missing id leaves comeFamousId at 0.
            if(getArguments().get(ARG_PARAM2)!=null) comeFamousId = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.howtouse_sengoku_omamori, container, false);

        WebView howToUseWebView = (WebView)view.findViewById(R.id.howToUseWebView);
        howToUseWebView.loadUrl("file:///android_asset/html/howToUseSengokuOmamori.html");

        WebSettings webSettings = howToUseWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        howToUseWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url)
                {
                    // Every URL is consumed by returning true, so the WebView never loads anything
                    // on its own.
                    if (url == null) return true;

                    if(url.contains("omamori.html"))
                    {
                        // FragmentTransaction を利用します
                        FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();

                        Bundle bundle = new Bundle();
                        bundle.putString("myojiKanji", myojiKanji);
                        bundle.putInt("comeFamousId", comeFamousId);

                        SengokuOmamoriSelectFragment fragment = new SengokuOmamoriSelectFragment();
                        fragment.setArguments(bundle);

                        // 指定したIDのビューを、指定したFragmentに置き換えます
                        mFragmentTransaction.replace(R.id.container, fragment);

                        // Fragmentの変化をバックスタックに追加
                        mFragmentTransaction.addToBackStack(null);

                        // トランザクションの結果を反映します
                        mFragmentTransaction.commit();

                    }

                    return true;
                }
            });

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // The class's simple name serves as both screen name and screen class. Any failure
            // from Analytics is printed and does not stop the fragment from starting.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try
        {
            // A null action bar throws inside the try, so the title is skipped rather than
            // crashing the screen.
            ActionBar actionBar = getActivity().getActionBar();

            actionBar.setTitle("幕末志士御守について");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
