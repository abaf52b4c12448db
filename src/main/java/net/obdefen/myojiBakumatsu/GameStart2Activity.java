/*
 * Shows a bundled HTML page in a WebView and reacts to links loaded from it: web links open in an
 * external viewer, and a link to gameStart.html grants the download bonus and, once the dialog is
 * confirmed, moves on to the village screen. The back key does nothing on this screen.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 「ゲーム開始」画面
 */
public class GameStart2Activity extends TemplateActivity {

	/** ユーザーデータ操作用オブジェクト */
	MyojiBakumatsuUserData myojiBakumatsuUserData;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_start2);
        
        //データベースの設定
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(GameStart2Activity.this, this.getResources().getAssets());

    	WebView webView = (WebView)findViewById(R.id.webView);
    	webView.loadUrl("file:///android_asset/" + "html/gameStart2.html");
    	webView.getSettings().setJavaScriptEnabled(true);	        	
    	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        //次の画面へ遷移させる
    	webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself; a null URL is
				// simply swallowed this way.
				if (url == null) {
					return true;

				} else if (url.contains("http")) {
					// Checked before gameStart.html, so any URL containing http goes to the
					// external viewer even if it also names that page.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
					return true;
				} else if (url.contains("gameStart.html")) {
					AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(GameStart2Activity.this, R.style.MyDialogTheme))
					.setTitle("幕末村を作ろう！へようこそ")
					.setMessage("ダウンロード特典で500稲をプレゼント！ぜひ村作りを楽しんでください。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(GameStart2Activity.this, VillageActivity.class);
			        		startActivity(intent);
			        		finish();
						}
					})
					.show();
				  
				    // タッチ・外側タッチ時
				    dialog.setCanceledOnTouchOutside(false);

				    // The 500 bonus is recorded as soon as the dialog is shown, not when OK is
				    // tapped.
				    myojiBakumatsuUserData.insertIneUseHistory("3", "ダウンロード特典", "", "ine0.png", 500, 500);

				    return true;
				}
				// Any other URL, such as another local asset page, is loaded inside the WebView.
				return false;
			}
    	});
	}

	/**
	 * Not calling super means the back key neither closes this screen nor bypasses the bonus
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onResume() {
		super.onResume();

		BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // The stop request from onPause is carried out only if the mode has not changed since.
	    if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
	    	BgmManager.newIntance(this).playSound(-1);
	    }
	}
}
