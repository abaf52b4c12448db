/*
 * Shared host for the omamori screens. onCreate inflates the omamori layout and, only on a fresh
 * start, adds the subclass's how-to fragment to R.id.container, passing the launching intent's
 * extras as its arguments. The options menu's close item finishes the activity; other items go to
 * the framework.
 */
package net.obdefen.myojiBakumatsu;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 御守の画面の共通部分：使い方のフラグメントから始め、以降のフラグメントを R.id.container に入れ替える。
 */
abstract class OmamoriHostActivity extends FragmentActivity {

    // 最初に出す使い方のフラグメント
    protected abstract Fragment howToFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.omamori);

        // On recreation the FragmentManager restores the fragment already in the container, so
        // adding it again here would put a second copy on top.
        if (savedInstanceState == null) {
            // 起動時のExtras（myojiKanji 等）をそのまま引数にする
            Fragment fragment = howToFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.omamori, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 「戻る」で御守画面を閉じる
        if (item.getItemId() == R.id.menu_close) {
            finish();
            return true;
        }
        // Items other than menu_close fall through, so the framework's result decides whether they
        // are handled.
        return super.onOptionsItemSelected(item);
    }
}
