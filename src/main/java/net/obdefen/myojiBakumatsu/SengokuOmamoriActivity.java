package net.obdefen.myojiBakumatsu;

import androidx.fragment.app.Fragment;

/**
 * 幕末志士御守 の画面：HowToUseSengokuOmamoriFragment から始める。
 */
public class SengokuOmamoriActivity extends OmamoriHostActivity {

    @Override
    protected Fragment howToFragment() {
        // Only this first fragment differs between the charm screens; the host passes it the
        // launch extras.
        return new HowToUseSengokuOmamoriFragment();
    }
}
