/*
 * Shows a bundled HTML guide over a screen that stays on the back stack, so closing just finishes
 * this activity. It also takes part in the shared BGM hand-off.
 */
package net.obdefen.myojiBakumatsu;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * かんたんガイド(タイトル・設定から)。extra "name" があれば html/<name>.html、なければ html/howToUseTop.html。
 * 呼び出し元は残っているので、閉じるで戻る。
 */
public class HowToUseTopActivity extends TemplateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.how_to_use_top);

		String name = getIntent().getStringExtra("name");
		WebView howToUseWebView = (WebView) findViewById(R.id.howToUseWebView);
		if (name != null) {
			howToUseWebView.loadUrl("file:///android_asset/html/" + name + ".html");
		} else {
			howToUseWebView.loadUrl("file:///android_asset/html/howToUseTop.html");
		}

		((Button) findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If this track is already playing, playSound leaves it running, so moving between screens
		// with the same track causes no restart.
		BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only marks a stop; the screen resumed next clears the mark by calling playSound.
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStop() {
		super.onStop();
		// 停止要求中ならBGMを止める
		if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(this).playSound(-1);
		}
	}
}
