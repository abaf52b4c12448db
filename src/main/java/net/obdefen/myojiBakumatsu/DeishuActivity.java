/*
 * Runs a short two-step reward event, where each press of the next button advances a scene
 * counter. The first press grants item 527 and records it in the user database. Once the player
 * holds at least ten of that item, a later press trades ten of them for item 237, and the press
 * after that returns to the village screen. The static data helper supplies item rows as maps, and
 * the user data helper stores inventory and village history. Each grant shows a themed dialog with
 * the item's asset image and plays a sound when the music preference is on; the first grant also
 * enables share buttons that post the received item's name.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Layout deishu must provide nextButton, commentsTextView, tableLayout and the three share
 * buttons, which onCreate and the listeners look up by id.
 */
public class DeishuActivity extends TemplateGameMainActivity{

	
	//データベース
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;


	//宝
	Map treasureMap;

	//名字
	String myoji;

	//順位
	int rank;

	//シーン
	int scene = 1;

	//効果音
	MediaPlayer shortSound2;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deishu);

		// Only the next button is wired here; the share buttons get their listeners after scene 1
		// runs, so treasureMap is already set whenever they fire.
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		
		// Resetting scene here restarts the event at the item grant whenever the activity is
		// created again.
		scene = 1;


		// Both helpers come from getInstance with the asset manager; the activity keeps readable
		// database handles, while item reads and writes go through the helper objects themselves.
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
		// Created once and reused by each grant, then released in onDestroy.
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		//プリファレンスを取得
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		//画面を再表示する
		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		// The greeting starts with the stored "myoji" preference; if none was saved, the message
		// begins with an empty name.
		commentsTextView.setText(prefs.getString("myoji", "") + "殿、村のほうは上手くいっているか？私の考える国の姿をまとめてきたので、そなたに託そう。");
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
		// Releasing and nulling the player frees its native resources, and the null checks before
		// start() keep any later click from using a released player.
		if(shortSound2 != null){
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}
	
	
	//「次へ」ボタンイベントリスナー
	View.OnClickListener nextListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			Button nextButton = (Button)findViewById(R.id.nextButton);
			// Scene flow, traced: scene starts at 1. If the count of item 527 is 9 after the
			// grant, the inner check fails and the final increment makes scene 2, so the next
			// click falls to the else branch and leaves. If the count is 10, scene is raised twice
			// to 3, so the next click performs the exchange and sets scene 4, and the click after
			// that leaves.
			if(scene == 1){
				//アイテムをもらう
				treasureMap = myojiBakumatsuData.getItem(527);
				myojiBakumatsuUserData.insertItem(treasureMap);
				//画面を再表示する
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText(treasureMap.get("item_name") + "をもらいました！");
				nextButton.setText("OK");
				//表示
				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);
				//ツイートボタン設定
				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				//フェイスブックボタン設定
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				//LINEボタン設定
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);


				//ダイアログを表示する
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(DeishuActivity.this,R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
		        TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
		        titleTextView.setText("");
		        TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
		        messageTextView.setText(treasureMap.get("item_name") + "をもらいました！");

		        //画像を設定する
		        String picPath = "";
				// Any exception in this block, such as a missing item_kind or item_image key or a
				// missing asset file, is swallowed, and the dialog then shows with no image.
				try{
					// Maps item_kind to an asset folder: 1 to item/1/, 2 and 3 share item/2/, and
					// 4 and 5 use their own folders; any other kind leaves the prefix empty, so
					// the image name is opened from the asset root.
					if(treasureMap.get("item_kind").toString().equals("1")){
						picPath = "item/1/";
					}else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){
						picPath = "item/2/";
					}else if(treasureMap.get("item_kind").toString().equals("4")){
						picPath = "item/4/";
					}else if(treasureMap.get("item_kind").toString().equals("5")){
						picPath = "item/5/";
					}
					InputStream is;
					is = getResources().getAssets().open(picPath + treasureMap.get("item_image").toString());
					//画像を表示する
					Bitmap bm = BitmapFactory.decodeStream(is);
			        SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bm);
	        		ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
					imageView.setImageBitmap(bmpRef.get());
					is.close();
				}catch(Exception e){
					//なにもしない
				}

 		       //OKボタンのイベント処理を作成
 		       resultDialog.findViewById(R.id.okButton).setOnClickListener(
 		           new View.OnClickListener(){
 		               @Override
 		               public void onClick(View v){
 		            	   // Dismissing only closes the dialog; scene has already been advanced by
 		            	   // the time the user presses OK.
 		            	   resultDialog.dismiss();
 		               }
 		       });
 		       //ダイアログを表示
 		       resultDialog.show();

				//効果音再生
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				audioManager.getRingerMode();
				// The sound plays only when the "music" preference is "1"; an unset preference
				// defaults to "1", so sound is on by default.
				if(prefs.getString("music", "1").equals("1")){
					 if(shortSound2 != null){
						 shortSound2.start();
						   shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							      public void onCompletion(MediaPlayer mp){
							      }
					      });
					 }
				}

				// Logs the same grant message to the village history, passing the tag "32" that
				// both entries of this event use.
				myojiBakumatsuUserData.insertVillageHistory(treasureMap.get("item_name") + "をもらいました！", "32");

				// This check runs after the insert, so the count already includes the item just
				// granted.
				if(myojiBakumatsuUserData.getItemCount(527) >= 10){
					scene++;
				}
			}else if(scene == 3){
				//527番のアイテムを10個消費
				if(myojiBakumatsuUserData.getItemCount(527) == 10){
					myojiBakumatsuUserData.deleteItem(527);
				}else{
					myojiBakumatsuUserData.changeItem(527,10);
				}
				//アイテムを取得
		        Map rewardTreasureMap = myojiBakumatsuData.getItem(237);
		        myojiBakumatsuUserData.insertItem(rewardTreasureMap);
		        //画面を再表示する
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				// treasureMap still holds item 527's row from scene 1, so its name fills the first
				// part of the exchange message.
				commentsTextView.setText(treasureMap.get("item_name") + "10個と交換で" + rewardTreasureMap.get("item_name") + "をもらいました！");


				//ダイアログを表示する
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(DeishuActivity.this,R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
		        TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
		        titleTextView.setText("");
		        TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
		        messageTextView.setText(treasureMap.get("item_name") + "10個と交換で" + rewardTreasureMap.get("item_name") + "をもらいました！");

		        //画像を設定する
		        String picPath = "";
				try{
					if(rewardTreasureMap.get("item_kind").toString().equals("1")){
						picPath = "item/1/";
					}else if(rewardTreasureMap.get("item_kind").toString().equals("2") || rewardTreasureMap.get("item_kind").toString().equals("3")){
						picPath = "item/2/";
					}else if(rewardTreasureMap.get("item_kind").toString().equals("4")){
						picPath = "item/4/";
					}else if(rewardTreasureMap.get("item_kind").toString().equals("5")){
						picPath = "item/5/";
					}
					InputStream is = getResources().getAssets().open(picPath + rewardTreasureMap.get("item_image").toString());
					//画像を表示する
					Bitmap bm = BitmapFactory.decodeStream(is);
			        SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bm);
	        		ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
					imageView.setImageBitmap(bmpRef.get());
					is.close();
				}catch(Exception e){
					//なにもしない
				}

 		       //OKボタンのイベント処理を作成
				resultDialog.findViewById(R.id.okButton).setOnClickListener(
 		           new View.OnClickListener(){
 		               @Override
 		               public void onClick(View v){
 		            	   resultDialog.dismiss();
 		               }
 		       });
 		       //ダイアログを表示
 		       resultDialog.show();

				//効果音再生
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				audioManager.getRingerMode();
				if(prefs.getString("music", "1").equals("1")){
					 if(shortSound2 != null){
						 shortSound2.start();
						   shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							      public void onCompletion(MediaPlayer mp){
							      }
					      });
					 }
				}

				myojiBakumatsuUserData.insertVillageHistory(treasureMap.get("item_name") + "10個と交換で" + rewardTreasureMap.get("item_name") + "をもらいました！", "32");
			}else{
				//村トップへ戻る
				Intent intent = new Intent(DeishuActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
			// Runs after every branch, including the one that finishes the activity; the trace at
			// the scene check shows how item counts map to scenes.
			scene++;
		}
	};


	//twiterへ投稿
	View.OnClickListener tweetListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String body = "";
				// The text names the item from the scene 1 grant and is URL-encoded as UTF-8
				// before going into the intent URL, which ACTION_VIEW hands to a browser or
				// matching app.
				body = "【幕末村を作ろう】" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
				Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(body, "utf-8"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				//FLAG_ACTIVITY_NEW_TASK	新しいタスクで開く
				//FLAG_ACTIVITY_MULTIPLE_TASK	複数のタスクを許可
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				// Failures such as no activity able to handle the URL are only printed; the user
				// sees no message.
				e.printStackTrace();
			}
		}
	};



	//フェイスブックに投稿
	View.OnClickListener facebookListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String body =  "";
				body = "【幕末村を作ろう】" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				// Only the description is encoded here; the link parameter is written already
				// percent-encoded.
				Uri uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(body, "utf-8")
						+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://app-publisher.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				//FLAG_ACTIVITY_NEW_TASK	新しいタスクで開く
				//FLAG_ACTIVITY_MULTIPLE_TASK	複数のタスクを許可
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	//LINE共有
	View.OnClickListener lineListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			try {
				PackageManager pm = getPackageManager();
				try {
					//LINEがインストールされているかチェックする
					pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String encode = "";
					encode =  "【幕末村を作ろう】" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					// The custom scheme URI is handled by the installed app, so it is built only
					// after the install check passes.
					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(encode, "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					//FLAG_ACTIVITY_NEW_TASK	新しいタスクで開く
					//FLAG_ACTIVITY_MULTIPLE_TASK	複数のタスクを許可
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);

				} catch(PackageManager.NameNotFoundException e) {
					ContextThemeWrapper context = new ContextThemeWrapper(DeishuActivity.this, R.style.MyDialogTheme);
					new AlertDialog.Builder(context)
				    .setTitle("")
				    .setMessage("LINEがインストールされていません")
				    .setPositiveButton("OK", null)
				    .show()
				    .setCanceledOnTouchOutside(false);   //戻るボタンは許可
				}
			} catch (Exception e) {
				// The outer catch covers errors outside the install check, such as encoding or
				// launch failures, and only prints them.
				e.printStackTrace();
			}
		}
	};

}
