/*
 * Omamori host screen that starts with HowToUseMyojiOmamoriFragment; OmamoriHostActivity does the
 * rest.
 */
package net.obdefen.myojiBakumatsu;

import androidx.fragment.app.Fragment;

/**
 * 名字御守 の画面：HowToUseMyojiOmamoriFragment から始める。
 */
public class MyojiOmamoriActivity extends OmamoriHostActivity {

    @Override
    protected Fragment howToFragment() {
        return new HowToUseMyojiOmamoriFragment();
    }
}
