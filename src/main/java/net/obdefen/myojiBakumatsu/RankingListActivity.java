/*
 * Shows an online ranking of player villages in pages, with seven ranking kinds picked by tab
 * buttons, and places up to three native ads between the rows. onCreate wires the buttons, starts
 * the first fetch through getData, and starts three ad loaders. getData downloads a JSON array on
 * a background thread for the current kind and page, parses it into itemList and installs a list
 * adapter that maps list positions to rows, skipping the ad slots at positions 5, 31 and 52. The
 * fields kind and page are shared by the tab and paging listeners, the request and the row
 * rendering, so each listener sets them before it calls getData.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obmenix.android.urlimageview.UrlImageView;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * ランキング リスト
 */
public class RankingListActivity extends TemplateGameMainActivity {

	/**
	 * Built by onCreateDialog when showDialog(0) runs in onPreExecute, and dismissed in
	 * onPostExecute, so the dialog id used in those two places must stay 0.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The game data helper; in the rows its getByRank turns a numeric official rank into the text
	 * shown for kind 3.
	 */
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;

	// パラメータ
	int kind = 1;
	/**
	 * Raw list of HashMaps, one per ranking row in server order, each holding the ten string
	 * fields copied from the JSON; the adapters and the click listener read it, and getData
	 * replaces it as a whole.
	 */
	List itemList;

	/**
	 * Page number sent to the server and used to number the rows; the paging listeners keep it
	 * between 1 and 6.
	 */
	int page = 1;
	/**
	 * One loaded ad per slot; each is destroyed when a newer ad replaces it and again in
	 * onDestroy.
	 */
	UnifiedNativeAd nativeAd1;
	UnifiedNativeAd nativeAd2;
	UnifiedNativeAd nativeAd3;
	/**
	 * Inflated ad views returned by the adapter at positions 5, 31 and 52; while one is null its
	 * slot shows an empty placeholder View.
	 */
	View view1;
	View view2;
	View view3;

	/*
	 * 初期処理
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ranking_list);

		try {
			// Forces the AsyncTask class to load here on the main thread before any task is
			// created; the exception is ignored because the class is part of the platform.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}

		// 苗字DB取得
		this.myojiBakumatsuData = MyojiBakumatsuData.getInstance(this,
				getResources().getAssets());
		// Both databases are opened for reading only; nothing in this screen writes to them.
		this.myojiBakumatsuDataDb = this.myojiBakumatsuData
				.getReadableDatabase();
		// ユーザデータDB取得
		this.myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,
				getResources().getAssets());
		this.myojiBakumatsuUserDataDb = this.myojiBakumatsuUserData
				.getReadableDatabase();

		//
		// ボタンイベント
		//

		// 「村人数」ボタン押下
		((Button) this.findViewById(R.id.tabPopulationButton))
				.setOnClickListener(this.tabPopulationListener);

		// 「村人の家」ボタン押下
		((Button) this.findViewById(R.id.tabMyojiKindsButton))
				.setOnClickListener(this.tabMyojiKindsListener);

		// 「最高官位」ボタン押下
		((Button) this.findViewById(R.id.tabOfficialRankButton))
				.setOnClickListener(this.tabOfficialRankListener);

		// 「レアアイテム」ボタン押下
		((Button) this.findViewById(R.id.tabItemCountsButton))
				.setOnClickListener(this.tabItemCountsListener);

		// 「稲」ボタン押下
		((Button) this.findViewById(R.id.tabPointsButton))
				.setOnClickListener(this.tabPointsListener);

		// 「周辺の制覇」ボタン押下
		((Button) this.findViewById(R.id.tabAroundVillagesButton))
				.setOnClickListener(this.tabAroundVillagesListener);

		// 「満足度」ボタン押下
		((Button) this.findViewById(R.id.tabSatisfactionButton))
				.setOnClickListener(this.tabSatisfactionListener);

		// 次へボタン押下
		((Button) this.findViewById(R.id.nextButton))
				.setOnClickListener(this.nextListener);

		// 前へボタン押下
		((Button) this.findViewById(R.id.previousButton))
				.setOnClickListener(this.previousListener);

		// トップ画面へ遷移ボタン押下
		((ImageButton) findViewById(R.id.menuMainImageButton))
				.setOnClickListener(this.menuMainListener);

		// 村画面へ遷移ボタン押下
		((ImageButton) findViewById(R.id.menuVillageImageButton))
				.setOnClickListener(this.menuVillageListener);

		// ランキング画面へ遷移ボタン押下
		((ImageButton) findViewById(R.id.menuRankingImageButton))
				.setOnClickListener(this.menuRankingListener);

		// 充電画面へ遷移ボタン押下
		((ImageButton) findViewById(R.id.menuChargeImageButton))
				.setOnClickListener(this.menuChargeListener);

		// 使い方画面へ遷移ボタン押下
		((ImageButton) findViewById(R.id.menuHowToUseImageButton))
				.setOnClickListener(this.menuHowToUseListener);

		// 掲示板画面へ遷移ボタン押下
		((ImageButton) findViewById(R.id.menuBbsImageButton))
				.setOnClickListener(this.menuBbsListener);

		// 御守ボタン押下
		findViewById(R.id.omamoriButton).setOnClickListener(
				new View.OnClickListener() {
					// Opens a chooser of three charm screens; the item index picks the activity to
					// start.
					@Override
					public void onClick(View v) {

						final String[] list = { "幕末志士御守", "名字御守", "家紋御守" };
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								new ContextThemeWrapper(
										RankingListActivity.this,
										R.style.MyDialogTheme));
						dialog.setTitle("御守").setItems(list,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// which is the index into list, so the order of the three
										// names must match the order of these branches.
										if (which == 0) {
											// 「幕末志士御守」選択

											Intent intent = new Intent(
													RankingListActivity.this,
													SengokuOmamoriActivity.class);
											startActivity(intent);

										} else if (which == 1) {
											// 「名字御守」選択

											Intent intent = new Intent(
													RankingListActivity.this,
													MyojiOmamoriActivity.class);
											startActivity(intent);

										} else if (which == 2) {
											// 「家紋御守」選択

											Intent intent = new Intent(
													RankingListActivity.this,
													KamonOmamoriActivity.class);
											startActivity(intent);
										}
									}
								}).setCancelable(true);
						dialog.create().show();
					}
				});

		//
		// 初期表示
		//
		this.getData();

		// 広告
		AdLoader adLoader = new AdLoader.Builder(this,
				"YOUR_AD_UNIT_ID_1")
				.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
					// OnUnifiedNativeAdLoadedListener implementation.

					@Override
					public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad1) {
						// You must call destroy on old ads when you are done
						// with them,
						// otherwise you will have a memory leak.
						try {
							// The old ad is destroyed before the field is overwritten, because
							// after that assignment nothing else holds a reference to it.
							if (nativeAd1 != null) {
								nativeAd1.destroy();
							}
							nativeAd1 = ad1;
							// The ad view is inflated without a parent because the list adapter
							// returns it directly as a row view.
							LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
							UnifiedNativeAdView view = (UnifiedNativeAdView) inflater
									.inflate(R.layout.native_ad_list, null);
							// Fills the headline, body and button before the view is stored, so
							// the adapter never shows a half-filled ad.
							displayNativeAd(nativeAd1, view);
							view1 = view;
							// Ads may load after the ranking list is already showing;
							// invalidateViews makes the list ask the adapter again, so slot 5
							// swaps its empty placeholder for the new ad view.
							if (findViewById(R.id.listView) != null) {
								((ListView) findViewById(R.id.listView))
										.invalidateViews();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
					}
				}).withNativeAdOptions(new NativeAdOptions.Builder().build())
				.build();

		// Loading is asynchronous; the listener above runs later on the main thread, and a failed
		// load leaves the slot as a placeholder.
		adLoader.loadAd(new AdRequest.Builder().build());

		// Same pattern as the first loader, but it fills nativeAd2 and view2, which the adapter
		// shows at position 31.
		AdLoader adLoader2 = new AdLoader.Builder(this,
				"YOUR_AD_UNIT_ID_2")
				.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
					// OnUnifiedNativeAdLoadedListener implementation.

					@Override
					public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad2) {
						// You must call destroy on old ads when you are done
						// with them,
						// otherwise you will have a memory leak.
						try {
							if (nativeAd2 != null) {
								nativeAd2.destroy();
							}
							nativeAd2 = ad2;
							LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
							UnifiedNativeAdView view = (UnifiedNativeAdView) inflater
									.inflate(R.layout.native_ad_list, null);
							displayNativeAd(nativeAd2, view);
							view2 = view;
							if (findViewById(R.id.listView) != null) {
								((ListView) findViewById(R.id.listView))
										.invalidateViews();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
					}
				}).withNativeAdOptions(new NativeAdOptions.Builder().build())
				.build();

		adLoader2.loadAd(new AdRequest.Builder().build());
		// Third loader; it fills nativeAd3 and view3, which the adapter shows at position 52.
		AdLoader adLoader3 = new AdLoader.Builder(this,
				"YOUR_AD_UNIT_ID_3")
				.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
					// OnUnifiedNativeAdLoadedListener implementation.

					@Override
					public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad3) {
						// You must call destroy on old ads when you are done
						// with them,
						// otherwise you will have a memory leak.
						try {
							if (nativeAd3 != null) {
								nativeAd3.destroy();
							}
							nativeAd3 = ad3;
							LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
							UnifiedNativeAdView view = (UnifiedNativeAdView) inflater
									.inflate(R.layout.native_ad_list, null);
							displayNativeAd(nativeAd3, view);
							view3 = view;
							if (findViewById(R.id.listView) != null) {
								((ListView) findViewById(R.id.listView))
										.invalidateViews();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
					}
				}).withNativeAdOptions(new NativeAdOptions.Builder().build())
				.build();

		adLoader3.loadAd(new AdRequest.Builder().build());
	}

	/*
	 * onStart
	 * @see android.app.Activity#onStart()
	 */
	public void onStart() {

		super.onStart();
	}

	/*
	 * onStop
	 * @see android.app.Activity#onStop()
	 */
	public void onStop() {

		// スーパークラスのメソッドを呼び出し
		super.onStop();
	}

	/*
	 * onDestroy
	 * @see android.app.Activity#onDestroy()
	 */
	public void onDestroy() {

		super.onDestroy();

		// Releases the last ad in each slot; slots that never loaded are still null and are
		// skipped.
		if (nativeAd1 != null) {
			nativeAd1.destroy();
		}
		if (nativeAd2 != null) {
			nativeAd2.destroy();
		}
		if (nativeAd3 != null) {
			nativeAd3.destroy();
		}
	}

	/*
	 * プログレスダイアログ生成
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		// The value from the superclass is kept for any id other than 0, so only the progress
		// dialog is built here.
		dialog = super.onCreateDialog(id);

		switch (id) {
		// プログレスダイアログ
		case 0:
			// The managed dialog framework calls this only the first time an id is shown and then
			// reuses the dialog, so progressDialog keeps pointing at the same instance across
			// fetches.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
			break;
		default:
			break;
		}

		return dialog;
	}

	/*
	 * ユーザランキングJSON取得
	 */
	private void getData() {

		// Webアクセス
		new AsyncTask<Void, Void, Void>() {

			// Holds the response body; it stays empty if the request fails in any way, which sends
			// onPostExecute down the empty-list path.
			String result = ""; // JSON文字列格納変数

			@Override
			protected void onPreExecute() {
				showDialog(0);
			}

			@Override
			protected Void doInBackground(Void... voids) {
				// The server address is put together from two string resources plus a fixed path,
				// then the ranking endpoint and the query string are added.
				String urlStr = getText(R.string.http).toString()
						+ getText(R.string.serverUrl).toString()
						+ "/myojiBakumatsuWeb/";

				urlStr += "rankingListJSON.htm?";

				try {
					// GETパラメータ作成
					List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                    // kind selects which ranking the server sorts by and page selects the block of
                    // rows; both come from the fields at the moment the task runs.
                    params2.add(new BasicNameValuePair("kind", Integer.toString(kind)));
					params2.add(new BasicNameValuePair("page", Integer.toString(page)));

					// Encodes the pairs as a UTF-8 query string, for example kind=3&page=2, which
					// is appended after the '?'.
					String paramsStr = URLEncodedUtils.format(params2, "UTF-8");
					urlStr += paramsStr;

					// 送信(リクエストライン作成)
					HttpGet request = new HttpGet(urlStr);

					// リクエストヘッダ
					request.setHeader("ClientName","myojiAndroid");

					// タイムアウト設定
					HttpParams params = new BasicHttpParams();
					// Both the connect and the read timeout are 50000 ms; they are copied into the
					// request config, which is what the client built below applies.
					HttpConnectionParams.setConnectionTimeout(params, 50000);
					HttpConnectionParams.setSoTimeout(params, 50000);
					request.setConfig(RequestConfig.custom()
							.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
							.setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
							.build());

					// リクエスト発行
					CloseableHttpClient httpClient = HttpClients
							.createDefault();
					HttpResponse response = httpClient.execute(request);
					// Any status other than 200 throws, the catch only logs it, and result stays
					// empty, so the user sees an empty list and no error.
					if (response.getStatusLine().getStatusCode() != 200) {
						throw new Exception("");
					}
					// レスポンスデータ取得
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Void Void) {

				// プログレスダイアログを閉じる
				progressDialog.dismiss();

				// Rows are collected here and assigned to itemList only after every element has
				// parsed.
				List l = new ArrayList();

				try {

					ListView listView = (ListView) findViewById(R.id.listView);
					final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

					// The server may answer with the literal text fail; an empty or failed answer
					// clears the list by installing an adapter whose count is 0.
					if (result == null || result.length() == 0
							|| result.equals("fail")) {

						itemList = new ArrayList();

						// With an empty itemList getCount is 0, so getView is never called; the
						// click listener from an earlier fetch stays set but has no rows to fire
						// on.
						listView.setAdapter(new BaseAdapter() {

							@Override
							public int getCount() {
								return itemList.size();
							}

							@Override
							public Object getItem(int position) {
								return itemList.get(position);
							}

							@Override
							public long getItemId(int position) {
								return position;
							}

							@Override
							public View getView(int position,
									View convertView, ViewGroup parent) {

								View view = layoutInflater.inflate(
										R.layout.ranking_list_list, null);

								return view;

							}
						});
						return;
					}

					// JSONパース
					JSONArray jsarray = new JSONArray(result);

					// getString throws JSONException if any field is missing, which aborts the
					// whole parse; itemList and the adapter then keep showing the previous page.
					for (int i = 0; i < jsarray.length(); i++) {

						Map map = new HashMap();

						map.put("userId", jsarray.getJSONObject(i)
								.getString("userId"));
						map.put("myojiKanji", jsarray.getJSONObject(i)
								.getString("myojiKanji"));
						map.put("nickname", jsarray.getJSONObject(i)
								.getString("nickname"));
						map.put("population", jsarray.getJSONObject(i)
								.getString("population"));
						map.put("myojiKinds", jsarray.getJSONObject(i)
								.getString("myojiKinds"));
						map.put("officialRank", jsarray.getJSONObject(i)
								.getString("officialRank"));
						map.put("itemCounts", jsarray.getJSONObject(i)
								.getString("itemCounts"));
						map.put("points", jsarray.getJSONObject(i)
								.getString("points"));
						map.put("countries", jsarray.getJSONObject(i)
								.getString("countries"));
						map.put("satisfaction", jsarray.getJSONObject(i)
								.getString("satisfaction"));

						l.add(map);
					}

					// Reached only after a full parse, so the adapter below never sees a partly
					// filled list.
					itemList = l;

					// リストアイテムの表示
					listView.setAdapter(new BaseAdapter() {

						// One ad slot is added per threshold passed: for example 5 rows give 5
						// items and no ad, 30 rows give 31 items (ad at 5), 50 rows give 52 items
						// (ads at 5 and 31), and 60 rows give 63 items (ads at 5, 31 and 52).
						@Override
						public int getCount() {
							// 項目に広告を加える
							if (itemList.size() <= 5) {
								return itemList.size();
							} else if (itemList.size() <= 30) {
								return itemList.size() + 1;
							} else if (itemList.size() <= 50) {
								return itemList.size() + 2;
							} else {
								return itemList.size() + 3;
							}
						}

						@Override
						public Object getItem(int position) {
							// 広告の場合は広告を返す
							if (position == 5 || position == 31
									|| position == 52) {
								return view1;
							} else {
								if (position > 5) {
									position--;
								}
								if (position >= 31) {
									position--;
								}
								if (position >= 51) {
									position--;
								}
								return itemList.get(position);
							}
						}

						@Override
						public long getItemId(int position) {
							return position;
						}

						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {

							// 広告の場合
							if (position == 5) {
								if (view1 != null) {
									return view1;
								} else {
									return new View(RankingListActivity.this);
								}
							} else if (position == 31) {
								if (view2 != null) {
									return view2;
								} else {
									return new View(RankingListActivity.this);
								}
							} else if (position == 52) {
								if (view3 != null) {
									return view3;
								} else {
									return new View(RankingListActivity.this);
								}
							}
							// 広告以外の場合(広告部分は詰める)
							if (position > 5) {
								position--;
							}
							if (position >= 31) {
								position--;
							}
							if (position >= 51) {
								position--;
							}

							// A fresh row is inflated for every call and convertView is not
							// reused, so the ad views and the row views never get mixed up.
							View view = layoutInflater.inflate(
									R.layout.ranking_list_list, null);
							TextView rankTextView = (TextView) view
									.findViewById(R.id.rankTextView);
							TextView nameTextView = (TextView) view
									.findViewById(R.id.nameTextView);
							TextView descriptionTestView = (TextView) view
									.findViewById(R.id.descriptionTextView);
							UrlImageView mapImageView = (UrlImageView) view
									.findViewById(R.id.imageView);

							// Uses the shifted index, so the rank shown counts rows only and does
							// not count ads.
							Map item = (Map) itemList.get(position);

							// Rank counts 100 rows per page: on page 2 the first row (index 0)
							// shows 101位, and on page 1 the row at index 7 shows 8位.
							int rank = (page-1) * 100 + position + 1;
							rankTextView.setText(Integer.toString(rank) + "位");
							nameTextView.setText(item.get("myojiKanji")
									.toString()
									+ "村 ("
									+ item.get("nickname").toString() + "さん)");
							// kind picks the field shown under the name; the seven values match
							// the seven tab listeners, and any other value leaves the text from
							// the layout.
							if (kind == 1) {
								descriptionTestView.setText("村人数"
										+ item.get("population").toString()
										+ "人");
							} else if (kind == 2) {
								descriptionTestView.setText("村人"
										+ item.get("myojiKinds").toString()
										+ "家");
							} else if (kind == 3) {
								String officialRank = "";
								// A rank of 0 or a missing key shows なし; otherwise the number is
								// looked up in the game data. A value that is not a number throws
								// here.
								if (item.get("officialRank") != null
										&& Integer.parseInt(item.get(
												"officialRank").toString()) != 0) {
									officialRank = myojiBakumatsuData
											.getByRank(Integer.parseInt(item
													.get("officialRank")
													.toString()));
								} else {
									officialRank = "なし";
								}
								descriptionTestView.setText("官位 " + officialRank);
							} else if (kind == 4) {
								descriptionTestView.setText("レアアイテム"
										+ item.get("itemCounts").toString());
							} else if (kind == 5) {
								descriptionTestView.setText(item.get("points")
										.toString()
										+ "稲");
							} else if (kind == 6) {
								descriptionTestView.setText("制圧数"
										+ item.get("countries").toString());
							} else if (kind == 7) {
								// The value packs a level and a percent: 1234 shows level 12 at
								// 34%.
								int satisfaction = Integer.parseInt(item.get(
										"satisfaction").toString());
								descriptionTestView.setText("村人の満足度 レベル"
										+ Integer.toString(satisfaction / 100)
										+ " : "
										+ Integer.toString(satisfaction % 100)
										+ "%");
							}

							String mapUrlStr;
							// The conquest ranking loads an image rendered by the server for the
							// user; every other kind loads the user's map picture.
							if (kind == 6) {

								// 画面キャプチャURL
								mapUrlStr = "https://www2.game-server.example/myojiBakumatsuWeb/userCountryList.htm?pageAction=onRenderImage"
									+ "&userId="
									+ item.get("userId").toString();

							} else {
								// The q parameter is the current time in ten-minute units, so the
								// image URL stays the same within a ten-minute window and then
								// changes, which forces a fresh download after that.
								mapUrlStr = "https://www2.game-server.example/"
									+ "myojiBakumatsuWeb/"
									+ "images/"
									+ "userMaps/"
									+ item.get("userId").toString()
									+ ".jpg"
									+ "?q=" + Long.toString(System.currentTimeMillis()/(1000 * 60 * 10));	// キャッシュ取得をしないようにする
							}

							// Picasso loads the image asynchronously into the row and scales it to
							// fit inside 80 by 80 pixels.
							Picasso.get().load(mapUrlStr).resize(80, 80)
									.centerInside().into(mapImageView);

							return view;
						}
					});

					// Replaced on every successful fetch; it uses the same ad skipping and index
					// shift as getView, so a tap opens the row that was drawn at that position.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						// クリック時
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// 広告の場合
							if (position == 5 || position == 31
									|| position == 52) {
								// A tap on an ad slot, whether loaded or a placeholder, does
								// nothing here.
								return;
							}
							// 広告以外の場合(広告部分は詰める)
							if (position > 5) {
								position--;
							}
							if (position >= 31) {
								position--;
							}
							if (position >= 51) {
								position--;
							}

							// The cast holds because every row map is created as a HashMap in the
							// parse loop, and HashMap is Serializable, so it can travel as an
							// intent extra.
							HashMap rankingMap = (HashMap) itemList
									.get(position);

							Intent intent = new Intent(RankingListActivity.this,
									RankingListDetailActivity.class);

							intent.putExtra("rankingMap", rankingMap);
							// The detail screen gets the current kind along with the row, so it
							// shows the same ranking kind as the list.
							intent.putExtra("kind", kind);

							startActivity(intent);
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	// イベントリスナー
	// 「村人数」ボタン押下
	View.OnClickListener tabPopulationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// タイトルの変更
			((TextView) findViewById(R.id.titleTextView)).setText("ランキング(村人数)");

			// Each tab starts over at page 1 of its own ranking: Previous is disabled and Next
			// enabled before the fetch, and the six other tabs follow the same pattern with kind 2
			// to 7.
			kind = 1;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// JSON取得
			getData();
		}
	};

	// 「村人の家」ボタン押下
	View.OnClickListener tabMyojiKindsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// タイトルの変更
			((TextView) findViewById(R.id.titleTextView)).setText("ランキング(村人の家)");

			kind = 2;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// JSON取得処理
			getData();
		}
	};

	// 「最高官位」ボタン押下
	View.OnClickListener tabOfficialRankListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// タイトルの変更
			((TextView) findViewById(R.id.titleTextView)).setText("ランキング(官位)");

			kind = 3;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// JSON取得処理
			getData();
		}
	};

	// 「レアアイテム」ボタン押下
	View.OnClickListener tabItemCountsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// タイトルの変更
			((TextView) findViewById(R.id.titleTextView)).setText("ランキング(レアアイテム)");

			kind = 4;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// JSON取得処理
			getData();
		}
	};

	// 「稲」ボタン押下
	View.OnClickListener tabPointsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// タイトルの変更
			((TextView) findViewById(R.id.titleTextView)).setText("ランキング(稲)");

			kind = 5;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// JSON取得処理
			getData();
		}
	};

	// 「周辺の制覇」ボタン押下
	View.OnClickListener tabAroundVillagesListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// タイトルの変更
			((TextView) findViewById(R.id.titleTextView)).setText("ランキング(制圧数)");

			kind = 6;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// JSON取得処理
			getData();
		}
	};

	// 「満足度」ボタン押下
	View.OnClickListener tabSatisfactionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// タイトルの変更
			((TextView) findViewById(R.id.titleTextView)).setText("ランキング(満足度)");

			kind = 7;
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);

			// JSON取得処理
			getData();
		}
	};

	// 次へボタン押下
	View.OnClickListener nextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);

			// The page changes before getData runs, because the background task reads page when it
			// builds the request.
			page++;

			// Page 6 is the last page Next can reach; for example pressing it on page 5 moves to 6
			// and disables the button.
			if (page == 6) {
				nextButton.setEnabled(false);
			}
			// Once past page 1, going back is always possible.
			previousButton.setEnabled(true);

			// JSON取得処理
			getData();

			ListView listView = (ListView) findViewById(R.id.listView);
			// This runs right after the fetch is started, before the new data arrives, so it
			// scrolls the list as it is now.
			listView.scrollTo(0, 0);

		}
	};

	// 前へボタン押下
	View.OnClickListener previousListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);

			// Guards against a click reaching this listener on page 1, so page never drops below
			// 1.
			if (page == 1) {
				return;
			}

			page--;

			// Back on the first page, Previous is disabled again; Next is enabled on every step
			// back because the page is now below 6.
			if (page == 1) {
				previousButton.setEnabled(false);
			}

			nextButton.setEnabled(true);

			// JSON取得処理
			getData();

			ListView listView = (ListView) findViewById(R.id.listView);
			listView.scrollTo(0, 0);
		}
	};

	/**
	 * Fills an inflated ad layout from a loaded ad: each text asset is written into its view and
	 * then registered with the ad view, so the SDK can track it and handle taps.
	 */
	private void displayNativeAd(UnifiedNativeAd ad, UnifiedNativeAdView view) {
		// Set its media view.
		view.setMediaView((MediaView) view.findViewById(R.id.mediaView));

		// Set other ad assets.
		TextView headline = (TextView) view.findViewById(R.id.headlineTextView);
		headline.setText(ad.getHeadline());
		view.setHeadlineView(headline);

		TextView body = (TextView) view.findViewById(R.id.bodyTextView);
		body.setText(ad.getBody());
		view.setBodyView(body);

		Button cta = (Button) view.findViewById(R.id.button);
		cta.setText(ad.getCallToAction());
		view.setCallToActionView(cta);

		// Called last, once every asset view is registered, so the ad view knows all of its parts
		// when the ad is attached.
		view.setNativeAd(ad);
	}

}
