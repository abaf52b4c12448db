/*
 * Runs the main village screen of the game. It draws the player's buildings on a diamond-shaped
 * tile map and lets the player place a purchased building, move one or demolish one by tapping
 * tiles. It also routes the menu buttons to other screens. On creation it caches building bitmaps
 * by item id, applies launch-time growth (a family may gain a member, the map may widen with
 * population), restores or seeds one timestamp per event from shared preferences, and asks the
 * server for pending presents. A daemon Timer hands update() to the UI thread, and update() walks
 * a priority-ordered else-if chain, starting at most one due event per tick and raising the shared
 * isEvent flag that keeps later ticks idle until the event is acknowledged. The purchaseBuilding,
 * movingBuilding, moving and breaking fields form the placement mode that VillageView's touch
 * handler, putListener and the event checks all read.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.BothScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VillageActivity extends TemplateGameMainActivity {
	
	//タイマーを使用する
	MyTimerTask timerTask = null;
	/**
	 * The timer and its task are created, cancelled and nulled as a pair. startEventTimer() builds
	 * a new pair only when both fields are null. Code that stops the timer must therefore null
	 * both fields, or the event checks will not be restarted.
	 */
	Timer mTimer = null;
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted by
	 * MyTimerTask run on the UI thread, where update() may read views and show dialogs.
	 */
	Handler mHandler = new Handler();
	
	// 建物リスト
	List<Map> buildings;
	// 村
	VillageView villageView;
	// 建てたい建物
	public Map purchaseBuilding = null;
	// 移動したい建物
	public Map movingBuilding = null;
	// マップサイズ
	int mapSize;
	// 移動中
	boolean moving = false;
	// 壊す
	boolean breaking = false;
	// 効果音
	MediaPlayer shortSound;
	
	// データ
	MyojiBakumatsuData myojiBakumatsuData;
    /**
     * Per-player store that the screen reads and writes for buildings, residents, items,
     * histories, country counts and one-time flags. It and the master-data object are obtained
     * through getInstance at the very start of onCreate, before any code here queries them.
     */
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    // データベースハンドラ
    SQLiteDatabase myojiBakumatsuDataDb;
    SQLiteDatabase myojiBakumatsuUserDataDb;

	// 挿入したい家族
	String insertResidentMyoji;
	/**
	 * With insertResidentMyoji and insertResidentNum, this describes an immigrant family waiting
	 * for a house. It comes from the Intent extras, or from visitEvent when the player chooses to
	 * build; visitEvent sets kind "1" and a count of 1. putListener inserts the family after the
	 * next purchase if it fits, then clears all three.
	 */
	String insertResidentKind;
	/**
	 * Members still to add for the pending family. It is 0 when nothing is pending, because
	 * putListener resets it after a successful insert.
	 */
	int insertResidentNum;

	// 建物画像のキャッシュ
	public Map<Integer, Bitmap> buildingBitmapMap = new HashMap<Integer, Bitmap>();
	// 戦闘時間
	long battleTime;
	// 訪問時間
	long visitTime;
	// 朝廷の使者
	long imperialTime;
	// 仙人
	long godTime;
	// 来訪時間
	long comeOverTime;
	// 船時間
	long shipTime;
	// 西洋人
	long westSeaTime;
	// 能
	long noTime;
	// 歌舞伎
	long kabukiTime;
	// 花火
	long fireworksTime;
	// 相撲
	long sumoTime;
	// 祭
	long festivalTime;
	// 騒動
	long movementTime;
	// 古文書
	long historicalTime;
	// 藩の使者
	long domainMessengerTime;
	// 団子屋
	long dangoTime;
	// 井戸
	long wellTime;
	// 野菜屋
	long vegetableTime;
	// 蕎麦
	long sobaTime;
	// 寿司
	long sushiTime;
	// 果物
	long fruitsTime;
	// 殿
	long tonoTime;
	// 有名人来客
	long comeFamousTime;
	/**
	 * Id of a famous visitor whose joining is pending, read from the Intent extras; 0 means none.
	 * While it is nonzero, putListener skips the ordinary family-joined history line. For ids 1 to
	 * 30 it writes the visitor's own line and saves the id, which update() later uses to pick the
	 * next visitor as id + 1.
	 */
	int comeFamousId = 0;
	// ゲーム開始
	long startTime;
	// 一揆
	long revoltTime;

	// 収穫履歴
	View.OnClickListener ineHistoryListener = new View.OnClickListener() {
		// Shows the harvest totals per rice kind in a dialog list. isEvent is raised so the
		// ticking timer's update() returns immediately while the dialog is up. The timer itself
		// keeps running here, unlike in the other menus, and the OK button lowers the flag again.
		public void onClick(View v) {
			VillageActivity.this.isEvent = true;
			// Each history entry is a Map holding ine_kind and dia_count. ine_kind is used both as
			// a drawable resource name and as the key for the display label.
			final List historyList = myojiBakumatsuUserData.getIneHistory();
			final Dialog historyDialog = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
			historyDialog.setContentView(R.layout.ine_history_dialog);
			historyDialog.setTitle("これまでに収穫した数");
			ListView listView = (ListView)historyDialog.findViewById(R.id.listView);
			final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View rowView = inflater.inflate(R.layout.ine_history_list, null);
					ImageView imageView = (ImageView)rowView.findViewById(R.id.imageView);
					TextView nameTextView = (TextView)rowView.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView)rowView.findViewById(R.id.descriptionTextView);
					Map history = (Map)historyList.get(position);
					// getIdentifier resolves the kind string to a drawable in this package. The
					// chain below gives labels only for dia1 to dia8; any other kind keeps the row
					// layout's default text.
					imageView.setImageResource(getResources().getIdentifier(history.get("ine_kind").toString(), "drawable", getPackageName()));
					if(history.get("ine_kind").equals("dia1")) { nameTextView.setText("稲"); }
					else if(history.get("ine_kind").equals("dia2")) { nameTextView.setText("エメラルド"); }
					else if(history.get("ine_kind").equals("dia3")) { nameTextView.setText("ゴールド"); }
					else if(history.get("ine_kind").equals("dia4")) { nameTextView.setText("サファイヤ"); }
					else if(history.get("ine_kind").equals("dia5")) { nameTextView.setText("ルビー"); }
					else if(history.get("ine_kind").equals("dia6")) { nameTextView.setText("大きい稲"); }
					else if(history.get("ine_kind").equals("dia7")) { nameTextView.setText("もっと大きい稲"); }
					else if(history.get("ine_kind").equals("dia8")) { nameTextView.setText("プラチナ稲"); }
					// dia_count is parsed as a long and formatted with the default locale's digit
					// grouping, so 1234567 shows as 1,234,567 in an English locale, followed by
					// the count suffix.
					descriptionTextView.setText(NumberFormat.getNumberInstance().format(Long.parseLong(history.get("dia_count").toString())) + "個");
					return rowView;
				}

				@Override
				public Object getItem(int position) {
					return historyList.get(position);
				}

				@Override
				public int getCount() {
					return historyList.size();
				}

				@Override
				public long getItemId(int position) {
					return position;
				}
			});
			// The OK button is where isEvent is cleared, handing control back to the periodic
			// event checks.
			historyDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					historyDialog.dismiss();
					VillageActivity.this.isEvent = false;
				}
			});
			historyDialog.show();
		}
	};

	// 官位
	View.OnClickListener officeRankListener = new View.OnClickListener() {
		// Stops and nulls the timer, then offers two views: the ranks the player has earned, or
		// the full rank table. Each list's OK button restarts the timer through startEventTimer().
		// Backing out of the menu does the same through menuCancelListener.
		public void onClick(View v) {
			VillageActivity.this.isEvent = true;
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			CharSequence[] items = {"これまでにもらった官位", "官位一覧"};
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
			builder.setTitle("官位").setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(VillageActivity.this.mTimer != null) {
						VillageActivity.this.mTimer.cancel();
					}
					if(which == 0) {
						// History rows carry office_rank, office_rank_name and office_rank_date.
						// The date is parsed through Double and cast to long, so a stored value
						// such as 1.7E12 or 123.0 still converts to epoch milliseconds for the
						// formatter.
						final List historyList = myojiBakumatsuUserData.getOfficeRankHistory();
						final Dialog historyDialog = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
						historyDialog.setContentView(R.layout.ine_history_dialog);
						historyDialog.setTitle("官位の記録");
						ListView listView = (ListView)historyDialog.findViewById(R.id.listView);
						final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						listView.setAdapter(new BaseAdapter() {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View rowView = inflater.inflate(R.layout.office_rank_history_list, null);
								ImageView imageView = (ImageView)rowView.findViewById(R.id.imageView);
								TextView nameTextView = (TextView)rowView.findViewById(R.id.nameTextView);
								TextView descriptionTextView = (TextView)rowView.findViewById(R.id.descriptionTextView);
								Map history = (Map)historyList.get(position);
								int rank = Integer.parseInt(history.get("office_rank").toString());
								// Badge choice: ranks 293 and 294 share one image, 295 to 303 each
								// have their own, and any other rank gets the generic badge. The
								// background colour is the rank table's hex color field with '#'
								// prefixed, so it must be a valid colour string for
								// Color.parseColor.
								if(rank == 293 || rank == 294) { imageView.setImageResource(R.drawable.office_rank293); }
								else if(rank == 295) { imageView.setImageResource(R.drawable.office_rank295); }
								else if(rank == 296) { imageView.setImageResource(R.drawable.office_rank296); }
								else if(rank == 297) { imageView.setImageResource(R.drawable.office_rank297); }
								else if(rank == 298) { imageView.setImageResource(R.drawable.office_rank298); }
								else if(rank == 299) { imageView.setImageResource(R.drawable.office_rank299); }
								else if(rank == 300) { imageView.setImageResource(R.drawable.office_rank300); }
								else if(rank == 301) { imageView.setImageResource(R.drawable.office_rank301); }
								else if(rank == 302) { imageView.setImageResource(R.drawable.office_rank302); }
								else if(rank == 303) { imageView.setImageResource(R.drawable.office_rank303); }
								else { imageView.setImageResource(R.drawable.office_rank); }
								imageView.setBackgroundColor(Color.parseColor("#" + myojiBakumatsuData.getByRankInfo(rank).get("color").toString()));
								nameTextView.setText(history.get("office_rank_name").toString());
								descriptionTextView.setText("取得日:" + new SimpleDateFormat("yyyy/MM/dd HH:mm")
										.format(new Date((long)Double.parseDouble(history.get("office_rank_date").toString()))));
								return rowView;
							}

							@Override
							public Object getItem(int position) {
								return historyList.get(position);
							}

							@Override
							public int getCount() {
								return historyList.size();
							}

							@Override
							public long getItemId(int position) {
								return position;
							}
						});
						historyDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								historyDialog.dismiss();
								VillageActivity.this.isEvent = false;
								startEventTimer();
							}
						});
						historyDialog.show();
					} else if(which == 1) {
						// The full table comes from master data as maps with rank and name. It
						// uses the same badge and colour rules as the history list but no date
						// column.
						final List rankList = myojiBakumatsuData.getAllOfficeRank();
						final Dialog rankDialog = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
						rankDialog.setContentView(R.layout.ine_history_dialog);
						rankDialog.setTitle("官位一覧");
						ListView listView = (ListView)rankDialog.findViewById(R.id.listView);
						final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						listView.setAdapter(new BaseAdapter() {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View rowView = inflater.inflate(R.layout.office_rank_list, null);
								ImageView imageView = (ImageView)rowView.findViewById(R.id.imageView);
								TextView nameTextView = (TextView)rowView.findViewById(R.id.nameTextView);
								Map rankMap = (Map)rankList.get(position);
								int rank = Integer.parseInt(rankMap.get("rank").toString());
								if(rank == 293 || rank == 294) { imageView.setImageResource(R.drawable.office_rank293); }
								else if(rank == 295) { imageView.setImageResource(R.drawable.office_rank295); }
								else if(rank == 296) { imageView.setImageResource(R.drawable.office_rank296); }
								else if(rank == 297) { imageView.setImageResource(R.drawable.office_rank297); }
								else if(rank == 298) { imageView.setImageResource(R.drawable.office_rank298); }
								else if(rank == 299) { imageView.setImageResource(R.drawable.office_rank299); }
								else if(rank == 300) { imageView.setImageResource(R.drawable.office_rank300); }
								else if(rank == 301) { imageView.setImageResource(R.drawable.office_rank301); }
								else if(rank == 302) { imageView.setImageResource(R.drawable.office_rank302); }
								else if(rank == 303) { imageView.setImageResource(R.drawable.office_rank303); }
								else { imageView.setImageResource(R.drawable.office_rank); }
								imageView.setBackgroundColor(Color.parseColor("#" + myojiBakumatsuData.getByRankInfo(rank).get("color").toString()));
								nameTextView.setText(rankMap.get("name").toString());
								return rowView;
							}

							@Override
							public Object getItem(int position) {
								return rankList.get(position);
							}

							@Override
							public int getCount() {
								return rankList.size();
							}

							@Override
							public long getItemId(int position) {
								return position;
							}
						});
						// Closing the rank table clears isEvent and restarts the timer that
						// officeRankListener stopped.
						rankDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								rankDialog.dismiss();
								VillageActivity.this.isEvent = false;
								startEventTimer();
							}
						});
						rankDialog.show();
					}
				}
			}).setCancelable(true).setOnCancelListener(menuCancelListener);
			builder.create().show();
		}
	};

	// メニューを閉じたらイベントを再開する
	DialogInterface.OnCancelListener menuCancelListener = new DialogInterface.OnCancelListener() {
		// Shared by every menu dialog. Backing out without choosing clears isEvent and recreates
		// the timer that the opening listener cancelled and nulled. Without it the village would
		// stay frozen with no event checks.
		public void onCancel(DialogInterface dialog) {
			VillageActivity.this.isEvent = false;
			startEventTimer();
		}
	};

	// 収穫
	View.OnClickListener harvestListener = new View.OnClickListener() {
		// Before leaving for the harvest screen, the timer pair is cancelled and nulled and
		// isEvent raised. A tick still queued on the handler therefore returns at once instead of
		// opening a dialog on a finishing activity.
		public void onClick(View v) {
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			Intent i = new Intent(VillageActivity.this, HarvestActivity.class);
			startActivity(i);
			finish();
		}
	};

	// 国
	View.OnClickListener countryListener = new View.OnClickListener() {
		// Picks which area of the country map to open, from the stored office rank and the number
		// of countries controlled or allied in each tier. Tiers are tested from the highest down,
		// and the first one satisfied decides the area, so a player qualifying for several tiers
		// gets the highest.
		public void onClick(View v) {
			VillageActivity.this.isEvent = true;
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			// The stored rank, or 0 when none has been saved.
			int officeRank = settings.getInt("officeRank", 0) != 0 ? settings.getInt("officeRank", 0) : 0;
			// Owning all three of items 531, 532 and 533 is part of the top-tier requirement; the
			// battle check in update() uses the same three items.
			boolean ownsAllItems = myojiBakumatsuUserData.isOwnedItem(531) && myojiBakumatsuUserData.isOwnedItem(532) && myojiBakumatsuUserData.isOwnedItem(533);
			int controlled8 = myojiBakumatsuUserData.getUnderControllCountry(8);
			int alliance8 = myojiBakumatsuUserData.getAllianceCountry(8);
			int controlled7 = myojiBakumatsuUserData.getUnderControllCountry(7);
			int alliance7 = myojiBakumatsuUserData.getAllianceCountry(7);
			int controlled6 = myojiBakumatsuUserData.getUnderControllCountry(6);
			int alliance6 = myojiBakumatsuUserData.getAllianceCountry(6);
			int controlled5 = myojiBakumatsuUserData.getUnderControllCountry(5);
			int alliance5 = myojiBakumatsuUserData.getAllianceCountry(5);
			int controlled4 = myojiBakumatsuUserData.getUnderControllCountry(4);
			int alliance4 = myojiBakumatsuUserData.getAllianceCountry(4);
			int controlled3 = myojiBakumatsuUserData.getUnderControllCountry(3);
			int alliance3 = myojiBakumatsuUserData.getAllianceCountry(3);
			int controlled2 = myojiBakumatsuUserData.getUnderControllCountry(2);
			int alliance2 = myojiBakumatsuUserData.getAllianceCountry(2);
			int controlled1 = myojiBakumatsuUserData.getUnderControllCountry(1);
			int alliance1 = myojiBakumatsuUserData.getAllianceCountry(1);
			Intent i = new Intent(VillageActivity.this, AroundActivity.class);
			// Example: with rank 70, no countries in higher tiers, and 3 controlled plus 5 allied
			// in tier 2, the checks for areas 9 to 4 fail and area 3 passes (70 >= 67 and 8 >= 8).
			// Areas 9 and 8 do not look at the rank at all, and area 9 also needs the three items.
			if(controlled8 + alliance8 >= 9 && ownsAllItems) {
				i.putExtra("area", 9);
			} else if(controlled7 + alliance7 >= 8) {
				i.putExtra("area", 8);
			} else if(officeRank >= 294 && controlled6 + alliance6 >= 9) {
				i.putExtra("area", 7);
			} else if(officeRank >= 286 && controlled5 + alliance5 >= 10) {
				i.putExtra("area", 6);
			} else if(officeRank >= 260 && controlled4 + alliance4 >= 6) {
				i.putExtra("area", 5);
			} else if(officeRank >= 157 && controlled3 + alliance3 >= 1) {
				i.putExtra("area", 4);
			} else if(officeRank >= 67 && controlled2 + alliance2 >= 8) {
				i.putExtra("area", 3);
			} else if(officeRank >= 5 && controlled1 + alliance1 >= 10) {
				i.putExtra("area", 2);
			} else {
				i.putExtra("area", 1);
			}
			startActivity(i);
			finish();
		}
	};

	// 商人
	View.OnClickListener sellerListener = new View.OnClickListener() {
		// Stops the timer and offers the two sellers. Either choice replaces this screen with the
		// matching shop activity, and backing out resumes events through menuCancelListener.
		public void onClick(View v) {
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			CharSequence[] items = {"普通の商人から購入", "岩崎弥太郎から購入"};
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
			builder.setTitle("商人").setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(VillageActivity.this.mTimer != null) {
						VillageActivity.this.mTimer.cancel();
					}
					if(which == 0) {
						Intent i = new Intent(VillageActivity.this, ItemVillageActivity.class);
						startActivity(i);
						finish();
					} else if(which == 1) {
						Intent i = new Intent(VillageActivity.this, SpecialSellerActivity.class);
						startActivity(i);
						finish();
					}
				}
			}).setCancelable(true).setOnCancelListener(menuCancelListener);
			builder.create().show();
		}
	};

	// 大工(移動)
	View.OnClickListener carpenterListener = new View.OnClickListener() {
		// Enters move mode: the next tap on a building selects it in VillageView.onTouchEvent.
		// Breaking is switched off so the two tap modes do not compete. A pending purchase still
		// takes precedence, because the touch handler checks purchaseBuilding first.
		public void onClick(View v) {
			VillageActivity.this.moving = true;
			TextView putTextView = (TextView)findViewById(R.id.putTextView);
			putTextView.setVisibility(TextView.VISIBLE);
			putTextView.setText("※移動したい建物をタップして！");
			VillageActivity.this.breaking = false;
		}
	};

	// 壊す
	View.OnClickListener breakListener = new View.OnClickListener() {
		// Enters demolish mode and abandons any move in progress. The selection is dropped, the
		// place and back buttons are hidden, and the map is redrawn so the moved building's
		// preview at its target tile disappears.
		public void onClick(View v) {
			VillageActivity.this.breaking = true;
			TextView putTextView = (TextView)findViewById(R.id.putTextView);
			putTextView.setVisibility(TextView.VISIBLE);
			putTextView.setText("※壊したい建物をタップして！");
			((Button)findViewById(R.id.putButton)).setVisibility(Button.INVISIBLE);
			((Button)findViewById(R.id.backButton)).setVisibility(Button.INVISIBLE);
			VillageActivity.this.movingBuilding = null;
			VillageActivity.this.moving = false;
			villageView.invalidate();
		}
	};

	// ここに建てる
	View.OnClickListener putListener = new View.OnClickListener() {
		// Commits the pending placement. A purchased building with a chosen tile is built, charged
		// for and followed by its side effects. Otherwise a building being moved with a chosen
		// target is relocated. If neither map has buildingX and buildingY yet, the press does
		// nothing.
		public void onClick(View v) {
			// buildingX and buildingY are added only by the touch handler, so pressing the button
			// before tapping a tile skips this branch.
			if(purchaseBuilding != null && purchaseBuilding.get("buildingX") != null && purchaseBuilding.get("buildingY") != null) {
				int buildingX = Integer.parseInt(purchaseBuilding.get("buildingX").toString());
				int buildingY = Integer.parseInt(purchaseBuilding.get("buildingY").toString());
				// Re-checks the chosen tile against the current building list and refuses to build
				// there if anything occupies it. Returning early keeps purchase mode active so the
				// player can pick another tile.
				Map building = getBuilding(buildingX, buildingY);
				if(building != null && building.size() != 0) {
					new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
					.setCancelable(false)
					.setTitle(purchaseBuilding.get("item_name").toString())
					.setMessage("この場所には建てられません。別な場所を選んでください。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
						}
					})
					.show().setCanceledOnTouchOutside(false);
					return;
				}

				// 建設前の満足度
				int satisfactionBefore = myojiBakumatsuUserData.getSatisfactionBuildings() + myojiBakumatsuUserData.getSatisfactionItem();
				myojiBakumatsuUserData.insertBuilding(purchaseBuilding, buildingX, buildingY);

				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The balance is read once here. The deduction, the displayed label and both
				// history records are derived from it minus the price: 5000 held and a 1200 price
				// leave 3800.
				int ineResult = IneCrypt.getInePoints(VillageActivity.this);
				if(purchaseBuilding.get("item_price") != null) {
					IneCrypt.setInePoints(VillageActivity.this, ineResult - Integer.parseInt(purchaseBuilding.get("item_price").toString()));
				}
				myojiBakumatsuUserData.useItem(purchaseBuilding);
				// A missing or zero price leaves the on-screen balance as it is.
				if(purchaseBuilding.get("item_price") != null && Integer.parseInt(purchaseBuilding.get("item_price").toString()) != 0) {
					((TextView)findViewById(R.id.ineTextView)).setText(ineResult - Integer.parseInt(purchaseBuilding.get("item_price").toString()) + "\n稲");
				}

				// 効果音
				((AudioManager)getSystemService(AUDIO_SERVICE)).getRingerMode();
				// The knock sound plays only when the music setting is "1", which is also the
				// default when the setting is absent.
				if(shortSound != null && settings.getString("music", "1").equals("1")) {
					shortSound.start();
					shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
						}
					});
				}

				String assetPath = "";
				// 家の建設待ちの移住者
				if(VillageActivity.this.insertResidentMyoji != null && VillageActivity.this.insertResidentMyoji.length() != 0) {
					int population = myojiBakumatsuUserData.getPopulation();
					int maxPopulation = myojiBakumatsuUserData.getMaxPopulation();
					if(population + VillageActivity.this.insertResidentNum <= maxPopulation) {
						myojiBakumatsuUserData.insertResident(VillageActivity.this.insertResidentMyoji, VillageActivity.this.insertResidentNum, "4", "0", "0");
						if(VillageActivity.this.comeFamousId == 0) {
							myojiBakumatsuUserData.insertVillageHistory(VillageActivity.this.insertResidentMyoji + "家が村に加わりました!", "16");
						}
						// isEvent holds update() off until the player acknowledges the joined
						// message.
						VillageActivity.this.isEvent = true;
						new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
						.setCancelable(false)
						.setTitle("")
						.setMessage(VillageActivity.this.insertResidentMyoji + "家が村に加わりました!")
						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								VillageActivity.this.isEvent = false;
							}
						})
						.show().setCanceledOnTouchOutside(false);
						// Clearing all three pending fields stops the same family being added
						// again by a later purchase.
						VillageActivity.this.insertResidentMyoji = null;
						VillageActivity.this.insertResidentNum = 0;
						VillageActivity.this.insertResidentKind = null;
					}
				}
				// 有名人の加入
				if(VillageActivity.this.comeFamousId != 0 && VillageActivity.this.comeFamousId <= 30) {
					Map comeFamous = myojiBakumatsuData.getComeFamous(VillageActivity.this.comeFamousId);
					myojiBakumatsuUserData.insertVillageHistory(comeFamous.get("myoji").toString() + comeFamous.get("namae").toString() + "が村に加わりました!", "18");
					editor.putInt("comeFamousId", VillageActivity.this.comeFamousId);
					editor.commit();
					VillageActivity.this.comeFamousId = 0;
				}
				// Only a priced build reaches the point records and the rice history, with the
				// negative price as the change and the post-purchase balance as the total.
				if(purchaseBuilding.get("item_price") != null && Integer.parseInt(purchaseBuilding.get("item_price").toString()) != 0) {
					int price = Integer.parseInt(purchaseBuilding.get("item_price").toString());
					pointRecordsInsert(ineResult - price, -price, "03", Integer.parseInt(purchaseBuilding.get("item_id").toString()));
					myojiBakumatsuUserData.insertIneUseHistory("1",
							purchaseBuilding.get("item_name").toString(),
							purchaseBuilding.get("item_kind").toString(),
							purchaseBuilding.get("item_image").toString(),
							-price,
							ineResult - price);
				}
				// Reload the list so getBuilding and onDraw include the new building; the old list
				// would let the same tile be chosen again.
				buildings = myojiBakumatsuUserData.getBuilding();
				((Button)findViewById(R.id.putButton)).setVisibility(Button.INVISIBLE);
				((TextView)findViewById(R.id.putTextView)).setVisibility(TextView.INVISIBLE);

				// 満足度レベル
				int satisfactionAfter = myojiBakumatsuUserData.getSatisfactionBuildings() + myojiBakumatsuUserData.getSatisfactionItem();
				// A level is each full 100 of satisfaction: 290 before and 310 after give levels 2
				// and 3. An unchanged level simply ends purchase mode. A new multiple of 3 above
				// the stored satisfactionLevel earns a gift item. Any other change shows a message
				// and stores the new level.
				int levelBefore = satisfactionBefore / 100;
				final int levelAfter = satisfactionAfter / 100;
				if(levelBefore == levelAfter) {
					// Here purchaseBuilding is cleared at once. In the two other branches it is
					// cleared only when the dialog is acknowledged, so until then update() keeps
					// skipping events that require no purchase in progress.
					purchaseBuilding = null;
				} else if(levelAfter % 3 == 0 && levelAfter > settings.getInt("satisfactionLevel", 0)) {
					// 3レベルごとにアイテムを贈る
					Map item = myojiBakumatsuData.getItem((int)(Math.random() * 10) + 333);
					myojiBakumatsuUserData.insertItem(item);
					final Dialog resultDialog = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
					resultDialog.setContentView(R.layout.result_dialog);
					resultDialog.setTitle(null);
					((TextView)resultDialog.findViewById(R.id.titleTextView)).setText("");
					((TextView)resultDialog.findViewById(R.id.messageTextView)).setText("村人の満足度レベルが" + levelAfter + "に上がり、" + item.get("item_name") + "を手に入れました！");
					// The image folder depends on item_kind, with kinds 2 and 3 sharing one
					// folder. Any failure while opening or decoding the image is swallowed, and
					// the dialog then shows without a picture.
					try {
						String kind = item.get("item_kind").toString();
						if(kind.equals("1")) {
							assetPath = "item/1/";
						} else if(kind.equals("2") || kind.equals("3")) {
							assetPath = "item/2/";
						} else if(kind.equals("4")) {
							assetPath = "item/4/";
						} else if(kind.equals("5")) {
							assetPath = "item/5/";
						} else if(kind.equals("6")) {
							assetPath = "item/6/";
						}
						InputStream is = getResources().getAssets().open(assetPath + item.get("item_image").toString());
						Bitmap bm = BitmapFactory.decodeStream(is);
						SoftReference<Bitmap> reference = new SoftReference<Bitmap>(bm);
						((ImageView)resultDialog.findViewById(R.id.imageView)).setImageBitmap(reference.get());
						is.close();
					} catch(Exception e) {
					}
					resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							resultDialog.dismiss();
							purchaseBuilding = null;
						}
					});
					resultDialog.show();
					// Storing the reached level stops the same multiple of 3 paying out again if
					// satisfaction falls and climbs back.
					editor.putInt("satisfactionLevel", levelAfter);
					editor.commit();
					myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + levelAfter + "に上がり、" + item.get("item_name") + "を手に入れました！", "20");
				} else {
					new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
					.setTitle("満足度")
					.setMessage("村人の満足度レベルが" + levelAfter + "に上がりました！")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							purchaseBuilding = null;
						}
					})
					.show().setCanceledOnTouchOutside(false);
					editor.putInt("satisfactionLevel", levelAfter);
					editor.commit();
					myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + levelAfter + "に上がりました！", "20");
				}
			} else if(movingBuilding != null && movingBuilding.get("buildingX") != null && movingBuilding.get("buildingY") != null) {
				int buildingX = Integer.parseInt(movingBuilding.get("buildingX").toString());
				int buildingY = Integer.parseInt(movingBuilding.get("buildingY").toString());
				Map building = getBuilding(buildingX, buildingY);
				// For moves, the touch handler accepts any tile as a target, occupied or not, so
				// this check is where an occupied target is refused.
				if(building != null && building.size() != 0) {
					new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
					.setCancelable(false)
					.setTitle(movingBuilding.get("item_name").toString())
					.setMessage("この場所には移動できません。別な場所を選んでください。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
						}
					})
					.show().setCanceledOnTouchOutside(false);
					return;
				}

				// 新しい場所に建てて元の場所を消す
				myojiBakumatsuUserData.insertBuilding(movingBuilding, buildingX, buildingY);
				int positionX = Integer.parseInt(movingBuilding.get("position_x").toString());
				int positionY = Integer.parseInt(movingBuilding.get("position_y").toString());
				myojiBakumatsuUserData.deleteBuilding(positionX, positionY);

				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				((AudioManager)getSystemService(AUDIO_SERVICE)).getRingerMode();
				if(shortSound != null && settings.getString("music", "1").equals("1")) {
					shortSound.start();
					shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
						}
					});
				}
				// A committed move leaves move mode completely; the carpenter button must be
				// pressed again to move another building.
				movingBuilding = null;
				buildings = myojiBakumatsuUserData.getBuilding();
				((Button)findViewById(R.id.putButton)).setVisibility(Button.INVISIBLE);
				((Button)findViewById(R.id.backButton)).setVisibility(Button.INVISIBLE);
				((TextView)findViewById(R.id.putTextView)).setVisibility(TextView.INVISIBLE);
				moving = false;
				villageView.invalidate();
			}
		}
	};

	// 移動の選び直し
	View.OnClickListener backListener = new View.OnClickListener() {
		// Drops only the selected building. moving stays true, so the next tap on a building
		// selects a new one.
		public void onClick(View v) {
			movingBuilding = null;
			((TextView)findViewById(R.id.putTextView)).setText("※移動したい建物をタップして！");
			((Button)findViewById(R.id.putButton)).setVisibility(Button.INVISIBLE);
			((Button)findViewById(R.id.backButton)).setVisibility(Button.INVISIBLE);
			villageView.invalidate();
		}
	};

	// 村人
	View.OnClickListener residentListener = new View.OnClickListener() {
		// Stops the timer and offers the ordinary resident list or the famous resident list.
		// Either choice replaces this screen, and backing out resumes events through
		// menuCancelListener.
		public void onClick(View v) {
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			CharSequence[] items = {"村人一覧", "幕末志士"};
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
			builder.setTitle("村人一覧").setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(VillageActivity.this.mTimer != null) {
						VillageActivity.this.mTimer.cancel();
					}
					if(which == 0) {
						Intent i = new Intent(VillageActivity.this, ResidentListActivity.class);
						startActivity(i);
						finish();
					} else if(which == 1) {
						Intent i = new Intent(VillageActivity.this, FamousResidentListActivity.class);
						startActivity(i);
						finish();
					}
				}
			}).setCancelable(true).setOnCancelListener(menuCancelListener);
			builder.create().show();
		}
	};

	// アイテムメニュー
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		// Five-entry item menu whose indices follow the items array: owned items, the two shops,
		// exchange and the finance record. Every choice starts its activity and finishes this one.
		public void onClick(View v) {
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			CharSequence[] items = {"所有アイテム", "商人から購入", "岩崎弥太郎から購入", "交換", "村の財政記録"};
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
			builder.setTitle("アイテム").setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(VillageActivity.this.mTimer != null) {
						VillageActivity.this.mTimer.cancel();
					}
					if(which == 0) {
						Intent i = new Intent(VillageActivity.this, ItemOwnActivity.class);
						startActivity(i);
						finish();
					} else if(which == 1) {
						Intent i = new Intent(VillageActivity.this, ItemVillageActivity.class);
						startActivity(i);
						finish();
					} else if(which == 2) {
						Intent i = new Intent(VillageActivity.this, SpecialSellerActivity.class);
						startActivity(i);
						finish();
					} else if(which == 3) {
						Intent i = new Intent(VillageActivity.this, ItemChangeActivity.class);
						startActivity(i);
						finish();
					} else if(which == 4) {
						Intent i = new Intent(VillageActivity.this, IneHistoryActivity.class);
						startActivity(i);
						finish();
					}
				}
			}).setCancelable(true).setOnCancelListener(menuCancelListener);
			builder.create().show();
		}
	};

	// 村メニュー
	View.OnClickListener menuVillageListener = new View.OnClickListener() {
		// Same leave-the-screen sequence as the other navigation listeners: stop and null the
		// timer, raise isEvent, start the village detail screen and finish.
		public void onClick(View v) {
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			Intent i = new Intent(VillageActivity.this, VillageDetailActivity.class);
			startActivity(i);
			finish();
		}
	};

	// ランキングメニュー
	View.OnClickListener menuRankingListener = new View.OnClickListener() {
		// Opens the ranking list after stopping the event checks, so no event dialog can appear
		// while the activity finishes.
		public void onClick(View v) {
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			Intent i = new Intent(VillageActivity.this, RankingListActivity.class);
			startActivity(i);
			finish();
		}
	};

	// チャージメニュー
	View.OnClickListener menuChargeListener = new View.OnClickListener() {
		// Opens the charge screen. visitEvent also sends the player here when a house cannot be
		// afforded.
		public void onClick(View v) {
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			Intent i = new Intent(VillageActivity.this, ChargeActivity.class);
			startActivity(i);
			finish();
		}
	};

	// 遊び方メニュー
	View.OnClickListener menuHowToUseListener = new View.OnClickListener() {
		// Opens the how-to-play screen, using the same stop-timer, raise-isEvent, finish sequence.
		public void onClick(View v) {
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			Intent i = new Intent(VillageActivity.this, HowToUseActivity.class);
			startActivity(i);
			finish();
		}
	};

	// 掲示板メニュー
	View.OnClickListener menuBbsListener = new View.OnClickListener() {
		// Opens the message board screen, again cancelling and nulling the timer pair first so
		// onResume elsewhere can start a fresh one.
		public void onClick(View v) {
			if(VillageActivity.this.timerTask != null && VillageActivity.this.mTimer != null) {
				VillageActivity.this.timerTask.cancel();
				VillageActivity.this.mTimer.cancel();
				VillageActivity.this.timerTask = null;
				VillageActivity.this.mTimer = null;
			}
			VillageActivity.this.isEvent = true;
			Intent i = new Intent(VillageActivity.this, ThreadViewActivity.class);
			startActivity(i);
			finish();
		}
	};
	
	/**
	 * Order of work: fetch the data singletons and fill the bitmap cache, call super.onCreate and
	 * setContentView, read the Intent extras on a fresh start, then apply household growth and map
	 * growth. After that it creates the map view, settles every event timestamp, shows mode
	 * guidance and unlocked buttons, starts the timer, wires the listeners, and checks for server
	 * presents last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this.getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, this.getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        // A collection is requested before all building bitmaps are decoded into the cache.
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        
		BitmapFactory.Options options;
		InputStream bg = null;
		options = new BitmapFactory.Options();
		// ARGB_4444 stores two bytes per pixel instead of the four of ARGB_8888, halving the
		// memory for every cached building at the cost of colour depth.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		List buildings = myojiBakumatsuUserData.getBuilding();
		// Master item rows for the placed buildings. Each image is decoded from the item/4 asset
		// folder and stored under its item_id, so onDraw normally finds every placed building
		// already cached. An image that fails to load is logged and skipped.
		List<Map> buildingItem = myojiBakumatsuData.getBuildingItem(buildings);
		// すべての建物で実行
		for(Map building : buildingItem ) {
			// 各建物の画像
	    	try {
	            bg = this.getResources().getAssets().open("item/4/" + building.get("item_image").toString());
	    	    Bitmap buildingImg = BitmapFactory.decodeStream(bg, null, options);
				buildingBitmapMap.put(new Integer(building.get("item_id").toString()), buildingImg);
	    		bg.close();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
		}
    	// 空き地
    	try {
            // Key 0 holds the empty-ground tile that onDraw uses for every unoccupied cell.
            bg = this.getResources().getAssets().open("item/4/0.png");
    	    Bitmap buildingImg = BitmapFactory.decodeStream(bg, null, options);
			buildingBitmapMap.put(0, buildingImg);
    	}catch(Exception e){
    		e.printStackTrace();
    	}

		// ボタン,テキスト画面セット
		super.onCreate(savedInstanceState);
		setContentView(R.layout.village);
		
		// Extras are applied only when there is no saved instance state. An activity recreated by
		// the system therefore does not replay the purchase, immigrant or mode from its original
		// Intent.
		if ((savedInstanceState == null || savedInstanceState.isEmpty()) && getIntent().getExtras() != null) {
			if(getIntent().getExtras().get("purchaseBuilding") != null) {
				// The purchased building's bitmap is cached now, so its preview can be drawn as
				// soon as the player taps a tile.
				this.purchaseBuilding = (Map)getIntent().getExtras().getSerializable("purchaseBuilding");
		    	try {
		            bg = this.getResources().getAssets().open("item/4/" + purchaseBuilding.get("item_image").toString());
		    	    Bitmap buildingImg = BitmapFactory.decodeStream(bg, null, options);
					buildingBitmapMap.put(new Integer(purchaseBuilding.get("item_id").toString()), buildingImg);
		    		bg.close();
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}
			}
			if(getIntent().getExtras().get("insertResidentMyoji") != null) {
				this.insertResidentMyoji = getIntent().getExtras().getString("insertResidentMyoji");
			}
			if(getIntent().getExtras().get("insertResidentKind") != null) {
				this.insertResidentKind = getIntent().getExtras().getString("insertResidentKind");
			}
			if(getIntent().getExtras().get("insertResidentNum") != null) {
				this.insertResidentNum = getIntent().getExtras().getInt("insertResidentNum");
			}
			if(getIntent().getExtras().get("moving") != null) {
				this.moving = getIntent().getExtras().getBoolean("moving");
			}
			if(getIntent().getExtras().get("breaking") != null) {
				this.breaking = getIntent().getExtras().getBoolean("breaking");
			}
			if(getIntent().getExtras().get("comeFamousId") != null) {
				this.comeFamousId = getIntent().getExtras().getInt("comeFamousId");
			}
		}

		// テーマを変更
		setTheme(R.style.Theme_BothScrollView);
		
        // Created once here, replayed for builds, moves and demolitions, and released in
        // onDestroy.
        shortSound = MediaPlayer.create(this, R.raw.knocking_wood_door2);	// 効果音
		
        // A local shadow of the field. It is computed below and copied into this.mapSize once
        // final, before the view is measured.
        int mapSize;
        
        String text = "";
		
        // 設定ファイル
        SharedPreferences settings = this.getSharedPreferences(this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        
		// 世帯増加判定
        if(settings.getLong("lastBootTime", 0) != 0) {
	        long lastBootTime = settings.getLong("lastBootTime", 0);
	        // 最大人口
	    	int population = myojiBakumatsuUserData.getMaxPopulation();

			double spouseTime = 0;
	    	// 結婚判定
	    	if(settings.getString("spouseKind", "").equals("2")) {
	    		// A spouse of kind "2" removes three days from the five-day wait, so growth is
	    		// checked every 2 days instead of 5 (3 × 24 × 3600 × 1000 = 259,200,000 ms).
	    		spouseTime = 3 * 24 * 3600 * 1000;
	    	}
            // 5日経っていたら判定
            if(lastBootTime + 5 * 24 * 3600 * 1000L - spouseTime < System.currentTimeMillis()) {

                // Growth needs spare housing: the current population must be strictly below
                // getMaxPopulation.
                if(myojiBakumatsuUserData.getPopulation() < population) {
                	if(!this.isEvent) this.isEvent = true;
	                List residents = myojiBakumatsuUserData.getResident();
	            	int randCount = 0;
	            	String randMyoji = "";
	            	int immigrantNum = 1;	// 世帯増加人口
	            	// 主人公を優先する
	                int isMainResult = (int)(Math.random() * 10);
	            	if(isMainResult < 5) {
	            		// main
		            	for (Iterator it = residents.iterator(); it.hasNext();) {
		        			Map resident = (Map)it.next();
		        			if(resident.get("own_flg").equals("1")) {	// 主人公
		    	            	randMyoji = resident.get("myoji").toString();
		    	            	randCount = Integer.parseInt(resident.get("population").toString());
		            		}
		        		}
	            	} else {
	            		// rand
		            	double rand = Math.random();
		                // The same rand value indexes the list twice, so the surname and the
		                // family size come from the same family.
		                randMyoji = ((Map)residents.get((int)(rand * residents.size()))).get("myoji").toString();
		            	randCount = Integer.parseInt(((Map)residents.get((int)(rand * residents.size()))).get("population").toString());
	            	}

	            	// 人口が1なら結婚のみ
	            	if(randCount == 1) {// 結婚
	    	            myojiBakumatsuUserData.insertResident(randMyoji, 1 * immigrantNum, "2", "1", "0");
	            		myojiBakumatsuUserData.insertVillageHistory(randMyoji + "家が結婚により一人増えました!", "17");
	            	} else if(randCount == 2) { // 子供
	            		myojiBakumatsuUserData.insertResident(randMyoji, 1 * immigrantNum, "3", "1", "0");
	            		myojiBakumatsuUserData.insertVillageHistory(randMyoji + "家に子供が生まれ一人増えました!", "17");
	            	} else {
	            		int spouseKindResult = (int)(Math.random() * 3);
	            		if(spouseKindResult < 1) {// 結婚
	        	            myojiBakumatsuUserData.insertResident(randMyoji, 1 * immigrantNum, "2", "1", "0");
	                		myojiBakumatsuUserData.insertVillageHistory(randMyoji + "家が結婚により一人増えました!", "17");
	            		} else {// 子供
                    		myojiBakumatsuUserData.insertResident(randMyoji, 1 * immigrantNum, "3", "1", "0");
                    		myojiBakumatsuUserData.insertVillageHistory(randMyoji + "家に子供が生まれ一人増えました!", "17");
	            		}
	            	}

	        		// The dialog cannot be cancelled, and isEvent stays raised until OK, so no
	        		// event dialog stacks on top of it.
	        		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme)) .setCancelable(false) .setTitle("") .setMessage(randMyoji + "家が一人増えました!") .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface di, int which) { if(which == Dialog.BUTTON_NEGATIVE) {
	        				isEvent = false;
	        			}
	        		} })
	        		.show().setCanceledOnTouchOutside(false);
                }

        		// 最終時間更新
                editor.putLong("lastBootTime", System.currentTimeMillis());
                // The check time is stored even when the village was full, so the next attempt
                // waits a full interval again.
                editor.commit();
            }
            
        } else {
        	// On the very first launch there is nothing to compare against, so the clock simply
        	// starts now.
        	editor.putLong("lastBootTime", System.currentTimeMillis());
            editor.commit();
        }

		// マップサイズを人口から拡張
        mapSize = settings.getInt("mapSize", 0) != 0 ? settings.getInt("mapSize", 5) : 5;
        int populationResult = myojiBakumatsuUserData.getPopulation();
        int officeRankResult = settings.getInt("officeRank", 0) != 0 ? settings.getInt("officeRank", 0) : 0;
		// Picks the size for the highest population threshold reached, but only if it is larger
		// than the current size, so the map never shrinks. Population 120 at size 5 passes no row
		// until ">= 100 and <= 6" and jumps to 7 in one step. Population 120 at size 10 matches no
		// row and stays 10.
		if(populationResult >= 40000 && mapSize <= 39) {
			mapSize = 40;
		} else if(populationResult >= 35000 && mapSize <= 38) {
			mapSize = 39;
		} else if(populationResult >= 30000 && mapSize <= 37) {
			mapSize = 38;
		} else if(populationResult >= 25000 && mapSize <= 36) {
			mapSize = 37;
		} else if(populationResult >= 20000 && mapSize <= 35) {
			mapSize = 36;
		} else if(populationResult >= 15000 && mapSize <= 34) {
			mapSize = 35;
		} else if(populationResult >= 12500 && mapSize <= 33) {
			mapSize = 34;
		} else if(populationResult >= 10000 && mapSize <= 32) {
			mapSize = 33;
		} else if(populationResult >= 9000 && mapSize <= 31) {
			mapSize = 32;
		} else if(populationResult >= 8500 && mapSize <= 30) {
			mapSize = 31;
		} else if(populationResult >= 8000 && mapSize <= 29) {
			mapSize = 30;
		} else if(populationResult >= 7500 && mapSize <= 28) {
			mapSize = 29;
		} else if(populationResult >= 7000 && mapSize <= 27) {
			mapSize = 28;
		} else if(populationResult >= 6500 && mapSize <= 26) {
			mapSize = 27;
		} else if(populationResult >= 6000 && mapSize <= 25) {
			mapSize = 26;
		} else if(populationResult >= 5500 && mapSize <= 24) {
			mapSize = 25;
		} else if(populationResult >= 5000 && mapSize <= 23) {
			mapSize = 24;
		} else if(populationResult >= 4500 && mapSize <= 22) {
			mapSize = 23;
		} else if(populationResult >= 4000 && mapSize <= 21) {
			mapSize = 22;
		} else if(populationResult >= 3500 && mapSize <= 20) {
			mapSize = 21;
		} else if(populationResult >= 3100 && mapSize <= 19) {
			mapSize = 20;
		} else if(populationResult >= 2700 && mapSize <= 18) {
			mapSize = 19;
		} else if(populationResult >= 2300 && mapSize <= 17) {
			mapSize = 18;
		} else if(populationResult >= 1900 && mapSize <= 16) {
			mapSize = 17;
		} else if(populationResult >= 1500 && mapSize <= 15) {
			mapSize = 16;
		} else if(populationResult >= 1250 && mapSize <= 14) {
			mapSize = 15;
		} else if(populationResult >= 1000 && mapSize <= 13) {
			mapSize = 14;
		} else if(populationResult >= 750 && mapSize <= 12) {
			mapSize = 13;
		} else if(populationResult >= 600 && mapSize <= 11) {
			mapSize = 12;
		} else if(populationResult >= 450 && mapSize <= 10) {
			mapSize = 11;
		} else if(populationResult >= 350 && mapSize <= 9) {
			mapSize = 10;
		} else if(populationResult >= 250 && mapSize <= 8) {
			mapSize = 9;
		} else if(populationResult >= 175 && mapSize <= 7) {
			mapSize = 8;
		} else if(populationResult >= 100 && mapSize <= 6) {
			mapSize = 7;
		} else if(populationResult >= 50 && mapSize <= 5) {
			mapSize = 6;
		}
        // Persisted so growth carries over between launches and is compared against on the next
        // one.
        editor.putInt("mapSize", mapSize);
        editor.commit();

		// 建物リストを取得する
		buildings = myojiBakumatsuUserData.getBuilding();
		// A brand-new village gets master item 300 at tile (2, 2), so the first draw already shows
		// a building.
		if(buildings.size() == 0) {
			Map firstBuilding = myojiBakumatsuData.getItem(300);
			myojiBakumatsuUserData.insertBuilding(firstBuilding, 2, 2);
            buildings = myojiBakumatsuUserData.getBuilding();
	    }

		// 村を表示
		LinearLayout mainLinearLayout = (LinearLayout)findViewById(R.id.linearLayout);
		// VillageView reads mapSize, buildings and purchaseBuilding from this activity on every
		// measure and draw, so those fields must be set before the view is laid out.
		villageView = new VillageView(this);
		this.buildings = buildings;
		this.mapSize = mapSize;
		if (this.purchaseBuilding != null)
		this.purchaseBuilding = purchaseBuilding;
		mainLinearLayout.addView(villageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		int sdkVersion = Build.VERSION.SDK_INT;
	    
	    // 官位の色と画像をセット
	    if(officeRankResult != 0) {
		    Map rankMap = myojiBakumatsuData.getByRankInfo(officeRankResult);
		    String color = rankMap.get("color").toString();
			ImageView officeRankImageView = (ImageView)findViewById(R.id.officeRankImageView);
			officeRankImageView.setBackgroundColor(Color.parseColor("#" + color));
			officeRankImageView.setVisibility(ImageView.VISIBLE);
			// 名前
			TextView officeRankTextView = (TextView)findViewById(R.id.officeRankTextView);
			officeRankTextView.setText(rankMap.get("name").toString().replace(" ", "\n"));
			// 画像
			if(officeRankResult == 293 || officeRankResult == 294) { officeRankImageView.setImageResource(R.drawable.office_rank293); }
			else if(officeRankResult == 295) { officeRankImageView.setImageResource(R.drawable.office_rank295); }
			else if(officeRankResult == 296) { officeRankImageView.setImageResource(R.drawable.office_rank296); }
			else if(officeRankResult == 297) { officeRankImageView.setImageResource(R.drawable.office_rank297); }
			else if(officeRankResult == 298) { officeRankImageView.setImageResource(R.drawable.office_rank298); }
			else if(officeRankResult == 299) { officeRankImageView.setImageResource(R.drawable.office_rank299); }
			else if(officeRankResult == 300) { officeRankImageView.setImageResource(R.drawable.office_rank300); }
			else if(officeRankResult == 301) { officeRankImageView.setImageResource(R.drawable.office_rank301); }
			else if(officeRankResult == 302) { officeRankImageView.setImageResource(R.drawable.office_rank302); }
			else if(officeRankResult == 303) { officeRankImageView.setImageResource(R.drawable.office_rank303); }
	    }

	    villageView.refreshDrawableState();
		// 再描画
		villageView.invalidate();

		// One timestamp is shared by every initialisation below, so all events seeded in this
		// launch start from the same moment.
		long time = System.currentTimeMillis();
		
        // 時間
        if(settings.getLong("battleTime", 0) == 0) {
        	battleTime = time;
        	editor.putLong("battleTime", time);
            editor.commit();
        } else if(settings.getLong("battleTime", 0) + 15 * 60 * 1000 < settings.getLong("lastBootTime", 0)) {
        	battleTime = settings.getLong("lastBootTime", 0);	// 放置された場合は最終起動時間にする
        	editor.putLong("battleTime", battleTime);
            editor.commit();
        } else {
        	battleTime = settings.getLong("battleTime", 0);
        }
        // The remaining events repeat one pattern: a stored 0 means the event has never been
        // scheduled, so the current time is saved and its full interval must pass before update()
        // can fire it.
        if(settings.getLong("visitTime", 0) == 0) {
        	visitTime = time;
        	editor.putLong("visitTime", time);
            editor.commit();
        } else {
        	visitTime = settings.getLong("visitTime", 0);
        }
        if(settings.getLong("imperialTime", 0) == 0) {
        	imperialTime = time;
        	editor.putLong("imperialTime", time);
            editor.commit();
        } else {
        	imperialTime = settings.getLong("imperialTime", 0);
        }
        if(settings.getLong("godTime", 0) == 0) {
        	// 初回はすぐ出現させる
        	godTime = time - (3 * 3600 * 1000);
        	editor.putLong("godTime", godTime);
            editor.commit();
        } else {
        	godTime = settings.getLong("godTime", 0);
        }
        
        if(settings.getLong("comeOverTime", 0) == 0) {
        	comeOverTime = time;
        	editor.putLong("comeOverTime", time);
            editor.commit();
        } else {
        	comeOverTime = settings.getLong("comeOverTime", 0);
        }
        if(settings.getLong("shipTime", 0) == 0) {
        	shipTime = time;
        	editor.putLong("shipTime", time);
            editor.commit();
        } else {
        	shipTime = settings.getLong("shipTime", 0);
        }
        if(settings.getLong("westSeaTime", 0) == 0) {
        	westSeaTime = time;
        	editor.putLong("westSeaTime", time);
            editor.commit();
        } else {
        	westSeaTime = settings.getLong("westSeaTime", 0);
        }
        if(settings.getLong("noTime", 0) == 0) {
        	noTime = time;
        	editor.putLong("noTime", time);
            editor.commit();
        } else {
        	noTime = settings.getLong("noTime", 0);
        }
        if(settings.getLong("kabukiTime", 0) == 0) {
        	kabukiTime = time;
        	editor.putLong("kabukiTime", time);
            editor.commit();
        } else {
        	kabukiTime = settings.getLong("kabukiTime", 0);
        }
        if(settings.getLong("fireworksTime", 0) == 0) {
        	fireworksTime = time;
        	editor.putLong("fireworksTime", time);
            editor.commit();
        } else {
        	fireworksTime = settings.getLong("fireworksTime", 0);
        }
        if(settings.getLong("sumoTime", 0) == 0) {
        	sumoTime = time;
        	editor.putLong("sumoTime", time);
            editor.commit();
        } else {
        	sumoTime = settings.getLong("sumoTime", 0);
        }
        if(settings.getLong("festivalTime", 0) == 0) {
        	festivalTime = time;
        	editor.putLong("festivalTime", time);
            editor.commit();
        } else {
        	festivalTime = settings.getLong("festivalTime", 0);
        }
        if(settings.getLong("movementTime", 0) == 0) {
        	movementTime = time;
        	editor.putLong("movementTime", time);
            editor.commit();
        } else {
        	movementTime = settings.getLong("movementTime", 0);
        }
        if(settings.getLong("historicalTime", 0) == 0) {
        	historicalTime = time;
        	editor.putLong("historicalTime", time);
            editor.commit();
        } else {
        	historicalTime = settings.getLong("historicalTime", 0);
        }
        if(settings.getLong("domainMessengerTime", 0) == 0) {
        	domainMessengerTime = time;
        	editor.putLong("domainMessengerTime", time);
            editor.commit();
        } else {
        	domainMessengerTime = settings.getLong("domainMessengerTime", 0);
        }
        if(settings.getLong("startTime", 0) == 0) {
        	startTime = time;
        	editor.putLong("startTime", time);
            editor.commit();
        } else {
        	startTime = settings.getLong("startTime", 0);
        }
        // The famous-visitor clock works the same way, so the first famous visit comes two weeks
        // after this first launch.
        if(settings.getLong("comeFamousTime", 0) == 0) {
        	comeFamousTime = time;
        	editor.putLong("comeFamousTime", time);
            editor.commit();
        } else {
        	comeFamousTime = settings.getLong("comeFamousTime", 0);
        }
        if(settings.getLong("dangoTime", 0) == 0) {
        	// The shop and lord visits start six days in the past. Their six-day wait is therefore
        	// already over, and only the date residue and building conditions in update() decide
        	// when they first appear.
        	dangoTime = time - (6 * 24 * 3600 * 1000);
        	editor.putLong("dangoTime", dangoTime);
            editor.commit();
        } else {
        	dangoTime = settings.getLong("dangoTime", 0);
        }
        if(settings.getLong("wellTime", 0) == 0) {
        	wellTime = time - (6 * 24 * 3600 * 1000);
        	editor.putLong("wellTime", wellTime);
            editor.commit();
        } else {
        	wellTime = settings.getLong("wellTime", 0);
        }
        if(settings.getLong("vegetableTime", 0) == 0) {
        	vegetableTime = time - (6 * 24 * 3600 * 1000);
        	editor.putLong("vegetableTime", vegetableTime);
            editor.commit();
        } else {
        	vegetableTime = settings.getLong("vegetableTime", 0);
        }
        if(settings.getLong("sobaTime", 0) == 0) {
        	sobaTime = time - (6 * 24 * 3600 * 1000);
        	editor.putLong("sobaTime", sobaTime);
            editor.commit();
        } else {
        	sobaTime = settings.getLong("sobaTime", 0);
        }
        if(settings.getLong("sushiTime", 0) == 0) {
        	sushiTime = time - (6 * 24 * 3600 * 1000);
        	editor.putLong("sushiTime", sushiTime);
            editor.commit();
        } else {
        	sushiTime = settings.getLong("sushiTime", 0);
        }
        if(settings.getLong("fruitsTime", 0) == 0) {
        	fruitsTime = time - (6 * 24 * 3600 * 1000);
        	editor.putLong("fruitsTime", fruitsTime);
            editor.commit();
        } else {
        	fruitsTime = settings.getLong("fruitsTime", 0);
        }
        if(settings.getLong("tonoTime", 0) == 0) {
        	tonoTime = time - (6 * 24 * 3600 * 1000);
        	editor.putLong("tonoTime", tonoTime);
            editor.commit();
        } else {
        	tonoTime = settings.getLong("tonoTime", 0);
        }
        
        // The balance is read through IneCrypt rather than plain preferences. The label shows the
        // number with the rice unit on a second line.
        int ineResult = IneCrypt.getInePoints(this);
        ((TextView)findViewById(R.id.ineTextView)).setText(ineResult + "\n稲");
        
        TextView putTextView = (TextView)findViewById(R.id.putTextView);
        // 建物設置・移動・破壊の案内
        if(purchaseBuilding != null) {
        	putTextView.setVisibility(TextView.VISIBLE);
        	putTextView.setText("※空き地をタップして建てる場所を選んで！");
        	Button putButton = (Button)findViewById(R.id.putButton);
        	putButton.setVisibility(Button.VISIBLE);
        } else if(breaking) {
        	putTextView.setVisibility(TextView.VISIBLE);
        	putTextView.setText("※壊したい建物をタップして！");
        } else if(moving) {
        	putTextView.setVisibility(TextView.VISIBLE);
        	putTextView.setText("移動したい建物をタップして！");
        }
        
        // 商人
        if(settings.getBoolean("seller", false) == true) {
        	ImageButton sellerImageButton = (ImageButton)findViewById(R.id.sellerImageButton);
        	sellerImageButton.setVisibility(ImageButton.VISIBLE);
        }
        // Resolves to the same value as officeRankResult: the stored rank, or 0.
        int officeRankCenter = settings.getInt("officeRank", 0) != 0 ? settings.getInt("officeRank", 0) : officeRankResult;
	    // 大工
        if(myojiBakumatsuUserData.isOwnedItem(529)) {
        	ImageButton carpenterImageButton = (ImageButton)findViewById(R.id.carpenterImageButton);
        	carpenterImageButton.setVisibility(ImageButton.VISIBLE);
        }
        // ハンマー
        if(myojiBakumatsuUserData.isOwnedItem(530)) {
        	ImageButton breakImageButton = (ImageButton)findViewById(R.id.breakImageButton);
        	breakImageButton.setVisibility(ImageButton.VISIBLE);
        }
        // The country tab needs rank 3 or higher and a population of at least 500.
        if(officeRankCenter >= 3 && populationResult >= 500) {
            Button tabCountryButton = (Button)findViewById(R.id.tabCountryButton);
            tabCountryButton.setVisibility(Button.VISIBLE);
        }
        
        // イベント判定用のTimer
        // The timer is a daemon timer. The first check runs after 3 s, then every 5 s. Tasks post
        // to mHandler so update() runs on the UI thread.
        startEventTimer();
		
		// ボタンリスナ
        Button harvestButton = (Button)findViewById(R.id.harvestButton);
        harvestButton.setOnClickListener(harvestListener);
        ImageButton sellerImageButton = (ImageButton)findViewById(R.id.sellerImageButton);
        sellerImageButton.setOnClickListener(sellerListener);
        ImageButton carpenterImageButton = (ImageButton)findViewById(R.id.carpenterImageButton);
        carpenterImageButton.setOnClickListener(carpenterListener);
        ImageButton breakImageButton = (ImageButton)findViewById(R.id.breakImageButton);
        breakImageButton.setOnClickListener(breakListener);
        Button putButton = (Button)findViewById(R.id.putButton);
        putButton.setOnClickListener(putListener);
        Button backButton = (Button)findViewById(R.id.backButton);
        backButton.setOnClickListener(backListener);
        Button residentButton = (Button)findViewById(R.id.residentButton);
        residentButton.setOnClickListener(residentListener);
        
        ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
        menuMainImageButton.setOnClickListener(menuMainListener);
        ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);
        ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);
        ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);
        ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
        ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);
        ImageView officeRankImageView = (ImageView)findViewById(R.id.officeRankImageView);
        officeRankImageView.setOnClickListener(officeRankListener);
        Button tabCountryButton = (Button)findViewById(R.id.tabCountryButton);
        tabCountryButton.setOnClickListener(countryListener);
        
        Button otherButton = (Button)findViewById(R.id.otherButton);
        // Cross-promotion dialog. Most entries first log a Firebase SELECT_CONTENT event; the last
        // two do not. Each entry then launches the other app when getApplicationInfo finds its
        // package, or opens its store or web page when NameNotFoundException is thrown. The close
        // button clears isEvent.
        otherButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
    			VillageActivity.this.isEvent = true;
        		final Dialog yajuuDialog = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
                //タイトルバーを表示しない
                yajuuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                yajuuDialog.setContentView(R.layout.other_app_dialog);
                yajuuDialog.setTitle("おすすめゲーム");
                View yayoiButton = yajuuDialog.findViewById(R.id.yayoiButton);
                yayoiButton.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                		Bundle params = new Bundle();
                		params.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiYayoi");
                		params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                		params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
                		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                		PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.myojiyurai.myojiYayoi", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.myojiyurai.myojiYayoi");
                            // NEW_TASK together with MULTIPLE_TASK starts the other app in a task
                            // of its own instead of on top of this activity's task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            VillageActivity.this.startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                        	Uri uri = Uri.parse("market://details?id=net.myojiyurai.myojiYayoi");
                    	    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    	    VillageActivity.this.startActivity(i);
                        }
                	}
                	});
                View sengokuButton = yajuuDialog.findViewById(R.id.sengokuButton);
                sengokuButton.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                		Bundle params = new Bundle();
                		params.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSengoku");
                		params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                		params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
                		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                		PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiSengoku", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiSengoku");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            VillageActivity.this.startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                        	Uri uri = Uri.parse("https://www.game-studio.example/landingpage/Sengoku1/");
                    	    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    	    VillageActivity.this.startActivity(i);
                        }
                	}
                	});
                View worldButton = yajuuDialog.findViewById(R.id.worldButton);
                worldButton.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                		Bundle params = new Bundle();
                		params.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiWorld");
                		params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                		params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
                		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                		PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiWorld", 0);
                        	Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiWorld");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            VillageActivity.this.startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                        	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiWorld");
                    	    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    	    VillageActivity.this.startActivity(i);
                        }
                	}
                	});
                View samuraiDiagnosticButton = yajuuDialog.findViewById(R.id.samuraiDiagnosticButton);
                samuraiDiagnosticButton.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                		Bundle params = new Bundle();
                		params.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSamuraiDiagnostic");
                		params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                		params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
                		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                		PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiSamuraiDiagnostic", 0);
                        	Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiSamuraiDiagnostic");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            VillageActivity.this.startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                        	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSamuraiDiagnostic");
                    	    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    	    VillageActivity.this.startActivity(i);
                        }
                	}
                	});
                View chemistryButton = yajuuDialog.findViewById(R.id.chemistryButton);
                chemistryButton.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiChemistry", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiChemistry");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            VillageActivity.this.startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                        	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
                    	    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    	    VillageActivity.this.startActivity(i);
                        }
                	}
                	});
                View sengoku2Button = yajuuDialog.findViewById(R.id.sengoku2Button);
                sengoku2Button.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiSengoku2", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiSengoku2");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            VillageActivity.this.startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                        	Uri uri = Uri.parse("https://www.game-studio.example/landingpage/Sengoku2/");
                    	    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    	    VillageActivity.this.startActivity(i);
                        }
                	}
                	});
                View closeButton = yajuuDialog.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		yajuuDialog.dismiss();
		    			VillageActivity.this.isEvent = false;
                	}
                });
                yajuuDialog.show();
        	}
        });
        
        // プレゼント
		try {
	        // Present check. The uuid saved in preferences is sent to the present endpoint and the
	        // reply is read with getData(). An empty reply or "fail" returns from onCreate here,
	        // which is possible only because this is the last step.
	        String targetUrl = this.getText(R.string.http).toString()
					+ this.getText(R.string.serverUrl).toString()
					+ "/myojiBakumatsuWeb/presentJSON.htm?";
	    	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();  
	    	params.add(new BasicNameValuePair("uuid", settings.getString(this.getText(R.string.uuid).toString(), "")));

	    	NetworkUtil nu = new NetworkUtil();
	    	nu.doGetHttp(targetUrl, params);
	        String jsonString = nu.getData();
	        if(jsonString == null || jsonString.length() == 0 || jsonString.equals("fail")) return;

	        // Presents are processed only when no launch dialog already holds isEvent. Each
	        // element is claimed through applyPresent. isEvent is raised when the summed points
	        // are nonzero, and each claim's completion lowers it again.
	        if(!this.isEvent) {
	        	// プレゼントがある場合はイベント中にする
	        	List<Map<String, Object>> entityList = new ArrayList<Map<String,Object>>();
	        	int points = 0;
	        	JSONArray dataArray = new JSONArray(jsonString);
		        for (int i = 0; i < dataArray.length(); i++) {
		        	Map<String, Object> dataMap = new HashMap<String, Object>();
		        	dataMap.put("presentId", dataArray.getJSONObject(i).getInt("presentId"));
		        	dataMap.put("message", dataArray.getJSONObject(i).getString("message"));
		        	dataMap.put("points", dataArray.getJSONObject(i).getInt("points"));
		        	text += dataArray.getJSONObject(i).getString("message") + " ";
		        	points += dataArray.getJSONObject(i).getInt("points");
		            entityList.add(dataMap);
	            	applyPresent(dataArray.getJSONObject(i));
		        }
		        if(!entityList.isEmpty() && points != 0) {
					this.isEvent = true;
		        }
	        }
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs on the Timer's own thread, so it only posts update() to mHandler instead of touching
	 * views itself.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// UIスレッドでイベント判定
			mHandler.post( new Runnable(){
				public void run(){
	    			update();
			    }
			}) ;
		}
	}

	@Override
	protected void onPause() {
		//タイマーを止める
		if(this.timerTask != null && this.mTimer != null) {
			// The timer is stopped when the screen is paused and started again in onResume.
			// Listeners that leave the screen also stop it.
			this.timerTask.cancel();
			this.mTimer.cancel();
			this.timerTask = null;
			this.mTimer = null;
		}
		super.onPause();
	}

	/**
	 * Resumes the event checks after onPause stopped them. On first launch onCreate has already
	 * started the timer, and startEventTimer ignores the call while a pair exists.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		startEventTimer();
	}

	/**
	 * A cancelled Timer cannot be scheduled again, which is why every stopping path nulls both
	 * fields: a brand-new Timer and task are built here only when both are null.
	 */
	private void startEventTimer() {
		if(this.timerTask == null && this.mTimer == null) {
			this.timerTask = new MyTimerTask();
			this.mTimer = new Timer(true);
			this.mTimer.schedule(this.timerTask, 3000, 5000);
		}
	}
	
	/**
	 * Stops the timer, releases the MediaPlayer and clears the view tree through cleanupView
	 * before super.onDestroy, then requests a collection.
	 */
	@Override
	public void onDestroy() {

	    // タイマーを止める
    	if(this.timerTask != null && this.mTimer != null) {
			this.timerTask.cancel();
			this.mTimer.cancel();
			this.timerTask = null;
			this.mTimer = null;
		}

		if(shortSound != null) {
			shortSound.release();
			shortSound = null;
		}

		cleanupView(findViewById(R.id.parentLinearLayout));
	    super.onDestroy();
        Runtime rt = Runtime.getRuntime();
        rt.gc();
	}

	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Dialog listener that opens this app's store page when the positive button (which == -1,
	 * DialogInterface.BUTTON_POSITIVE) is pressed; other buttons do nothing.
	 */
	public class EvalListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            if(which==-1) {
    	        Uri uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");
    	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	        startActivity(intent);
            }
        }
    }

	// 定期的なイベント判定
	void update() {
		// イベント中は何もしない
		if(this.isEvent) return;
		
		// Called every tick on the UI thread. Apart from the seller reveal and first-run
		// bookkeeping, it starts at most one event, tested in a fixed priority order, and raises
		// isEvent so later ticks wait. Each event's timestamp is mostly rewritten in its OK
		// handler, just before the screen switch, so an event left unacknowledged fires again on
		// the next visit.
		long time = System.currentTimeMillis();
		myojiBakumatsuUserData.getMaxIne();
		// These decreases are percentages that shorten the visitor, imperial and hermit intervals.
		// Each is capped at 90 just below.
		int decreaseVisit = (int)myojiBakumatsuUserData.getDecreaseVisit();
		int decreaseImperial = (int)myojiBakumatsuUserData.getDecreaseImperial();
		int decreaseGod = (int)myojiBakumatsuUserData.getDecreaseGod();

		// 最大90%
		if(decreaseVisit >= 90) decreaseVisit = 90;
		if(decreaseImperial >= 90) decreaseImperial = 90;
		if(decreaseGod >= 90) decreaseGod = 90;
		int population = myojiBakumatsuUserData.getPopulation();
		
		int officeRank = settings.getInt("officeRank", 0) != 0 ? settings.getInt("officeRank", 0) : 0;
		long lastCommingUpTime = settings.getLong("lastCommingUpTime", 0) != 0 ? settings.getLong("lastCommingUpTime", 0) : 0;	// 初回はすぐ発生

		SimpleDateFormat sdfArg = new SimpleDateFormat("yyyyMMdd");
		// Today as a yyyyMMdd integer. It drives the login bonus and the mod-7 and mod-3 splits
		// further down.
		int dateInt = Integer.parseInt(sdfArg.format(new Date()));
		if(settings.getInt("loginBonusDate", 0) == 0) {
            // On first run, yesterday's number is stored so the login bonus is due today. On the
            // first of a month the subtraction gives a day 00, which still compares lower than
            // today.
            editor.putInt("loginBonusDate", (int)dateInt - 1);
            editor.commit();
		}
        
        // 商人チェック(一度出現したら消えることはない)
        if(!settings.getBoolean("seller", false)
        	&& (settings.getLong("bootTime", 0) + (int)(2 + Math.random() * 8) * 60 * 1000 < time)
        	&& (this.purchaseBuilding == null)) {
        	ImageButton sellerImageButton = (ImageButton)findViewById(R.id.sellerImageButton);
        	sellerImageButton.setVisibility(ImageButton.VISIBLE);
            editor.putBoolean("seller", true);
            editor.commit();
        }
        
        // 評価要請
        if((settings.getLong("evalDialogTime", 0) == 0)) {
        	editor.putLong("evalDialogTime", time);
            editor.commit();
        }
        // 30日で評価要請
        if((settings.getLong("evalDialogTime", 0) + (long)1000 * 60 * 60 * 24 * 30 < time)
        		&& (this.purchaseBuilding == null)
        		&& (!this.moving && !this.breaking)) {
	        		// The dialog's two store buttons leave isEvent raised while the store opens;
	        		// only the close button clears it.
	        		this.isEvent = true;
	        		final Dialog evalDialog = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
	                // タイトルバーを表示しない
	                evalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                evalDialog.setContentView(R.layout.review_dialog);
	                // ok
	                View button = evalDialog.findViewById(R.id.button);
	                button.setOnClickListener(new View.OnClickListener() {
                		public void onClick(View v) {
	                        Uri uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");
	                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                        startActivity(intent);
                		}
	                });
	                View reviewButton = evalDialog.findViewById(R.id.reviewButton);
	                reviewButton.setOnClickListener(new View.OnClickListener() {
                		public void onClick(View v) {
	                        Uri uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");
	                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                        startActivity(intent);
                		}
	                });
	                View reviewCloseButton = evalDialog.findViewById(R.id.reviewCloseButton);
	                reviewCloseButton.setOnClickListener(new View.OnClickListener() {
                		public void onClick(View v) {
                			evalDialog.dismiss();
        	    			VillageActivity.this.isEvent = false;
                		}
	                });
	                evalDialog.show();
		            editor.putLong("evalDialogTime", time);
		            editor.commit();
	        		
        } else if(battleTime + 15 * 60 * 1000 < time	// 15分たっていたら実行
            && (this.purchaseBuilding == null)
            && (!this.moving && !this.breaking)) {
	
	        	this.isEvent = true;
	        	
	        	myojiBakumatsuUserData.getIncreaseItems();
	        	
	        	// Owning all three items 531 to 533 rules out the special battle.
	        	boolean notRescue = true;
	        	if(myojiBakumatsuUserData.isOwnedItem(531) && myojiBakumatsuUserData.isOwnedItem(532) && myojiBakumatsuUserData.isOwnedItem(533)) {
	        		notRescue = false;
	    		}
	        	
	        	// With exactly 9 tier-8 countries controlled or allied and the items not all
	        	// owned, there is a 1 in 20 chance of the special battle; any other case gets the
	        	// ordinary village battle.
	        	if((myojiBakumatsuUserData.getUnderControllCountry(8) + myojiBakumatsuUserData.getAllianceCountry(8) == 9)
	        			&& notRescue
	        			&& (Math.random() * 20 < 1)	// 5%イベント発生
	        	) {
	        		//ダイアログを生成
		        	new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
							.setCancelable(false)
			        		.setTitle("")
			        		.setMessage("英国から敵が攻めてきました")
			                .setPositiveButton("OK",
			                        //ボタンをタップした時の処理
			                        new DialogInterface.OnClickListener() {
			                            public void onClick(DialogInterface dialog,int which) {
			                		        editor.putLong("battleTime", System.currentTimeMillis());
			                	            editor.commit();
	
			                                Intent i = new Intent(VillageActivity.this, GBBattleActivity.class);
			                                startActivity(i);
			                                finish();
			                            }
			                        })
					        .show().setCanceledOnTouchOutside(false);
	        	} else {
		        	//ダイアログを生成
		        	new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
							.setCancelable(false)
			        		.setTitle("")
			        		.setMessage("村に敵が現れました")
			                .setPositiveButton("OK",
			                        //ボタンをタップした時の処理
			                        new DialogInterface.OnClickListener() {
			                            public void onClick(DialogInterface dialog,int which) {
			                		        editor.putLong("battleTime", System.currentTimeMillis());
			                	            editor.commit();
	
			                                Intent i = new Intent(VillageActivity.this, BattleActivity.class);
			                                startActivity(i);
			                                finish();
			                            }
			                        })
					        .show().setCanceledOnTouchOutside(false);
	        	}
		        
        } else if(visitTime + 20 * 60 * 1000 - decreaseVisit * 20 * 60 * 1000 / 100 < time	// 20分たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)) {
        	
        	// The immigrant visit is due 20 minutes after visitTime, shortened by decreaseVisit
        	// percent: 30 gives 20 − 6 = 14 minutes, and the cap of 90 gives 2 minutes. visitEvent
        	// resets the time from either answer.
        	this.isEvent = true;
        	// 移住希望者
        	visitEvent();
        	
        } else if ( lastCommingUpTime + 4 * 24 * 60 * 60 * 1000 < time		// 4日たっていたら実行
        		&& (this.purchaseBuilding == null)
        		&& (!this.moving && !this.breaking)
        		&& (population >= 5)	// 人口5以上
        		) {
	
	        	// The revolt check is due 4 days after lastCommingUpTime and only with 5 or more
	        	// residents. A stored 0 makes the first check due at once. revoltEvent moves the
	        	// stamp itself, so setting revoltTime here does not affect scheduling.
	        	this.isEvent = true;
	        	revoltEvent();
	        	revoltTime = time;

        } else if(myojiBakumatsuUserData.getDefaults("openCountry") == null 
        		&& (startTime + 48 * 60 * 60 * 1000 < time)	// 48時間たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)) {
        	// Three story quests fire once each: 48 hours, 5 days and 20 days after startTime. The
        	// insertDefaults flag written on OK stops them repeating; until OK is pressed the
        	// quest can reappear on a later visit.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("黒船がやってきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// 開国クエスト発生
					myojiBakumatsuUserData.insertDefaults("openCountry", "1");
					
					Intent i = new Intent(VillageActivity.this, OpenCountryActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
		
        } else if(myojiBakumatsuUserData.getDefaults("ansei") == null 
        		&& (startTime + 60 * 60 * 24 * 5 * 1000 < time)	// 5日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("安政の大獄が始まりました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// 大獄クエスト発生
					myojiBakumatsuUserData.insertDefaults("ansei", "1");
					
					Intent i = new Intent(VillageActivity.this, AnseiActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(myojiBakumatsuUserData.getDefaults("restoration") == null 
        		&& (startTime + 60 * 60 * 24 * 20 * 1000 < time)	// 20日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("京で何かが起こったようです")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// 王政復古クエスト発生
					myojiBakumatsuUserData.insertDefaults("restoration", "1");
					
					Intent i = new Intent(VillageActivity.this, RestorationActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(
        		(population > 100
                 && imperialTime + 60 * 60 * 24 * 14 * 1000 - ((long)(60 * 60 * 24 * 7 * 1000) * decreaseImperial / 100) < time)	// 前回から14日たっていたら実行
        		// 人口100人以上で
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && (officeRank < 295 || (officeRank >= 296 && officeRank < 300))
                ) {
        	// Imperial envoy: population above 100, rank below 295 or from 296 to 299, and 14 days
        	// minus up to 7 days scaled by decreaseImperial. 50 gives 14 − 3.5 = 10.5 days, and
        	// the cap of 90 gives 7.7 days.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("朝廷から使者が来ました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("imperialTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, ImperialActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(godTime + 60 * 60 * 2 * 1000 - decreaseGod * 60 * 60 * 2 * 1000 / 100 < time	// 仙人
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)) {
        	// The hermit is due 2 hours after godTime, less decreaseGod percent: 50 leaves 1 hour
        	// and the cap of 90 leaves 12 minutes. The first-run seed three hours back makes the
        	// first appearance immediate.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("仙人が現れました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("godTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, GodActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(comeOverTime + 60 * 60 * 24 * 10 * 1000 < time	// 10日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)) {
        	// Fixed ten-day visitor with no other requirement except that no placement mode is
        	// active.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("ジョン万次郎がやってきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("comeOverTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, ComeOverActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(population > 600 && shipTime + 60L * 60 * 24 * 30 * 1000 < time	// 30日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)) {
        	// The ship needs population above 600 and 30 days. The 60L literal keeps the 30-day
        	// product in long arithmetic.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("黒船がやってきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("shipTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, ShipActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(population > 1100 && westSeaTime + 60L * 60 * 24 * 50 * 1000 < time	// 50日たっていたら実行
        		&& (this.purchaseBuilding == null)
        		&& (!this.moving && !this.breaking)
        		&& !myojiBakumatsuUserData.isOwnedBuilding(451)
	    		) {
        	// The westerner needs population above 1100 and 50 days, and stops for good once
        	// building 451 is owned.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("西洋人がやってきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("westSeaTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, WestSeaActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(noTime + 60 * 60 * 24 * 15 * 1000 < time	// 15日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && myojiBakumatsuUserData.isOwnedItem(535)
                && myojiBakumatsuUserData.isOwnedBuilding(385)
			) {
        	// The performance events need specific buildings, and for this one item 535 too,
        	// besides their interval. Without them they never become eligible, no matter how old
        	// the timestamp is.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村で能会が開かれることになりました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("noTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, NoActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(kabukiTime + 60 * 60 * 24 * 15 * 1000 < time	// 15日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && (
                		myojiBakumatsuUserData.isOwnedBuilding(413)
                		|| myojiBakumatsuUserData.isOwnedBuilding(414)
                		|| myojiBakumatsuUserData.isOwnedBuilding(415)
                		|| myojiBakumatsuUserData.isOwnedBuilding(416)
	    		)
        ) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村で歌舞伎が開かれることになりました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("kabukiTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, KabukiActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(fireworksTime + 60 * 60 * 24 * 10 * 1000 < time	// 10日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && myojiBakumatsuUserData.isOwnedBuilding(419)
	    		) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村で花火大会が開かれることになりました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("fireworksTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, FireworksActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(sumoTime + 60 * 60 * 24 * 10 * 1000 < time	// 10日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && myojiBakumatsuUserData.isOwnedBuilding(417)
	    		) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村で相撲が開かれることになりました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("sumoTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, SumoActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(festivalTime + 60 * 60 * 24 * 10 * 1000 < time	// 10日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && myojiBakumatsuUserData.isOwnedItem(501)
	    		&& (
	    				myojiBakumatsuUserData.isOwnedBuilding(386)
	    				|| myojiBakumatsuUserData.isOwnedBuilding(387)
	    				|| myojiBakumatsuUserData.isOwnedBuilding(466)
	    		)
        ) {
        	// The festival needs item 501 and any one of buildings 386, 387 or 466.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村で祭が開かれることになりました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("festivalTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, FestivalActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(movementTime + 60L * 60 * 24 * 30 * 1000 < time	// 30日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
	    		) {
        	// Two 30-day events with no requirement besides the idle placement mode. They come
        	// after the building-gated events, so those win when both are due.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村で「ええじゃないか」が起きました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("movementTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, MovementActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(historicalTime + 60L * 60 * 24 * 30 * 1000 < time	// 30日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
	    		) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("古文書が発見されました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("historicalTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, HistoricalActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(domainMessengerTime + 60 * 60 * 24 * 14 * 1000 < time
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
	    		) {
        	// The domain messenger is due 14 days after domainMessengerTime.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("藩の使者がやってきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("domainMessengerTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, DomainMessengerActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(dangoTime + 24 * 3600 * 1000 * 6 < time	// 6日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && (dateInt % 7 == 1)
        		&& myojiBakumatsuUserData.isOwnedBuilding(402)
	    		) {
        	// The six shop visits and the lord event split days by the yyyyMMdd number mod 7, so
        	// at most one of them matches on a given day. Residues 1 to 6 are the shops, each
        	// needing its building, and 0 is the lord. Within a month, consecutive days step
        	// through the residues.
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("団子屋が訪ねてきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("dangoTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, DangoActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(wellTime + 24 * 3600 * 1000 * 6 < time	// 6日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && (dateInt % 7 == 2)
        		&& myojiBakumatsuUserData.isOwnedBuilding(403)
	    		) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村人が訪ねてきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("wellTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, WellActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(vegetableTime + 24 * 3600 * 1000 * 6 < time	// 6日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && (dateInt % 7 == 3)
        		&& myojiBakumatsuUserData.isOwnedBuilding(450)
	    		) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村人が訪ねてきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("vegetableTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, VegetableActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(sobaTime + 24 * 3600 * 1000 * 6 < time	// 6日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && (dateInt % 7 == 4)
        		&& myojiBakumatsuUserData.isOwnedBuilding(421)
	    		) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("蕎麦屋が訪ねてきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("sobaTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, SobaActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(sushiTime + 24 * 3600 * 1000 * 6 < time	// 6日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && (dateInt % 7 == 5)
        		&& myojiBakumatsuUserData.isOwnedBuilding(420)
	    		) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("寿司屋が訪ねてきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("sushiTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, SushiActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(fruitsTime + 24 * 3600 * 1000 * 6 < time	// 6日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && (dateInt % 7 == 6)
        		&& myojiBakumatsuUserData.isOwnedBuilding(390)
	    		) {
        	this.isEvent = true;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage("村人が訪ねてきました")
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
	                // 時間更新
	    	        editor.putLong("fruitsTime", System.currentTimeMillis());
	    	        editor.commit();

					Intent i = new Intent(VillageActivity.this, FruitsActivity.class);
					startActivity(i);
					finish();
				}
			})
			.show().setCanceledOnTouchOutside(false);
        } else if(tonoTime + 24 * 3600 * 1000 * 6 < time	// 6日たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                && (dateInt % 7 == 0)
	    		) {
        	this.isEvent = true;
        	// A draw of 0 to 6 picks one of seven visitors with equal chance. All seven share
        	// tonoTime, so any of them resets the six-day wait for the others.
        	int idx = (int)(Math.random() * 7);
        	if(idx == 0) { // 殿
    			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("殿に呼ばれました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
		                // 時間更新
		    	        editor.putLong("tonoTime", System.currentTimeMillis());
		    	        editor.commit();

						Intent i = new Intent(VillageActivity.this, TonoActivity.class);
						startActivity(i);
						finish();
					}
				})
    			.show().setCanceledOnTouchOutside(false);
        	} else if(idx == 1) { // 勝海舟
    			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("勝海舟が村にやってきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
		                // 時間更新
		    	        editor.putLong("tonoTime", System.currentTimeMillis());
		    	        editor.commit();

						Intent i = new Intent(VillageActivity.this, KaishuActivity.class);
						startActivity(i);
						finish();
					}
				})
    			.show().setCanceledOnTouchOutside(false);
        	} else if(idx == 2) { // 山岡鉄舟
    			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("山岡鉄舟が村にやってきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
		                // 時間更新
		    	        editor.putLong("tonoTime", System.currentTimeMillis());
		    	        editor.commit();

						Intent i = new Intent(VillageActivity.this, TesshuActivity.class);
						startActivity(i);
						finish();
					}
				})
    			.show().setCanceledOnTouchOutside(false);
        	} else if(idx == 3) { // 高橋泥舟
    			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("高橋泥舟が村にやってきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
		                // 時間更新
		    	        editor.putLong("tonoTime", System.currentTimeMillis());
		    	        editor.commit();

						Intent i = new Intent(VillageActivity.this, DeishuActivity.class);
						startActivity(i);
						finish();
					}
				})
    			.show().setCanceledOnTouchOutside(false);
        	} else if(idx == 4) { // 藤田東湖
    			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("藤田東湖が村にやってきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
		                // 時間更新
		    	        editor.putLong("tonoTime", System.currentTimeMillis());
		    	        editor.commit();

						Intent i = new Intent(VillageActivity.this, TokoActivity.class);
						startActivity(i);
						finish();
					}
				})
    			.show().setCanceledOnTouchOutside(false);
        	} else if(idx == 5) { // ハリス
    			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("ハリスが村にやってきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
		                // 時間更新
		    	        editor.putLong("tonoTime", System.currentTimeMillis());
		    	        editor.commit();

						Intent i = new Intent(VillageActivity.this, HarrisActivity.class);
						startActivity(i);
						finish();
					}
				})
    			.show().setCanceledOnTouchOutside(false);
        	} else if(idx == 6) { // グラバー
    			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
				.setCancelable(false)
				.setTitle("")
				.setMessage("グラバーが村にやってきました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
		                // 時間更新
		    	        editor.putLong("tonoTime", System.currentTimeMillis());
		    	        editor.commit();

						Intent i = new Intent(VillageActivity.this, GloverActivity.class);
						startActivity(i);
						finish();
					}
				})
    			.show().setCanceledOnTouchOutside(false);
        	}
        	
        } else if(dateInt > settings.getInt("loginBonusDate", 0)
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)	// 設置中でないときのみ
        		) {	// ログインボーナス
        	// Login bonus, once per calendar day: 500 points, or 3000 on the 1st and 15th. The
        	// points and history are written before the dialog opens, and loginBonusDate is saved
        	// at once, so closing the app at the dialog does not pay twice.
        	this.isEvent = true;

			Calendar calendar = Calendar.getInstance();
        	
        	String ineBonusTitle = "ログイン特典";
        	int ineBonus = 500;
        	if(calendar.get(Calendar.DAY_OF_MONTH) == 1 || calendar.get(Calendar.DAY_OF_MONTH) == 15) {
        		ineBonusTitle = "スペシャルログイン特典";
        		ineBonus = 3000;
        	}

            int ineResult = IneCrypt.getInePoints(this);
        	String ineBonusMessage = "本日の" + ineBonusTitle + ineBonus + "稲をプレゼントいたしました！";
        	// The new total is computed once and used for the stored balance, the history entry
        	// and the label.
        	int lastIneResult = ineResult + ineBonus;
            IneCrypt.setInePoints(this, lastIneResult);
            // インサート
            myojiBakumatsuUserData.insertIneUseHistory("2", ineBonusTitle, "", "ine0.png", ineBonus, lastIneResult);
            // 表示を更新
            ((TextView)findViewById(R.id.ineTextView)).setText(lastIneResult + "\n稲");

        	final int today = dateInt;
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
				.setCancelable(false)
				//タイトルをセット
				.setTitle(ineBonusTitle)
				.setMessage(ineBonusMessage)
				// OK
				.setNegativeButton("OK",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog,int which) {
		                	
		                	// After acknowledgement: with more than 5 residents, today mod 3 = 0
		                	// sends a villager visit, and mod 3 = 1 records item 42 as used for a
		                	// sunny day. Otherwise, or with 5 or fewer residents, isEvent is
		                	// simply cleared.
		                	if(population > 5 && today % 3 == 0) {
		                		// 村人がくる
		                		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
										.setCancelable(false)
						        		.setTitle("")
						        		.setMessage("村人が訪ねてきました")
						                .setNegativeButton("OK",
						                        new DialogInterface.OnClickListener() {
						                            public void onClick(DialogInterface dialog,int which) {
							                            Intent i = new Intent(VillageActivity.this, VillagerActivity.class);
							                            startActivity(i);
							                            finish();
						                            }
						                        })
								        .show().setCanceledOnTouchOutside(false);
		                	
		                	} else if(population > 5 && today % 3 == 1) {	// 晴天イベント
		                		
		                		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
										.setCancelable(false)
						        		.setTitle("本日晴天")
						        		.setMessage("晴天により、稲の生育速度が1日間あがります")
						                .setNegativeButton("OK",
						                        new DialogInterface.OnClickListener() {
						                            public void onClick(DialogInterface dialog,int which) {
						                                // 晴天インサート
						                                Map maxIneItem = myojiBakumatsuData.getItem(42);
						                                myojiBakumatsuUserData.insertUsedItem(maxIneItem);
						                                
							                            VillageActivity.this.isEvent = false;
						                            }
						                        })
								        .show().setCanceledOnTouchOutside(false);
		                		
		                	} else {
		                		
		    	                VillageActivity.this.isEvent = false;
		                	}
		                }
	                }) .show().setCanceledOnTouchOutside(false);

			// 最終更新日を更新する
	        editor.putInt("loginBonusDate", Integer.parseInt(sdfArg.format(new Date())));
	        editor.commit();
	        
		} else if(comeFamousTime + 24 * 3600 * 1000 * 14 < time	// 二週間たっていたら実行
                && (this.purchaseBuilding == null)
                && (!this.moving && !this.breaking)
                ) {
			// 有名人来訪
        	final int comeFamousId = settings.getInt("comeFamousId", 0);
			// Famous visitors come every 14 days in id order: the next id is the last one saved by
			// putListener plus 1.
			final Map resultMap = myojiBakumatsuData.getComeFamous(comeFamousId + 1);

        	// When master data has no next visitor, nothing is shown and isEvent stays down.
        	// Because comeFamousTime is not rewritten, this check repeats on every tick without
        	// effect.
        	if(resultMap == null || resultMap.size() == 0) {
        		this.isEvent = false;
        	} else {
        	
            	this.isEvent = true;
    			//ダイアログを生成
            	new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
    					// タイトルをセット
    					.setTitle("")
    					// メッセージ
    					.setMessage("村に" + resultMap.get("myoji") + resultMap.get("namae") + "がやってきました")
    					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,int which) {
    			                // 時間更新
    			    	        editor.putLong("comeFamousTime", System.currentTimeMillis());
    			    	        editor.commit();
    							// The visitor's name and the next id are passed on to
    							// ComeFamousActivity, which handles the visit from there.
    							Intent i = new Intent(VillageActivity.this, ComeFamousActivity.class);
    							i.putExtra("myoji", resultMap.get("myoji").toString());
    							i.putExtra("namae", resultMap.get("namae").toString());
    							i.putExtra("comeFamousId", comeFamousId + 1);
    							startActivity(i);
    							finish();
    						}
    					})
    					.show().setCanceledOnTouchOutside(false);
        	}
        }
        
	}
	
	// 移住希望者の訪問
	void visitEvent() {

        // 設定ファイル
        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// A random family asks to move in. Refusing and accepting both restart the visit timer.
		// Accepting adds one resident if housing allows, and otherwise offers to build a house
		// sized to the shortfall, to charge rice, or to give up.
		final SharedPreferences.Editor editor = settings.edit();

		// The rank is a whole number from 1 to 9999 ((int)(random × 9999) gives 0 to 9998, then +
		// 1) and selects the surname through getMyojiByRank.
		final int rank = (int)(Math.random() * 9999) + 1;	// 0はだめ
		final String myoji = myojiBakumatsuData.getMyojiByRank(rank);
		
		String myoji_grade = "";
		// Ranks below 1000 get the great-house prefix, ranks above 5000 the rare prefix, and ranks
		// 1000 to 5000 no prefix.
		if(rank < 1000) myoji_grade = "大家の";
		else if(rank > 5000) myoji_grade = "希少な";
		
		//ダイアログを生成
		new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
				// タイトルをセット
				.setTitle("")
				// メッセージ
				.setMessage("隣村から" + myoji_grade + myoji + "家1人がやってきました。村に住みたいと言っています。どうしますか？")
				.setNegativeButton("断る", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						final long visit = System.currentTimeMillis();
			        	// Both the field and the preference are updated, so the running timer and
			        	// the next launch agree on when the next visit is due.
			        	VillageActivity.this.visitTime = visit;
			            // 時間のみ更新
			            editor.putLong("visitTime", visit);
			            editor.commit();

			            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
	
			            		.setTitle("")
			            		.setMessage(myoji + "家はトボトボ帰っていきました")
			                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog,int which) {
					        			VillageActivity.this.isEvent = false;			             
			                        }
			                    })
			                    .show().setCanceledOnTouchOutside(false);
					}
				})
				// 村人にする
				.setPositiveButton("村人にする", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						final long visit = System.currentTimeMillis();
			        	VillageActivity.this.visitTime = visit;
			            // 時間のみ更新
			            editor.putLong("visitTime", visit);
			            editor.commit();

			            int maxPopulation = myojiBakumatsuUserData.getMaxPopulation();
			            int population = myojiBakumatsuUserData.getPopulation();
			            // The newcomer joins only if population + 1 still fits maxPopulation.
			            if((population + 1) <= maxPopulation) {
				            myojiBakumatsuUserData.insertResident(myoji, 1, "4", "1", "0");	// 移住者インサート
				            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
		
				            		.setTitle("")
				            		.setMessage(myoji + "家が村に加わりました!")
				                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog,int which) {
							        			VillageActivity.this.isEvent = false;			             
				                        }
				                    })
				                    .show().setCanceledOnTouchOutside(false);
				            myojiBakumatsuUserData.insertVillageHistory(myoji + "家が村に加わりました!", "16");
			            } else {
			            	// 家が足りない
							Map hourseFitem;
							// House size depends on the shortfall. Population 100 with a maximum
							// of 95 gives 100 + 1 − 95 = 6 and item 300. A shortfall of 11 to 40
							// picks 303, and more picks 305.
							if(population + 1 - maxPopulation <= 10) {
								hourseFitem = myojiBakumatsuData.getItem(300);
							} else if(population + 1 - maxPopulation <= 40) {
								hourseFitem = myojiBakumatsuData.getItem(303);
							} else {
								hourseFitem = myojiBakumatsuData.getItem(305);
							}
							// The builder is kept in a final local so the not-enough-rice dialog
							// can show the same offer again.
							final AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
									.setTitle("")
									.setMessage("家が足りないため、村人にできません。今すぐ" + hourseFitem.get("item_name").toString() 
											+ "(" + hourseFitem.get("item_price").toString() + "稲)を建てますか？");
							final Map houseF = hourseFitem;
							alertView.setNegativeButton("諦める", new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog,int which) {
							        	new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
							            		.setTitle("")
							            		.setMessage(myoji + "家はトボトボ帰っていきました")
							                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
							                        public void onClick(DialogInterface dialog,int which) {
										        			VillageActivity.this.isEvent = false;			             
							                        }
							                    })
							                    .show().setCanceledOnTouchOutside(false);
			                        }
								})
			    				.setNeutralButton("次回のために稲チャージ", new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog,int which) {
			                            Intent i = new Intent(VillageActivity.this, ChargeActivity.class) ;
			                            startActivity(i) ;
			                            finish();
			    			    		VillageActivity.this.isEvent = false;
			    					}
			    				})
			        .setPositiveButton("建てる", new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog,int which) {
				        				// 稲判定
				                        int ineResult = IneCrypt.getInePoints(VillageActivity.this);
				        			    // The price is only compared with the balance here, not
				        			    // charged. putListener charges it once the player picks a
				        			    // tile and confirms.
				        			    if(ineResult < Integer.parseInt(houseF.get("item_price").toString())) {
				        			    	new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
				        			        		.setTitle("")
				        			        		.setMessage("稲が足りません")
				        			                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
				        			                			public void onClick(DialogInterface dialog,int which) {
				        			                            alertView.show();
				        			                			}
				        			                	})
				        			                .show().setCanceledOnTouchOutside(false);
				        			    } else {
				        			        // 建物設置画面へ遷移
				        					VillageActivity.this.purchaseBuilding = houseF;
				        					TextView putTextView = (TextView)findViewById(R.id.putTextView);
				        					putTextView.setVisibility(putTextView.VISIBLE);
				        					Button putButton = (Button)findViewById(R.id.putButton);
											putButton.setVisibility(Button.VISIBLE);
				        					
				        					// 建設後に加える移住者
				    						VillageActivity.this.insertResidentMyoji = myoji;
				    						VillageActivity.this.insertResidentNum = 1;
				    						VillageActivity.this.insertResidentKind = "1";
				    			    		// isEvent is lowered so the player can tap tiles,
				    			    		// while update() still holds back because
				    			    		// purchaseBuilding is set.
				    			    		VillageActivity.this.isEvent = false;
										}
			                        }
			                    })
			                    .show().setCanceledOnTouchOutside(false);
			            }
					}
				}) .show().setCanceledOnTouchOutside(false);

    }
	
	// 一揆
	void revoltEvent() {

        // 設定ファイル
        final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// A family chosen by getRevolutionResident rebels. With no candidate, the next check is
		// rescheduled and isEvent lowered at once, so no dialog appears.
		final SharedPreferences.Editor editor = settings.edit();

		// 村人
		final String myoji = myojiBakumatsuUserData.getRevolutionResident();
		if(myoji != null && myoji.length() != 0) {
			//ダイアログを生成
			new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
					// タイトルをセット
					.setTitle("")
					// メッセージ
					.setMessage("村で" + myoji + "家が反乱を起こしました")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {

				            // 村履歴にインサート
				            myojiBakumatsuUserData.insertVillageHistory(myoji + "家が反乱を起こしました", "24");

			    			// 稲をへらす 10 - 99
							int decreaseIP = (int)(Math.random() * 90) + 10;
			    			final int IP = IneCrypt.getInePoints(VillageActivity.this);
							final int decreaseIPfinal = decreaseIP > IP ? IP: decreaseIP;
							// 世帯をへらす 1-4
			    			int decreasePopulation = (int)(Math.random() * 4) + 1;
			    			final int populationResult = myojiBakumatsuUserData.getMyojiPopulation(myoji);
							final int  decreasePopulationF= decreasePopulation > populationResult ? populationResult: decreasePopulation;
							// インサート
			    			myojiBakumatsuUserData.insertIneUseHistory("6", "反乱", "", "ine0.png", -decreaseIPfinal, IP - decreaseIPfinal);
			            	//ダイアログを生成
			    			new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
							 		.setTitle("")
		    		        		.setMessage("反乱によって、" + decreaseIPfinal + "稲、人口" + decreasePopulationF + "人減りました")
							 		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
									        VillageActivity.this.isEvent = false;
				    		        			// 世帯を変更する
			    				            if(decreasePopulationF == populationResult) myojiBakumatsuUserData.deleteMyoji(myoji);
			    				            else myojiBakumatsuUserData.insertResident(myoji, -decreasePopulationF, "6", "1", "0");
						                            IneCrypt.setInePoints(VillageActivity.this, IP - decreaseIPfinal);
						                            // 表示を更新
						                            ((TextView)VillageActivity.this.findViewById(R.id.ineTextView)).setText((IP - decreaseIPfinal) + "\n稲");
											}
							            })
							            .show().setCanceledOnTouchOutside(false);

				            // 最終時間更新
				            editor.putLong("lastCommingUpTime", System.currentTimeMillis() - 155520000L);
				            editor.commit();
						}
					})
			        .show().setCanceledOnTouchOutside(false);

		} else {
			editor.putLong("lastCommingUpTime", System.currentTimeMillis() - 155520000L);
			editor.commit();
			this.isEvent = false;
		}

	}


	// 座標にある建物を取得
	Map getBuilding(int buildingX, int buildingY) {
		// Linear scan of the loaded list that compares position_x with x and position_y with y,
		// returning null for empty ground. Callers pass the tile column as x and the row as y, and
		// the result reflects the list only as of its last reload.
		for(Map building : buildings) {
			if((Integer.parseInt(building.get("position_x").toString()) == buildingX)
					&& (Integer.parseInt(building.get("position_y").toString()) == buildingY)) {
				return building;
			}
		}
		return null;
	}
	
	// 村
	public class VillageView extends View {
		
        private SurfaceHolder holder = null;
        private int height;
        private int width;
        private int adHeight;
       	private Context context;
        private float pointx;
        private float pointy;
        Paint paint;
        // タッチ用
        private float mLastMotionX;
        private float mLastMotionY;
        private boolean mIsBeingDragged = false;
    	private static final int INVALID_POINTER = -1;
        private int mActivePointerId = INVALID_POINTER;
        /**
         * Display density used to turn bitmap pixels into on-screen size when drawing, and screen
         * pixels into the dp units of the tile hit test.
         */
        private float scaledDensity;
        
		/**
		 * Made focusable so it can take input. The density is read once here and refreshed on
		 * every draw.
		 */
		public VillageView(Context c) {
			super(c);
			this.context = c;
			setFocusable( true );
			requestFocus();
			setDrawingCacheEnabled(false);
			
			paint = new Paint();
			paint.setAntiAlias(true);

	        WindowManager wm = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
	        final DisplayMetrics metrics = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(metrics);
			scaledDensity = (float)metrics.density;
		}
		
		/**
		 * Paints every cell row by row with its building, its preview or empty ground, using
		 * cached bitmaps and filling the cache on a miss.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
	    	super.onDraw(canvas);
            try {

    	        // スケールを再取得
    	        WindowManager wm = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
    	        final DisplayMetrics metrics = new DisplayMetrics();
    	        wm.getDefaultDisplay().getMetrics(metrics);
				// Re-reads the density on each draw, keeping the previous value when the display
				// reports 0.
				if(metrics.density != 0) scaledDensity = metrics.density;
    	        
    	        // Cells form a diamond. Each step along a row moves 32 dp right and 16 dp down,
    	        // and each new row starts 32 dp further left and 16 dp lower, so cell (col, row)
    	        // sits at x = startX + (col − row)·32·d and y = (col + row)·16·d.
    	        final int xGapRize = 32;
    	        final int yGapRize = 16;
    	        // 描画開始位置
    	        int startX = (int)((VillageActivity.this.mapSize - 1) * xGapRize * scaledDensity);
    	        int initX = startX;
	        	int initY = 0;
    	        for (int row = 0; row < VillageActivity.this.mapSize; row++) {
    	            for (int col = 0; col < VillageActivity.this.mapSize; col++) {
    	    			InputStream bg = null;
    	    			Bitmap buildingImg = null;
    	    	        // 座標にある建物
    	    			Map building = getBuilding(col, row);
    	    			
        	    	    // An empty cell shows the purchase or move preview when it is the chosen
        	    	    // target, and otherwise the empty-ground tile stored under key 0.
        	    	    if (building == null) {
        	    	    	if(purchaseBuilding != null && purchaseBuilding.get("buildingX") != null
            	    			&& purchaseBuilding.get("buildingY") != null
            	    			&& Integer.parseInt(purchaseBuilding.get("buildingX").toString()) == col
                	    		&& Integer.parseInt(purchaseBuilding.get("buildingY").toString()) == row) {
        	    	    	
			    		        // 建設予定の建物
			    				if(buildingBitmapMap.get(new Integer(purchaseBuilding.get("item_id").toString())) != null) {
			    					buildingImg = buildingBitmapMap.get(new Integer(purchaseBuilding.get("item_id").toString()));
			    				} else {

			    			        bg = this.getResources().getAssets().open("item/4/" + purchaseBuilding.get("item_image").toString());
			    					buildingImg = BitmapFactory.decodeStream(bg);
			    					buildingBitmapMap.put(new Integer(purchaseBuilding.get("item_id").toString()), buildingImg);
			    					bg.close();
			    				}
        	    	    	} else if(movingBuilding != null && movingBuilding.get("buildingX") != null
            	    			&& movingBuilding.get("buildingY") != null
            	    			&& Integer.parseInt(movingBuilding.get("buildingX").toString()) == col
                	    		&& Integer.parseInt(movingBuilding.get("buildingY").toString()) == row) {
        	    	    			    	
		    		        // 移動予定の建物
		    				if(buildingBitmapMap.get(new Integer(movingBuilding.get("item_id").toString())) != null) {
		    					buildingImg = buildingBitmapMap.get(new Integer(movingBuilding.get("item_id").toString()));
		    				} else {

		    			        bg = this.getResources().getAssets().open("item/4/" + movingBuilding.get("item_image").toString());
		    					buildingImg = BitmapFactory.decodeStream(bg);
		    					buildingBitmapMap.put(new Integer(movingBuilding.get("item_id").toString()), buildingImg);
		    					bg.close();
		    				}
        	    	    	} else {
		    				buildingImg = buildingBitmapMap.get(0);
        	    	    	}
        	    	    } else {
        	    	    	
		    		        // 建っている建物
		    				if(buildingBitmapMap.get(new Integer(building.get("item_id").toString())) != null) {
		    					buildingImg = buildingBitmapMap.get(new Integer(building.get("item_id").toString()));
		    				} else {

		    			        // On a cache miss, placed buildings are read from the item/5
		    			        // folder, while onCreate and the previews read item/4. Whichever
		    			        // loads first is the bitmap cached for that item_id.
		    			        bg = this.getResources().getAssets().open("item/5/" + building.get("item_image").toString());
		    					buildingImg = BitmapFactory.decodeStream(bg);
		    					buildingBitmapMap.put(new Integer(building.get("item_id").toString()), buildingImg);
		    					bg.close();
		    				}
    	    	        }

		    	        // The source is the whole bitmap, and the destination is half the bitmap
		    	        // size times density. A 128-pixel-wide image is drawn 64·d wide, which is
		    	        // exactly two horizontal steps.
		    	        canvas.drawBitmap( buildingImg, new Rect(0, 0, buildingImg.getWidth() - 1, buildingImg.getHeight() - 1),
		        	    		new RectF(
		        	    				initX,
		        	    				initY,
		        	    				// 画像サイズにスケールをかける
							    		initX + ((float)buildingImg.getWidth() * scaledDensity) / 2,
							    		initY + ((float)buildingImg.getHeight() * scaledDensity) / 2),
								paint );
    		    	        
    		    	        // At the end of a row, col + 1 equals mapSize, so the expression
    		    	        // reduces to row + 1 steps back. With mapSize 5 and density 2, the row
    		    	        // after row 0 starts at x = 256 − 64 = 192 and y = 32.
    		    	        if((col + 1) % VillageActivity.this.mapSize == 0) {
    		    	        	// 次の行の先頭(左下へ)
    		    	        	initX = startX - (int)(xGapRize * (col + 1 + (VillageActivity.this.mapSize * row)) / VillageActivity.this.mapSize * scaledDensity);
    		    	        	initY = (int)(yGapRize * (col + 1 + (VillageActivity.this.mapSize * row)) / VillageActivity.this.mapSize * scaledDensity) + 0;
    		    	        } else {
	    		    	        initX += (int) ((float)xGapRize * scaledDensity);
	    		    	        initY += (int) (yGapRize * scaledDensity);
    		    	        }
    	            }
    	        }
	        	
            } catch (Exception e) {
            	// Any asset or parse failure stops the rest of the frame and is only logged, so
            	// cells after the failing one are left unpainted.
            	e.printStackTrace();
            }
		}
		
		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Sizes the map at 64 dp per tile across and 32 dp per tile plus one down, never
			// smaller than the current size. It then scrolls the parent so the horizontal centre
			// of the village is on screen.
			int newx = (int)(VillageActivity.this.mapSize * 64 * scaledDensity);
			int newy = (int)((VillageActivity.this.mapSize + 1) * 32 * scaledDensity);
			if(newx < getWidth()) newx = getWidth();
			if(newy < getHeight()) newy = getHeight();
	        super.onMeasure(MeasureSpec.makeMeasureSpec(newx, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newy, MeasureSpec.EXACTLY));

	    	final DisplayMetrics metrics = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	
	    	// 村の中央までスクロール
	    	int scrWidth = metrics.widthPixels;
	    	BothScrollView resultLayout = (BothScrollView)VillageActivity.this.findViewById(R.id.scrollView);
	    	// Runs on every measure pass, so the horizontal scroll is re-centred whenever the view
	    	// is measured again.
	    	resultLayout.scrollTo(villageView.getWidth() / 2 - scrWidth / 2, 0);
	    }
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only ACTION_UP is handled, and the coordinates are converted to dp so the tile test
			// uses the same units as the layout constants.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				
				this.pointx = event.getX() / scaledDensity;
				this.pointy = event.getY() / scaledDensity;

		    	// タッチされたマスを求める
		    	if(purchaseBuilding != null && purchaseBuilding.size() != 0) {
                	// Tile hit test in dp. A tap belongs to column i when y + x/2 lies strictly
                	// between 16·mapSize + 32 + 32i and 32 more, and to row j when y − x/2 lies
                	// strictly between 32 − 16·mapSize + 32j and 32 more. With mapSize 5 and a tap
                	// at (160, 120): y + x/2 = 200 gives i = 2, and y − x/2 = 40 gives j = 2.
                	for(int i = 0;i < mapSize;i++) {
	                	for(int j = 0;j < mapSize; j++) {
		        	    	if(pointy > pointx * -0.5f + ((float)(mapSize) * 16f) + 32 + 32f * i 
		        	    			&& pointy < pointx * -0.5f + ((float)(mapSize) * 16f) + 32 + 32f * i + 32 
		                			&& pointy > pointx * 0.5f + 32f - ((float)(mapSize) * 16f) + 32f * j
		                			&& pointy < pointx * 0.5f + 32f - ((float)(mapSize) * 16f) + 32f * j + 32){
		        	    		
		                    	// 空き地なら建設予定地にする
		        	    		if(getBuilding(i, j) == null) {
		        	    			// Only an empty cell becomes the purchase target. A tap on an
		        	    			// occupied cell is consumed without any change.
		        	    			purchaseBuilding.put("buildingX", i);
		        	    			purchaseBuilding.put("buildingY", j);
		        	    			villageView.invalidate();
		        	    		}
		        	    		
		        	    		return true;
		        	    		
		        	    	}
	                	}
                	}
		    	} else if(breaking) {
		    		
                	for(int i = 0;i < mapSize;i++) {
	                	for(int j = 0;j < mapSize; j++) {
		        	    	if(pointy > pointx * -0.5f + ((float)(mapSize) * 16f) + 32 + 32f * i 
		        	    			&& pointy < pointx * -0.5f + ((float)(mapSize) * 16f) + 32 + 32f * i + 32
		                			&& pointy > pointx * 0.5f + 32f - ((float)(mapSize) * 16f) + 32f * j
		                			&& pointy < pointx * 0.5f + 32f - ((float)(mapSize) * 16f) + 32f * j + 32){
		        	    		
		        	    		Map newbuilding = getBuilding(i, j);
		        	    		
		        	    		// Demolition is only proposed. The building is deleted, the list
		        	    		// reloaded and the map redrawn only from the positive button, and
		        	    		// cancelling stays in demolish mode.
		        	    		if(newbuilding != null) {
		        	    			final int position_x = i;
		        	    			final int position_y = j;

		        	        		//ダイアログを生成
									new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
			        	        		.setTitle(newbuilding.get("item_name").toString())
			        	        		.setMessage(newbuilding.get("item_name").toString() + "を壊しますか？")
			        	                .setNegativeButton("キャンセル", null)
			        	                .setPositiveButton("壊す",
			        	                        //ボタンをタップした時の処理
			        	                        new DialogInterface.OnClickListener() {
			        	                            public void onClick(DialogInterface dialog,int which) {

			        				            myojiBakumatsuUserData.deleteBuilding(position_x, position_y);
			        				            
			        	                        // 設定ファイル
			        	                        SharedPreferences setSet = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			        	                        		
				        	        		// 効果音
												AudioManager soundManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			                                    soundManager.getRingerMode();
												if (shortSound != null && setSet.getString("music", "1").equals("1")) {
													shortSound.start();
								    				shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								    					public void onCompletion(MediaPlayer mp) {
								    					}
								    				});
												}

								                // 建物リストをやり直し
								                buildings = myojiBakumatsuUserData.getBuilding();
								                
												// Demolish mode ends after one building, and the
												// guidance text is hidden.
												VillageActivity.this.breaking = false;
												TextView putTextView = (TextView)VillageActivity.this.findViewById(R.id.putTextView);
												putTextView.setVisibility(putTextView.INVISIBLE);
												villageView.invalidate();
			        	                            }
			        	                        })
			        	        			    .show().setCanceledOnTouchOutside(false);
		        	    		}
		        	    		
		        	    		return true;
		        	    		
		        	    	}
	                	}
                	}
		    		
		    	} else if(moving) {
                	for(int i = 0;i < mapSize;i++) {
	                	for(int j = 0;j < mapSize; j++) {
		        	    	if(pointy > pointx * -0.5f + ((float)(mapSize) * 16f) + 32 + 32f * i 
		        	    			&& pointy < pointx * -0.5f + ((float)(mapSize) * 16f) + 32 + 32f * i + 32
		                			&& pointy > pointx * 0.5f + 32f - ((float)(mapSize) * 16f) + 32f * j
		                			&& pointy < pointx * 0.5f + 32f - ((float)(mapSize) * 16f) + 32f * j + 32){
		        	    		
		        	    		Map newbuilding = getBuilding(i, j);
		        	    		
		        	    		// 移動する建物が未選択なら選択する
		        	    		if(newbuilding != null && movingBuilding == null) {
		        	    			movingBuilding = newbuilding;
				        	    	
			    		        	TextView putTextView = (TextView)VillageActivity.this.findViewById(R.id.putTextView);
			            			putTextView.setText("※移動したい場所(空き地)をタップして「ここに建てる」を押してください");
			    		        	putTextView.setVisibility(putTextView.VISIBLE);
									Button putButton = (Button)VillageActivity.this.findViewById(R.id.putButton);
									putButton.setVisibility(Button.VISIBLE);
									
									Button backButton = (Button)VillageActivity.this.findViewById(R.id.backButton);
									backButton.setVisibility(Button.VISIBLE);
				        	    	
		        	    		} else if(movingBuilding != null) {
			        	    		movingBuilding.put("buildingX", i);
			        	    		movingBuilding.put("buildingY", j);
			        	    		
			        	    		villageView.invalidate();
		        	    		}
		        	    		
		        	    		return true;
		        	    		
		        	    	}
	                	}
	                }
		    		
		    	}
			}

			// Every touch is reported as consumed, including ones outside the handled modes.
			return true;
		}
		
		@Override
		protected void onAttachedToWindow() {
			// Forces a software layer on API 11 and later, so the view is drawn without hardware
			// acceleration.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// ハードウェアアクセラレーション無効
				setLayerType(LAYER_TYPE_SOFTWARE, null);
			}
		}
	}
	
	/**
	 * Claims one present on a background thread. doInBackground sends the uuid and presentId to
	 * the claim endpoint, and onPostExecute on the UI thread credits the points only when the
	 * reply is exactly "success". THREAD_POOL_EXECUTOR lets several claims run in parallel instead
	 * of queuing on the serial executor.
	 */
	public void applyPresent(final JSONObject presentJsonObject) {
		new AsyncTask<Void, Void, Void>() {
	        @Override
	        protected void onPreExecute() {
	        }
	        String result = "";
	        @Override
	        protected Void doInBackground(Void... a){
	            try {
	                String targetUrl = VillageActivity.this.getText(R.string.https).toString()
	                		+ VillageActivity.this.getText(R.string.serverUrl).toString()
	                		+ "/myojiBakumatsuWeb/applyPresent.htm?";
	            	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();  
	    	        // 設定ファイル
	    	        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	            	params.add(new BasicNameValuePair("uuid", sharedPreferences.getString(VillageActivity.this.getText(R.string.uuid).toString(), "")));
	            	params.add(new BasicNameValuePair("presentId", Integer.toString(presentJsonObject.getInt("presentId"))));

	    	    	NetworkUtil nu = new NetworkUtil();
	    	        nu.doGetHttp(targetUrl, params);
	    	        result = nu.getData();

	            } catch(Exception e) {
	            }
	            return null;
	        }
	        @Override
	        protected void onPostExecute(Void a){

	        	try {
		            // On a network error result stays "" and nothing is applied. isEvent set by
		            // the caller in onCreate is then cleared.
		            if(result != null && result.equals("success")) {
			            // The stored balance, the history entry and the label all use the balance
			            // read here plus the present's points.
			            int ineResult = IneCrypt.getInePoints(VillageActivity.this);
			            IneCrypt.setInePoints(VillageActivity.this, ineResult + presentJsonObject.getInt("points"));
			            // インサート
			            myojiBakumatsuUserData.insertIneUseHistory("13", presentJsonObject.getString("message"), "", "ine0.png",
			            		presentJsonObject.getInt("points"), ineResult + presentJsonObject.getInt("points"));
			            // 表示を更新
			            ((TextView)VillageActivity.this.findViewById(R.id.ineTextView)).setText((ineResult + presentJsonObject.getInt("points")) + "\n稲");
						new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)) .setCancelable(false)
								//タイトルをセット
								.setTitle("稲プレゼント")
								.setMessage(presentJsonObject.getString("message") + "で" + (presentJsonObject.getInt("points") + "稲を獲得しました!"))
								// OK
								.setNegativeButton("OK",
				                        new DialogInterface.OnClickListener() {
				                            // The player must confirm the present dialog before
				                            // isEvent clears and event checks resume.
				                            public void onClick(DialogInterface dialog,int which) {isEvent = false;
											}
				                        })
								.show().setCanceledOnTouchOutside(false);
		            } else {
		            	isEvent = false;
		            }
	        	} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
