/*
 * Lets the player receive item 528 and, once ten or more are owned, trade ten of them for item
 * 239. onCreate gets both data objects through getInstance, prepares a sound effect and shows a
 * greeting built from the stored "myoji" preference. Each tap on the next button runs
 * nextListener, which branches on the scene counter: scene 1 grants the item, reveals the share
 * buttons and may skip ahead to the exchange, scene 3 performs the exchange, and any other value
 * returns to VillageActivity. The treasureMap field set in scene 1 is read later by the exchange
 * text and by the three share listeners.
 */
package net.obdefen.myojiBakumatsu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

/**
* @class TokoActivity
* 
* 品物を受け取るアクティビティ
*/
public class TokoActivity extends TemplateGameMainActivity {
	
	/** 幕末データクラス */
	MyojiBakumatsuData myojiBakumatsuData;
	
	/** 幕末ユーザーデータクラス */
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	
	/** 幕末データDB */
	SQLiteDatabase myojiBakumatsuDataDb;
	
	/** 幕末ユーザーデータDB */
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	/** 苗字 */
	String myoji;
	
	/** ランク */
	int rank;
	
	/** シーン変数 */
	int scene = 1;
	
	/** 短い音声再生用 */
	MediaPlayer shortSound2;
	
	/** 宝物マップ */
	Map treasureMap;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.toko);
        
        //次へボタンの設定
        Button b = (Button)findViewById(R.id.nextButton);
        // nextListener is already set here because field initializers run during construction,
        // before onCreate is called.
        b.setOnClickListener(nextListener);
        
        // Matches the field default, so the first tap on the next button always runs the grant
        // branch.
        scene = 1;
        //幕末データDB取得
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());   
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        //幕末ユーザーデータDB取得
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
        
        //効果音を準備
		shortSound2 = MediaPlayer.create(this,R.raw.jump09);
        
        SharedPreferences prefs = getSharedPreferences( getText(R.string.prefs_name).toString(), this.MODE_PRIVATE);
        TextView comment = (TextView)findViewById(R.id.commentsTextView);
        // The player's stored surname from the shared preferences is placed in front of the
        // greeting.
        comment.setText(prefs.getString("myoji","") + "殿、村のほうは上手くいっているか？私の考える国の姿をまとめてきたので、そなたに託そう。");     
	}
	
	
	/** 次へボタンリスナー */
	OnClickListener nextListener = new OnClickListener() {
		// A tap moves scene through a fixed path. If the player owns 9 of item 528 after the
		// grant, scene goes 1 to 2 and the next tap returns to the village. If they own 10 or
		// more, scene goes 1 to 3, the next tap runs the exchange and leaves scene at 4, and the
		// tap after that returns to the village.
		public void onClick(View v) {
			//次へボタンの変更
			Button nextButton = (Button)findViewById(R.id.nextButton);
			
			if(scene==1) {				
				//品物を受け取る
				treasureMap = myojiBakumatsuData.getItem(528);
				myojiBakumatsuUserData.insertItem(treasureMap);
				TextView textView = (TextView)findViewById(R.id.commentsTextView);
				textView.setText(treasureMap.get("item_name") + "をもらいました！");
				nextButton.setText("OK");

				//共有ボタンの設定
				TableLayout table1 = (TableLayout)findViewById(R.id.tableLayout);
				// The share buttons appear and get their listeners only after treasureMap is set,
				// so the share listeners always have an item to name.
				table1.setVisibility(View.VISIBLE);
				
				Button b = (Button)findViewById(R.id.twitterButton);      
		        b.setOnClickListener(tweetListener);
		        b = (Button)findViewById(R.id.facebookButton);      
		        b.setOnClickListener(facebookListener);
		        b = (Button)findViewById(R.id.lineButton);      
		        b.setOnClickListener(lineListener);
		        
		        //ダイアログの表示
		        final Dialog dialog2 = new Dialog(new ContextThemeWrapper(TokoActivity.this, R.style.MyDialogTheme));
				dialog2.setContentView(R.layout.result_dialog);
				dialog2.setTitle(null);
				TextView textView2 = (TextView)dialog2.findViewById(R.id.titleTextView);
				textView2.setText("");
				TextView textView3 = (TextView)dialog2.findViewById(R.id.messageTextView);
				textView3.setText(treasureMap.get("item_name") + "をもらいました！");
				// Any exception while opening or decoding the image is caught with no action, so
				// the dialog still shows its message, just without a picture.
				try{
					String path="";
					// item_kind picks the asset folder: 1 uses item/1/, 2 and 3 share item/2/, 4
					// uses item/4/, and 5 uses item/5/. Any other kind leaves the prefix empty, so
					// the image name is looked up at the asset root.
					if(treasureMap.get("item_kind").toString().equals("1")){
						path = "item/1/";
					}else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){
						path = "item/2/";
					}else if(treasureMap.get("item_kind").toString().equals("4")){
						path = "item/4/";
					}else if(treasureMap.get("item_kind").toString().equals("5")){
						path = "item/5/";
					}
					InputStream istr = getResources().getAssets().open(path + treasureMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(istr);
					SoftReference softRef = new SoftReference(bitmap);
					bitmap = (Bitmap)softRef.get();
					ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
					imageView.setImageBitmap(bitmap);
					istr.close();
				}catch(Exception e){
					
				}
				// The OK button only closes the dialog; the scene is advanced by the next button,
				// not by this dialog.
				dialog2.findViewById(R.id.okButton).setOnClickListener(
					new View.OnClickListener() {						
						public void onClick(View v) {
							dialog2.dismiss();
						}			
				});
				dialog2.show();				
				SharedPreferences prefs = getSharedPreferences( getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE );									
				AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				if(shortSound2!=null){
					// The sound plays unless the "music" preference holds something other than
					// "1"; a missing preference counts as "1".
					if(prefs.getString("music","1").equals("1")){
						shortSound2.start();//音楽再生
						shortSound2.setOnCompletionListener(new OnCompletionListener() { 
							public void onCompletion(MediaPlayer mp) {

							}
						});							
					}				
				}								
				//村の履歴に記録
				myojiBakumatsuUserData.insertVillageHistory(treasureMap.get("item_name") + "をもらいました！", "32");
				// This extra increment, together with the one at the end of onClick, makes the
				// next scene 3 instead of 2. The exchange therefore runs only when at least ten of
				// item 528 are owned after this grant.
				if(myojiBakumatsuUserData.getItemCount(528)>=10){					
					scene++;
				}
			}else if(scene==3) {
				//数を減らす
				if(myojiBakumatsuUserData.getItemCount(528)==10){
					myojiBakumatsuUserData.deleteItem(528);
				}else{
					myojiBakumatsuUserData.changeItem(528,10);
				}
				//交換する品物を取得
				Map fourMap = myojiBakumatsuData.getItem(239);
				myojiBakumatsuUserData.insertItem(fourMap);
				
				TextView textView = (TextView)findViewById(R.id.commentsTextView);				
				// treasureMap still holds item 528 from scene 1. Scene 3 can only be reached
				// through scene 1 of the same instance, so the field is always set here.
				textView.setText(treasureMap.get("item_name") + "10個と交換で" + fourMap.get("item_name") + "をもらいました！");
				
				//ダイアログの表示
		        final Dialog dialog2 = new Dialog(new ContextThemeWrapper(TokoActivity.this, R.style.MyDialogTheme));
				dialog2.setContentView(R.layout.result_dialog);
				dialog2.setTitle(null);
				TextView textView2 = (TextView)dialog2.findViewById(R.id.titleTextView);
				textView2.setText("");
				TextView textView3 = (TextView)dialog2.findViewById(R.id.messageTextView);
				textView3.setText(treasureMap.get("item_name") + "10個と交換で" + fourMap.get("item_name") + "をもらいました！");
				// Same kind-to-folder mapping as in scene 1, applied to the exchanged item. A
				// failure again leaves the dialog without an image.
				try{
					String path="";
					if(fourMap.get("item_kind").toString().equals("1")){
						path = "item/1/";
					}else if(fourMap.get("item_kind").toString().equals("2") || fourMap.get("item_kind").toString().equals("3")){
						path = "item/2/";
					}else if(fourMap.get("item_kind").toString().equals("4")){
						path = "item/4/";
					}else if(fourMap.get("item_kind").toString().equals("5")){
						path = "item/5/";
					}
					InputStream istr = getResources().getAssets().open(path + fourMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(istr);
					SoftReference softRef = new SoftReference(bitmap);
					bitmap = (Bitmap)softRef.get();
					ImageView imageView = (ImageView)dialog2.findViewById(R.id.imageView);
					imageView.setImageBitmap(bitmap);
					istr.close();
				}catch(Exception e){
					
				}
				dialog2.findViewById(R.id.okButton).setOnClickListener(
						new View.OnClickListener() {
							
							public void onClick(View v) {
								dialog2.dismiss();
							}			
				});
				dialog2.show();
				SharedPreferences prefs = getSharedPreferences( getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE );									
				AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();				
				if(shortSound2!=null){
					if(prefs.getString("music","1").equals("1")){
						shortSound2.start();//音楽再生
						shortSound2.setOnCompletionListener(new OnCompletionListener() { 
							public void onCompletion(MediaPlayer mp) {

							}
						});							
					}
				}
				
				//村の履歴に記録
				myojiBakumatsuUserData.insertVillageHistory(treasureMap.get("item_name") + "10個と交換で" + fourMap.get("item_name") + "をもらいました！", "32");
			}else {
				//村へ戻る
				Intent intent = new Intent(TokoActivity.this, VillageActivity.class);
				// Reached when scene is 2 (fewer than ten owned) or 4 (after the exchange). finish
				// removes this screen, so Back does not return to it.
				startActivity(intent); 
				TokoActivity.this.finish();
			}
			
			// Runs after every branch. Together with the conditional increment in scene 1, it
			// decides which branch the next tap takes.
			scene++;			
		}
	};
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		// The player is released and set to null so its resources are freed. A later null check
		// then skips playback instead of using a released player.
		if(shortSound2!=null){
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	/** Twitterボタンリスナー */
	OnClickListener tweetListener = new OnClickListener() {
		public void onClick(View v) {
			try{						
				//共有したい情報の送りかた	
				SharedPreferences preferences = getSharedPreferences( getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE );
				String url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu";
				String hashtag = "#幕末村";				
				String message_body = "【幕末村を作ろう】" + treasureMap.get("item_name") + "をもらいました！ " + url + " "+ hashtag;
				// The message is URL-encoded as UTF-8 so the Japanese text, spaces and the # of
				// the hashtag stay inside the text query parameter.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message_body, "utf-8")));
				// NEW_TASK together with MULTIPLE_TASK opens the share page in a separate task
				// from the game's own activities.
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent); 												
			}catch (Exception e) {
				e.printStackTrace();
			}		
		}
	};
	
	/** Facebookボタンリスナー */
	OnClickListener facebookListener = new OnClickListener() {
		public void onClick(View v) {
			try{						
				//共有したい情報の送りかた	
				SharedPreferences preferences = getSharedPreferences( getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE );
				String url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu";
				String app_id = "YOUR_FACEBOOK_APP_ID";					
				String message_body = "【幕末村を作ろう】" + treasureMap.get("item_name") + "をもらいました！ " + url +" ";
				// Only the description is encoded at run time. The link parameter is written
				// already percent-encoded, so the store URL arrives as a single value.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=" + app_id + "&display=popup&description=" + URLEncoder.encode(message_body, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://www.game-site.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}catch (Exception e) {
				e.printStackTrace();
			}		
		}
	};
	
	/** LINEボタンリスナー */
	OnClickListener lineListener = new OnClickListener() {
		public void onClick(View v) {
			try{
			    //まずLINEが入っているかチェック
			    PackageManager pm = getPackageManager();
			    try {
			    	// getApplicationInfo throws NameNotFoundException when the LINE package is not
			    	// installed. That exception is what routes control to the notice dialog.
			    	pm.getApplicationInfo("jp.naver.line.android", 0);
			    } catch (NameNotFoundException e) {
			    	ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(TokoActivity.this, R.style.MyDialogTheme);
					new AlertDialog.Builder(contextThemeWrapper)
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show()
					.setCanceledOnTouchOutside(false);
					return;
			    }
				
			    //共有したい情報の送りかた
			    SharedPreferences preferences = getSharedPreferences( getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE );
	            String url = "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu";
	            String message_body = "【幕末村を作ろう】" + treasureMap.get("item_name") + "をもらいました！ " + url +" ";
	            Uri uri = Uri.parse( "line://msg/text/" + URLEncoder.encode( message_body, "utf-8" ));
	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent); 						
			}catch (Exception e) {
				e.printStackTrace();
			}		
		}
	};
	
}
