/*
 * Shows the detail screen for one user's village, taking the user id from the launching intent.
 * onCreate opens the two data sets and starts a background request for the village's JSON while
 * dialog 0 shows a spinner. When the reply arrives, the spinner is closed and the text views, map
 * web view and surname button are filled from it, or an alert closes the screen if nothing came
 * back. The surname kept from that reply decides whether the button searches that name in the
 * other app or just launches it, and a missing app leads to a store prompt. Music starts on
 * resume, is marked for stopping on pause, and is stopped on stop.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.NumberFormat;
import java.util.ArrayList;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 村情報の詳細を表示するアクティビティです。
 * 
 * サーバから村情報を取得して表示します。
 * 
 */
public class ThreadViewDetailActivity extends TemplateActivity {

	/** 幕末データ. */
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;

	/** ユーザ情報. */
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;

	/**
	 * Id of the user whose village is shown, sent in the query and in the map address; it stays 0
	 * when the intent has no extras at all.
	 */
	int userId;

	/** 表示する地図の種類です. */
	int kind = 1;

	/** 村の名字です. */
	String myoji = "";

	/**
	 * 進捗ダイアログです.
	 */
	private ProgressDialog progressDialog;

	/**
	 * 画面を生成した場合に呼び出されます。<BR>
	 * <BR>
	 * 
	 * @param savedInstanceState
	 *            保存されたインスタンスの状態に関するデータが入っています。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold every view looked up later: both buttons, the text views and the
		// web view.
		setContentView(R.layout.ranking_list_detail);

		// userId is read from the extras, both on a fresh start and after a restored state.
		// finish() does not end onCreate, so the databases are still opened and
		// the fetch still starts.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			if (getIntent().getExtras() != null) {
				// IDがとれなかった場合、終了とする
				if (getIntent().getExtras().get("userId") != null) {
					Bundle extras = getIntent().getExtras();
					userId = extras.getInt("userId");
				} else {
					finish();
				}
			}
		} else if (getIntent().getExtras() != null) {
			userId = getIntent().getExtras().getInt("userId");
		}

		// 幕末データです
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources()
				.getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		// ユーザデータです
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,
				getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
		
		// The reply is handled on the UI thread after onCreate returns, so the listeners set below
		// are in place before any result is shown.
		getVillageInfo();

		// 閉じるボタンのリスナーです
		((Button) findViewById(R.id.closeButton))
				.setOnClickListener(closeListener);
		
		((Button) findViewById(R.id.myojiYuraiButton))
		.setOnClickListener(myojiYuraiListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each return to the front, so the track restarts after every pause.
		BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 音楽の再生を中止します
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	/**
	 * アクティビティ開始の段階で、呼び出されます。<BR>
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the music only if the request made in onPause is still pending; if the mode
		// changed in between, nothing is stopped here.
		if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(this).playSound(-1);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		// Only id 0 is built here; any other id returns what the superclass gives.
		switch (id) {
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			// ダイアログのスタイルをスピナー表記にします。
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Kept in the field so onPostExecute can dismiss it; showDialog reuses the same
			// instance on later calls.
			dialog = progressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	// 閉じるボタン登録イベントです
	View.OnClickListener closeListener = new View.OnClickListener() {
		/**
		 * @param v
		 *            ビューです
		 */
		public void onClick(View v) {
			finish();
		}
	};

	// 名字アプリ起動ボタンのイベントです
	View.OnClickListener myojiYuraiListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 名字アプリがインストールされているか調べる
			PackageManager pm = getPackageManager();
			Intent intent;
			try {
				// Throws NameNotFoundException when the app is not installed, which leads to the
				// store prompt in the catch.
				pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);
				// 起動
				intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// myoji stays empty until a reply has been parsed, so a tap before that, or after
				// a failed fetch, only launches the app; the launch intent then replaces the one
				// above, dropping its flags.
				if (myoji == null || myoji.length() == 0) {
					intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				} else {
					// Opens the search screen directly with the surname, so the user lands on that
					// name's result.
					intent.setClassName("net.obdefen.myojiAndroid",
							"net.obdefen.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myoji);
					intent.putExtra("eval", false);
				}
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				confirmMarketMyojiAndroid();
			}
		}
	};

	/**
	 * マーケットへの移動を通知します。
	 * 
	 */
	private void confirmMarketMyojiAndroid() {
		AlertDialog.Builder ab = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		ab.setTitle(R.string.myoji_android_not_installed);
		ab.setMessage(R.string.myoji_android_confirm_goto_market);
		ab.setPositiveButton(R.string.yes,
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					// 取得先の文字列を指定します。
					Uri uri
					= Uri.parse(
					"market://details?id=net.obdefen.myojiAndroid");
					// android.intent.action.VIEW アクションを指定して
					// インテントを生成します。
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
		});
		// A null listener means No just closes the dialog.
		ab.setNegativeButton(R.string.no, null);
		ab.create().show();
	}

	/**
	 * 村情報を取得して表示します。<BR>
	 */
	private void getVillageInfo() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			/** JSON文字列です. */
			private String result = "";

			@Override
			protected void onPreExecute() {
				// The first call builds the spinner through onCreateDialog with id 0.
				showDialog(0);
			}

			@Override
			protected Void doInBackground(Void... nothing) {
				// 処理サーバに発行するURLです
				String urlStr = getText(R.string.http).toString()
						+ getText(R.string.serverUrl).toString()
						+ "/myojiBakumatsuWeb/villageInfoJSON.htm?";
				// The query has one pair; for userId 42 it sends userId=42. Any failure is only
				// printed, and result keeps its empty value, which leads to the no-data alert.
				try {
					// URLのクエリーを作成します。
					ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("userId", Integer.toString(userId)));
					NetworkUtil networkUtil = new NetworkUtil();
					networkUtil.doGetHttp(urlStr, paramList);
					// JSONデータ
					result = networkUtil.getData();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;

			}

			@Override
			protected void onPostExecute(Void nothing) {
				// Set by the showDialog call in onPreExecute, so it is not null here.
				progressDialog.dismiss();

				ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// null, empty and the literal reply "fail" all count as no data.
				if (result != null &&  result.length() != 0 && !result.equals("fail")) {
					try {
						JSONObject jsonArray = new JSONObject(result);
						// Storing the surname here switches the surname button from plain launch
						// to direct search.
						myoji = jsonArray.get("myojiKanji").toString();
						int officialRank = 0;
						// JSONObject.get throws JSONException for a missing key, so an absent
						// field ends parsing in the catch, with only the views filled so far.
						if (jsonArray.get("officialRank") != null) {
							officialRank = Integer.parseInt(jsonArray.get("officialRank").toString());
						}
				

						((TextView)findViewById(R.id.titleTextView)).setText(jsonArray.get("myojiKanji").toString() + "村");
						// Population is shown with locale grouping, e.g. 12345 becomes 12,345 in
						// an English locale.
						int iPop = 0;
						if (jsonArray.get("population") != null) {
							iPop = Integer.parseInt(jsonArray.get("population").toString());
						}
						((TextView)findViewById(R.id.populationTextView)).setText("村人数" + NumberFormat.getNumberInstance().format(iPop));
						
						String officialRankName = "なし";
						// Rank 0 is shown as none; other ranks are looked up by name in the data
						// set.
						if (officialRank != 0) {
							officialRankName = myojiBakumatsuData.getByRank(officialRank);
						}
						((TextView)findViewById(R.id.officialRankTextView)).setText("官位 " +  officialRankName);
						((TextView)findViewById(R.id.pointsTextView)).setText(NumberFormat.getNumberInstance().format(Integer.parseInt(jsonArray.get("points").toString())) + "稲");

						// 村人の苗字種類数
						int iMyojiKinds = Integer.parseInt(jsonArray
								.get("myojiKinds").toString());
						((TextView) findViewById(R.id.myojiKindsTextView)).setText("村人の名字"
								+ NumberFormat.getNumberInstance().format(iMyojiKinds) + "家");

						
						// アイテム数
						int iItemCounts = Integer.parseInt(jsonArray
								.get("itemCounts").toString());
						((TextView) findViewById(R.id.itemCountsTextView)).setText("レアアイテム"
								+ NumberFormat.getNumberInstance().format(iItemCounts));

						// 制圧数
						int iCountries = Integer.parseInt(jsonArray
								.get("countries").toString());
						((TextView) findViewById(R.id.countriesTextView)).setText("制圧数"
								+ NumberFormat.getNumberInstance().format(iCountries));

						// 村人の満足度です
						int satisfaction = Integer.parseInt(jsonArray.get("satisfaction").toString());
						((TextView) findViewById(R.id.satisfactionTextView)).setText("村人の満足度" + " レベル"
									+ Integer.toString(satisfaction / 100)
									+ " "
									+ Integer.toString(satisfaction
											% 100)
									+ "%");

						// q is whole minutes since the epoch, e.g. 120000 ms gives q=2, so the
						// address changes once a minute.
						String mapUrl = "";
						// kind is set to 1 where declared and is not changed in this class, so the
						// second page is the one loaded.
						if (kind == 6) {
							mapUrl = "https://www2.village-game.example/myojiBakumatsuWeb/userAroundVillageAndroid.htm" + 
									"?userId=" + userId + "&q=" + Long.toString(System.currentTimeMillis()/60000);
						} else {
							mapUrl = "https://www2.village-game.example/myojiBakumatsuWeb/userMapsAndroid.htm" + 
									"?userId=" + userId + "&q=" + Long.toString(System.currentTimeMillis()/60000);
						}

						WebView web = (WebView)findViewById(R.id.webView);

						// Zoom and wide viewport settings let the page start scaled to fit and be
						// enlarged by the user.
						web.getSettings().setBuiltInZoomControls(true);
						web.getSettings().setSupportZoom(true);
						web.getSettings().setUseWideViewPort(true);
						web.getSettings().setLoadWithOverviewMode(true);
						web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

						web.loadUrl(mapUrl);

						// 名字詳細ボタンの表示を設定します。
						Button myojiYuraiButton = (Button) findViewById(R.id.myojiYuraiButton);
						// Labels the button with the village surname, matching the name that a tap
						// will search.
						myojiYuraiButton.setText(jsonArray.get("myojiKanji").toString() + "家の詳細");
					} catch (JSONException e) {
						// A parse error is only printed and the screen stays as filled so far.
						e.printStackTrace();
					}

				} else {
					// No village data: the user can only leave this screen.
					AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(ThreadViewDetailActivity.this, R.style.MyDialogTheme));
					ad.setTitle("")
							.setMessage("まだ村情報がありません")
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Closing with OK also finishes the activity; touching
											// outside does not dismiss the dialog.
											finish();
										}
									}).show().setCanceledOnTouchOutside(false);
				}

			}

		};
		// The thread pool lets this request run alongside other tasks rather than wait in the
		// default serial queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
