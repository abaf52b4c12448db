/*
 * Runs the soba gift event screen. The greeting thanks the player by the surname stored in
 * preferences. The first press of the next button inserts item 568 once for each building counted
 * by getBuildingCount(421), then shows a result dialog with the item image, plays a sound and
 * writes a village history entry. Any later press returns to VillageActivity, with the field scene
 * driving these steps. treasureMap, filled during the grant, supplies the text for the Twitter,
 * Facebook and LINE listeners, which are attached only after it is set.
 */
package net.obdefen.myojiBakumatsu;

import android.app.Activity;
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

public class SobaActivity extends TemplateGameMainActivity {

	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	/**
	 * Press counter: 1 means the gift has not been handed out yet, and every press adds one.
	 */
	int scene = 1;
	int rank;
	String myoji;
	/**
	 * Row for item 568 as returned by getItem; it is null until the first press.
	 */
	Map treasureMap;
	
	/**
	 * Grant sound. It is null if MediaPlayer.create failed, so every use checks for null first.
	 */
	MediaPlayer shortSound2;
	
	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.soba);
        
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
		
		// Restoring the counter after recreation keeps a second grant from running, since a
		// restored 2 takes the village branch.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);
        
        //ローカルデータベースの設定
    	myojiBakumatsuData = MyojiBakumatsuData.getInstance(SobaActivity.this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(SobaActivity.this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
        
        shortSound2 = MediaPlayer.create(SobaActivity.this, R.raw.jump09);
        
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		
        TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
        // An unset surname yields an empty string at the start of the message.
        commentsTextView.setText(prefs.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印としてそばを持ってまいりました。");
        
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the counter is written to the bundle; onCreate reads it back with 1 as the default.
        outState.putInt("scene", scene);
    }
    
    public void onStart(){
		super.onStart();
		
	}
    
	public void onStop(){
		super.onStop();
		
	}
	
	@Override
	public void onDestroy(){
		// Releases the native player before the activity goes away, and nulling the field stops
		// any later start on a released object.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	// 次へボタンのリスナー
	OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			
			// Example: the first press sees 1, grants the soba and leaves scene at 2. The second
			// press goes to the village.
			if (scene == 1) {
				//そばもらうのセリフ
				treasureMap = myojiBakumatsuData.getItem(568);
				
    			// 蕎麦屋の数だけアイテムを追加する
    			for (int i = 0; i < myojiBakumatsuUserData.getBuildingCount(421); i++) {
    				myojiBakumatsuUserData.insertItem(treasureMap);
    			}
    			
    			//もらったアイテムの文字列を表示する。
    			TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
    			commentsTextView.setText("蕎麦屋から" + treasureMap.get("item_name") + "をもらいました！");
    			nextButton.setText("OK");
    			
    			//SNSに投稿するボタンを表示させる
    			TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
    			// The share buttons become visible and wired only here, after treasureMap is set,
    			// because their messages read it.
    			tableLayout.setVisibility(View.VISIBLE);
    			
    			Button twitterButton = (Button) findViewById(R.id.twitterButton);
    			twitterButton.setOnClickListener(tweetListener);
    			Button facebookButton = (Button) findViewById(R.id.facebookButton);
    			facebookButton.setOnClickListener(facebookListener);
    			Button lineButton = (Button) findViewById(R.id.lineButton);
    			lineButton.setOnClickListener(lineListener);
    			
    			// カスタムレイアウトからビューを作成する
    			final Dialog resultDialog = new Dialog(new ContextThemeWrapper(SobaActivity.this, R.style.MyDialogTheme));
    			resultDialog.setContentView(R.layout.result_dialog);
    			resultDialog.setTitle(null);
    	        
    	        //テキストを設定する
    	        TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
    	        titleTextView.setText("");

    	        TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
    	        messageTextView.setText("蕎麦屋から" + treasureMap.get("item_name") + "をもらいました！");
    	        
    	        //アイテムの画像を設定する
                try {
                	String imgSrc = ""; 
                    // Kinds 1, 4 and 5 have their own asset folders and kinds 2 and 3 share
                    // item/2/. Any other kind opens the image name from the asset root. Example:
                    // kind "2" and image "b.png" open item/2/b.png.
                    if (treasureMap.get("item_kind").toString().equals("1")) {
                    	imgSrc = "item/1/";
                    } else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
                    	imgSrc = "item/2/";
                    } else if (treasureMap.get("item_kind").toString().equals("4")) {
                    	imgSrc = "item/4/";
                    } else if (treasureMap.get("item_kind").toString().equals("5")) {
                    	imgSrc = "item/5/";
                    }
                	// A missing asset or failed decode lands in the catch below, which ignores it;
                	// the dialog still opens without a picture.
                	InputStream in = getResources().getAssets().open(imgSrc + treasureMap.get("item_image").toString());
                	
					Bitmap bmp;

					bmp = BitmapFactory.decodeStream(in);
						
					// get() cannot return null here, because bmp still refers to the same bitmap.
					SoftReference softbmp = new SoftReference(bmp);
					ImageView iv = (ImageView)resultDialog.findViewById(R.id.imageView);
					iv.setImageBitmap((Bitmap) softbmp.get());
						
					in.close();
                } catch (Exception e) {
                	
                }
				
    	        
    	        //OKボタンを押したときにダイアログを閉じる
    	        resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
    	            public void onClick(View v){
    	            	resultDialog.dismiss();
    	            }
    	        });
    	        
    	        // The dialog is shown before the sound and the history entry, so both run while it
    	        // is on screen.
    	        resultDialog.show();
    	        
    	        //サウンドを鳴らす。
    			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
    			AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    			int mode = manager.getRingerMode();
    			// Sound plays only when the music preference reads "1", which is also the default
    			// when nothing is stored.
    			if (shortSound2 != null && prefs.getString("music", "1").equals("1")) {
    				shortSound2.start();
    				shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
    					@Override 
    					public void onCompletion(MediaPlayer mp) { 
    					} 
    				});
    			}
    			
    			//ムラの記録に保存する
    			myojiBakumatsuUserData.insertVillageHistory("蕎麦屋から" + treasureMap.get("item_name") + "をもらいました！", "30");
	        	

			} else {
    			// finish() closes this event, so Back from the village screen skips it.
    			Intent intent = new Intent(SobaActivity.this, VillageActivity.class);
    			startActivity(intent);
    			finish(); 
    		}
    		// Counts every press, including the one that leaves for the village.
    		scene++;
		}		 
	};
	
	// Tweetを送信するためのボタンのリスナー
	OnClickListener tweetListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {			

			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				
				// The encoded description fills the tweet intent's text parameter; spaces become
				// '+' and the Japanese text becomes UTF-8 percent escapes.
				String description = "【幕末村を作ろう】蕎麦屋から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu " + "#" + "幕末村";
				Intent tweetAuthActionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"https://twitter.com/intent/tweet?text=" + URLEncoder.encode(description,"utf-8")));
				// The two flags launch the share target in a separate task.
				tweetAuthActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(tweetAuthActionIntent);

			} catch (Exception e) {
				// Exceptions, such as no app to handle the URL, are logged and nothing is shown.
				e.printStackTrace();
			}
		}
	};
	
	// Facebookに送信するためのボタンのリスナー
	OnClickListener facebookListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
		        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				
				String description = "【幕末村を作ろう】蕎麦屋から" + treasureMap.get("item_name") + "をもらいました！ "+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				
				// The description is encoded here, while the link parameter is already written in
				// encoded form.
				Intent fb_auth = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"https://www.facebook.com/dialog/feed?"
								+ "app_id=YOUR_FACEBOOK_APP_ID" // AppID
								+ "&display=popup"
								+ "&description=" + URLEncoder.encode(description,"utf-8")
								+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu"
								+ "&redirect_uri=http://village-app.example")); // AppのCallbackURL

				fb_auth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(fb_auth); // アクセス実行
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			
		}
	};
	
	// LINEに送信するためのボタンのリスナー
	OnClickListener lineListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				PackageManager packageManager = getPackageManager();
				try {
				    // Throws NameNotFoundException when the LINE app is absent, sending control to
				    // the notice dialog instead of the share.
				    packageManager.getApplicationInfo("jp.naver.line.android", 0);
					
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
						
					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("【幕末村を作ろう】蕎麦屋から" + treasureMap.get("item_name") + "をもらいました！ "+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8"));
					Intent lineActionIntent = new Intent(Intent.ACTION_VIEW, uri);
					lineActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(lineActionIntent);
					
				} catch (NameNotFoundException e) {
				    // The notice can only be closed with OK, because touches outside it are
				    // ignored.
				    new AlertDialog.Builder(new ContextThemeWrapper(SobaActivity.this, R.style.MyDialogTheme))
				    .setTitle("")
				    .setMessage("LINEがインストールされていません")
				    .setPositiveButton("OK", null)
				    .show()
				    .setCanceledOnTouchOutside(false);
				}
				
				} catch (Exception e) {
					// Other failures, including the encoding or starting the intent, are only
					// logged.
					e.printStackTrace();
				}
			
		}
	};
	
	
}
