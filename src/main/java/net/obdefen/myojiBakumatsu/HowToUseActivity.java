/*
 * Shows a bundled HTML guide in a WebView inside the game menu frame. The "name" extra picks which
 * asset page loads, and the back button reopens either the special seller screen or the village
 * depending on that same name.
 */
package net.obdefen.myojiBakumatsu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * 遊び方。extra "name" があれば html/<name>.html、なければ html/howToUse.html を表示する。
 */
public class HowToUseActivity extends TemplateGameMainActivity {

	/**
	 * Kept as a field because the back button's listener reads it again later.
	 */
	String name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.how_to_use);

		name = getIntent().getStringExtra("name");

		WebView howToUseWebView = (WebView) findViewById(R.id.howToUseWebView);
		if (name != null) {
			// For example, name "specialSeller" loads html/specialSeller.html, and the back button
			// then returns to SpecialSellerActivity.
			howToUseWebView.loadUrl("file:///android_asset/html/" + name + ".html");
		} else {
			howToUseWebView.loadUrl("file:///android_asset/html/howToUse.html");
		}

		// 戻る(呼び出し元は終了しているので開き直す)
		((Button) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				// Written with the literal first so a null name falls through to the village.
				if ("specialSeller".equals(name)) {
					intent = new Intent(HowToUseActivity.this, SpecialSellerActivity.class);
				} else {
					intent = new Intent(HowToUseActivity.this, VillageActivity.class);
				}
				startActivity(intent);
				finish();
			}
		});

		((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}
}
