/*
 * Shows a two-step reward screen driven by the int scene, which the saved state bundle keeps
 * across recreation. The first press of the next button grants copies of one catalogue item and
 * shows the item in a dialog with its picture. The same press also reveals the sharing buttons,
 * may play a sound and writes a village-history row. The second press opens VillageActivity and
 * finishes. treasureMap, filled in the first step, is read later by the three share listeners,
 * which are only attached in that same step.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class WellActivity extends TemplateGameMainActivity {
	
	MediaPlayer shortSound2;
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;

	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	String myoji;
	int rank;
	/**
	 * Step counter for nextListener: 1 means the reward has not been handed out yet, and any other
	 * value makes the next press leave the screen; it is incremented after every press.
	 */
	int scene = 1;
	
	/**
	 * Row from getItem(605), read by the keys item_name, item_kind and item_image; it stays null
	 * until step 1 runs.
	 */
	Map treasureMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.well);
		
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		
		// シーン番号の初期化
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);
		
		// データベースへのアクセス
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		// 効果音の読み込み
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);			
		
		// 苗字の取得
		SharedPreferences sharedPrefs = getSharedPreferences(this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		
		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		// The stored surname defaults to an empty string, so with nothing saved the greeting
		// starts directly with さま.
		commentsTextView.setText(sharedPrefs.getString("myoji", "")+"さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の井戸で汲んだ水をお持ちしました。");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving scene means a recreated activity that already granted the reward restores 2, so
		// the next press takes the leave branch instead of inserting the items again.
		outState.putInt("scene", scene);
	}
	
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}
	
	@Override
	public void onDestroy() {
		// MediaPlayer.create returns null on failure, so the click handler checks for null before
		// start(); nulling the field after release keeps that check meaningful.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	OnClickListener nextListener = new OnClickListener() {
		public void onClick(View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			if(scene == 1) {
				// 建物403の数だけアイテムを付与
				treasureMap = myojiBakumatsuData.getItem(605);
				// getBuildingCount(403) is re-evaluated on each pass and the same map is inserted
				// once per building: a count of 3 gives three insertItem calls, while a count of 0
				// inserts nothing and the message below still names the item.
				for(int x=0;x<myojiBakumatsuUserData.getBuildingCount(403);x++) {
					myojiBakumatsuUserData.insertItem(treasureMap);
				}
				
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("村人から"+treasureMap.get("item_name")+"をもらいました！");
				
				// From here the button reads OK and scene will be 2, so the next press takes the
				// else branch.
				nextButton.setText("OK");
				TableLayout shareTable = (TableLayout)findViewById(R.id.tableLayout);
				shareTable.setVisibility(View.VISIBLE);
				
				// ソーシャルボタンとアクションの設定
				Button tweetButton = (Button)findViewById(R.id.twitterButton);
				tweetButton.setOnClickListener(tweetListener);
				Button fbButton = (Button)findViewById(R.id.facebookButton);
				fbButton.setOnClickListener(facebookListener);
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);
				
				// The dialog is built on a themed wrapper so result_dialog uses MyDialogTheme
				// rather than the activity theme; its title view is blanked and its message
				// repeats the on-screen text.
				ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(WellActivity.this, R.style.MyDialogTheme);
				final Dialog dialog = new Dialog(contextThemeWrapper);
				dialog.setContentView(R.layout.result_dialog);
				dialog.setTitle(null);
				
				final TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);	// ダイアログ
				titleTextView.setText("");
				TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);		// ダイアログ
				messageTextView.setText("村人から"+treasureMap.get("item_name")+"をもらいました！");

				// Any failure in the image steps, such as a missing item_kind or an absent asset
				// file, is swallowed here and the dialog is still shown without a picture.
				try {
					// 画像の読み込み
					String filePath = "";
					// item_kind picks the asset folder: 1 gives item/1/, 2 and 3 share item/2/, 4
					// gives item/4/, 5 gives item/5/; any other kind leaves the prefix empty, so
					// item_image is looked up at the asset root.
					if (treasureMap.get("item_kind").toString().equals("1")) {
						filePath = "item/1/";
					}
					else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
						filePath = "item/2/";
					}
					else if(treasureMap.get("item_kind").toString().equals("4")) {
						filePath = "item/4/";
					}
					else if (treasureMap.get("item_kind").toString().equals("5")) {
						filePath = "item/5/";
					}
					 
					InputStream inputStream = getResources().getAssets().open(filePath+treasureMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					// get() runs while the local bitmap still holds the image strongly, so it
					// returns the decoded bitmap.
					SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bitmap);
					ImageView itemImageView = (ImageView)dialog.findViewById(R.id.imageView);
					itemImageView.setImageBitmap(bitmapRef.get());
					
					inputStream.close();
				} catch (Exception e) {}
				
				// This button only closes the dialog; leaving the screen still takes a press of
				// the next button.
				final View okButton = dialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();				
	              
				// 効果音の再生
		        final SharedPreferences sharedPrefs = getSharedPreferences(WellActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);

		        int ringerMode = am.getRingerMode();
		        // The sound plays only when the player exists and the music preference is "1"; an
		        // unset preference counts as "1", so sound is on by default.
		        if (shortSound2!= null && sharedPrefs.getString("music", "1").equals("1")) {
	            	shortSound2.start();
	            	shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
						}
					});
	            }
				
	            // 村の履歴に記録
	            myojiBakumatsuUserData.insertVillageHistory("村人から"+treasureMap.get("item_name")+"をもらいました！", "32");
			}
			else {
				// 村画面に戻る
				Intent intent = new Intent(WellActivity.this, VillageActivity.class);
				// finish() after starting VillageActivity keeps this screen off the back stack, so
				// Back does not return to the reward.
				startActivity(intent);
				finish();
			}
			scene++;
		}	
	};
	
	
    /**
     * Builds the text from treasureMap's item name plus the store link and hashtag, URL-encodes it
     * as UTF-8 and opens the web tweet page; any failure is only printed.
     */
    OnClickListener tweetListener = new OnClickListener() {
    	
	    public void onClick(View v) {
	    	try {
				SharedPreferences sharedPrefs = getSharedPreferences(WellActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				String comment = "【幕末村を作ろう】村人から"+treasureMap.get("item_name")+"をもらいました！";
				comment+= " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
		    	
	            Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="+URLEncoder.encode(comment, "utf-8")));
	            // NEW_TASK together with MULTIPLE_TASK opens the share target in its own task
	            // rather than on top of this activity.
	            tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	            WellActivity.this.startActivity(tweetIntent);
	    	} catch (Exception e) {
		    	e.printStackTrace();
	    	}
	    }
    };
    
    /**
     * Same text without the hashtag, sent as the description of a feed dialog URL whose link
     * parameter carries the store address already percent-encoded.
     */
    OnClickListener facebookListener = new OnClickListener() {
    	
    public void onClick(View v) {
    	try {
			SharedPreferences sharedPrefs = getSharedPreferences(WellActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			String comment = "【幕末村を作ろう】村人から"+treasureMap.get("item_name")+"をもらいました！";
			comment+= " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
	    	
			Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+URLEncoder.encode(comment, "utf-8")+"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://village.example"));
			facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			WellActivity.this.startActivity(facebookIntent);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    };
    
    OnClickListener lineListener = new OnClickListener() {
    	public void onClick(View v) {
    		try {
    			PackageManager packageManager = WellActivity.this.getPackageManager();
    			boolean lineInstalled = true;
    			try {
    				packageManager.getApplicationInfo("jp.naver.line.android", 0);
    			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
    				lineInstalled = false;
    			}
    			if (lineInstalled) {
    				SharedPreferences sharedPrefs = getSharedPreferences(WellActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					String comment = "【幕末村を作ろう】村人から"+treasureMap.get("item_name")+"をもらいました！";
					comment+= " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";

    				Intent lineTweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/"+URLEncoder.encode(comment, "utf-8")));
    	            lineTweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    	            WellActivity.this.startActivity(lineTweetIntent);    			
    			}
    			else {
    				ContextThemeWrapper dialogThemeContextWrapper = new ContextThemeWrapper(WellActivity.this, R.style.MyDialogTheme);
    				// setCanceledOnTouchOutside(false) is applied to the shown dialog, so touching
    				// outside it does not close it.
    				new AlertDialog.Builder(dialogThemeContextWrapper).setTitle("").setMessage("LINEがインストールされていません").setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
    };
}
