/*
 * Runs the village shop screen, which lists purchasable items from the game data database and
 * checks them against the player's stored rice balance and the user database. The onCreate method
 * loads the item list, binds it to a list view through an inline adapter, and registers one click
 * handler that runs each purchase rule in turn. The rules are merchant presence, a required
 * building, and affordability. The handler then picks a single-purchase confirmation, a building
 * handoff to VillageActivity, a random-reward item or a quantity dialog. Successful purchases
 * update the balance through IneCrypt, write point and usage records, play a coin sound, and
 * redraw the list.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.string.StringUtil;

public class ItemVillageActivity extends TemplateGameMainActivity {
	// DB
	MyojiBakumatsuData myojiBakumatsuData;
	/**
	 * Handles to the read-only game data database and the user database; both helpers come from
	 * getInstance singletons built from the app assets, and the user helper also answers ownership
	 * queries and records purchases.
	 */
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;

	// ItemList
	List itemList;

	/** 武器ボタンのリスナー(リストの先頭へ移動) */
	OnClickListener armsListener = new OnClickListener() {
		// Scrolls the list back to its first row.
		public void onClick(View v) {
			ListView listView = (ListView) findViewById(R.id.listView);
			listView.setSelection(0);
		}
	};

	/** 建物ボタンのリスナー */
	OnClickListener buildingListener = new OnClickListener() {
		public void onClick(View v) {
			ListView listView = (ListView) findViewById(R.id.listView);
			// Jumps to a fixed row index; it is hard-coded, so adding or reordering rows returned
			// by getVillageItem moves where this button lands.
			listView.setSelection(156);
		}
	};

	/** その他アイテムボタンのリスナー */
	OnClickListener otherItemListener = new OnClickListener() {
		public void onClick(View v) {
			ListView listView = (ListView) findViewById(R.id.listView);
			// Same fixed-index jump as the building button, so it is equally tied to the current
			// row order.
			listView.setSelection(369);
		}
	};

	/** SE用のMediaPlayer */
	MediaPlayer shortSound;

	/**
	 * 画面生成時の処理
	 */
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, and itemList must be loaded
		// before the adapter is attached, because getCount reads its size.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_village);

		// DB
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources()
				.getAssets());
		// After this step itemList holds one Map per shop row. The click handler later casts each
		// row to HashMap, so getVillageItem must keep returning HashMap entries.
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,
				getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		// Effect音設定
		shortSound = MediaPlayer.create(this, R.raw.coins);

		// アイテムリスト取得
		itemList = myojiBakumatsuData.getVillageItem();

		// 共有設定ロード
		final SharedPreferences settings = getSharedPreferences(getText(
				R.string.prefs_name).toString(), 0);
		// The editor is committed only after a quantity purchase; the balance itself is stored
		// through IneCrypt, not through this editor.
		final SharedPreferences.Editor editor = settings.edit();

		// 持ってる稲を表示
		TextView ineTextView = (TextView) findViewById(R.id.ineTextView);
		// The label always shows the balance read through IneCrypt, and each purchase path
		// re-reads it after writing so the label matches storage.
		ineTextView.setText(IneCrypt.getInePoints(this) + "稲");

		// The "seller" preference decides both this title change and, in the click handler,
		// whether merchant-only items can be bought; it defaults to false when unset.
		if (settings.getBoolean("seller", false)) {
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText("村アイテム購入(商人が村にいます)");
		}

		// ItemList作成
		ListView listView = (ListView) findViewById(R.id.listView);
		// Kept final so the anonymous adapter can inflate row layouts with it.
		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Anonymous adapter over itemList, where each position maps straight to one row Map and
		// getView rebuilds the row on every call.
		listView.setAdapter(new BaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so a new item_list view is inflated only when the list has
				// none to reuse.
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.item_list,
							null);
				}
				ImageView itemImageView = (ImageView) convertView
						.findViewById(R.id.itemImageView);
				TextView nameTextView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView) convertView
						.findViewById(R.id.descriptionTextView);
				ImageView ownImageView = (ImageView) convertView
						.findViewById(R.id.ownImageView);

				// The mark is reset on every bind; without this, a recycled row could keep the
				// owned mark of the item it showed before.
				ownImageView.setVisibility(View.INVISIBLE);

				// アイテム名と値段をセット
				Map item = (Map) itemList.get(position);
				// Builds the row label from the name, a full-width space and the price formatted
				// with the default locale's grouping, e.g. price "12000" becomes "12,000稲" where
				// the locale groups with commas.
				nameTextView.setText(item.get("item_name").toString()
						+ "　"
						+ NumberFormat.getNumberInstance().format(
								Integer.parseInt(item.get("item_price")
										.toString())) + "稲");
				descriptionTextView.setText(item.get("item_text").toString());

				// 画像ファイルを読み込む
				try {
					String path = "";
					// Picks the asset folder from item_kind. Kind 1 maps to item/1/, kinds 2 and 3
					// share item/2/, and kind 4 maps to item/4/ while kind 5 maps to item/5/. Any
					// other kind leaves the path empty, so the image is looked up at the asset
					// root.
					if (item.get("item_kind").toString().equals("1")) {
						path = "item/1/";
					} else if (item.get("item_kind").toString().equals("2")
							|| item.get("item_kind").toString().equals("3")) {
						path = "item/2/";
					} else if (item.get("item_kind").toString().equals("4")) {
						path = "item/4/";
					} else if (item.get("item_kind").toString().equals("5")) {
						path = "item/5/";
					}

					// A missing asset or a decode failure is caught below, so the row still gets
					// its text and owned mark even without an image.
					InputStream itemImage = getResources().getAssets().open(
							path + item.get("item_image").toString());
					Bitmap bm = BitmapFactory.decodeStream(itemImage);

					SoftReference softBm = new SoftReference(bm);
					itemImageView.setImageBitmap((Bitmap) softBm.get());

					itemImage.close();

				} catch (Exception e) {
				}

				// Parsed once here for the ownership lookups that follow.
				int itemId = Integer
						.parseInt(item.get("item_id").toString());

				// 持っているアイテム、建物のチェックマーク
				if (item.get("item_kind").toString().equals("2")
						|| item.get("item_kind").toString().equals("3")
						|| item.get("item_kind").toString().equals("5")) {
					// 所持しているアイテムはチェックマーク表示
					if (myojiBakumatsuUserData
							.isOwnedItem(itemId)) {
						ownImageView.setVisibility(View.VISIBLE);
					}
				} else if (item.get("item_kind").toString().equals("4")) {
					// 建てている建物はマーク表示
					if (myojiBakumatsuUserData
							.isOwnedBuilding(itemId)) {
						ownImageView.setVisibility(View.VISIBLE);
					}
				}

				return convertView;
			}

			public Object getItem(int position) {
				return itemList.get(position);
			}

			public int getCount() {
				return itemList.size();
			}

			// Row ids are just positions, since getView and the click handler both index itemList
			// by position.
			public long getItemId(int position) {
				return position;
			}
		});

		// OnItemClickListener登録
		listView.setOnItemClickListener(new OnItemClickListener() {
			// Applies purchase rules in a fixed order: merchant, then required building, then
			// price. Each failing rule shows its dialog and returns before any later rule or
			// dialog runs.
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 持ってる稲を取得
				final int inePoints = IneCrypt.getInePoints(ItemVillageActivity.this);

				// アイテムなどの購入処理
				final HashMap item = (HashMap) itemList.get(position);

				// Set only when the merchant is absent and the item is merchant-only
				// ("item_seller" equal to "1"); when the "seller" preference is true this check is
				// skipped.
				boolean sellerFlag = false;

				// 商人不在なら購入できない
				if (!settings.getBoolean("seller", false)) {
					if (item.get("item_seller").toString().equals("1")) {
						new AlertDialog.Builder(new ContextThemeWrapper(
								ItemVillageActivity.this,
								R.style.MyDialogTheme)).setTitle(
								item.get("item_name").toString()).setMessage(
								"今は商人が村に居ないため購入できません。時々商人が来ているかどうか確認しましょう。")
								.setNegativeButton("OK", null).show()
								.setCanceledOnTouchOutside(false);

						sellerFlag = true;
					}
				}
				if (sellerFlag) {
					return;
				}

				// 必要アイテムを持っていなければ購入できない
				boolean needItemFlag = false;

				// An item_need of 0 means no prerequisite. Any other value is looked up as an item
				// id in the data database.
				if (Integer.parseInt(item.get("item_need").toString()) != 0) {
					// 必要アイテムのMapを取得
					Map needItemMap = myojiBakumatsuData
							.getItem(Integer.parseInt(item.get("item_need")
									.toString()));
					List list = myojiBakumatsuUserData
							.getBuilding();

					boolean ownFlag = false;

					// Scans only the user's buildings, so the prerequisite counts as met only if
					// its id appears among buildings. The loop does not stop at the first match,
					// but the result is the same.
					for (int i = 0; i < list.size(); i++) {
						if (Integer.parseInt(((Map) list.get(i)).get(
								"item_id").toString()) == Integer
								.parseInt(needItemMap.get("item_id")
										.toString())) {
							ownFlag = true;
						}
					}

					if (!ownFlag) {
						needItemFlag = true;
						new AlertDialog.Builder(new ContextThemeWrapper(
								ItemVillageActivity.this,
								R.style.MyDialogTheme)).setTitle(
								item.get("item_name").toString()).setMessage(
								"このアイテムを手に入れるには"
										+ needItemMap.get("item_name")
												.toString() + "が必要です")
								.setNegativeButton("OK", null).show()
								.setCanceledOnTouchOutside(false);
					}
				}

				if (needItemFlag) {
					return;
				}

				// 持ってる稲より値段が高ければ購入できない
				if (Integer.parseInt(item.get("item_price").toString()) > inePoints) {
					// Compares the unit price with the balance read when the row was clicked, e.g.
					// price 500 against 300 rice stops here. Quantity items also pass through this
					// check, so at least one unit must be affordable.
					new AlertDialog.Builder(new ContextThemeWrapper(
							ItemVillageActivity.this, R.style.MyDialogTheme))
							.setTitle(item.get("item_name").toString())
							.setMessage("稲が足りません")
							.setNegativeButton("OK", null)
							.setNeutralButton("稲チャージする",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The charge option opens ChargeActivity and closes
											// this screen, so the shop is rebuilt from scratch
											// when the player returns.
											Intent i = new Intent(
													ItemVillageActivity.this,
													ChargeActivity.class);
											startActivity(i);
											finish();
											isEvent = false;

										}
									}).show().setCanceledOnTouchOutside(false);
					return;
				}

				// 建物などは1つだけ買える
				// 購入、キャンセルを選択させる

				if (item.get("item_kind").toString().equals("4")
						|| item.get("item_effect").toString().equals("37")
						|| item.get("item_effect").toString().equals("42")
						|| item.get("item_effect").toString().equals("43")) {
					// Items of kind 4, and items whose item_effect is 37, 42 or 43, are bought one
					// at a time through a yes/no dialog. Every other item goes to the quantity
					// dialog further down.
					new AlertDialog.Builder(new ContextThemeWrapper(
							ItemVillageActivity.this, R.style.MyDialogTheme))
							.setTitle(item.get("item_name").toString())
							.setMessage(
									NumberFormat.getNumberInstance().format(
											Integer.parseInt(item
													.get("item_price")
													.toString()))
											+ "稲"
											+ "で購入しますか？")
							.setNegativeButton("キャンセル", null)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											// Effect 37 deducts the price, then pays a random
											// reward and records the two changes as separate
											// history rows.
											if (item.get("item_effect")
													.toString().equals("37")) {
												// ランダムな稲増えアイテム
												IneCrypt.setInePoints(ItemVillageActivity.this,
														inePoints
																- Integer
																		.parseInt(item
																				.get("item_price")
																				.toString()));

												TextView ineTextView = (TextView) findViewById(R.id.ineTextView);
												ineTextView
														.setText(IneCrypt.getInePoints(ItemVillageActivity.this)
																+ "稲");

												AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
												int ringerMode = am
														.getRingerMode();

												if (shortSound != null) {
													// 音楽設定がオンなら鳴らす
													if (settings.getString(
															"music", "1")
															.equals("1")) {
														shortSound.start();

														shortSound
																.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
																	public void onCompletion(
																			MediaPlayer player) {

																	}
																});
													}
												}

												// Logs the new balance, the signed change (negative
												// for spending), the code "01" and the item id
												// through the inherited pointRecordsInsert.
												pointRecordsInsert(
														inePoints
																- Integer
																		.parseInt(item
																				.get("item_price")
																				.toString()),
														-Integer.parseInt(item
																.get("item_price")
																.toString()),
														"01",
														Integer.parseInt(item
																.get("item_id")
																.toString()));

												myojiBakumatsuUserData
														.insertIneUseHistory(
																"1",
																item.get(
																		"item_name")
																		.toString(),
																item.get(
																		"item_kind")
																		.toString(),
																item.get(
																		"item_image")
																		.toString(),
																-Integer.parseInt(item
																		.get("item_price")
																		.toString()),
																inePoints
																		- Integer
																				.parseInt(item
																						.get("item_price")
																						.toString()));

												// Math.random() is in [0,1), so 0 to 948.99… plus 51
												// truncates to a whole reward from 51 to 999.
												int randomIneNum = (int) (Math
														.random() * 949 + 51);
												new AlertDialog.Builder(
														new ContextThemeWrapper(
																ItemVillageActivity.this,
																R.style.MyDialogTheme))
														.setTitle(
																item.get(
																		"item_name")
																		.toString())
														.setMessage(
																randomIneNum
																		+ "稲"
																		+ "当たりました！")
														.setNegativeButton(
																"OK", null)
														.show()
														.setCanceledOnTouchOutside(
																false);

												// Rebuilt from the balance captured at click time,
												// e.g. 1000 held, price 300 and reward 120 give 700
												// first and then 820 here. The history rows show
												// -300 at a balance of 700 and +120 at a balance of
												// 820.
												IneCrypt.setInePoints(ItemVillageActivity.this,
														inePoints
																- Integer
																		.parseInt(item
																				.get("item_price")
																				.toString())
																+ randomIneNum);

												ineTextView
														.setText(IneCrypt.getInePoints(ItemVillageActivity.this)
																+ "稲");

												myojiBakumatsuUserData
														.insertIneUseHistory(
																"1",
																item.get(
																		"item_name")
																		.toString(),
																item.get(
																		"item_kind")
																		.toString(),
																item.get(
																		"item_image")
																		.toString(),
																randomIneNum,
																inePoints
																		- Integer
																				.parseInt(item
																						.get("item_price")
																						.toString())
																		+ randomIneNum);

											} else if (!item.get("item_kind")
													.toString().equals("2")
													&& !item.get("item_kind")
															.toString().equals(
																	"3")
													&& !item.get("item_kind")
															.toString().equals(
																	"5")) {

												// 建物は広場で立てる
												Intent i = new Intent(
														ItemVillageActivity.this,
														VillageActivity.class);

												// Anything reaching here that is not kind 2, 3 or 5
												// (kind 4, or effect 42/43 on other kinds) is handed
												// to VillageActivity as the "purchaseBuilding"
												// extra. No rice is deducted and nothing is recorded
												// on this screen for it.
												i.putExtra("purchaseBuilding",
														item);
												startActivity(i);
												finish();
											} else {
												// Kinds 2, 3 and 5 are stored in the user database,
												// then the balance, label, sound, list and records
												// are updated in the same order as the effect-37
												// branch.
												myojiBakumatsuUserData
														.insertItem(item);
												IneCrypt.setInePoints(ItemVillageActivity.this,
														inePoints
																- Integer
																		.parseInt(item
																				.get("item_price")
																				.toString()));

												TextView ineTextView = (TextView) findViewById(R.id.ineTextView);
												ineTextView
														.setText(IneCrypt
																.getInePoints(ItemVillageActivity.this)
																+ "稲");

												AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
												int ringerMode = am
														.getRingerMode();

												if (shortSound != null) {
													// 音楽設定がオンなら鳴らす
													if (settings.getString(
															"music", "1")
															.equals("1")) {
														shortSound.start();

														shortSound
																.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
																	public void onCompletion(
																			MediaPlayer player) {

																	}
																});
													}
												}

												ListView listView = (ListView) findViewById(R.id.listView);
												// Forces every visible row to rebind, so getView
												// re-queries ownership and the new item's mark
												// appears.
												listView.invalidateViews();

												pointRecordsInsert(
														inePoints
																- Integer
																		.parseInt(item
																				.get("item_price")
																				.toString()),
														-Integer.parseInt(item
																.get("item_price")
																.toString()),
														"01",
														Integer.parseInt(item
																.get("item_id")
																.toString()));

												myojiBakumatsuUserData
														.insertIneUseHistory(
																"1",
																item.get(
																		"item_name")
																		.toString(),
																item.get(
																		"item_kind")
																		.toString(),
																item.get(
																		"item_image")
																		.toString(),
																-Integer.parseInt(item
																		.get("item_price")
																		.toString()),
																inePoints
																		- Integer
																				.parseInt(item
																						.get("item_price")
																						.toString()));

												// Effect 38 is still bought normally; it only adds a
												// notice that a festival is held while the plaza is
												// built.
												if (item.get("item_effect")
														.toString().equals("38")) {
													new AlertDialog.Builder(
															new ContextThemeWrapper(
																	ItemVillageActivity.this,
																	R.style.MyDialogTheme))
															.setTitle(
																	item.get(
																			"item_name")
																			.toString())
															.setMessage(
																	"広場を建てていると祭りが開かれます")
															.setNegativeButton(
																	"OK", null)
															.show()
															.setCanceledOnTouchOutside(
																	false);
												}
											}
										}
									}).show().setCanceledOnTouchOutside(false);

				} else {
					// その他のアイテムは個数を選べる
					final Dialog dialog = new Dialog(new ContextThemeWrapper(
							ItemVillageActivity.this, R.style.MyDialogTheme));
					// Quantity purchase dialog built from the item_dialog layout; its OK handler
					// validates the typed count before buying anything.
					dialog.setContentView(R.layout.item_dialog);
					dialog.setTitle(item.get("item_name").toString());
					TextView messageTextView = (TextView) dialog
							.findViewById(R.id.messageTextView);
					messageTextView.setText("1つ"
							+ NumberFormat.getNumberInstance().format(
									Integer.parseInt(item.get("item_price")
											.toString()))
							+ "稲" + "で購入しますか？\n数量を入力してください");

					// キャンセルボタンのClickListener
					View cancelButton = dialog
							.findViewById(R.id.cancelButton);
					cancelButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					// OKボタンのClickListener
					View okButton = dialog
							.findViewById(R.id.okButton);
					okButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							// Read as raw text so the length and digit checks below can run before
							// any parse.
							String numText = ((EditText) dialog
									.findViewById(R.id.numText)).getText()
									.toString();

							// At most five characters are allowed, so a valid count is between 1
							// and 99999. An empty field, non-digits or zero fall through to the
							// final notice.
							if (numText.length() > 5) {
								new AlertDialog.Builder(new ContextThemeWrapper(
										ItemVillageActivity.this,
										R.style.MyDialogTheme)).setTitle("お知らせ")
										.setMessage("数値は5桁以内で入力してください")
										.setNegativeButton("OK", null).show()
										.setCanceledOnTouchOutside(false);

							} else if (StringUtil.isNumber(numText)
									&& numText.length() != 0
									&& Integer.parseInt(numText) >= 1) {
								// The total is compared in long arithmetic because a five-digit
								// count times a large price can exceed the int range, e.g. 99999 ×
								// 50000 is about 5 billion.
								if (Long.parseLong(item.get("item_price")
										.toString())
										* Long.parseLong(numText) > inePoints) {
									new AlertDialog.Builder(
											new ContextThemeWrapper(
													ItemVillageActivity.this,
													R.style.MyDialogTheme))
											.setTitle(
													item.get("item_name")
															.toString())
											.setMessage("稲が足りません")
											.setNegativeButton("OK", null)
											.setNeutralButton(
													"稲チャージする",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent i = new Intent(
																	ItemVillageActivity.this,
																	ChargeActivity.class);
															startActivity(i);
															finish();
															isEvent = false;

														}
													}).show()
											.setCanceledOnTouchOutside(false);

								} else {
									// The user database receives the count together with the item.
									myojiBakumatsuUserData.insertItem(item,
											Integer.parseInt(numText));

									// Example: price 1200 and count 3 cost 3600, so a balance of
									// 5000 becomes 1400.
									IneCrypt.setInePoints(ItemVillageActivity.this,
											inePoints
													- Integer.parseInt(item.get(
															"item_price")
															.toString())
													* Integer.parseInt(numText));
									// Commits the preferences editor created in onCreate; nothing
									// else in the shown code writes through it.
									editor.commit();

									TextView ineTextView = (TextView) findViewById(R.id.ineTextView);
									ineTextView.setText(IneCrypt
											.getInePoints(ItemVillageActivity.this)
											+ "稲");

									AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
									int ringerMode = am.getRingerMode();

									if (shortSound != null) {
										// 音楽設定がオンなら鳴らす
										if (settings.getString("music", "1").equals(
												"1")) {
											shortSound.start();

											shortSound
													.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
														public void onCompletion(
																MediaPlayer player) {

														}
													});
										}
									}

									ListView listView = (ListView) findViewById(R.id.listView);
									listView.invalidateViews();

									pointRecordsInsert(
											inePoints
													- Integer.parseInt(item.get(
															"item_price").toString())
													* Integer.parseInt(numText),
											-Integer.parseInt(item.get("item_price")
													.toString())
													* Integer.parseInt(numText),
											"01",
											Integer.parseInt(item.get("item_id")
													.toString()));

									// The history label appends the count and "個" to the item
									// name, e.g. a name followed by "3個".
									myojiBakumatsuUserData.insertIneUseHistory(
											"1", item
													.get("item_name").toString()
													+ numText + "個",
											item.get("item_kind").toString(), item
													.get("item_image").toString(),
											-Integer.parseInt(item
													.get("item_price").toString())
													* Integer.parseInt(numText),
											inePoints
													- Integer.parseInt(item.get(
															"item_price").toString())
													* Integer.parseInt(numText));
								}

							} else {
								// Covers an empty field, non-numeric text and values below 1.
								new AlertDialog.Builder(new ContextThemeWrapper(
										ItemVillageActivity.this,
										R.style.MyDialogTheme)).setTitle("お知らせ")
										.setMessage("1以上の数値を入力してください")
										.setNegativeButton("OK", null).show()
										.setCanceledOnTouchOutside(false);
							}

							// Reached on every outcome, so the quantity dialog closes even after a
							// validation notice; the player must reopen it to try again.
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});

		// リスナー登録
		ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
		// The menu listeners are not declared in this class, so they are inherited from
		// TemplateGameMainActivity and shared with its other screens.
		menuMainImageButton.setOnClickListener(menuMainListener);

		ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);

		ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);

		ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);

		ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);

		ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
		menuBbsImageButton.setOnClickListener(menuBbsListener);

		Button armsButton = (Button) findViewById(R.id.armsButton);
		// The three section buttons only scroll the list, using the fixed positions in their
		// listeners.
		armsButton.setOnClickListener(armsListener);

		Button buildingButton = (Button) findViewById(R.id.buildingButton);
		buildingButton.setOnClickListener(buildingListener);

		Button otherItemButton = (Button) findViewById(R.id.otherItemButton);
		otherItemButton.setOnClickListener(otherItemListener);
	}

	// 開始
	public void onStart() {
		super.onStart();
	}

	// 停止
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releasing and nulling the player makes the null guards in the purchase handlers skip
		// playback for any callback that arrives after destruction.
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}
}
