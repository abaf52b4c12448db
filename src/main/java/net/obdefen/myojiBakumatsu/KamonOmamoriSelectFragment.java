/*
 * Reuses the samurai charm selection screen by overwriting its inherited fields in the
 * constructor. It sets five crest names, the crest and backing asset prefixes, the labels, and the
 * argument key kamonId.
 */
package net.obdefen.myojiBakumatsu;

import android.os.Bundle;

/**
 * 家紋御守の選択画面。幕末志士御守の選択画面と同じ並びで、志士の代わりに家紋を選ぶ。
 * 家紋は kamon_omamori/kamon_NN.png、台紙は kamon_omamori/kamon_img_NN.png。
 * プレビュー以降は幕末志士御守の画面が kamonId を受けて家紋御守として動く。
 */
public class KamonOmamoriSelectFragment extends SengokuOmamoriSelectFragment {

    private static final String ARG_PARAM1 = "kamonId";

    public KamonOmamoriSelectFragment() {
        bushoNames = new String[] {"丸に橘", "五三桐", "下り藤", "丸に三つ柏", "丸に木瓜"};
        crestAsset = "kamon_omamori/kamon_";
        designAsset = "kamon_omamori/kamon_img_";
        crestLabel = "選択中の家紋：";
        title = "家紋御守を作る";
        idKey = ARG_PARAM1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 家紋が渡されていれば、それを選んだ状態で始める
        if (getArguments() != null && getArguments().getString(ARG_PARAM1, "").length() != 0) {
            // A non-numeric kamonId throws NumberFormatException here; an absent or empty one
            // keeps the inherited default selection.
            bushoId = Integer.parseInt(getArguments().getString(ARG_PARAM1));
        }
    }
}
