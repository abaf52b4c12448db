/*
 * Gives the host a new HowToUseOmamoriFragment as its how-to screen; everything else is inherited.
 */
package net.obdefen.myojiBakumatsu;

import androidx.fragment.app.Fragment;

/**
 * 家紋御守 の画面：HowToUseOmamoriFragment から始める。
 */
public class KamonOmamoriActivity extends OmamoriHostActivity {

    @Override
    protected Fragment howToFragment() {
        return new HowToUseOmamoriFragment();
    }
}
