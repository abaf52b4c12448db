/*
 * Runs one battle screen of the village game. onCreate picks a random enemy, either one of ten
 * fixed names or a surname looked up by a random id, then computes the head count shown for it,
 * shows the equipped items with their combined bonus, and starts loading an interstitial ad.
 * Pressing start builds two gauge views and schedules MyTimerTask, which posts battle() to the
 * main thread every 1500 ms. Each call alternates village and enemy attacks by turn parity until a
 * gauge width reaches zero. A win shows share buttons and an OK button handled by okListener,
 * while a loss or an escape takes ine points or residents. Each outcome ends by starting
 * VillageActivity or ChargeActivity and finishing this activity, and onDestroy cancels the timer
 * and releases both sound players.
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
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.mediation.nend.NendAdapter;
import com.google.ads.mediation.nend.NendExtrasBundleBuilder;
import com.google.ads.mediation.nend.NendMediationAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;

/**
 * Holds the state of one fight, filled in onCreate and startListener and then read by battle() and
 * the result listeners; the back key is disabled, so the dialog buttons are the only way out.
 */
public class BattleActivity extends TemplateActivity {
	/**
	 * Created in startListener and rewritten by battle() on every tick, so battle() can only run
	 * after the start button has built it.
	 */
	TextView attackTextView;
	MyojiBakumatsuData myojiBakumatsuData;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuDataDb;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	/**
	 * Filled only when onCreate draws a random surname, and holds the row returned by getMyoji.
	 */
	Map myojiMap;
	/**
	 * Enemy name shown in every message; getMyojiByKanji returning 0 for it selects the non-family
	 * wording throughout, which has no "家" suffix and no head count.
	 */
	String enemyMyoji;
	/**
	 * Percent bonus summed from equipped items and buildings in onCreate; for example, 25 raises
	 * each village hit by 25% of its base.
	 */
	double itemEffectOffense;
	/**
	 * Percent reduction applied to enemy hits; for example, 30 turns a 100 px hit into 70 px
	 * before the population increase is added.
	 */
	double itemEffectDefense;
	/**
	 * Flat number of pixels added to each village hit after the percent bonus and before clamping.
	 */
	int rareBonus = 0;
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	/**
	 * Display density from onCreate; every dp size in this class is multiplied by it, for example
	 * 200 dp × 2.0 = 400 px.
	 */
	float scaledDensity;
	View enemyGaugeView;
	View villageGaugeView;
	/**
	 * Even values mean the village attacks and odd values mean the enemy attacks; onCreate resets
	 * it to 0, so the village always strikes first.
	 */
	int turn;
	/**
	 * Real family size, 1 to 3, used when the family joins the village; dispEnemyNum is the larger
	 * figure shown in messages.
	 */
	int enemyNum;
	int dispEnemyNum;
	/**
	 * Reset to 0 on every battle() tick.
	 */
	int enemyImageWrapAnimationCount;
	int attackLabelAnimationCount;
	/**
	 * Created by startListener; cancelled and set to null on a win, a loss or onDestroy.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Created with the activity on the main thread, so runnables posted from the timer thread run
	 * battle() where views may be touched.
	 */
	Handler mHandler = new Handler();
	private InterstitialAd interstitial;

	/**
	 * Escaping costs either ine points or residents, and every path shows a dialog whose OK button
	 * returns to VillageActivity.
	 */
	View.OnClickListener escapeListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			int population = myojiBakumatsuUserData.getPopulation();
			SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();

			Map awayResident = null;
			boolean isComeFamousHikone = false;
			// (int)(random*100) >= 60 holds for 60 to 99, so a village of at least 200 people has
			// a 40% chance of losing residents instead of ine; this only happens when
			// getAwayResident returns a non-empty map.
			if(population >= 200 && (int)(Math.random() * 100) >= 60){
				awayResident = myojiBakumatsuUserData.getAwayResident();
				if(awayResident != null && awayResident.size() != 0){
					isComeFamousHikone = true;
				}
			}
			if(!isComeFamousHikone){
				// Loss is 10 to 100 ine; above 1000 people the range widens by population/100, so
				// 2500 people gives random*(91+25)+10, that is 10 to 125.
				int looseIne = 0;
				if(population > 1000){
					looseIne = (int)(Math.random()*(91+(int)(population / 100))) + 10;
				}else{
					looseIne = (int)(Math.random()*91) + 10;
				}
				int ine = IneCrypt.getInePoints(BattleActivity.this);
				// Capping the loss at the current balance keeps the stored total from going below
				// zero when the balance is not negative.
				if(looseIne > ine){
					looseIne = ine;
				}
				IneCrypt.setInePoints(BattleActivity.this, (ine - looseIne));

				// A value of 0 means the enemy is not a known surname, so the message names the
				// enemy without "家" or a head count.
				if(myojiBakumatsuData.getMyojiByKanji(enemyMyoji) == 0){
					//苗字でない敵の場合
					new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
							.setCancelable( false )
							.setTitle("")
							.setMessage(enemyMyoji + "に" +  looseIne + "稲を奪われました")
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
									//これがないと次のアクティビティに遷移しない
									startActivity(intent);
									BattleActivity.this.finish();
								}
							}).show().setCanceledOnTouchOutside( false );
				}else{
					new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
							.setCancelable( false )
							.setTitle("")
							.setMessage(enemyMyoji + "家" + dispEnemyNum + "人に" +  looseIne + "稲を奪われました")
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
									//これがないと次のアクティビティに遷移しない
									startActivity(intent);
									BattleActivity.this.finish();
								}
							}).show().setCanceledOnTouchOutside( false );
				}
				// The history entry records the loss as a negative amount with the new balance,
				// and it is written as soon as the dialog is shown, not when OK is tapped.
				myojiBakumatsuUserData.insertIneUseHistory("6", "敵から逃げる", "", "ine2.png",  (-1 * looseIne) ,ine - looseIne);
			}else if(isComeFamousHikone){
				// The count starts as the family's whole population, which is the figure reported
				// when a family of 10 or fewer is deleted outright.
				int looseResident = Integer.parseInt(awayResident.get("population").toString());
				// More than 20 members loses 10 to 14 through a negative insertResident; 11 to 20
				// loses 5 to 7, so a family of 15 keeps 8 to 10.
				if(Integer.parseInt(awayResident.get("population").toString()) > 20) {
					looseResident = (int)(Math.random()*5) + 10;
					myojiBakumatsuUserData.insertResident(awayResident.get("myoji").toString(), (-1 * looseResident), "7", "0" , "0");
				}else if(Integer.parseInt(awayResident.get("population").toString()) > 10){
					looseResident = (int)(Math.random()*3) + 5;
					myojiBakumatsuUserData.insertResident(awayResident.get("myoji").toString(), (-1 * looseResident), "7", "0" , "0");
				}else{
					myojiBakumatsuUserData.deleteMyoji(awayResident.get("myoji").toString());
				}
				new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
						.setCancelable( false )
						.setTitle("")
						.setMessage(awayResident.get("myoji").toString() + "家" +  looseResident + "人が連れ去られました")
						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
								//これがないと次のアクティビティに遷移しない
								startActivity(intent);
								BattleActivity.this.finish();
							}
						}).show().setCanceledOnTouchOutside( false );
			}
		}
	};

	/**
	 * Hides the pre-battle widgets and builds the battle widgets in code, each placed by dp
	 * margins × scaledDensity from the top-left of frameLayout.
	 */
	View.OnClickListener startListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			((TextView)findViewById(R.id.titleTextView)).setVisibility( View.INVISIBLE );
			((TextView)findViewById(R.id.enemyTextView)).setVisibility( View.INVISIBLE );
			((FrameLayout)findViewById(R.id.villageFrameLayout)).setVisibility( View.INVISIBLE );

			//開始ボタン、逃げるボタンを隠す
			((Button)findViewById(R.id.startButton)).setVisibility( View.INVISIBLE );
			((Button)findViewById(R.id.escapeButton)).setVisibility( View.INVISIBLE );

			//敵の体力ゲージViewを作成
			enemyGaugeView = new View(BattleActivity.this);
			// The enemy gauge starts 200 dp wide, and its current width is the enemy's remaining
			// strength, read by battle() on each tick.
			enemyGaugeView.setBackgroundColor( Color.RED );
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( (int)(200 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			// battle() rebuilds these layout params with the same 60 dp margins, so a change here
			// must be made there too, or the gauge jumps on the first hit.
			layoutParams.setMargins( (int)( 60 * scaledDensity ) ,(int)( 60 * scaledDensity ), 0, 0 );
			enemyGaugeView.setLayoutParams( layoutParams );

			//村の体力ゲージViewを作成
			villageGaugeView = new View(BattleActivity.this);
			villageGaugeView.setBackgroundColor( Color.BLUE );
			FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams( (int)(200 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParams2.gravity = Gravity.LEFT | Gravity.TOP;
			// The village gauge sits 400 dp down; battle() repeats this margin when it shrinks the
			// gauge.
			layoutParams2.setMargins( (int)( 60 * scaledDensity ) ,(int)( 400 * scaledDensity ), 0, 0 );
			villageGaugeView.setLayoutParams( layoutParams2 );

			FrameLayout frameLayout =(FrameLayout)findViewById(R.id.frameLayout);
			// Both gauges are added before the timer starts, because battle() reads their widths;
			// getWidth() returns 0 until layout has run, which battle() would read as a finished
			// gauge.
			frameLayout.addView( enemyGaugeView );
			frameLayout.addView( villageGaugeView );
			//敵のラベル
			TextView enemyTextView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams( (int)(260 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParams3.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams3.setMargins( (int)( 30 * scaledDensity ) ,(int)( 20 * scaledDensity ), 0, 0 );
			enemyTextView.setLayoutParams(layoutParams3);
			// Fixed enemies are labelled by name only; families also show the inflated
			// dispEnemyNum.
			if(myojiBakumatsuData.getMyojiByKanji(enemyMyoji) == 0){
				//苗字でない敵の場合
				enemyTextView.setText("敵:" + enemyMyoji );
			}else{
				//家の場合
				enemyTextView.setText("敵:" + enemyMyoji + "家" + dispEnemyNum + "人");
			}
			frameLayout.addView(enemyTextView);
			//体力ゲージパーセントの下地

			TextView powerTextView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsPowerTextView = new FrameLayout.LayoutParams( (int)(80 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParamsPowerTextView.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParamsPowerTextView.setMargins( (int)( 60 * scaledDensity ) ,(int)( 40 * scaledDensity ), 0, 0 );
			powerTextView.setLayoutParams(layoutParamsPowerTextView);
			powerTextView.setText("戦闘力");
			frameLayout.addView(powerTextView);

			//体力ゲージパーセント
			TextView percent1 = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsPercent1 = new FrameLayout.LayoutParams( (int)(30 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParamsPercent1.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParamsPercent1.setMargins( (int)( 30 * scaledDensity ) ,(int)( 60 * scaledDensity ), 0, 0 );
			percent1.setLayoutParams(layoutParamsPercent1);
			percent1.setText("0%");
			frameLayout.addView(percent1);
			//パーセント
			TextView percent2 = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsPercent2 = new FrameLayout.LayoutParams( (int)(50 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParamsPercent2.gravity = Gravity.LEFT | Gravity.TOP;
			// A left margin of 270 dp equals the 60 dp gauge start plus its 200 dp width plus 10,
			// so "100%" sits just past the full gauge's right end.
			layoutParamsPercent2.setMargins( (int)( 270 * scaledDensity ) ,(int)( 60 * scaledDensity ), 0, 0 );
			percent2.setLayoutParams(layoutParamsPercent2);
			percent2.setText("100%");
			frameLayout.addView(percent2);

			//村の体力ゲージのラベル
			TextView villageTextView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams( (int)(260 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParams5.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams5.setMargins( (int)( 30 * scaledDensity ) ,(int)( 360 * scaledDensity ), 0, 0 );
			villageTextView.setLayoutParams(layoutParams5);
			villageTextView.setText("村防衛隊");

			frameLayout.addView(villageTextView);
			//村体力ゲージパーセントの下地
			TextView powerTextView2 = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsPowerTextView2 = new FrameLayout.LayoutParams( (int)(80 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParamsPowerTextView2.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParamsPowerTextView2.setMargins( (int)( 60 * scaledDensity ) ,(int)( 380 * scaledDensity ), 0, 0 );
			powerTextView2.setLayoutParams(layoutParamsPowerTextView2);
			powerTextView2.setText("戦闘力");
			frameLayout.addView(powerTextView2);

			//体力ゲージパーセント1
			TextView percent3 = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsPercent3 = new FrameLayout.LayoutParams( (int)(30 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParamsPercent3.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParamsPercent3.setMargins( (int)( 30 * scaledDensity ) ,(int)( 400 * scaledDensity ), 0, 0 );
			percent3.setLayoutParams(layoutParamsPercent3);
			percent3.setText("0%");
			frameLayout.addView(percent3);
			//体力ゲージパーセント2
			TextView percent4 = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsPercent4 = new FrameLayout.LayoutParams( (int)(50 * scaledDensity ), (int)(20 * scaledDensity ) );
			layoutParamsPercent4.gravity = Gravity.LEFT | Gravity.TOP;
			// Same arithmetic as the enemy side: the 100% label starts 10 dp after the full
			// village gauge ends.
			layoutParamsPercent4.setMargins( (int)( 270 * scaledDensity ) ,(int)( 400 * scaledDensity ), 0, 0 );
			percent4.setLayoutParams(layoutParamsPercent4);
			percent4.setText("100%");
			frameLayout.addView(percent4);

			//技のエフェクトを作成
			attackTextView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsAttackTextView = new FrameLayout.LayoutParams( (int)(240 * scaledDensity ), (int)(60 * scaledDensity ) );
			layoutParamsAttackTextView.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParamsAttackTextView.setMargins( (int)( 40 * scaledDensity ) ,(int)( 280 * scaledDensity ), 0, 0 );
			attackTextView.setLayoutParams(layoutParamsAttackTextView);
			attackTextView.setBackgroundResource( R.drawable.attack_back );

			frameLayout.addView(attackTextView);
			// Timer(true) runs on a daemon thread; the 1000 ms first delay leaves time for the new
			// views to be laid out before battle() reads their widths.
			timerTask = new MyTimerTask();
			//タイマーオブジェクト作成
			mTimer = new Timer(true);
			//タイマーのスケジュール設定 1秒後から1500ミリ秒毎に、MyTimerTaskクラスを起動
			mTimer.schedule(timerTask, 1000, 1500);
		}
	};

	/**
	 * Builds a victory message with the village name from the "myoji" preference, empty if unset,
	 * and opens the tweet intent URL with it.
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String tweet = "【幕末村を作ろう】" + enemyMyoji + "家との戦いに勝利し、" + sharedPreferences.getString("myoji", "") + "村を無事に守り抜きました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
				// The non-family wording drops "家" after the enemy name.
				if(myojiBakumatsuData.getMyojiByKanji(enemyMyoji) == 0){
					tweet = "【幕末村を作ろう】" + enemyMyoji + "との戦いに勝利し、" + sharedPreferences.getString("myoji", "") + "村を無事に守り抜きました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
				}
				// URLEncoder.encode declares a checked encoding exception, and any failure,
				// including no app to handle the intent, is only printed.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweet, "utf-8") ));
				// NEW_TASK with MULTIPLE_TASK opens the viewer in its own task rather than on top
				// of this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch(Exception err){
				err.printStackTrace();
			}
		}
	};

	/**
	 * Same message without the hashtag, sent as the description of a feed dialog; the store link
	 * parameter is already percent-encoded in the literal.
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String tweet = "【幕末村を作ろう】" + enemyMyoji + "家との戦いに勝利し、" + sharedPreferences.getString("myoji", "") + "村を無事に守り抜きました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				if(myojiBakumatsuData.getMyojiByKanji(enemyMyoji) == 0){
					tweet = "【幕末村を作ろう】" + enemyMyoji + "との戦いに勝利し、" + sharedPreferences.getString("myoji", "") + "村を無事に守り抜きました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(tweet, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://village-game.example" ));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch(Exception err){
				err.printStackTrace();
			}
		}
	};

	View.OnClickListener lineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				PackageManager pm = getPackageManager();
				try{
					// getApplicationInfo throws NameNotFoundException when the LINE app is absent,
					// which routes to the "not installed" dialog below instead of starting an
					// intent nobody handles.
					pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String tweet = "【幕末村を作ろう】" + enemyMyoji + "家との戦いに勝利し、" + sharedPreferences.getString("myoji", "") + "村を無事に守り抜きました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					if(myojiBakumatsuData.getMyojiByKanji(enemyMyoji) == 0){
						tweet = "【幕末村を作ろう】" + enemyMyoji + "との戦いに勝利し、" + sharedPreferences.getString("myoji", "") + "村を無事に守り抜きました!! https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					}
					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(tweet, "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}catch(PackageManager.NameNotFoundException e){
					AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
					dlg.setTitle("");
					dlg.setMessage("LINEがインストールされていません");
					dlg.setPositiveButton("OK", null);
					dlg.show().setCanceledOnTouchOutside( false );
				}
			}catch(Exception err){
				err.printStackTrace();
			}
		}
	};

	/**
	 * Runs when OK is tapped on the victory panel. It either offers to take the beaten family in
	 * as residents or pays out ine points.
	 */
	View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();

			// Values run from 0 to 9, so okRandom < 2 gives a 20% chance of the move-in offer.
			int okRandom = (int)(Math.random() * 10);
			if(myojiBakumatsuData.getMyojiByKanji(enemyMyoji) == 0 ){
				//苗字でない敵は村人にならない
				okRandom = 10;
			}
			if( okRandom < 2 ){
				String num = "";
				// The adjective prefix depends on the value getMyojiByKanji returns: under 1000
				// gives one prefix, over 5000 gives another, and values in between give none.
				if(myojiBakumatsuData.getMyojiByKanji(enemyMyoji) < 1000){
					num = "大家の";
				}else if(myojiBakumatsuData.getMyojiByKanji(enemyMyoji) > 5000){
					num = "希少な";
				}
				new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
						.setCancelable( false )
						.setTitle("")
						.setMessage(  num + enemyMyoji + "家" + enemyNum + "人が村に住みたいと言っています。どうしますか？"  )
						.setNegativeButton("断る", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
										.setCancelable( false )
										.setTitle("")
										.setMessage(enemyMyoji + "家はトボトボ帰っていきました" )
										.setNegativeButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
												//これがないと次のアクティビティに遷移しない
												startActivity(intent);
												BattleActivity.this.finish();
											}
										}).show().setCanceledOnTouchOutside( false );
							}
						}).setPositiveButton("村人にする", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//村人へ
						int maxPopulation = myojiBakumatsuUserData.getMaxPopulation();
						// Capacity check on the real family size; for example, 48 residents plus 3
						// newcomers against a maximum of 50 gives 51, which goes to the housing
						// dialog.
						if( ( myojiBakumatsuUserData.getPopulation() + enemyNum ) <= maxPopulation ){
							//小屋が十分あるときのOK
							myojiBakumatsuUserData.insertResident(enemyMyoji, enemyNum, "5", "2", "0");
							new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
									.setCancelable( false )
									.setTitle("")
									.setMessage(enemyMyoji + "家が村に加わりました!" )
									.setNegativeButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
											//これがないと次のアクティビティに遷移しない
											startActivity(intent);
											BattleActivity.this.finish();
											// The ad is shown after this activity has been asked
											// to finish, and only when loadInterstitial created
											// the ad object.
											if(interstitial != null){
												showInterstitial();
											}
										}
									}).show();
							// The village history line is written as soon as the dialog is shown,
							// not when OK is tapped.
							myojiBakumatsuUserData.insertVillageHistory(enemyMyoji + "家が村に加わりました!" , "18");
						}else{
							//小屋が足りない時
							AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
							// The builder is kept in alertView so the "not enough ine" dialog can
							// show it again; each show() call creates a fresh dialog.
							alertView.setCancelable( false ).setTitle("")
									.setMessage("住居が足りないため、村人にできません。今すぐ家を建てますか？");
							alertView.setNegativeButton("諦める", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
											.setCancelable( false )
											.setTitle("")
											.setMessage(enemyMyoji + "家はトボトボ帰っていきました" )
											.setNegativeButton("OK", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
													//これがないと次のアクティビティに遷移しない
													startActivity(intent);
													BattleActivity.this.finish();

												}
											}).show().setCanceledOnTouchOutside( false );
								}
							}).setNeutralButton("次回のために稲チャージ", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//稲をチャージしに行く
									Intent intent = new Intent(BattleActivity.this, ChargeActivity.class);
									//これがないと次のアクティビティに遷移しない
									startActivity(intent);
									BattleActivity.this.finish();
								}
							}).setPositiveButton("家を建てる(2000稲)", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//家を新築
									int ine = IneCrypt.getInePoints(BattleActivity.this);
									// This is only a balance check against the 2000 in the button
									// label; nothing is deducted here.
									if( ine < 2000 ){
										new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
												.setCancelable( false )
												.setTitle("")
												.setMessage("稲が足りません" )
												.setNegativeButton("OK", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														alertView.show().setCanceledOnTouchOutside( false );
													}
												}).show();

									}else{
										// Item 300 is copied into a HashMap so it can travel as a
										// Serializable extra.
										Map<String,String> item = myojiBakumatsuData.getItem(300);
										Map<String,String> itemCopy = new HashMap<String, String>(item);

										// VillageActivity receives the building and the family
										// through these extras; this activity neither spends ine
										// nor inserts the residents on this path.
										Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
										intent.putExtra("purchaseBuilding", (HashMap<String,String>)itemCopy);
										intent.putExtra("insertResidentMyoji",enemyMyoji);
										intent.putExtra("insertResidentNum",enemyNum);
										intent.putExtra("insertResidentKind","2");
										//これがないと次のアクティビティに遷移しない
										startActivity(intent);
										BattleActivity.this.finish();

									}
								}
							}).show().setCanceledOnTouchOutside( false );
						}					}
				}).show().setCanceledOnTouchOutside( false );
			}else{
				int looseRandom = 0;
				int population = myojiBakumatsuUserData.getPopulation();
				if(population > 100){
					// Above 100 people the reward is 300 to 489 plus population/100, so 500 people
					// gives 305 to 494; otherwise it is 50 to 499.
					looseRandom = (int)(Math.random() * 190) + 300 + ( population / 100);
				}else{
					looseRandom = (int)(Math.random() * 450) + 50;
				}
				int ine = IneCrypt.getInePoints(BattleActivity.this);
				// The history entry is written now with the projected balance, while the balance
				// itself is stored only when OK is tapped.
				myojiBakumatsuUserData.insertIneUseHistory("6", "敵に勝利", "", "ine2.png",  looseRandom ,ine + looseRandom);
				// okRandom is 10 only for enemies that are not surnames.
				if(okRandom == 10){
					//苗字でない敵の場合
					final int finishInt2 = looseRandom;
					new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
							.setCancelable( false )
							.setTitle("")
							.setMessage(enemyMyoji + "は" +  finishInt2 + "稲を置いていきました" )
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Adds the reward to the balance read before the dialog
									// opened, not to a value re-read at tap time.
									IneCrypt.setInePoints(BattleActivity.this, (ine + finishInt2));
									Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
									//これがないと次のアクティビティに遷移しない
									startActivity(intent);
									BattleActivity.this.finish();
									if(interstitial != null){
										showInterstitial();
									}
								}
							}).show().setCanceledOnTouchOutside( false );
				}else{
					//家の場合
					final int finish2 = looseRandom;
					new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
							.setCancelable( false )
							.setTitle("")
							.setMessage(enemyMyoji + "家" +  dispEnemyNum + "人は" +  finish2 + "稲を置いていきました" )
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									IneCrypt.setInePoints(BattleActivity.this, (ine + finish2));
									Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
									//これがないと次のアクティビティに遷移しない
									startActivity(intent);
									BattleActivity.this.finish();
									if(interstitial != null){
										showInterstitial();
									}
								}
							}).show().setCanceledOnTouchOutside( false );
				}

			}
		}
	};

	/**
	 * Runs one turn: it records the time, applies one side's hit by shrinking that side's gauge,
	 * then checks whether either gauge is used up and, if so, stops the timer and shows the
	 * outcome.
	 */
	void battle(){

		SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// commit() writes synchronously on every tick, so "battleTime" ends up holding the time of
		// the final turn.
		editor.putLong("battleTime", System.currentTimeMillis());
		editor.commit();

		int dispPerRand = 0;
		int population = myojiBakumatsuUserData.getPopulation();
		// Above 100 people, enemy hits grow by population/20 percent of their base, so 400 people
		// gives +20%.
		if( population > 100 ){
			dispPerRand = population / 20;
		}

		// Both widths start as the current sizes, so the gauge that is not hit this turn keeps its
		// real width for the end checks.
		int enemyWidth = enemyGaugeView.getWidth();
		int villageWidth = villageGaugeView.getWidth();

		if( turn % 2 == 0 ){
			attackTextView.setText("　村防衛隊の攻撃\n　敵にダメージを与えた");
			enemyImageWrapAnimationCount = 0;
			// Base hit is 0 to 60 dp in pixels; at density 2.0, a roll of 80 with a 50% offense
			// bonus becomes 80 + 40 = 120, plus rareBonus.
			int damage = (int)(Math.random() * 60 * scaledDensity);
			if(itemEffectOffense != 0){
				damage = damage  + (int)((double)damage * itemEffectOffense / 100); //%アップ効果
			}
			damage = damage + rareBonus; //稀少レア度ボーナス
			// Clamping to the gauge width makes a killing blow leave exactly 0, never a negative
			// layout width, and the floor of 1 keeps every hit visible.
			if( damage > enemyGaugeView.getWidth() ){
				damage = enemyGaugeView.getWidth();
			}else if(damage < 1){
				damage = 1;
			}
			enemyWidth =  enemyGaugeView.getWidth() - (damage);
			// New params replace the old ones; getWidth() reflects the change after the next
			// layout pass, well before the next 1500 ms tick.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( enemyGaugeView.getWidth() - (damage) , (int)( 20 * scaledDensity ) );
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.setMargins( (int)( 60 * scaledDensity ) ,(int)( 60 * scaledDensity ), 0, 0 );
			enemyGaugeView.setLayoutParams( layoutParams );
			enemyGaugeView.invalidate();
			//音を鳴らす
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int mode = audioManager.getRingerMode();
			// Sound plays only while the "music" preference is "1", which is also the default when
			// the key is missing.
			if( shortSoundHit != null && sharedPreferences.getString("music","1").equals("1")){
				shortSoundHit.start();
			}
		}else{
			attackTextView.setText("　敵の攻撃\n　敵からダメージを受けた");
			enemyImageWrapAnimationCount = 0;
			// Enemy base hit is 0 to 55 dp in pixels, then the defense percent is removed and the
			// population increase is added from the untouched base.
			int damage = (int)(Math.random() * 55 * scaledDensity);
			int baseDamage = damage;
			if(itemEffectDefense != 0){
				damage = damage - (int)((double)damage * itemEffectDefense / 100); //%軽減効果
			}
			if(dispPerRand != 0){
				// With base 100, defense 30 and dispPerRand 20: 100 − 30 = 70, then 70 +
				// 100×20/100 = 90.
				damage = damage + baseDamage * dispPerRand / 100; //人口に応じたダメージ増加
			}

			if( damage > villageGaugeView.getWidth() ){
				damage = villageGaugeView.getWidth();
			}else if(damage < 1){
				damage = 1;
			}
			villageWidth =  villageGaugeView.getWidth() - (damage);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( villageGaugeView.getWidth() - (damage) , (int)( 20 * scaledDensity ) );
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.setMargins( (int)( 60 * scaledDensity ) ,(int)( 400 * scaledDensity ), 0, 0 );
			villageGaugeView.setLayoutParams( layoutParams );
			villageGaugeView.invalidate();
			//音を鳴らす
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int mode = audioManager.getRingerMode();
			if( shortSoundHit != null && sharedPreferences.getString("music","1").equals("1")){
				shortSoundHit.start();
			}
		}
		// Only one gauge changes per tick, so after this the two end checks below can never both
		// be newly true.
		turn++;

		// Checked before the village gauge, so an empty enemy gauge always ends the fight as a
		// win.
		if( enemyWidth <= 0 ){
			if( mTimer != null ){
				//タイマーを消す
				mTimer.cancel();
				mTimer = null;
			}
			//画面中央に勝利のテキスト

			//音を鳴らす
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int mode = audioManager.getRingerMode();
			if( shortSoundWin != null && sharedPreferences.getString("music","1").equals("1")){
				shortSoundWin.start();
			}
			// The victory panel is 240×220 dp at (40, 100) dp, and all its children are positioned
			// relative to it.
			FrameLayout frameLayout =new FrameLayout(BattleActivity.this);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( (int)(240 * scaledDensity ), (int)(220 * scaledDensity ) );
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.setMargins( (int)( 40 * scaledDensity ) ,(int)( 100 * scaledDensity ), 0, 0 );
			frameLayout.setLayoutParams( layoutParams );
			frameLayout.setBackgroundResource( R.drawable.attack_back );

			TextView done1 =new TextView(BattleActivity.this);
			FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams( (int)(240 * scaledDensity ), (int)(220 * scaledDensity ) );
			layoutParams2.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams2.setMargins( (int)( 20 * scaledDensity ) ,(int)( 10 * scaledDensity ), 0, 0 );
			done1.setLayoutParams( layoutParams2 );
			done1.setText("戦いに勝利!!");
			frameLayout.addView(done1);

			//ツイートボタンを配置
			ImageButton tweetButton = new ImageButton(BattleActivity.this);
			FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams( (int)(40 * scaledDensity ), (int)(40 * scaledDensity ) );
			layoutParams5.gravity = Gravity.LEFT | Gravity.TOP;
			// The three share buttons sit 80 dp apart, at left margins of 20, 100 and 180 dp.
			layoutParams5.setMargins( (int)( 20 * scaledDensity ) ,(int)( 60 * scaledDensity ), 0, 0 );
			tweetButton.setLayoutParams( layoutParams5 );
			tweetButton.setPadding(0, 0, 0, 0);
			tweetButton.setBackgroundResource(0);
			tweetButton.setImageResource(R.drawable.twitter);
			tweetButton.setOnClickListener(tweetListener);
			frameLayout.addView(tweetButton);
			//フェイスブックボタンを配置
			ImageButton facebookButton = new ImageButton(BattleActivity.this);
			FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams( (int)(40 * scaledDensity ), (int)(40 * scaledDensity ) );
			layoutParams6.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams6.setMargins( (int)( 100 * scaledDensity ) ,(int)( 60 * scaledDensity ), 0, 0 );
			facebookButton.setLayoutParams( layoutParams6 );
			facebookButton.setPadding(0, 0, 0, 0);
			facebookButton.setBackgroundResource(0);
			facebookButton.setImageResource(R.drawable.facebook);
			facebookButton.setOnClickListener(facebookListener);
			frameLayout.addView(facebookButton);
			//LINEボタンを配置
			ImageButton lineButton = new ImageButton(BattleActivity.this);
			FrameLayout.LayoutParams layoutParams8 = new FrameLayout.LayoutParams( (int)(40 * scaledDensity ), (int)(40 * scaledDensity ) );
			layoutParams8.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams8.setMargins( (int)( 180 * scaledDensity ) ,(int)( 60 * scaledDensity ), 0, 0 );
			lineButton.setLayoutParams( layoutParams8 );
			lineButton.setPadding(0, 0, 0, 0);
			lineButton.setBackgroundResource(0);
			lineButton.setImageResource(R.drawable.line);
			lineButton.setOnClickListener(lineListener);
			frameLayout.addView(lineButton);

			Button okButton = new Button(BattleActivity.this);
			FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams( (int)(200 * scaledDensity ), (int)(40 * scaledDensity ) );
			layoutParams3.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams3.setMargins( (int)( 20 * scaledDensity ) ,(int)( 160 * scaledDensity ), 0, 0 );
			okButton.setLayoutParams( layoutParams3 );
			okButton.setText("OK");
			// Rewards, residents and the return to the village are all left to okListener; the win
			// branch itself changes nothing but the history.
			okButton.setOnClickListener( okListener );
			okButton.setBackgroundResource( R.drawable.button_white );
			frameLayout.addView( okButton );
			((FrameLayout)findViewById(R.id.frameLayout)).addView( frameLayout );
			if( myojiBakumatsuData.getMyojiByKanji(enemyMyoji) == 0 ){
				//苗字でない敵の場合
				myojiBakumatsuUserData.insertVillageHistory(enemyMyoji + "に勝利しました","10");
			}else{
				//家の場合
				myojiBakumatsuUserData.insertVillageHistory(enemyMyoji + "家に勝利しました","10");
			}
		}else if( villageWidth <= 0 ){
			if( mTimer != null ){
				//タイマーを消す
				mTimer.cancel();
				mTimer = null;
			}
			Map awayResident = null;
			boolean isComeFamousHikone = false;
			// At 1000 or more people there is a 40% chance of losing residents instead of ine; the
			// chosen family must also fail isFamous for the "comeFamousId" preference, which
			// defaults to 0.
			if(population >= 1000 && (int)(Math.random() * 100) >= 60){
				awayResident = myojiBakumatsuUserData.getAwayResident();
				int comeFamousId = sharedPreferences.getInt("comeFamousId",0);
				if(awayResident != null && awayResident.size() != 0 && !myojiBakumatsuData.isFamous(awayResident.get("myoji").toString(), comeFamousId)  ){
					isComeFamousHikone = true;
				}
			}
			int eventKind = 0; //0:稲を奪われる 1:村人を連れ去られる
			int looseIne = 0;
			int ine = IneCrypt.getInePoints(BattleActivity.this);
			int loosePopulation = 0;

			if(!isComeFamousHikone){
				eventKind = 0;
				if(population > 1000){
					// Same loss formula as escaping: 10 to 100 ine, widened by population/100
					// above 1000 people.
					looseIne = (int)(Math.random()*(91+(int)(population / 100))) + 10;
				}else{
					looseIne = (int)(Math.random()*91) + 10;
				}
				if(looseIne > ine){
					looseIne = ine;
				}
				// Ine is deducted at once, before any dialog; the history entry for it is written
				// only when the first dialog's OK is tapped.
				IneCrypt.setInePoints(BattleActivity.this, (ine - looseIne));
			}else if(isComeFamousHikone){
				eventKind = 1;
				loosePopulation = Integer.parseInt(awayResident.get("population").toString());
				// Same removal rule as escaping: more than 20 members loses 10 to 14, 11 to 20
				// loses 5 to 7, and smaller families are deleted.
				if(Integer.parseInt(awayResident.get("population").toString()) > 20) {
					loosePopulation = (int)(Math.random()*5) + 10;
					myojiBakumatsuUserData.insertResident(awayResident.get("myoji").toString(), (-1 * loosePopulation), "7", "0" , "0");
				}else if(Integer.parseInt(awayResident.get("population").toString()) > 10){
					loosePopulation = (int)(Math.random()*3) + 5;
					myojiBakumatsuUserData.insertResident(awayResident.get("myoji").toString(), (-1 * loosePopulation), "7", "0" , "0");
				}else{
					myojiBakumatsuUserData.deleteMyoji(awayResident.get("myoji").toString());
				}
			}
			// Final copies let the nested dialog listeners read this tick's results.
			final int finalEventKind = eventKind;
			final int finalLooseIne = looseIne;
			final Map finalAwayResident = awayResident;
			final int finalLoosePopulation = loosePopulation;
			final int finalIne = ine;
			// Two dialogs in a row: a defeat notice, then the specific loss, whose OK returns to
			// VillageActivity.
			new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
					.setCancelable( false )
					.setTitle("戦いに敗北・・・")
					.setMessage("次回の戦いに向け、装備を強化してください！")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(finalEventKind == 0) {
								//その他の場合
								if (myojiBakumatsuData.getMyojiByKanji(enemyMyoji) == 0) {
									//苗字でない敵の場合
									new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
											.setCancelable(false)
											.setTitle("")
											.setMessage(enemyMyoji + "に" + finalLooseIne + "稲を奪われました")
											.setNegativeButton("OK", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
													//これがないと次のアクティビティに遷移しない
													startActivity(intent);
													BattleActivity.this.finish();
												}
											}).show().setCanceledOnTouchOutside(false);
								} else {
									//家の場合
									new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
											.setCancelable(false)
											.setTitle("")
											.setMessage(enemyMyoji + "家" + dispEnemyNum + "人に" + finalLooseIne + "稲を奪われました")
											.setNegativeButton("OK", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
													//これがないと次のアクティビティに遷移しない
													startActivity(intent);
													BattleActivity.this.finish();
												}
											}).show().setCanceledOnTouchOutside(false);
								}
								// The entry records the negative amount and the balance that was
								// stored before the dialogs.
								myojiBakumatsuUserData.insertIneUseHistory("6", "敵に敗北", "", "ine2.png", (-1 * finalLooseIne), finalIne - finalLooseIne);
							} else if (finalEventKind == 1) {
								new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
										.setCancelable(false)
										.setTitle("")
										.setMessage(finalAwayResident.get("myoji").toString() + "家" + finalLoosePopulation + "人が連れ去られました")
										.setNegativeButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
												//これがないと次のアクティビティに遷移しない
												startActivity(intent);
												BattleActivity.this.finish();
											}
										}).show().setCanceledOnTouchOutside(false);
							}
						}
					}).show().setCanceledOnTouchOutside( false );
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.battle);

		// Both data helpers come from getInstance, and their readable databases are opened up
		// front.
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,  getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
		// Draws 1 to 50: 1 to 10 pick a fixed named enemy (20%), and 11 to 50 pick a surname by id
		// (80%).
		int randumKind = (int)(Math.random() * 50) + 1;
		if( randumKind == 1 ){
			enemyMyoji = "近藤勇";
		}else if(randumKind == 2){
			enemyMyoji = "土方歳三";
		}else if(randumKind == 3){
			enemyMyoji = "芹沢鴨";
		}else if(randumKind == 4){
			enemyMyoji = "伊東甲子太郎";
		}else if(randumKind == 5){
			enemyMyoji = "山南敬助";
		}else if(randumKind == 6){
			enemyMyoji = "沖田総司";
		}else if(randumKind == 7){
			enemyMyoji = "永倉新八";
		}else if(randumKind == 8){
			enemyMyoji = "斎藤一";
		}else if(randumKind == 9){
			enemyMyoji = "白虎隊";
		}else if(randumKind == 10){
			enemyMyoji = "京都見廻組";
		}else{
			// random*9999 yields 0 to 9998, so ids run from 1 to 9999.
			myojiMap = myojiBakumatsuData.getMyoji((int)(Math.random() * 9999) + 1);
			enemyMyoji = myojiMap.get("myoji_kanji").toString();
		}

		// Real family size, 1 to 3.
		enemyNum = (int)(Math.random() * 3) + 1;

		int population = myojiBakumatsuUserData.getPopulation();
		dispEnemyNum = enemyNum;
		if( population > 100 ){
			// Display count only: for 300 people and enemyNum 2, it is 20 + 300 − (0 to 99), that
			// is 221 to 320.
			dispEnemyNum = enemyNum * 10 + population - (int)(Math.random() * 100);
		}else if( population > 50 ){
			// From 51 to 100 people, the count is enemyNum×10 plus 0 to population−1.
			dispEnemyNum = enemyNum * 10 + (int)(Math.random() * population);
		}else if( population > 5 ){
			// From 6 to 50 people, the count is enemyNum + 2; at 5 or fewer it stays enemyNum.
			dispEnemyNum = enemyNum + 2;
		}
		TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
		// Fixed named enemies are shown without a family suffix or count.
		if( randumKind <= 10 ){
			enemyTextView.setText("敵の情報:" + enemyMyoji);
		}else{
			enemyTextView.setText("敵の情報:" + enemyMyoji + "家 " + dispEnemyNum + "人");
		}

		List<Map<String,String>> fitItems = myojiBakumatsuUserData.getFitItems();
		FrameLayout villageFrameLayout = (FrameLayout) findViewById(R.id.villageFrameLayout);
		String equipment = "";
		// With items equipped, the equipment text stays empty and the label shows only its prefix.
		if( fitItems.size() == 0 ){
			equipment = equipment + "装備なし" ;
		}else{
			Bitmap bitmap = null;
			int addLeft = 0;
			for(int i=0; i < fitItems.size(); i++) {
				// Only the first four items get an image, one per itemImageView slot.
				if(i < 4){
					Map itemMap = fitItems.get(i);
					String folderName  = "";
					try {
						// Asset folder by item_kind: 1 uses item/1/, 2 and 3 share item/2/, and 4
						// and 5 have their own folders; other kinds leave the prefix empty, so the
						// file name is opened from the assets root.
						if( itemMap.get("item_kind").toString().equals("1")){
							folderName = "item/1/";
						}else if( itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3") ){
							folderName = "item/2/";
						}else if( itemMap.get("item_kind").toString().equals("4") ){
							folderName = "item/4/";
						}else if( itemMap.get("item_kind").toString().equals("5") ){
							folderName = "item/5/";
						}
						InputStream is = getResources().getAssets().open(folderName + itemMap.get("item_image").toString() );
						bitmap = BitmapFactory.decodeStream(is);
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( (int)(30 * scaledDensity ), (int)(30 * scaledDensity ) );
						layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
						addLeft = 125 + (i * 30);
						layoutParams.setMargins( (int)(addLeft  * scaledDensity  ) ,(int)( 15 * scaledDensity ), 0, 0 );
						is.close();
						// Loop index 0 to 3 maps to itemImageView1 to itemImageView4.
						if(i == 0){
							ImageView itemImageView1 = (ImageView)findViewById(R.id.itemImageView1);
							itemImageView1.setImageBitmap(softBitmap.get());
						}else if(i == 1){
							ImageView itemImageView1 = (ImageView)findViewById(R.id.itemImageView2);
							itemImageView1.setImageBitmap(softBitmap.get());
						}else if(i == 2){
							ImageView itemImageView1 = (ImageView)findViewById(R.id.itemImageView3);
							itemImageView1.setImageBitmap(softBitmap.get());
						}else if(i == 3){
							ImageView itemImageView1 = (ImageView)findViewById(R.id.itemImageView4);
							itemImageView1.setImageBitmap(softBitmap.get());
						}
					}catch(Exception e){
						// A missing or unreadable image is only printed, so that slot stays empty
						// and the loop continues with the next item.
						e.printStackTrace();
					}
					addLeft++;
				}
			}
		}
		TextView villageTextView = (TextView) findViewById(R.id.villageTextView);
		villageTextView.setText("村防衛隊の情報:" + equipment );

		turn = 0;

		//敵の画像を変える
		ImageView enemyImageView = (ImageView) findViewById(R.id.enemyImageView);
		// Fixed enemies use the drawable named "enemy" plus their number, looked up by name with
		// getIdentifier; surnames 11 to 30 use one generic image, and 31 to 50 use the other.
		if( randumKind <= 10 ){
			enemyImageView.setImageResource(getResources().getIdentifier("enemy" + randumKind, "drawable", getPackageName()));
		}else if( randumKind <= 30 ){
			enemyImageView.setImageResource(R.drawable.enemy_normal1);
		}else{
			enemyImageView.setImageResource(R.drawable.enemy_normal2);
		}

		// Equipped-item and building bonuses are added into one percentage for each side.
		itemEffectOffense = myojiBakumatsuUserData.getFitEffectOffense() + myojiBakumatsuUserData.getBuildingOffense();
		itemEffectDefense = myojiBakumatsuUserData.getFitEffectDefense()+ myojiBakumatsuUserData.getBuildingDefense();

		int rare = 0;
		if( population > 100 ){
			rare = ( population / 20 );
		}
		// Dividing by 1 changes nothing, so this is the ceiling of the total bonus; 12.5 + 7 =
		// 19.5 is shown as "x 20".
		int powerRate =  (int) Math.ceil( (itemEffectDefense + itemEffectOffense) / 1 );
		TextView powerRateTextView = (TextView)findViewById(R.id.powerRateTextView);
		powerRateTextView.setText("x " + Integer.toString(powerRate));

		// On a density-2.0 screen, 200 dp becomes 400 px.
		scaledDensity = getResources().getDisplayMetrics().density; //レイアウトのサイズを可変的に指定するための比率

		//開始ボタン
		Button startButton = (Button)findViewById(R.id.startButton);
		startButton.setOnClickListener(startListener);

		//逃げる
		Button escapeButton = (Button)findViewById(R.id.escapeButton);
		escapeButton.setOnClickListener(escapeListener);

		// Tapping the village info label opens the equipped-item list dialog.
		villageTextView.setOnClickListener(itemListener);

		// Loading starts here so the ad has the whole fight to become ready before a win calls
		// showInterstitial().
		loadInterstitial();
	}

	/**
	 * 装備中アイテム一覧を表示するリスナー
	 */
	View.OnClickListener itemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			List<Map<String, String>> fitItems = myojiBakumatsuUserData.getFitItems();

			final Dialog dialog = new Dialog(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.ine_history_dialog);
			dialog.setTitle("装備中アイテム");
			ListView itemListView = (ListView) dialog.findViewById(R.id.listView);
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					LAYOUT_INFLATER_SERVICE);
			BaseAdapter itemListAdapter = new BaseAdapter() {
				@Override
				public int getCount() {
					// The adapter reads the list captured above, so the dialog does not change if
					// items change while it is open.
					return fitItems.size();
				}

				@Override
				public Object getItem(int position) {
					return fitItems.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					//convertViewをインフレータで展開
					convertView = inflater.inflate(R.layout.ine_history_list, null);

					ImageView historyImageView = (ImageView)convertView.findViewById(R.id.imageView);
					TextView mainLabelTextView = (TextView)convertView.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);
					Map itemMap = fitItems.get(position);

					String folder = "";
					try {
						// The folder mapping must match the one in onCreate, or images found on
						// the battle screen go missing here.
						if (itemMap.get("item_kind").toString().equals("1")) {
							folder = "item/1/";
						} else if (itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
							folder = "item/2/";
						} else if (itemMap.get("item_kind").toString().equals("4")) {
							folder = "item/4/";
						} else if (itemMap.get("item_kind").toString().equals("5")) {
							folder = "item/5/";
						}
						InputStream is = getResources().getAssets().open(folder + itemMap.get("item_image").toString());
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
						historyImageView.setImageBitmap(softBitmap.get());
						is.close();
					}catch(Exception e){

					}
					NumberFormat mNumFormat = NumberFormat.getNumberInstance();
					// item_count is parsed as an int and formatted with the locale's grouping;
					// 1234 shows as "1,234" in an English locale.
					mainLabelTextView.setText(itemMap.get("item_name").toString()  + " x" + mNumFormat.format(Integer.parseInt(itemMap.get("item_count").toString())));
					descriptionTextView.setText(itemMap.get("item_text").toString());
					return convertView;
				}
			};
			itemListView.setAdapter(itemListAdapter);

			View okButton = dialog.findViewById(R.id.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the battle music each time the screen comes to the front.
		BgmManager.newIntance(this).playSound(R.raw.basamido);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing only marks a stop request; the music is actually stopped in onStop.
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer here stops new ticks after the views are gone, and
		// removeCallbacksAndMessages drops any battle() already posted.
		if( mTimer != null ){
			//タイマーを消す
			mTimer.cancel();
			mTimer = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		// Each player is released once and set to null, and battle() checks for null before
		// playing.
		if( shortSoundHit != null ){
			shortSoundHit.release();
			shortSoundHit = null;
		}
		if( shortSoundWin != null ){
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
		// playSound(-1) runs only while the mode is still STOP_REQUESTED, so anything that changes
		// the mode between pause and stop keeps the music playing.
		if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED){
			BgmManager.newIntance(BattleActivity.this).playSound(-1);
		}
	}

	/**
	 * Creates the interstitial and asks the nend mediation adapter for video formats; loading is
	 * asynchronous and isLoaded() reports the result.
	 */
	public void loadInterstitial() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addNetworkExtrasBundle(NendAdapter.class,
				new NendExtrasBundleBuilder()
						.setInterstitialType(NendAdapter.InterstitialType.TYPE_VIDEO)
						.setNativeAdsType(NendMediationAdapter.FormatType.TYPE_VIDEO).build());

		interstitial.loadAd(builder.build());
	}

	public void showInterstitial() {
		// Shows nothing when the ad has not finished loading, so a win before loading completes
		// skips the ad.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/**
	 * Runs on the Timer's background thread and posts battle() to mHandler, so every view change
	 * happens on the main thread.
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
}
