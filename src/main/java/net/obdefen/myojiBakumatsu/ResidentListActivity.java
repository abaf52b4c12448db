/*
 * Shows the player's village households as a paged list of 100 rows per page, read once from the
 * user database into itemList when the screen is created. A single adapter maps each visible row
 * to an absolute index through the shared page counter. The next and previous listeners change
 * that counter, then ask the adapter to redraw and update the title. Tapping a household opens an
 * eleven-item menu that starts an activity in this package, opens a web page, shows the
 * household's arrival history in a dialog, or launches a separately installed app. When that app
 * is not installed, a confirm dialog offers to open its store page.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

// ----------------------------------------------------------------------------
// メソッド
//
// onCreate                             アクティビティ生成時
// onStart                              アクティビティ開始時
// onStop                               アクティビティ停止時
// ----------------------------------------------------------------------------
/**
 * 一覧
 */
public class ResidentListActivity extends TemplateGameMainActivity {
	// DBヘルパー
	MyojiBakumatsuData myojiBakumatsuData;
	/**
	 * Both helpers come from getInstance. The data helper is asked for a number for each row's
	 * surname, and the user helper supplies the household list, each household's history records
	 * and the total population.
	 */
	MyojiBakumatsuUserData myojiBakumatsuUserData;

	// DB
	SQLiteDatabase myojiBakumatsuDataDb;
	/**
	 * Readable database handles opened from the two helpers in onCreate.
	 */
	SQLiteDatabase myojiBakumatsuUserDataDb;

	// リスト
	List itemList;
	/**
	 * itemList holds one Map per household, read through the keys myoji, own_flg and population.
	 * page is 1-based and shared by the adapter and both paging listeners, so page p covers
	 * indices (p - 1) * 100 through p * 100 - 1 of itemList.
	 */
	int page = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById below, because before setContentView
		// those lookups have no views to search and return null.
		setContentView(R.layout.resident_list);

		// DB準備
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		// 村人DB
		itemList = myojiBakumatsuUserData.getResident();

		// 次のページボタン制御
		Button nextButton = (Button) findViewById(R.id.nextButton);
		// More than 100 households means a second page exists. With exactly 100, the single page
		// is full and the next button starts disabled.
		if (itemList.size() <= 100) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}

		// 性別取得用
		final SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		// リスト表示
		ListView listView = (ListView) findViewById(R.id.listView);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Copied into a final local so the anonymous adapter can capture it.
		final LayoutInflater layoutInflater = inflater;
		// The adapter holds no page of its own, and every index it uses adds (page - 1) * 100 to
		// the row position. After page changes, notifyDataSetChanged alone is enough to make it
		// show the new slice of itemList.
		BaseAdapter baseAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// 表示情報
				view = layoutInflater.inflate(R.layout.resident_list_list, null);

				// A new row is inflated on every call and the recycled view passed in is ignored.
				// Because of this, the rare badge always starts from the visibility the row layout
				// defines.
				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				TextView textView = (TextView) view.findViewById(R.id.nameTextView);
				TextView textViewDesc = (TextView) view.findViewById(R.id.descriptionTextView);
				ImageView imageViewRare = (ImageView) view.findViewById(R.id.rareImageView);

				// Example: on page 3, row position 7 reads itemList index 7 + 2 * 100 = 207.
				Map map = (Map) itemList.get(position + ((page - 1) * 100));

				// A non-numeric own_flg or population, a missing key or a failed asset read throws
				// inside this block. The empty catch below then returns the row with whatever
				// fields were already filled.
				try {
					// アイテム画像制御
					int ownFlg = Integer.parseInt(map.get("own_flg").toString());
					// An own_flg of 1 shows a person icon chosen by the saved sex preference. "0"
					// gives the man icon; any other value, including the empty default when the
					// key is unset, gives the woman icon.
					if (ownFlg == 1) {
						if (prefs.getString("sex", "").equals("0")) {
							// 男性
							imageView.setImageResource(R.drawable.man50);
						} else {
							// 女性
							imageView.setImageResource(R.drawable.woman50);
						}
					} else {
						// Any other own_flg gets a bitmap decoded from a bundled asset, and the
						// stream is closed once decoding returns.
						InputStream is = getResources().getAssets().open("item/4/" + "300.png");
						Bitmap bmp = BitmapFactory.decodeStream(is);
						imageView.setImageBitmap(new SoftReference<Bitmap>(bmp).get());
						is.close();
					}

					// 名前
					textView.setText(new StringBuilder().append(map.get("myoji").toString()).append("家").toString());

					// 説明
					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					// getNumberInstance groups digits by the device locale; for example,
					// population "12345" becomes "12,345" in an English locale before 人 is
					// appended.
					String data = numberFormat.format(Integer.parseInt(map.get("population").toString()));
					textViewDesc.setText(new StringBuilder().append(data).append("人").toString());

					// レア
					int no = myojiBakumatsuData.getMyojiByKanji(map.get("myoji").toString());
					// The badge depends on the number the data helper returns for the surname. 0
					// or above 5000 shows item320, 1 through 999 shows item317, and 1000 through
					// 5000 matches neither branch, so only the layout's default shows. Example:
					// 4200 gets no badge set here.
					if (no == 0 || no > 5000) {
						imageViewRare.setImageResource(R.drawable.item320);
						imageViewRare.setVisibility(View.VISIBLE);
					} else if (no < 1000) {
						imageViewRare.setImageResource(R.drawable.item317);
						imageViewRare.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}

				return view;
			}

			@Override
			public long getItemId(int position) {
				// Ids are absolute indices into itemList; for example, page 2 position 5 gives
				// 105.
				return position + ((page - 1) * 100);
			}

			@Override
			public Object getItem(int position) {
				return itemList.get(position + ((page - 1) * 100));
			}

			@Override
			public int getCount() {
				// On the last, partly filled page the count is the remainder. Example: 250
				// households on page 3 gives 250 / 100 = 2, which equals 3 - 1, so 50 rows.
				// Earlier pages, and a size that is an exact multiple of 100 such as 200 on page 2
				// (200 / 100 = 2, not 1), give 100. An empty list on page 1 gives 0 % 100 = 0.
				if (itemList.size() / 100 == page - 1) {
					return itemList.size() % 100;
				}
				return 100;
			}
		};
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Resolves the tapped row to its absolute index the same way the adapter does, so
				// the menu acts on the household actually shown. Example: page 2 row 0 gives index
				// 100.
				final int no = position + ((page - 1) * 100);
				final Map map = (Map) itemList.get(no);

				// 選択時表示メニュー選択肢
				final CharSequence strNameList[] = {
						"家の由来は？",
						"家の幕末のご先祖様は？",
						"家の戦国時代を振り返る",
						"家の弥生時代を振り返る",
						"御守を作る",
						"家の有名人は？",
						"家系図を作る",
						"家と相性の良い座席を診断",
						"気になるあの家との相性",
						"家の運勢は？",
						"家の構成"
				};

				// 選択時表示
				AlertDialog.Builder alertDialogBuilderChoices = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
				// The order of strNameList fixes the which values 0 to 10 handled below, so
				// reordering the array changes which action each entry runs.
				alertDialogBuilderChoices.setTitle(new StringBuilder().append(map.get("myoji").toString()).append("家").toString())
						.setItems(strNameList, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The branches that launch another app first call
								// getApplicationInfo, which throws NameNotFoundException when the
								// package is absent. That throw jumps to the catch before any
								// intent is started, and the catch shows the matching store
								// prompt.
								if (which == 0) {
									// 家の由来は？

							        String strMyojiKanji = map.get("myoji").toString();

							        PackageManager packageManager  = getPackageManager();
							        try {
							        	packageManager.getApplicationInfo("net.obdefen.myojiAndroid", 0);
							            Intent intent = new Intent();
										// NEW_TASK together with MULTIPLE_TASK starts the other
										// app in a new task each time, instead of on this
										// activity's back stack.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							            // A non-empty surname targets a named activity explicitly
							            // and passes the surname and a false eval flag as extras.
							            // A null or empty surname falls back to the package's
							            // launch intent instead.
							            if (strMyojiKanji != null && strMyojiKanji.length() != 0) {
							            	// アプリ起動に必要な情報
											intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
											intent.putExtra("myojiKanji", strMyojiKanji);
											intent.putExtra("eval", false);
							            } else {
							    			intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
							            }

							            // アプリ(マイ字・由来辞典)の起動
										startActivity(intent);

							        } catch (PackageManager.NameNotFoundException e) {
										confirmMarketMyojiAndroid();
							        }
								} else if (which == 1) {
									// 家の幕末のご先祖様は？

									Uri uri = Uri.parse("http://surname-site.example/familyTree/applicationManage/");
									// Opens a fixed web page with whichever app handles
									// ACTION_VIEW for that URI. No installation check is made
									// here.
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
									
								} else if (which == 2) {
									// 家の戦国時代を振り返る

							        try {
								        PackageManager packageManager  = getPackageManager();
								        packageManager.getApplicationInfo("net.obdefen.myojiSengoku", 0);
										// getLaunchIntentForPackage returns the package's main
										// entry intent, and the new-task flags are set on that
										// intent before starting it.
										Intent intent = packageManager.getLaunchIntentForPackage("net.obdefen.myojiSengoku");

										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							            startActivity(intent);
							        } catch (PackageManager.NameNotFoundException e) {
										confirmMarketMyojiSengoku();
							        }
								} else if (which == 3) {
									// 家の弥生時代を振り返る

							        try {
								        PackageManager packageManager  = getPackageManager();
								        packageManager.getApplicationInfo("net.myojiyurai.myojiYayoi", 0);
										// Same check, launch-intent and flag pattern as the
										// previous branch, for a different package.
										Intent intent = packageManager.getLaunchIntentForPackage("net.myojiyurai.myojiYayoi");

										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							            startActivity(intent);
							        } catch (PackageManager.NameNotFoundException e) {
										confirmMarketMyojiYayoi();
							        }
								} else if (which == 4) {
									// 御守を作る

									final String myoji = map.get("myoji").toString();

									// A second menu picks one of three activities in this package,
									// and each receives the surname as the myojiKanji extra. The
									// surname is held in a final local so the inner listener can
									// read it.
									try {
										// 御守説明メニュー選択肢
										final CharSequence strNameList[] = {
												"幕末志士御守",
												"名字御守",
												"家紋御守"
										};

										AlertDialog.Builder alertDialogBuilderChoose = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
										alertDialogBuilderChoose.setTitle("御守")
												.setItems(strNameList, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// This which is the inner dialog's own index and
														// shadows the outer one; 0, 1 and 2 follow the three
														// labels in order.
														if (which == 0) {
															Intent intent = new Intent(ResidentListActivity.this, SengokuOmamoriActivity.class);
															intent.putExtra("myojiKanji", myoji);
															startActivity(intent);
														} else if (which == 1) {
															Intent intent = new Intent(ResidentListActivity.this, MyojiOmamoriActivity.class);
															intent.putExtra("myojiKanji", myoji);
															startActivity(intent);
														} else if (which == 2) {
															Intent intent = new Intent(ResidentListActivity.this, KamonOmamoriActivity.class);
															intent.putExtra("myojiKanji", myoji);
															startActivity(intent);
														}
													}
												})
												.setCancelable(true);

										//アラートダイヤログ作成
										AlertDialog alertDialogChoose = alertDialogBuilderChoose.create();

										//アラートダイヤログ表示
										alertDialogChoose.show();
									} catch (Exception e) {
									}
								} else if (which == 5) {
									// 家の有名人は？

									try {
										// Branches 5 to 9 name an activity class inside the other
										// package directly, rather than asking for its launch
										// intent.
										PackageManager packageManager  = getPackageManager();
										packageManager.getApplicationInfo("net.obdefen.myojiCelebrity", 0);
										Intent intent = new Intent();
										intent.setClassName("net.obdefen.myojiCelebrity", "net.obdefen.myojiCelebrity.TopActivity");
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
										startActivity(intent);
									} catch (PackageManager.NameNotFoundException e) {
										confirmMarketMyojiCelebrity();
									}
								} else if (which == 6) {
									// 家系図を作る

							        try {
								        PackageManager pm  = getPackageManager();
								        pm.getApplicationInfo("net.obdefen.myojiFamilyTree", 0);
										Intent i = new Intent();
										i.setClassName("net.obdefen.myojiFamilyTree", "net.obdefen.myojiFamilyTree.TopActivity");
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							            startActivity(i);
							        } catch (PackageManager.NameNotFoundException e) {
										confirmMarketMyojiFamilyTree();
							        }
								} else if (which == 7) {
									// 家と相性の良い座席を診断

							        try {
								        PackageManager pm  = getPackageManager();
								        pm.getApplicationInfo("net.obdefen.myojiSeat", 0);
										Intent i = new Intent();
										i.setClassName("net.obdefen.myojiSeat", "net.obdefen.myojiSeat.TopActivity");
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							            startActivity(i);
							        } catch (PackageManager.NameNotFoundException e) {
										confirmMarketMyojiSeat();
							        }
								} else if (which == 8) {
									// 気になるあの家との相性

							        try {
								        PackageManager pm  = getPackageManager();
								        pm.getApplicationInfo("net.obdefen.myojiChemistry", 0);
										Intent i = new Intent();
										i.setClassName("net.obdefen.myojiChemistry", "net.obdefen.myojiChemistry.TopActivity");
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							            startActivity(i);
							        } catch (PackageManager.NameNotFoundException e) {
										confirmMarketMyojiChemistry();
							        }
								} else if (which == 9) {
									// 家の運勢は？

							        try {
								        PackageManager pm  = getPackageManager();
								        pm.getApplicationInfo("net.obdefen.myojiOmikuji", 0);
										Intent i = new Intent();
										// Unlike branches 5 to 8, this one targets an activity
										// class other than TopActivity in its package.
										i.setClassName("net.obdefen.myojiOmikuji", "net.obdefen.myojiOmikuji.MyojiOmikujiActivity");
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							            startActivity(i);
							        } catch (PackageManager.NameNotFoundException e) {
										confirmMarketMyojiOmikuji();
							        }
								} else if (which == 10) {
									// 家の構成
									
									final List list = myojiBakumatsuUserData.getResident(map.get("myoji").toString());

									// 家名をタイトルとして、構成メンバ表示
									final Dialog residentDialog = new Dialog(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));

									 // The layout set here must contain the listView and okButton
									 // ids looked up below, or those lookups return null.
									 residentDialog.setContentView(R.layout.ine_history_dialog);
									 // The title is the tapped household's surname followed by the
									 // fixed suffix.
									 residentDialog.setTitle(map.get("myoji").toString() + "家の構成");

									// 家の構成カスタムリスト
									ListView listView = (ListView)residentDialog.findViewById(R.id.listView);
									LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
									final LayoutInflater layoutInflater = inflater;
									// Unlike the main list, this adapter is not paged: positions
									// map straight to indices in the history list the user helper
									// returned for this surname.
									BaseAdapter baseAdapter = new BaseAdapter() {
										@Override
										public View getView(int position, View view, ViewGroup parent) {
											// 表示情報
											view = layoutInflater.inflate(R.layout.village_history_list, null);

											TextView textView = (TextView)view.findViewById(R.id.nameTextView);
											TextView textViewDesc = (TextView)view.findViewById(R.id.descriptionTextView);

											// This local map shadows the tapped household's map.
											// It is one history record read through population,
											// comming_kind and comming_date.
											Map map = (Map)list.get(position);

											// 表示テキスト
											if (map.get("comming_kind").equals("1")) {
												textView.setText(new StringBuilder().append(map.get("population").toString()).append("人：ゲームスタート").toString());
											} else if (map.get("comming_kind").equals("2")) {
												textView.setText(new StringBuilder().append(map.get("population").toString()).append("人：結婚").toString());
											} else if (map.get("comming_kind").equals("3")) {
												textView.setText(new StringBuilder().append(map.get("population").toString()).append("人：こども").toString());
											} else if (map.get("comming_kind").equals("4")) {
												textView.setText(new StringBuilder().append(map.get("population").toString()).append("人：隣村から").toString());
											} else if (map.get("comming_kind").equals("5")) {
												textView.setText(new StringBuilder().append(map.get("population").toString()).append("人：戦いで仲間に").toString());
											} else if (map.get("comming_kind").equals("6")) {
												textView.setText(new StringBuilder().append(map.get("population").toString()).append("人：反乱").toString());
											} else if (map.get("comming_kind").equals("7")) {
												textView.setText(new StringBuilder().append(map.get("population").toString()).append("人：戦いに敗れる").toString());
											}

											// 表示日時
									        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
									        // comming_date is parsed as a double and cast to long
									        // milliseconds since the epoch, so a stored "1.5E12"
									        // works as well as a plain integer string. A value of
									        // 0 is treated as no date and shows a dash. Other
									        // values are formatted in the device's default time
									        // zone.
									        long milliSecond = (long) Double.parseDouble(map.get("comming_date").toString());
									        Date date = new Date(milliSecond);

									        if (milliSecond == 0L) {
									        	textViewDesc.setText("日付:―");
									        } else {
									        	textViewDesc.setText("日付:" + dateFormat.format(date));
									        }

											return view;
										}
										@Override
										public long getItemId(int position) {
											return position;
										}
										@Override
										public Object getItem(int position) {
											return list.get(position);
										}
										@Override
										public int getCount() {
											return list.size();
										}
									};
									listView.setAdapter(baseAdapter);

									// OKボタン押下時
									View okButton = residentDialog.findViewById(R.id.okButton);
									// In the shown code, only this OK button resets the isEvent
									// field inherited from the parent activity.
									okButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											residentDialog.dismiss();
											isEvent = false;
										}
									});

									residentDialog.show();
								}
							}
						})
						.setCancelable(true);

				//アラートダイヤログ作成
				AlertDialog alertDialog = alertDialogBuilderChoices.create();

				//アラートダイヤログ表示
				alertDialog.show();
			}
		});

		// The adapter reads page only when the list lays out, which happens after onCreate
		// returns, so this is the value the first draw uses.
		page = 1;

		//選択説明
		TextView textView = (TextView) findViewById(R.id.titleTextView);
		// Both paging listeners rewrite the title in this same format, with the current page
		// number.
		textView.setText("村人一覧(P." + page + ") ※家をタップしてみて");

		// 人口表示
		int population = myojiBakumatsuUserData.getPopulation();
		TextView populationTextView = (TextView) findViewById(R.id.populationTextView);
		// Shows the total from getPopulation next to the number of distinct households, which is
		// the size of itemList.
		populationTextView.setText(new StringBuilder().append("人口:").append(population).append("人 ").append("家の種類:").append(itemList.size()).toString());

		// 次ページボタン
		Button nextButton2 = (Button) findViewById(R.id.nextButton);
		// nextListener and previousListener are instance fields initialized when the object is
		// constructed, so they already exist when onCreate runs.
		nextButton2.setOnClickListener(nextListener);

		// 前ページボタン
		Button previousButton = (Button) findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousListener);

		// ボトムメニューボタン
		((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

	}
	/**
	 * アプリ開始時リスナー
	 */
	@Override
	public void onStart() {
		// onStart and onStop add nothing beyond the parent class's handling.
		super.onStart();
	}
	/**
	 * アプリ停止時リスナー
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	// リスナー(次ページ)
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 次ページボタン
			Button nextButton = (Button) findViewById(R.id.nextButton);
			// 前ページボタン
			Button previousButton = (Button) findViewById(R.id.previousButton);

			// The page is advanced first and then checked, so the button turns off once page * 100
			// covers the whole list. Example: with 250 households, page 2 gives 250 <= 200, which
			// is false, so the button stays on; page 3 gives 250 <= 300, so it turns off.
			page++;

			// 次ページチェック
			if (itemList.size() <= (page * 100)) {
				nextButton.setEnabled(false);
			}
			// 前ページチェック
			previousButton.setEnabled(true);

			// notifyDataSetChanged makes the list query getCount and getView again, and these now
			// read the new page. scrollTo(0, 0) resets the list view's own scroll offset.
			ListView listView = (ListView) findViewById(R.id.listView);
			BaseAdapter baseAdapter = (BaseAdapter) listView.getAdapter();
			baseAdapter.notifyDataSetChanged();
			listView.scrollTo(0, 0);

			//選択説明
			TextView textView = (TextView) findViewById(R.id.titleTextView);
			textView.setText("村人一覧(P." + page + ") ※家をタップしてみて");
		}
	};

	// リスナー(前ページ)
	View.OnClickListener previousListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 次ページボタン
			Button nextButton = (Button) findViewById(R.id.nextButton);
			// 前ページボタン
			Button previousButton = (Button) findViewById(R.id.previousButton);

			// 前ページチェック
			if (page == 1) {
				// This return keeps page at 1 or more, whatever state the button is in.
				return;
			}
			// Stepping back to page 1 disables the previous button. Any step back re-enables next,
			// because a later page then exists.
			page--;

			// 前ページ制御
			if (page == 1) {
				previousButton.setEnabled(false);
			}
			// 次ページ
			nextButton.setEnabled(true);

			// Same redraw, scroll reset and title update as the next listener, for the lower page.
			ListView listView = (ListView) findViewById(R.id.listView);
			BaseAdapter baseAdapter = (BaseAdapter) listView.getAdapter();
			baseAdapter.notifyDataSetChanged();
			listView.scrollTo(0, 0);

			//選択説明
			TextView textView = (TextView) findViewById(R.id.titleTextView);
			textView.setText("村人一覧(P." + page + ") ※家をタップしてみて");
		}
	};

	// マイ字・由来辞典未インストール
	private void confirmMarketMyojiAndroid() {
		// 選択時表示
		AlertDialog.Builder alertDialogBuilderChoices = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
		// Shown from the catch of menu branch 0. Yes opens the app's store page through a market:
		// URI with ACTION_VIEW. No has a null listener, so that button only closes the dialog.
		alertDialogBuilderChoices.setTitle(R.string.myoji_android_not_installed)
				.setMessage(R.string.myoji_android_confirm_goto_market)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
				            // マーケットのマイ字・由来辞典ページ表示
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				)
				.setNegativeButton(R.string.no, null);
		// アラートダイヤログ作成
		AlertDialog alertDialog = alertDialogBuilderChoices.create();
		// アラートダイヤログ表示
		alertDialog.show();
	}
	// マイ字・戦国未インストール
	private void confirmMarketMyojiSengoku() {
		// 選択時表示
		AlertDialog.Builder alertDialogBuilderChoices = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
		// Shown from the catch of menu branch 2, with this package's title, message and store id.
		alertDialogBuilderChoices.setTitle(R.string.myoji_sengoku_not_installed)
				.setMessage(R.string.myoji_sengoku_confirm_goto_market)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
				            // マーケットのアプリページ表示
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSengoku");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				)
				.setNegativeButton(R.string.no, null);
		// アラートダイヤログ作成
		AlertDialog alertDialog = alertDialogBuilderChoices.create();
		// アラートダイヤログ表示
		alertDialog.show();
	}
	// マイ字・弥生未インストール
	private void confirmMarketMyojiYayoi() {
		// 選択時表示
		AlertDialog.Builder alertDialogBuilderChoices = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
		// Shown from the catch of menu branch 3. The store id matches the package name checked in
		// that branch.
		alertDialogBuilderChoices.setTitle(R.string.myoji_yayoi_not_installed)
				.setMessage(R.string.myoji_yayoi_confirm_goto_market)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
				            // マーケットのアプリページ表示
							Uri uri = Uri.parse("market://details?id=net.myojiyurai.myojiYayoi");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				)
				.setNegativeButton(R.string.no, null);
		// アラートダイヤログ作成
		AlertDialog alertDialog = alertDialogBuilderChoices.create();
		// アラートダイヤログ表示
		alertDialog.show();
	}
	// マイ字・運勢未インストール
	private void confirmMarketMyojiOmikuji() {
		// 選択時表示
		AlertDialog.Builder alertDialogBuilderChoices = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
		// Shown from the catch of menu branch 9, the only branch whose explicit target is not
		// TopActivity.
		alertDialogBuilderChoices.setTitle(R.string.myoji_omikuji_not_installed)
				.setMessage(R.string.myoji_omikuji_confirm_goto_market)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
				            // マーケットのアプリページ表示
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiOmikuji");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				)
				.setNegativeButton(R.string.no, null);
		// アラートダイヤログ作成
		AlertDialog alertDialog = alertDialogBuilderChoices.create();
		// アラートダイヤログ表示
		alertDialog.show();
	}
	// マイ字・相性未インストール
	private void confirmMarketMyojiChemistry() {
		// 選択時表示
		AlertDialog.Builder alertDialogBuilderChoices = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
		// Shown from the catch of menu branch 8, with this package's strings and store id.
		alertDialogBuilderChoices.setTitle(R.string.myoji_chemistry_not_installed)
				.setMessage(R.string.myoji_chemistry_confirm_goto_market)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
				            // マーケットのアプリページ表示
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				)
				.setNegativeButton(R.string.no, null);
		// アラートダイヤログ作成
		AlertDialog alertDialog = alertDialogBuilderChoices.create();
		// アラートダイヤログ表示
		alertDialog.show();
	}
	// マイ字・着席未インストール
	private void confirmMarketMyojiSeat() {
		// 選択時表示
		AlertDialog.Builder alertDialogBuilderChoices = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
		// Shown from the catch of menu branch 7, with this package's strings and store id.
		alertDialogBuilderChoices.setTitle(R.string.myoji_seat_not_installed)
				.setMessage(R.string.myoji_seat_confirm_goto_market)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
				            // マーケットのアプリページ表示
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSeat");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				)
				.setNegativeButton(R.string.no, null);
		// アラートダイヤログ作成
		AlertDialog alertDialog = alertDialogBuilderChoices.create();
		// アラートダイヤログ表示
		alertDialog.show();
	}
	// マイ字・家系図未インストール
	private void confirmMarketMyojiFamilyTree() {
		// 選択時表示
		AlertDialog.Builder alertDialogBuilderChoices = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
		// Shown from the catch of menu branch 6, with this package's strings and store id.
		alertDialogBuilderChoices.setTitle(R.string.myoji_family_tree_not_installed)
				.setMessage(R.string.myoji_family_tree_confirm_goto_market)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
				            // マーケットのアプリページ表示
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFamilyTree");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				)
				.setNegativeButton(R.string.no, null);
		// アラートダイヤログ作成
		AlertDialog alertDialog = alertDialogBuilderChoices.create();
		// アラートダイヤログ表示
		alertDialog.show();
	}
	// マイ字・有名人未インストール
	private void confirmMarketMyojiCelebrity() {
		// 選択時表示
		AlertDialog.Builder alertDialogBuilderChoices = new AlertDialog.Builder(new ContextThemeWrapper(ResidentListActivity.this, R.style.MyDialogTheme));
		// Shown from the catch of menu branch 5, with this package's strings and store id.
		alertDialogBuilderChoices.setTitle(R.string.myoji_celebrity_not_installed)
				.setMessage(R.string.myoji_celebrity_confirm_goto_market)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
				            // マーケットのアプリページ表示
							Uri uri = Uri.parse("market://details?id=net.obdefen.myojiCelebrity");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				)
				.setNegativeButton(R.string.no, null);
		// アラートダイヤログ作成
		AlertDialog alertDialog = alertDialogBuilderChoices.create();
		// アラートダイヤログ表示
		alertDialog.show();
	}
}
