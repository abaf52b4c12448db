/*
 * Shows a bundled HTML how-to page in a WebView. When the page follows a link whose URL contains
 * omamori.html, it swaps in the myoji omamori selection screen and passes along the myoji it
 * received in its arguments. The WebViewClient intercepts every navigation, so the page itself
 * never leaves the how-to content. The action bar title is set once the host activity exists.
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

/**
 * Shows the how-to page for the myoji omamori and opens the omamori selection
 * when its link is tapped.
 */
public class HowToUseMyojiOmamoriFragment extends Fragment {

    private static final String ARG_PARAM1 = "myojiKanji";

    private OnFragmentInteractionListener mListener;

    String myojiKanji = "";

    public HowToUseMyojiOmamoriFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Stays the empty default when no arguments were set. If the key is missing, getString
            // returns null, which is then handed on as is.
            myojiKanji = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.howtouse_myoji_omamori, container, false);

        WebView howToUseWebView = (WebView)view.findViewById(R.id.howToUseWebView);
        howToUseWebView.loadUrl("file:///android_asset/html/howToUseMyojiOmamori.html");

        WebSettings webSettings = howToUseWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        howToUseWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url)
                {
                    // Returning true for every URL, null included, stops the WebView from loading
                    // anything itself; only the omamori.html match has an effect.
                    if (url == null) return true;

                    if(url.contains("omamori.html"))
                    {
                        // The selection fragment replaces whatever sits in the activity's
                        // R.id.container, and the step goes on the back stack so Back returns to
                        // this how-to page.
                        FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();

                        Bundle bundle = new Bundle();
                        bundle.putString("myojiKanji", myojiKanji);

                        MyojiOmamoriSelectFragment fragment = new MyojiOmamoriSelectFragment();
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
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getActionBar can return null under a theme without an action bar. The resulting
            // exception is caught and printed, so the screen still opens without its title.
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("名字御守について");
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
