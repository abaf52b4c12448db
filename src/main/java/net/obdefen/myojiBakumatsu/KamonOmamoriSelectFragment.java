package net.obdefen.myojiBakumatsu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * 家紋御守の選択画面。家紋御守のプレビュー・購入画面はまだ無いので、名前の表示と御守履歴への移動のみ。
 */
public class KamonOmamoriSelectFragment extends Fragment {

    private static final String ARG_PARAM2 = "myojiKanji";

    private String myojiKanji = "";

    public KamonOmamoriSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getString(ARG_PARAM2) != null) {
            myojiKanji = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.myoji_omamori_select, container, false);

        ((EditText) view.findViewById(R.id.myojiKanjiEditText)).setText(myojiKanji);

        ((Button) view.findViewById(R.id.historyButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 御守履歴画面に移動
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.container, new OmamoriHistoryFragment(), "OmamoriHistoryFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("家紋御守を作る");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
