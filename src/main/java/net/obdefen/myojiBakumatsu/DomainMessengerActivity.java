/*
 * Runs a two-step screen in which the player receives a random item from the domain's messenger.
 * onCreate opens the game and user databases, loads a sound effect and greets the player by the
 * stored surname. The first tap on the next button draws an item, saves it, shows it in a dialog
 * with its picture, plays the sound, logs it to village history and reveals three share buttons.
 * The second tap moves on to VillageActivity. The scene counter survives recreation through the
 * saved state, and the share listeners read the item stored by the first tap.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class DomainMessengerActivity extends TemplateGameMainActivity {

	/**
	 * Step counter: 1 means the item has not been given yet, and any other value makes the next
	 * tap leave the screen.
	 */
	int scene = 1;
	MyojiBakumatsuData myojiBakumatsuData;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuDataDb, myojiBakumatsuUserDataDb;
	String myoji;
	/**
	 * Row of the item given in step one, which the dialog, the history entry and all three share
	 * listeners read, so it is null until the first tap.
	 */
	Map treasureMap;
	int rank;
	/**
	 * Sound effect created in onCreate and released in onDestroy.
	 */
	MediaPlayer shortSound2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.domain_messenger);
		
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		// A fresh start begins at step 1, while a recreated activity resumes the step that
		// onSaveInstanceState stored.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);
		
		// ゲームデータのデータベースのインスタンスを取得
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this.getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		// ユーザーデータのデータベースのインスタンスを取得
		myojiBakumatsuUserData =  MyojiBakumatsuUserData.getInstance(this, this.getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		//効果音
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// If no surname was saved, getString falls back to an empty string and the greeting starts
		// with the honorific alone.
		String message = settings.getString("myoji", "")
				+ "殿、藩からあなたにこちらを";
		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		commentsTextView.setText(message);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a rotation does not hand out a second item.
		outState.putInt("scene", scene);
	}
	@Override
	public void onStart() {
	    super.onStart();
	}
	@Override
	public void onStop() {
	    super.onStop();
	}
	@Override
	public void onDestroy() {
	    if(shortSound2 != null){
	        // Nulling the player after release makes the null check in the click handler skip
	        // playback.
	        shortSound2.release();
	        shortSound2 = null;
	    }
	    super.onDestroy();
	}
	OnClickListener nextListener = new OnClickListener(){
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			if(scene == 1) {
				// 藩の使者からアイテムを受け取る（アイテム番号100～111）
				int rnd = (int)(Math.random() * 12) + 100;
				treasureMap = myojiBakumatsuData.getItem(rnd);
				// The item is written to the user database before any UI work, so it is kept even
				// if the dialog's image cannot load.
				myojiBakumatsuUserData.insertItem(treasureMap);
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("藩の使者から" + treasureMap.get("item_name") + "をもらいました！");
				nextButton.setText("OK");
				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				// Share buttons get their listeners only here, after treasureMap is set.
				tableLayout.setVisibility(View.VISIBLE);
				Button button = (Button)findViewById(R.id.twitterButton);
				button.setOnClickListener(tweetListener);
				button = (Button)findViewById(R.id.facebookButton);
				button.setOnClickListener(facebookListener);
				button = (Button)findViewById(R.id.lineButton);
				button.setOnClickListener(lineListener);
				
				final Context context = DomainMessengerActivity.this;
				Context wrapContext = new ContextThemeWrapper(context, R.style.MyDialogTheme);
		        final Dialog dialog = new Dialog(wrapContext);
				dialog.setContentView(R.layout.result_dialog);
				dialog.setTitle(null);
				TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
				titleTextView.setText("");
				TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
				messageTextView.setText("藩の使者から" + treasureMap.get("item_name") + "をもらいました！");
				// Viewに画像をセット
				//画像の読み込み
				InputStream in = null;
				try {
					String dir = "";
					// item_kind selects the asset folder: 1 uses item/1/, both 2 and 3 use
					// item/2/, 4 and 5 use their own folders, and any other kind leaves the path
					// at the assets root; for example kind "3" with image "a.png" opens
					// item/2/a.png.
					if(treasureMap.get("item_kind").toString().equals("1")) {
						dir = "item/1/";
					}
					else if(treasureMap.get("item_kind").toString().equals("2") 
							|| treasureMap.get("item_kind").toString().equals("3")) {
						dir = "item/2/";
					}
					else if(treasureMap.get("item_kind").toString().equals("4")) {
						dir = "item/4/";
					}
					else if(treasureMap.get("item_kind").toString().equals("5")) {
						dir = "item/5/";
					}
					in = getResources().getAssets().open(dir + treasureMap.get("item_image").toString());
					Bitmap bmp = BitmapFactory.decodeStream(in);
					SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bmp);
					bmp = sr.get();
					sr = null;
					ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
					imageView.setImageBitmap(bmp);
					in.close();
				}
				catch(Exception e) {}
		        
				Button okButton = (Button)dialog.findViewById(R.id.okButton);
		        okButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
		        // Activity内のアプリ設定情報の取得
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// 着信モードの取得
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = am.getRingerMode();
				// Sound plays only when the player still exists and the "music" preference is "1",
				// which is also its value when unset.
				if(shortSound2 != null && settings.getString("music","1").equals("1")){
					shortSound2.start();
					shortSound2.setOnCompletionListener(new OnCompletionListener(){
						public void onCompletion(MediaPlayer mp) {
						}
					});
				}

				// The history entry uses the same wording the dialog shows.
				myojiBakumatsuUserData.insertVillageHistory("藩の使者から" + treasureMap.get("item_name") + "をもらいました！", "32");
			}
			else {
	    		Intent i;
	    		i = new Intent(DomainMessengerActivity.this, VillageActivity.class);
	    		// finish() removes this screen, so Back from the village does not return here.
	    		startActivity(i);
	    		finish();
			}
			// Runs after both branches, so after the first tap scene is 2 and the next tap
			// navigates away.
			scene++;
		}
	};
	OnClickListener tweetListener = new OnClickListener(){
		public void onClick(View v) {
			try{
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// The item name is embedded in the share text, which is URL-encoded as UTF-8 into
				// the tweet intent's text parameter.
				String message = "【幕末村を作ろう】藩の使者から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet" 
						+ "?text=" + URLEncoder.encode(message, "utf-8")));
				// NEW_TASK together with MULTIPLE_TASK opens the browser or app in a task of its
				// own rather than on this activity's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch(Exception e){
				// Any failure, such as no app being able to open the address, is only printed, and
				// the tap has no other effect.
				e.printStackTrace();
			}
		}
	};
	OnClickListener facebookListener = new OnClickListener(){
		public void onClick(View v) {
			try{
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String message
					= "【幕末村を作ろう】藩の使者から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				// The encoded message goes in the description field, and the store page is passed
				// already percent-encoded as the link.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed"
						+ "?app_id=YOUR_FACEBOOK_APP_ID"
						+ "&display=popup"
						+ "&description=" + URLEncoder.encode(message, "utf-8")
						+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu"
						+ "&redirect_uri=http://app-site.example"
				));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	OnClickListener lineListener = new OnClickListener(){
		public void onClick(View v) {
			try{
				PackageManager pm = getPackageManager();
				try{
					// LINEがインストールされているかチェック
					pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String message
						= "【幕末村を作ろう】藩の使者から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					// The message is URL-encoded and appended to LINE's text-sharing scheme, which
					// the installed app handles.
					Uri uri = Uri.parse("line://msg/text/"+ URLEncoder.encode(message, "utf-8"));
			        Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(i);
				}catch(NameNotFoundException e){
					Context wrapContext = new ContextThemeWrapper(DomainMessengerActivity.this, R.style.MyDialogTheme);
					// The alert tells the player LINE is missing, and
					// setCanceledOnTouchOutside(false) makes them press OK to close it.
					new AlertDialog.Builder(wrapContext)
		            .setTitle("")
		            .setMessage("LINEがインストールされていません")
		            .setPositiveButton("OK", null)
		            .show().setCanceledOnTouchOutside(false);
				}
			}catch(Exception e){
		        e.printStackTrace();
			}
		}
	};
}
