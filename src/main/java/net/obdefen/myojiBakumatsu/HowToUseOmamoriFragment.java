/*
 * Shows a bundled HTML how-to page for the kamon omamori in a WebView. When the page navigates to
 * a URL containing omamori.html, it replaces itself with the kamon omamori selection screen and
 * forwards the kamon id and myoji it was given. Its WebViewClient consumes every navigation, so
 * only that one link has an effect. The action bar title is set after the host activity is
 * created.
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
 * Shows the how-to page for the kamon omamori and opens the omamori selection
 * when its link is tapped.
 */
public class HowToUseOmamoriFragment extends Fragment {

    private static final String ARG_PARAM1 = "kamonId";
    private static final String ARG_PARAM2 = "myojiKanji";

    private OnFragmentInteractionListener mListener;

    String kamonId = "";
    String myojiKanji = "";

    public HowToUseOmamoriFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Each value is copied only when present, so a missing key keeps the empty string and
            // the selection screen never receives null from here.
            if(getArguments().getString(ARG_PARAM1)!=null) kamonId = getArguments().getString(ARG_PARAM1);
            if(getArguments().getString(ARG_PARAM2)!=null) myojiKanji = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.howtouse_omamori, container, false);

        WebView howToUseWebView = (WebView)view.findViewById(R.id.howToUseWebView);
        howToUseWebView.loadUrl("file:///android_asset/html/howToUseOmamori.html");

        WebSettings webSettings = howToUseWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        howToUseWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url)
                {
                    // Returning true for all URLs keeps the WebView on the how-to page, and a null
                    // URL is simply ignored.
                    if (url == null) return true;

                    if(url.contains("omamori.html"))
                    {
                        // FragmentTransaction を利用します
                        FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();

                        Bundle bundle = new Bundle();
                        bundle.putString("kamonId", kamonId);
                        bundle.putString("myojiKanji", myojiKanji);

                        KamonOmamoriSelectFragment fragment = new KamonOmamoriSelectFragment();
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
        try
        {
            ActionBar actionBar = getActivity().getActionBar();

            // If the activity has no action bar, the null dereference is caught and printed, and
            // only the title is skipped.
            actionBar.setTitle("家紋御守について");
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
