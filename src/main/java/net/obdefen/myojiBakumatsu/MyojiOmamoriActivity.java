package net.obdefen.myojiBakumatsu;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

/**
 * 名字御守の画面：HowToUseMyojiOmamoriFragment から始め、以降のフラグメントを R.id.container に入れ替える。
 */
public class MyojiOmamoriActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.omamori);

        if (savedInstanceState == null) {
            // 起動時のExtras（myojiKanji 等）をそのまま引数にする
            HowToUseMyojiOmamoriFragment fragment = new HowToUseMyojiOmamoriFragment();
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
        return super.onOptionsItemSelected(item);
    }
}
