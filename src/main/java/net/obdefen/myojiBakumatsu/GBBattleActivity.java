/*
 * Runs a single battle screen against a fixed enemy. onCreate reads the village's fitted items,
 * offense, defense and population from the user data and shows a summary before the fight. The
 * player then either flees through escapeListener or starts the fight through startListener.
 * startListener builds two gauges and starts a Timer whose task posts battle() to the main thread
 * every 1.5 s. battle() alternates village and enemy hits and shrinks one gauge per tick until one
 * empties, which leads to a victory panel with a reward item or to a loss of residents. The exits
 * that leave the screen start VillageActivity and finish this one, and onDestroy cancels the
 * timer, clears pending handler posts and releases both sound players.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.myojiBakumatsu.BgmManager.BgmManagerState;

/**
 * Battle state lives in instance fields shared by onCreate, the click listeners and battle(), so
 * battle() depends on startListener having created the gauge and attack views before the timer
 * first fires.
 */
public class GBBattleActivity extends TemplateActivity {

	// フィールド
	/* DB関連 */
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	/* 戦闘に関する変数 */
	int turn;
	/**
	 * Sum of fitted-item offense and building offense from onCreate; battle() turns it into a
	 * boost on each village hit by dividing by 100 and again by 50.
	 */
	double itemEffectOffense;
	/**
	 * Sum of fitted-item defense and building defense; battle() subtracts the same kind of scaled
	 * share from each enemy hit.
	 */
	double itemEffectDefense;
	int attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;
	/**
	 * Red enemy gauge created in startListener; its current pixel width is the enemy's remaining
	 * strength, starting at 200 scaled units.
	 */
	View enemyGaugeView;
	/**
	 * Blue village gauge, built and read the same way as the enemy gauge.
	 */
	View villageGaugeView;
	/**
	 * Panel whose text battle() replaces on every tick to say which side just hit.
	 */
	TextView attackTextView;
	/**
	 * Flat pixels added to every village hit after the offense boost; this class only gives it its
	 * initial 0.
	 */
	int rareBonus = 0;
	/**
	 * Played on every hit when the "music" preference is "1". The null checks in battle() skip
	 * sound when creation returned null or after onDestroy released it.
	 */
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	/**
	 * Converts layout units to pixels for all sizes, margins and the random damage ranges. Because
	 * of this, the 200-unit gauges need about the same number of hits on any screen density.
	 */
	float scaledDensity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gb_battle);

		// Both helpers come from getInstance; all later reads and writes go through their methods
		// such as getItem, getFitItems, getPopulation and insertResident.
		this.myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		this.myojiBakumatsuDataDb = this.myojiBakumatsuData.getReadableDatabase();
		this.myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		this.myojiBakumatsuUserDataDb = this.myojiBakumatsuUserData.getReadableDatabase();

		// The players are created once here and reused by start() on each hit or on victory
		// instead of being created per tick.
		this.shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
		this.shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);

		titleTextView.setText(("英国から敵がやってきました"));

		//敵データ
		String enemyItemId = "233,233,233,195,195";
		// Builds the enemy summary from a fixed comma list of item IDs, with one getItem lookup
		// per shown ID.
		String enemyItemText = "";
		//装備（装備中のアイテムID）を「,」でList化
		String[] enemyItems = enemyItemId.split(",");
		if (enemyItems.length == 0) {
			enemyItemText = enemyItemText + "装備なし";
		}
		else {
			// The fixed string splits into five IDs. Indices 0 to 3 each add an item name and a
			// space, and index 4 adds a trailing suffix instead of a fifth name.
			for(int i=0; i<enemyItems.length; i++) {
				if (i < 4) {
					enemyItemText = enemyItemText + this.myojiBakumatsuData.getItem(Integer.parseInt(enemyItems[i].toString())).get("item_name").toString();
					enemyItemText = enemyItemText + " ";
				}
				else if (i == 4) {
					enemyItemText = enemyItemText + "など";
				}
			}
		}
		((TextView)findViewById(R.id.enemyTextView)).setText("敵の情報:" + enemyItemText);

		//自村データ
		//装備（装備中）
		List fitItems;
		// Each element is a Map from a user-data row, read below by the keys item_kind,
		// item_image, item_name, item_count and item_text.
		fitItems = this.myojiBakumatsuUserData.getFitItems();
		String itemText = "";
		FrameLayout fitItemLayout = (FrameLayout)findViewById(R.id.villageFrameLayout);
		if (fitItems.size() == 0) {
			itemText = itemText + "装備なし";
		}
		else {
			// Counts the icons handled so far; it would give the nth icon a left margin of 125 +
			// 30×n units.
			int itemImageId = 0;
			for(int i=0; i<fitItems.size(); i++) {
				if (i < 4) {
					Map itemData = (Map)fitItems.get(i);
					try {
						String itemImagePath = "";
						// item_kind selects the asset subfolder, and kinds 2 and 3 share the same
						// folder. A kind outside 1 to 5 leaves the prefix empty, so the file name
						// is opened at the asset root.
						if (itemData.get("item_kind").toString().equals("1")) {
							itemImagePath = "item/1/";
						}
						else if (itemData.get("item_kind").toString().equals("2")) {
							itemImagePath = "item/2/";
						}
						else if (itemData.get("item_kind").toString().equals("3")) {
							itemImagePath = "item/2/";
						}
						else if (itemData.get("item_kind").toString().equals("4")) {
							itemImagePath = "item/4/";
						}
						else if (itemData.get("item_kind").toString().equals("5")) {
							itemImagePath = "item/5/";
						}
						// A missing file or bad data throws into the catch below, which prints the
						// trace and leaves that slot's ImageView unchanged while the loop
						// continues.
						InputStream is = this.getResources().getAssets().open(itemImagePath + itemData.get("item_image").toString());
						Bitmap bmp = BitmapFactory.decodeStream(is);
						SoftReference sr = new SoftReference(bmp);
						FrameLayout.LayoutParams  lp = new FrameLayout.LayoutParams((int)(this.scaledDensity * 30), (int)(this.scaledDensity * 30));
						lp.gravity = Gravity.TOP | Gravity.LEFT;
						lp.setMargins((int)(this.scaledDensity * (125 + (itemImageId * 30))), (int)(this.scaledDensity * 15), 0, 0);
						is.close();
						// Only list positions 0 to 3 reach this point, and each fills its own
						// fixed ImageView from the layout. The bitmap is taken straight back out
						// of the SoftReference created just above.
						if (i == 0) {
							((ImageView)findViewById(R.id.itemImageView1)).setImageBitmap((Bitmap)sr.get());
						}
						else if (i == 1) {
							((ImageView)findViewById(R.id.itemImageView2)).setImageBitmap((Bitmap)sr.get());
						}
						else if (i == 2) {
							((ImageView)findViewById(R.id.itemImageView3)).setImageBitmap((Bitmap)sr.get());
						}
						else if (i == 3) {
							((ImageView)findViewById(R.id.itemImageView4)).setImageBitmap((Bitmap)sr.get());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Incremented for every handled position, including those whose image failed
					// to load.
					itemImageId = itemImageId + 1;
				}
			}
		}
		//タッチイベント設定
		TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
		villageTextView.setText("村防衛隊の情報:" + itemText);
		// Tapping the village text opens itemListener's dialog listing every fitted item, not only
		// the first four shown as icons.
		villageTextView.setOnClickListener(itemListener);

		// 各種の初期化
		this.turn = 0;
		// These totals are fixed for the whole battle because battle() only reads the fields.
		this.itemEffectOffense = this.myojiBakumatsuUserData.getFitEffectOffense() + this.myojiBakumatsuUserData.getBuildingOffense();
		this.itemEffectDefense = this.myojiBakumatsuUserData.getFitEffectDefense() + this.myojiBakumatsuUserData.getBuildingDefense();
		int currentPopulation = this.myojiBakumatsuUserData.getPopulation();
		int populationLevel = 0;
		int populationBonus = 0;
		if (currentPopulation > 100) {
			populationLevel = currentPopulation / 20;
			populationBonus = populationLevel;
		}
		//神器ボーナスセット
		TextView powerRateTextView = (TextView)findViewById(R.id.powerRateTextView);
		// With basePower at 1 the rate equals the total, and ceil rounds up. For example, a total
		// of 2.3 shows "x 3" and a total of 0 shows "x 0".
		double basePower = 1;
		double totalPower = (this.itemEffectDefense + this.itemEffectOffense);
		double rate = totalPower / basePower;
		double ceilRate = Math.ceil(rate);
		int ceilShowRate = (int)ceilRate;
		String rateText = "x " + Integer.toString(ceilShowRate);
		powerRateTextView.setText(rateText);

		// Read before any listener or battle() can run, since those methods size every view and
		// damage range with it.
		this.scaledDensity = getResources().getDisplayMetrics().scaledDensity;

		Button startButton = (Button)findViewById(R.id.startButton);
		// Nothing starts the fight until this button is tapped; escape is the only other way
		// forward because the back key is disabled below.
		startButton.setOnClickListener(startListener);
		Button escapeButton = (Button)findViewById(R.id.escapeButton);
		escapeButton.setOnClickListener(escapeListener);

	}

	/* 戦闘スレッド関係 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Created during field initialisation on the thread that builds the activity, so its posts run
	 * on the main thread, where views may be changed.
	 */
	Handler mHandler = new Handler();
	/**
	 * Timer callbacks run on the timer's background thread. run() only forwards to mHandler so
	 * that battle() changes views and data on the main thread, one tick after another.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			mHandler.post( new Runnable() {
				public void run() {
					battle();
				}
			});
		}
	}

	/**
	 * Fleeing without a fight costs residents under the same rules battle() applies on defeat, but
	 * with only one dialog.
	 */
	View.OnClickListener escapeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int currentPopulation = myojiBakumatsuUserData.getPopulation();
			SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			Map awayResidents = myojiBakumatsuUserData.getAwayResident();
			//連れ去る住民がいなければ村へ戻る
			if (awayResidents == null || awayResidents.size() == 0) {
				// When getAwayResident returns no family, the player goes back to the village with
				// no loss and no message.
				Intent intent = new Intent(GBBattleActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
				return;
			}
			// Starts as the whole family size; that full number is what the message reports when
			// the family is deleted outright.
			int loosePopulation = Integer.parseInt(awayResidents.get("population").toString());
			//貧民落としor1世帯落とし
			if (Integer.parseInt(awayResidents.get("population").toString()) > 20) {
				loosePopulation = (10 + (int)(Math.random() * 5));
				myojiBakumatsuUserData.insertResident(awayResidents.get("myoji").toString(), 0 - loosePopulation, "7", "0", "0");
			}
			else if (Integer.parseInt(awayResidents.get("population").toString()) > 10) {
				loosePopulation = (5 + (int)(Math.random() * 3));
				myojiBakumatsuUserData.insertResident(awayResidents.get("myoji").toString(), 0 - loosePopulation, "7", "0", "0");
			}
			else {
				myojiBakumatsuUserData.deleteMyoji(awayResidents.get("myoji").toString());
			}

			// The dialog is not cancelable and ignores outside touches, so its OK button is the
			// only way out, and it returns to the village.
			new AlertDialog.Builder((new ContextThemeWrapper(GBBattleActivity.this, R.style.MyDialogTheme)))
				.setCancelable(false)
				.setTitle("")
				.setMessage(awayResidents.get("myoji").toString() + "家" + loosePopulation + "人が連れ去られました")
				.setNegativeButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(GBBattleActivity.this, VillageActivity.class);
						startActivity(intent);
						finish();
					}
				})
				.show().setCanceledOnTouchOutside(false);


		}

	};

	/**
	 * Switches the screen from the summary to the battle view, then starts the tick timer; the
	 * order matters because battle() uses the views built here.
	 */
	View.OnClickListener startListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//「OK」「逃げる」ボタンを消す
			TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
			// Hiding both buttons also stops start from being tapped again, which would add a
			// second set of gauges and a second timer.
			titleTextView.setVisibility(View.INVISIBLE);
			TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
			enemyTextView.setVisibility(View.INVISIBLE);
			FrameLayout villageFrameLayout = (FrameLayout)findViewById(R.id.villageFrameLayout);
			villageFrameLayout.setVisibility(View.INVISIBLE);
			Button startButton = (Button)findViewById(R.id.startButton);
			startButton.setVisibility(View.INVISIBLE);
			Button escapeButton = (Button)findViewById(R.id.escapeButton);
			escapeButton.setVisibility(View.INVISIBLE);
			//ゲージ生成
			enemyGaugeView = new View(GBBattleActivity.this);
			enemyGaugeView.setBackgroundColor(Color.RED);
			// Both gauges start at 200×20 units. battle() reads getWidth() back as remaining
			// strength, so this starting width is the total strength of each side.
			FrameLayout.LayoutParams  lp = new FrameLayout.LayoutParams((int)(scaledDensity * 200), (int)(scaledDensity * 20));
			// 51 is Gravity.TOP | Gravity.LEFT (48 | 3), so the margins place each view measured
			// from the top-left corner.
			lp.gravity = 51;
			lp.setMargins((int)(scaledDensity * 60), (int)(scaledDensity * 60), 0, 0);
			enemyGaugeView.setLayoutParams(lp);

			villageGaugeView = new View(GBBattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
			FrameLayout.LayoutParams  lp2 = new FrameLayout.LayoutParams((int)(scaledDensity * 200), (int)(scaledDensity * 20));
			lp2.gravity = 51;
			lp2.setMargins((int)(scaledDensity * 60), (int)(scaledDensity * 400), 0, 0);
			villageGaugeView.setLayoutParams(lp2);

			FrameLayout gbBattleFrameLayout = (FrameLayout)findViewById(R.id.frameLayout);
			// The gauges are added to the layout's frameLayout, the same container later used for
			// the victory panel.
			gbBattleFrameLayout.addView(enemyGaugeView);
			gbBattleFrameLayout.addView(villageGaugeView);
			//ゲージラベル生成
			TextView enemyLabelTextView = new TextView(GBBattleActivity.this);
			// The labels are static. The 0% and 100% marks sit at the gauge ends and are not
			// updated as the gauges shrink.
			FrameLayout.LayoutParams  lp3 = new FrameLayout.LayoutParams((int)(scaledDensity * 260), (int)(scaledDensity * 20));
			lp3.gravity = 51;
			lp3.setMargins((int)(scaledDensity * 30), (int)(scaledDensity * 20), 0, 0);
			enemyLabelTextView.setLayoutParams(lp3);
			enemyLabelTextView.setText("敵:英国海軍");
			gbBattleFrameLayout.addView(enemyLabelTextView);

			TextView enemyLabel2TextView = new TextView(GBBattleActivity.this);
			FrameLayout.LayoutParams  lp4 = new FrameLayout.LayoutParams((int)(scaledDensity * 80), (int)(scaledDensity * 20));
			lp4.gravity = 51;
			lp4.setMargins((int)(scaledDensity * 60), (int)(scaledDensity * 40), 0, 0);
			enemyLabel2TextView.setLayoutParams(lp4);
			enemyLabel2TextView.setText("戦闘力");
			gbBattleFrameLayout.addView(enemyLabel2TextView);

			TextView enemyLabel3TextView = new TextView(GBBattleActivity.this);
			FrameLayout.LayoutParams  lp5 = new FrameLayout.LayoutParams((int)(scaledDensity * 30), (int)(scaledDensity * 20));
			lp5.gravity = 51;
			lp5.setMargins((int)(scaledDensity * 30), (int)(scaledDensity * 60), 0, 0);
			enemyLabel3TextView.setLayoutParams(lp5);
			enemyLabel3TextView.setText("0%");
			gbBattleFrameLayout.addView(enemyLabel3TextView);

			TextView enemyLabel4TextView = new TextView(GBBattleActivity.this);
			FrameLayout.LayoutParams  lp6 = new FrameLayout.LayoutParams((int)(scaledDensity * 50), (int)(scaledDensity * 20));
			lp6.gravity = 51;
			lp6.setMargins((int)(scaledDensity * 270), (int)(scaledDensity * 60), 0, 0);
			enemyLabel4TextView.setLayoutParams(lp6);
			enemyLabel4TextView.setText("100%");
			gbBattleFrameLayout.addView(enemyLabel4TextView);

			TextView villageLabelTextView = new TextView(GBBattleActivity.this);
			FrameLayout.LayoutParams  lp7 = new FrameLayout.LayoutParams((int)(scaledDensity * 260), (int)(scaledDensity * 20));
			lp7.gravity = 51;
			lp7.setMargins((int)(scaledDensity * 30), (int)(scaledDensity * 360), 0, 0);
			villageLabelTextView.setLayoutParams(lp7);
			villageLabelTextView.setText("村防衛隊");
			gbBattleFrameLayout.addView(villageLabelTextView);

			TextView villageLabel2TextView = new TextView(GBBattleActivity.this);
			FrameLayout.LayoutParams  lp8 = new FrameLayout.LayoutParams((int)(scaledDensity * 80), (int)(scaledDensity * 20));
			lp8.gravity = 51;
			lp8.setMargins((int)(scaledDensity * 60), (int)(scaledDensity * 380), 0, 0);
			villageLabel2TextView.setLayoutParams(lp8);
			villageLabel2TextView.setText("戦闘力");
			gbBattleFrameLayout.addView(villageLabel2TextView);

			TextView villageLabel3TextView = new TextView(GBBattleActivity.this);
			FrameLayout.LayoutParams  lp9 = new FrameLayout.LayoutParams((int)(scaledDensity * 30), (int)(scaledDensity * 20));
			lp9.gravity = 51;
			lp9.setMargins((int)(scaledDensity * 30), (int)(scaledDensity * 400), 0, 0);
			villageLabel3TextView.setLayoutParams(lp9);
			villageLabel3TextView.setText("0%");
			gbBattleFrameLayout.addView(villageLabel3TextView);

			TextView villageLabel4TextView = new TextView(GBBattleActivity.this);
			FrameLayout.LayoutParams  lp10 = new FrameLayout.LayoutParams((int)(scaledDensity * 50), (int)(scaledDensity * 20));
			lp10.gravity = 51;
			lp10.setMargins((int)(scaledDensity * 270), (int)(scaledDensity * 400), 0, 0);
			villageLabel4TextView.setLayoutParams(lp10);
			villageLabel4TextView.setText("100%");
			gbBattleFrameLayout.addView(villageLabel4TextView);

			//攻撃エフェクト

			attackTextView = new TextView(GBBattleActivity.this);
			// This 240×60 panel is reused by every tick; only its text changes.
			FrameLayout.LayoutParams  lp11 = new FrameLayout.LayoutParams((int)(scaledDensity * 240), (int)(scaledDensity * 60));
			lp11.gravity = 51;
			lp11.setMargins((int)(scaledDensity * 40), (int)(scaledDensity * 280), 0, 0);
			attackTextView.setLayoutParams(lp11);
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			gbBattleFrameLayout.addView(attackTextView);

			// Timer(true) runs on a daemon thread. The first tick comes after 1000 ms and the
			// following ones every 1500 ms, so the village's first hit lands one second after
			// start.
			timerTask = new MyTimerTask();
			mTimer = new Timer(true);
			mTimer.schedule(timerTask, 1000, 1500);
		}

	};

	/**
	 * Opens a web share page with a fixed message URL-encoded as UTF-8. Any failure, such as no
	 * app to handle the intent, is only printed.
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode("【幕末村を作ろう】英国からの敵に勝ちました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村", "utf-8")));
				// NEW_TASK together with MULTIPLE_TASK launches the viewer in its own task rather
				// than on top of this battle screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Works like tweetListener but builds a feed-post URL with the encoded message as the
	 * description and a fixed link parameter.
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode("【幕末村を作ろう】英国からの敵に勝ちました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://village-game.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * getApplicationInfo throws NameNotFoundException when the messaging app's package is absent.
	 * In that case a notice dialog is shown instead of firing an intent that nothing could handle.
	 */
	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				//ラインがインストールされているかチェック
				ApplicationInfo app;
				try {
					app = pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					Uri editUri = Uri.parse("line://msg/text/" + URLEncoder.encode("【幕末村を作ろう】英国からの敵に勝ちました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, editUri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (NameNotFoundException e) {
					//LINEがインストールされていない場合
					new AlertDialog.Builder((new ContextThemeWrapper(GBBattleActivity.this, R.style.MyDialogTheme)))
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show().setCanceledOnTouchOutside(false);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Victory reward: grants an item, shows it in result_dialog and logs it in the village
	 * history.
	 */
	View.OnClickListener okListener = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			//未所持の神器を順に選ぶ
			Map item = myojiBakumatsuData.getItem(531);
			if (myojiBakumatsuUserData.isOwnedItem(531)) {
				item = myojiBakumatsuData.getItem(532);
				if (myojiBakumatsuUserData.isOwnedItem(532)) {
					item = myojiBakumatsuData.getItem(533);
				}
			}

			// The item is inserted before the dialog is shown, so resultDialogListener's ownership
			// checks already count it.
			myojiBakumatsuUserData.insertItem(item);

			// The dialog is neither cancelable nor closed by outside touches, so its okButton,
			// handled by resultDialogListener, is the only way forward.
			Dialog dialog = new Dialog(new ContextThemeWrapper(GBBattleActivity.this, R.style.MyDialogTheme));

			dialog.setContentView(R.layout.result_dialog);
			dialog.setTitle(null);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
			titleTextView.setText(item.get("item_name").toString() + "を手に入れました！");
			TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
			messageTextView.setText("");

			//アイテム画像
			try {
				String itemImagePath = "";
				if (item.get("item_kind").toString().equals("1")) {
					itemImagePath = "item/1/";
				}
				else if (item.get("item_kind").toString().equals("2")) {
					itemImagePath = "item/2/";
				}
				else if (item.get("item_kind").toString().equals("3")) {
					itemImagePath = "item/2/";
				}
				else if (item.get("item_kind").toString().equals("4")) {
					itemImagePath = "item/4/";
				}
				else if (item.get("item_kind").toString().equals("5")) {
					itemImagePath = "item/5/";
				}
				// Same kind-to-folder mapping as in onCreate. A failure here is silently ignored
				// and the dialog shows without an image.
				InputStream is = getResources().getAssets().open(itemImagePath + item.get("item_image").toString());
				Bitmap itemImage = BitmapFactory.decodeStream(is);
				SoftReference sr = new SoftReference(itemImage);
				((ImageView)dialog.findViewById(R.id.imageView)).setScaleType(ScaleType.FIT_CENTER);
				((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap((Bitmap)sr.get());

				is.close();
			} catch (Exception e) {

			}
			// History is written with "10" as its second argument, the same value battle() uses
			// for the victory entry.
			myojiBakumatsuUserData.insertVillageHistory(item.get("item_name").toString() + "を手に入れました！", "10");
			dialog.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);

			dialog.show();
		}
	};

	/**
	 * When all three items 531 to 533 are owned after this reward, it shows an unlock message and
	 * logs a history entry with "40" before returning to the village. Otherwise it returns
	 * immediately.
	 */
	View.OnClickListener resultDialogListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//「OK」ボタンを押したときの処理
			if (myojiBakumatsuUserData.isOwnedItem(531) && myojiBakumatsuUserData.isOwnedItem(532) && myojiBakumatsuUserData.isOwnedItem(533)) {
				new AlertDialog.Builder((new ContextThemeWrapper(GBBattleActivity.this, R.style.MyDialogTheme)))
				.setTitle("")
				.setMessage("台湾・清国へ行けるようになりました！")
				.setNegativeButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						myojiBakumatsuUserData.insertVillageHistory("3種の神器を手に入れました", "40");
						Intent intent = new Intent(GBBattleActivity.this, VillageActivity.class);
						startActivity(intent);
						finish();
					}
				})
				.show().setCanceledOnTouchOutside(false);
			}
			else {
				Intent intent = new Intent(GBBattleActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
		}

	};

	/**
	 * Lists the fitted items in a dialog, using an adapter over the list fetched at tap time, so
	 * it reflects the current data each time it opens.
	 */
	View.OnClickListener itemListener = new View.OnClickListener() {
		public void onClick(View v) {
			final List itemList;
			itemList = myojiBakumatsuUserData.getFitItems();

			Dialog dialog = new Dialog(new ContextThemeWrapper(GBBattleActivity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.ine_history_dialog);
			dialog.setTitle("装備中アイテム");


			ListView listView = (ListView)dialog.findViewById(R.id.listView);
			final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			listView.setAdapter(new BaseAdapter() {
				public View getView(int position, View convertView, ViewGroup parent) {
					// A fresh row is inflated on every call and convertView is ignored, so each
					// scroll position also decodes its icon from assets again.
					convertView = layoutInflater.inflate(R.layout.ine_history_list, null);
					ImageView  iconImageView = (ImageView)convertView.findViewById(R.id.imageView);
					TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);

					Map itemData;
					// position ranges over 0 to getCount()-1, which is itemList.size(), so the
					// lookup stays inside the list.
					itemData = (Map)itemList.get(position);
					//アイコン
					try {
						String itemImagePath = "";
						if (itemData.get("item_kind").toString().equals("1")) {
							itemImagePath = "item/1/";
						}
						else if (itemData.get("item_kind").toString().equals("2")) {
							itemImagePath = "item/2/";
						}
						else if (itemData.get("item_kind").toString().equals("3")) {
							itemImagePath = "item/2/";
						}
						else if (itemData.get("item_kind").toString().equals("4")) {
							itemImagePath = "item/4/";
						}
						else if (itemData.get("item_kind").toString().equals("5")) {
							itemImagePath = "item/5/";
						}
						InputStream is = getResources().getAssets().open(itemImagePath + itemData.get("item_image").toString());
						Bitmap bmp = BitmapFactory.decodeStream(is);
						SoftReference sr = new SoftReference(bmp);
						iconImageView.setImageBitmap((Bitmap)sr.get());
						is.close();
					} catch (Exception e) {
					}
					//画面に反映
					NumberFormat itemCountFormat = NumberFormat.getNumberInstance();
					// NumberFormat uses the default locale's digit grouping; for example,
					// item_count "1200" shows as " x1,200" in an English locale. A non-numeric
					// count throws here.
					nameTextView.setText(itemData.get("item_name").toString() + " x" + itemCountFormat.format(Integer.parseInt(itemData.get("item_count").toString())));
					descriptionTextView.setText(itemData.get("item_text").toString());
					return convertView;
				}

				// 指定された位置のアイテムを返す
				public Object getItem(int position) {
					return itemList.get(position);
				}

				// アイテムのカウント
				public int getCount() {
					return itemList.size();
				}

				// アイテムのIDを返す
				public long getItemId(int position) {
					return position;
				}
			});
			// OK only dismisses the list; the battle screen stays as it was.
			dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					dialog.dismiss();
				}
			});

			dialog.show();
		}
	};


	/**
	 * Swallowing the back key means the screen can be left only through the escape, defeat and
	 * reward dialogs.
	 */
	@Override
	public void onBackPressed(){
		//バックキー無効
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts this screen's track on the BgmManager obtained from newIntance.
		BgmManager.newIntance(this).playSound(R.raw.basamido);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing only marks a stop request; the actual stop is decided in onStop.
		BgmManager.newIntance(this).setMode(BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops further ticks, and nulling it lets battle()'s own null checks
		// skip a second cancel.
		if(this.mTimer != null){
			this.mTimer.cancel();
			this.mTimer = null;
		}
		// Removes any battle() runnable already posted but not yet run, so none executes against a
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		// Each player is released and nulled; battle() checks for null before start(), so any late
		// tick runs without sound.
		if(shortSoundHit != null){
			shortSoundHit.release();
			shortSoundHit = null;
		}
		if(shortSoundWin != null){
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// If the mode is still STOP_REQUESTED from onPause, playSound(-1) is called. If something
		// changed the mode in between, the music is left alone.
		if (BgmManager.newIntance(this).getMode() == BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(this).playSound(-1);
		}
	}

	/* 戦闘 */
	void battle () {
		// One tick of combat: it applies a single hit to one side, updates that gauge and then
		// checks whether either gauge is empty.
		int enemyGaugeWidth;
		int villageGaugeWidth;
		SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
	 	// Each tick commits the current time under the key "battleTime", so the stored value is
	 	// the time of the latest tick.
	 	editor.putLong("battleTime", System.currentTimeMillis());
	 	editor.commit();
		// The bonus applies only above 100 residents and equals population / 20. For example, 150
		// gives 7, 101 gives 5 and exactly 100 gives 0. It makes enemy hits heavier for larger
		// villages.
		int currentPopulation = this.myojiBakumatsuUserData.getPopulation();
		int populationLevel = 0;
		int populationBonus = 0;
		if (currentPopulation > 100) {
			populationLevel = currentPopulation / 20;
			populationBonus = populationLevel;
		}
		int damagePoint = 0;

		// Both locals start from the current view widths, and only the side hit this tick has its
		// value reduced.
		enemyGaugeWidth = this.enemyGaugeView.getWidth();
		villageGaugeWidth = this.villageGaugeView.getWidth();

		//攻撃なのか防御なのか
		// ここで独自にダメージ判定
		if (this.turn % 2 == 0) {
			// Even turns are village attacks. Because turn starts at 0, the village always strikes
			// first.
			this.attackTextView.setText("　村防衛隊の攻撃\n　敵にダメージを与えた");
			this.enemyImageWrapAnimationCount = 0;
			//標準のダメージポイント
			damagePoint = (int)(Math.random() * 45 * this.scaledDensity);
			//自軍のアイテムポイントをプラス
			damagePoint = damagePoint + (int)((damagePoint * this.itemEffectOffense / 100 / 50));
			damagePoint = damagePoint + this.rareBonus;

			//一定以上喰いすぎ
			if (damagePoint > this.enemyGaugeView.getWidth()) {
				// The clamp caps damage at the remaining width, so the gauge lands exactly on 0.
				// Its lower bound of 1 makes every hit shrink the gauge.
				damagePoint = this.enemyGaugeView.getWidth();
			}
			else if (damagePoint < 1) {
				damagePoint = 1;
			}
			enemyGaugeWidth = enemyGaugeWidth - damagePoint;
			// The gauge is resized by replacing its LayoutParams with width = old width − damage.
			// getWidth() reports the new size only after the next layout pass.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(this.enemyGaugeView.getWidth() - damagePoint, (int)(this.scaledDensity * 20));
			lp.gravity = 51;
			lp.setMargins((int)(this.scaledDensity * 60), (int)(this.scaledDensity * 60), 0, 0);
			this.enemyGaugeView.setLayoutParams(lp);
			this.enemyGaugeView.invalidate();

			AudioManager soundManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int soundMode = soundManager.getRingerMode();

			// Sound plays only when the "music" preference is "1", which is also the default when
			// the key is absent.
			if (this.shortSoundHit != null && sharedPref.getString("music", "1").equals("1")) {
				this.shortSoundHit.start();
			}
		}
		else {
			// For example, at density 2 the raw hit is 0 to 119. A raw 80 with population bonus 7
			// and defense 1000 gives 80 + 80×7/100 (5, by integer division) −
			// (int)(80×1000/100/50) (16) = 69. High defense can push the result below 1, and the
			// clamp then raises it to 1.
			this.attackTextView.setText("　英国の攻撃\n　敵からダメージを受けた");
			this.enemyImageWrapAnimationCount = 0;
			//標準のダメージポイント
			damagePoint = (int)(Math.random()* 60 * this.scaledDensity);
			//自軍のアイテムポイントをマイナス
			damagePoint = damagePoint + (damagePoint * populationBonus / 100) - (int)((damagePoint * this.itemEffectDefense / 100 / 50));
			//一定以上喰いすぎ
			if (damagePoint > this.villageGaugeView.getWidth()) {
				// Same clamp as on the village's attack, applied here against the village gauge.
				damagePoint = this.villageGaugeView.getWidth();
			}
			else if (damagePoint < 1) {
				damagePoint = 1;
			}
			villageGaugeWidth = villageGaugeWidth - (int)((damagePoint));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(this.villageGaugeView.getWidth() - damagePoint, (int)(this.scaledDensity * 20));
			lp.gravity = 51;
			lp.setMargins((int)(this.scaledDensity * 60), (int)(this.scaledDensity * 400), 0, 0);
			this.villageGaugeView.setLayoutParams(lp);
			this.villageGaugeView.invalidate();

			AudioManager  soundManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int soundMode = soundManager.getRingerMode();

			if (this.shortSoundHit != null && sharedPref.getString("music", "1").equals("1")) {
				this.shortSoundHit.start();
			}
		}
		// turn advances after the hit, so the next tick's parity switches to the other side.
		this.turn = this.turn + 1;

		//敵HPが０になる
		if (enemyGaugeWidth <= 0) {
			//スレッドを止める
			if(this.mTimer != null){
				// The timer stops before the victory panel is built, so no further hits are
				// scheduled. Victory is tested first, and since only one gauge changes per tick,
				// at most one can reach 0.
				this.mTimer .cancel();
				this.mTimer  = null;
			}

			AudioManager  soundManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int soundMode = soundManager.getRingerMode();

			// The win sound follows the same preference and null rules as the hit sound.
			if (this.shortSoundWin != null && sharedPref.getString("music", "1").equals("1")) {
				this.shortSoundWin.start();
			}

			//テキスト画面表示
			FrameLayout animationFrameLayout = new FrameLayout(this);
			FrameLayout.LayoutParams  lp = new FrameLayout.LayoutParams((int)(this.scaledDensity * 240), (int)(this.scaledDensity * 220));
			lp.gravity = 51;
			lp.setMargins((int)(this.scaledDensity * 40), (int)(this.scaledDensity * 100), 0, 0);
			animationFrameLayout.setLayoutParams(lp);
			animationFrameLayout.setBackgroundResource(R.drawable.attack_back);

			TextView animationTextView = new TextView(this);
			FrameLayout.LayoutParams  flp = new FrameLayout.LayoutParams((int)(this.scaledDensity * 240), (int)(this.scaledDensity * 220));
			flp.gravity = 51;
			flp.setMargins((int)(this.scaledDensity * 20), (int)(this.scaledDensity * 10), 0, 0);
			animationTextView.setLayoutParams(flp);
			animationTextView.setText("戦いに勝利!!");
			animationFrameLayout.addView(animationTextView);
			//ツイッターボタン
			ImageButton twitterButton = new ImageButton(this);
			FrameLayout.LayoutParams  lp2 = new FrameLayout.LayoutParams((int)(this.scaledDensity * 40), (int)(this.scaledDensity * 40));
			lp2.gravity = 51;
			lp2.setMargins((int)(this.scaledDensity * 20), (int)(this.scaledDensity * 60), 0, 0);
			twitterButton.setLayoutParams(lp2);
			twitterButton.setPadding(0, 0, 0, 0);
			twitterButton.setBackgroundResource(0);
			twitterButton.setImageResource(R.drawable.twitter);
			twitterButton.setOnClickListener(tweetListener);
			animationFrameLayout.addView(twitterButton);
			//フェイスブックボタン
			ImageButton facebookButton = new ImageButton(this);
			FrameLayout.LayoutParams  lp3 = new FrameLayout.LayoutParams((int)(this.scaledDensity * 40), (int)(this.scaledDensity * 40));
			lp3.gravity = 51;
			lp3.setMargins((int)(this.scaledDensity * 100), (int)(this.scaledDensity * 60), 0, 0);
			facebookButton.setLayoutParams(lp3);
			facebookButton.setPadding(0, 0, 0, 0);
			facebookButton.setBackgroundResource(0);
			facebookButton.setImageResource(R.drawable.facebook);
			facebookButton.setOnClickListener(facebookListener);
			animationFrameLayout.addView(facebookButton);
			//ラインボタン
			ImageButton lineButton = new ImageButton(this);
			FrameLayout.LayoutParams  lp4 = new FrameLayout.LayoutParams((int)(this.scaledDensity * 40), (int)(this.scaledDensity * 40));
			lp4.gravity = 51;
			lp4.setMargins((int)(this.scaledDensity * 180), (int)(this.scaledDensity * 60), 0, 0);
			lineButton.setLayoutParams(lp4);
			lineButton.setPadding(0, 0, 0, 0);
			lineButton.setBackgroundResource(0);
			lineButton.setImageResource(R.drawable.line);
			lineButton.setOnClickListener(lineListener);
			animationFrameLayout.addView(lineButton);
			//OKボタン
			Button okButton = new Button(this);
			FrameLayout.LayoutParams  lp5 = new FrameLayout.LayoutParams((int)(this.scaledDensity * 200), (int)(this.scaledDensity * 40));
			lp5.gravity = 51;
			lp5.setMargins((int)(this.scaledDensity * 20), (int)(this.scaledDensity * 160), 0, 0);
			okButton.setLayoutParams(lp5);
			okButton.setText("OK");
			okButton.setOnClickListener(okListener);
			okButton.setBackgroundResource(R.drawable.button_white);
			animationFrameLayout.addView(okButton);

			((FrameLayout)findViewById(R.id.frameLayout)).addView(animationFrameLayout);
			// The victory is logged as soon as the panel appears, before the player takes the
			// reward.
			this.myojiBakumatsuUserData.insertVillageHistory("英国からの敵に勝ちました", "10");
		}
		//村HPが０になる
		else if (villageGaugeWidth <= 0) {
			//スレッドを止める
			if(this.mTimer != null){
				// Stopping the timer here keeps later ticks from hitting an already empty gauge
				// while the defeat dialogs are open.
				this.mTimer .cancel();
				this.mTimer  = null;
			}
			// The resident loss uses the same family choice and size rules as escapeListener.
			Map awayResidents = this.myojiBakumatsuUserData.getAwayResident();
			//連れ去る住民がいなければ村へ戻る
			if (awayResidents == null || awayResidents.size() == 0) {
				Intent intent = new Intent(GBBattleActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
				return;
			}
			//貧民落としor1世帯落とし
			int loosePopulation = Integer.parseInt(awayResidents.get("population").toString());
			// Same ranges as on escape: over 20 loses 10 to 14, 11 to 20 loses 5 to 7, and 10 or
			// fewer deletes the family.
			if (Integer.parseInt(awayResidents.get("population").toString()) > 20) {
				loosePopulation = (10 + (int)(Math.random() * 5));
				this.myojiBakumatsuUserData.insertResident(awayResidents.get("myoji").toString(), 0 - loosePopulation, "7", "0", "0");
			}
			else if (Integer.parseInt(awayResidents.get("population").toString()) > 10) {
				loosePopulation = (5 + (int)(Math.random() * 3));
				this.myojiBakumatsuUserData.insertResident(awayResidents.get("myoji").toString(), 0 - loosePopulation, "7", "0", "0");
			}
			else {
				this.myojiBakumatsuUserData.deleteMyoji(awayResidents.get("myoji").toString());
			}

			// loosePopulation is reassigned above, so final copies are needed for the anonymous
			// dialog listener to capture them.
			final int loosePopulationF = loosePopulation;
			final Map awayResidentF = awayResidents;

			// Two chained non-cancelable dialogs: the defeat notice first, then the count of
			// residents taken. The second OK returns to the village.
			new AlertDialog.Builder((new ContextThemeWrapper(GBBattleActivity.this, R.style.MyDialogTheme)))
				.setCancelable(false)
				.setTitle("戦いに敗北・・・")
				.setMessage("次回の戦いに向け、装備を強化してください！")
				.setNegativeButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						new AlertDialog.Builder((new ContextThemeWrapper(GBBattleActivity.this, R.style.MyDialogTheme)))
						.setCancelable(false)
						.setTitle("")
						.setMessage(awayResidentF.get("myoji").toString() + "家" + loosePopulationF + "人が連れ去られました")
						.setNegativeButton("OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(GBBattleActivity.this, VillageActivity.class);
								startActivity(intent);
								finish();
							}
						})
						.show().setCanceledOnTouchOutside(false);
					}
				})
				.show().setCanceledOnTouchOutside(false);
		}
	}

}
