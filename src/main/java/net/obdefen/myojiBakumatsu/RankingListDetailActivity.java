/*
 * Shows one entry of the village ranking, which arrives as a serializable map plus an optional
 * kind in the launching intent. onCreate fills the text views from the map's values, then loads a
 * web page for the user's id into a WebView: the country detail page when kind is 6, the village
 * map otherwise. Background music starts in onResume, is marked for stopping in onPause, and is
 * stopped in onStop only if that mark is still set. The surname button opens a separate surname
 * app, either at that surname's result screen or at its launcher, or offers its store page if the
 * app is not installed.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class RankingListDetailActivity extends TemplateActivity {

	//DBヘルパー
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	//幕末村ランキングデータ
	Map rankingMap = new HashMap();
	//6:ランキング国詳細
	int kind = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_list_detail);

		// On recreation with saved state rankingMap and kind are read again from the launching
		// intent, which is kept across the re-creation.
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			//画面の向きが変わって再作成された場合
			rankingMap = (Map) this.getIntent().getExtras().getSerializable("rankingMap");
			// The kind extra is read without a null check here, so an absent value gives getInt's
			// default of 0.
			kind = this.getIntent().getExtras().getInt("kind");
		} else if (this.getIntent().getExtras() != null) {
			//ランキングマップを受け取る
			if (this.getIntent().getExtras().get("rankingMap") != null) {
				// A launch that has extras but no rankingMap finishes right away. The return keeps
				// the database and view code below from running.
				rankingMap = (Map) this.getIntent().getExtras().getSerializable("rankingMap");

				if (this.getIntent().getExtras().get("kind") != null) {
					kind = this.getIntent().getExtras().getInt("kind");
				}

			} else {
				finish();
				return;
			}
		}
 
		// データベースを開く
		this.myojiBakumatsuData = MyojiBakumatsuData.getInstance(this,
		 										this.getResources().getAssets());
		this.myojiBakumatsuDataDb = this.myojiBakumatsuData.getReadableDatabase();
		this.myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,
		 										this.getResources().getAssets());
     	this.myojiBakumatsuUserDataDb = this.myojiBakumatsuUserData.getReadableDatabase();

		// officialRank is optional. A missing value leaves rank at 0, which is later shown as "なし"
		// instead of a rank name.
		int rank = 0;
		if (rankingMap.get("officialRank") != null) {
			rank = Integer.parseInt((rankingMap.get("officialRank")).toString());
		}
		((TextView) this.findViewById(R.id.titleTextView)).setText(rankingMap.get("myojiKanji").toString() + "村");

		int population = 0; 
		if (rankingMap.get("population") != null) {
			population = Integer.parseInt((rankingMap.get("population")).toString());
		}
		((TextView) this.findViewById(R.id.populationTextView)).setText("村人数" + NumberFormat.getNumberInstance().format(population));

		// The rank name lookup only happens for a non-zero rank, for example officialRank "3"
		// gives getByRank(3).
		String name = "なし";
		if (rank != 0) {
			name = this.myojiBakumatsuData.getByRank(rank); 
		}
		((TextView) this.findViewById(R.id.officialRankTextView)).setText("官位 " + name);
		((TextView) this.findViewById(R.id.pointsTextView)).setText(NumberFormat.getNumberInstance().format(Integer.parseInt((rankingMap.get("points")).toString())) + "稲");
		// Unlike officialRank and population, the keys points, myojiKinds, itemCounts, countries,
		// satisfaction, myojiKanji and userId are read without null checks. The map must carry
		// each of them as a numeric string where one is parsed.
		int kindNumber = Integer.parseInt((rankingMap.get("myojiKinds")).toString()); 
		((TextView) this.findViewById(R.id.myojiKindsTextView)).setText("村人の名字" + NumberFormat.getNumberInstance().format(kindNumber) + "家");
		int item = Integer.parseInt((rankingMap.get("itemCounts")).toString()); 
		((TextView) this.findViewById(R.id.itemCountsTextView)).setText("レアアイテム" + NumberFormat.getNumberInstance().format(item));
		int countries = Integer.parseInt((rankingMap.get("countries")).toString()); 
		((TextView) this.findViewById(R.id.countriesTextView)).setText("制圧数" + NumberFormat.getNumberInstance().format(countries));

		// satisfaction packs a level and a percentage into one number: for example 250 gives 250 /
		// 100 = 2 and 250 % 100 = 50, shown as level 2 at 50%.
		int satisfaction = Integer.parseInt((rankingMap.get("satisfaction")).toString()); 
		((TextView) this.findViewById(R.id.satisfactionTextView)).setText("村人の満足度 レベル" + Integer.toString(satisfaction / 100) + " : " + Integer.toString(satisfaction % 100) + "%");

		String url;
		// Kind 6 selects the country detail page. Any other value, including the default 0,
		// selects the village map page.
		if (kind == 6) {
			//ランキング国詳細
			url = "https://www2.village-game.example/myojiBakumatsuWeb/userCountryDetailAndroid.htm?userId=" + rankingMap.get("userId").toString() ;
			// The q value is the current time in whole minutes, so requests made within the same
			// minute produce the same URL and requests in different minutes produce different
			// ones.
			url = url + "&q=" + Long.toString(System.currentTimeMillis() / (60 * 1000));
		} else {
			//村マップ
			url = "https://www2.village-game.example/myojiBakumatsuWeb/userMapsAndroid.htm?userId=" + rankingMap.get("userId").toString() ;
			url = url + "&q=" + Long.toString(System.currentTimeMillis() / (60 * 1000));
		}


	    WebView webView = (WebView)this.findViewById(R.id.webView);
	    webView.getSettings().setBuiltInZoomControls(true);  // ズーム機能をON
	    webView.getSettings().setSupportZoom(true);  // ズーム機能をON
	    // The wide viewport combined with overview mode starts the page zoomed out to fit the
	    // WebView's width. The zoom settings above let the user zoom back in.
	    webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setLoadWithOverviewMode(true);  // WebViewの表示をWebViewのサイズに合わせる
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

	    webView.loadUrl(url);

		((Button) this.findViewById(R.id.closeButton)).setOnClickListener(this.closeListener);
		((Button) this.findViewById(R.id.myojiYuraiButton)).setOnClickListener(this.myojiYuraiListener);
		((Button) this.findViewById(R.id.myojiYuraiButton)).setText(rankingMap.get("myojiKanji").toString() + "家の詳細");

	}


	@Override
	protected void onResume () {
		// Playback is requested on every resume, including a return from the surname app or the
		// store.
		super.onResume();
		//背景音をセット
		BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);
	}


	@Override
	protected void onPause() {
		// Only marks the music for stopping. The actual stop is left to onStop.
		super.onPause();
		//停止した
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}


	public void onStart() {
		super.onStart();
	}


	public void onStop() {
		super.onStop();
		//停止要求中なら背景音を止める
		if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			// The stop request is issued only if the mode is still STOP_REQUESTED, as set in
			// onPause. If the mode was changed between pause and stop, the music is left running.
			BgmManager.newIntance(this).playSound(-1);
		}
	}

	//--------------------------------------
	// 終了ボタンのリスナー
	//--------------------------------------
	OnClickListener closeListener = new OnClickListener() {
		public void onClick(View v) {
			RankingListDetailActivity.this.finish();
		}
	};


	//--------------------------------------
	// 名字の詳細ボタンのリスナー
	//--------------------------------------
	OnClickListener myojiYuraiListener = new OnClickListener() {
		public void onClick(View v) {
			String myojiKanji = rankingMap.get("myojiKanji").toString();
			
			//myojiSearchResultActivityを開く
			PackageManager pm = RankingListDetailActivity.this.getPackageManager();
			try {
				pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);

				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// An empty surname opens the surname app at its launcher screen. Otherwise the
				// app's search result activity is opened directly for that surname.
				if (myojiKanji == null || myojiKanji.length() == 0) {
					intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				} else {
					intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myojiKanji);
					// The eval extra is false, which the app's own comment describes as asking the
					// target screen not to rate.
					intent.putExtra("eval", false);		//評価しない
				}

				// The package check above runs first, so a missing app goes to the
				// NameNotFoundException branch instead of a failed launch here.
				startActivity(intent);

			} catch (NameNotFoundException e) {
				//未インストール
				confirmMarketMyojiAndroid();
			}
		}
	};


	private void confirmMarketMyojiAndroid() {
		// Yes opens the surname app's store page through a market URI. No only closes the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		
		dialog.setTitle(R.string.myoji_android_not_installed);
		dialog.setMessage(R.string.myoji_android_confirm_goto_market); 
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// マーケットで開く
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		dialog.setNegativeButton(R.string.no, null);
		//ダイアログ作成＆表示
		dialog.create().show();
	}
}
