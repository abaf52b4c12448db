/*
 * Runs the story screen where the country is opened, driven by the scene counter and the Next
 * button. The first Next tap copies a fixed item from the game data database into the user
 * database, shows the share buttons and a dialog with the item's image, plays a sound if the
 * "music" preference is "1", and writes a village history entry. The second tap opens
 * VillageActivity and finishes this screen. The scene counter is kept in the saved instance state,
 * so a re-created screen resumes at the same step. Three share listeners build prefilled posts,
 * and the LINE one first checks that the app is installed.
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

public class OpenCountryActivity extends TemplateGameMainActivity {

	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	Map treasureMap;
	/**
	 * Step counter for the Next button: 1 before the item is granted, 2 or more afterwards.
	 */
	int scene = 1;
	String myoji;
	int rank;
	MediaPlayer shortSound2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_country);

		((Button) this.findViewById(R.id.nextButton)).setOnClickListener(this.nextListener);
		
		// A fresh start begins at 1. After re-creation the saved step is restored, falling back to
		// 1 if the key is missing.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		// データベースを開く
		this.myojiBakumatsuData = MyojiBakumatsuData.getInstance(this,
		 										this.getResources().getAssets());
		this.myojiBakumatsuDataDb = this.myojiBakumatsuData.getReadableDatabase();
		this.myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,
		 										this.getResources().getAssets());
     	this.myojiBakumatsuUserDataDb = this.myojiBakumatsuUserData.getReadableDatabase();
		
		//効果音
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		SharedPreferences sharedPreferences = this.getSharedPreferences(this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		
		((TextView) this.findViewById(R.id.commentsTextView)).setText("相模の浦賀にまた黒船がきて、開国することになったそうだ・・・軍備を整えねば");
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("scene", scene);
	}


	public void onStart() {
		super.onStart();
		
	}


	public void onStop() {
		super.onStop();
	}


	@Override
	public void onDestroy() {
		// The player is released and set to null here, so a Next tap arriving after destruction
		// skips the sound instead of using a released player.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	//--------------------------------------
	// 「Next」ボタン押下
	//--------------------------------------
	OnClickListener nextListener = new OnClickListener() {
		public void onClick(View v) {
			final Button nextButton = (Button) findViewById(R.id.nextButton);

			// Scene 1 grants the item and shows the result. Any later scene leaves for the village
			// screen.
			if (scene == 1) {
				//開国できた
				treasureMap = myojiBakumatsuData.getItem(139);
				// The item row is read from the data database and stored in the user database. Its
				// item_name and item_kind values then drive the message and the image folder
				// below.
				myojiBakumatsuUserData.insertItem(treasureMap);
				((TextView) OpenCountryActivity.this.findViewById(R.id.commentsTextView)).setText(treasureMap.get("item_name") + "を手に入れました！");
				nextButton.setText("OK");
				((TableLayout) findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);     //シェアボタンを見せる
				((Button) findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				((Button) findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				((Button) findViewById(R.id.lineButton)).setOnClickListener(lineListener);
			
				// The dialog is built on a themed context so it takes the MyDialogTheme style
				// instead of the activity's theme.
				final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(OpenCountryActivity.this, R.style.MyDialogTheme);
				final Dialog resultDialog = new Dialog(contextThemeWrapper);
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
				((TextView) resultDialog.findViewById(R.id.titleTextView)).setText("");
				((TextView) resultDialog.findViewById(R.id.messageTextView)).setText(treasureMap.get("item_name") + "を手に入れました！");
				
				//画像を設定
				try {
					// Maps item_kind to an asset folder: "1" to item/1/, "2" or "3" both to
					// item/2/, "4" to item/4/ and "5" to item/5/. Any other kind keeps the empty
					// prefix, so the image name is looked up at the asset root.
					String directoryImages = "";
	 				if (treasureMap.get("item_kind").toString().equals("1")) {
	 					directoryImages = "item/1/";
	 				} else if (treasureMap.get("item_kind").toString().equals("2")  ||
	 							treasureMap.get("item_kind").toString().equals("3")) {
	 					directoryImages = "item/2/";
	 				} else if (treasureMap.get("item_kind").toString().equals("4")) {
	 					directoryImages = "item/4/";
	 				} else if (treasureMap.get("item_kind").toString().equals("5")) {
	 					directoryImages = "item/5/";
	 				}
					// Any failure to open or decode the asset is caught below, and the dialog is
					// then shown without an image.
					InputStream istr = getResources().getAssets().open(directoryImages + treasureMap.get("item_image").toString());
					Bitmap bm = BitmapFactory.decodeStream(istr);
					SoftReference<Bitmap> refBitmap = new SoftReference<Bitmap>(bm);
					bm = refBitmap.get();
					((ImageView) resultDialog.findViewById(R.id.imageView)).setImageBitmap(bm);
					istr.close();
				} catch (Exception e) {}
				
				// OK only dismisses the dialog. The screen itself stays on scene 2 until Next is
				// pressed again.
				resultDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						resultDialog.dismiss();
					}
				});
				resultDialog.show();
				//効果音
				SharedPreferences sharedPreferences = OpenCountryActivity.this.getSharedPreferences(OpenCountryActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				AudioManager audioManager = (AudioManager) OpenCountryActivity.this.getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				// The sound plays only when the player exists and the "music" preference is "1",
				// which is also the default when the preference is unset.
				if (shortSound2 != null && sharedPreferences.getString("music", "1").equals("1")) {
					shortSound2.start();
					// The completion listener does nothing, so the player stays allocated after
					// playing until onDestroy releases it.
					shortSound2.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){
 		        		public void onCompletion( MediaPlayer mp ){
 		        		}
		    		});
				}

				// Records the event in the village history under category "32", using the same
				// item name as the message.
				myojiBakumatsuUserData.insertVillageHistory("開国し" + treasureMap.get("item_name") + "を手に入れました！", "32");
			} else {
				// Any tap after the first replaces this screen with the village screen. finish()
				// removes it from the back stack.
				Intent intent = new Intent(OpenCountryActivity.this, VillageActivity.class);
 				startActivity(intent);
				finish();
			}
			// Runs on both branches, so after the first tap scene is 2 and the next tap takes the
			// else branch.
			scene++;
		}
	};


	//--------------------------------------
	// 「ツイート」押下
	//--------------------------------------
	OnClickListener tweetListener = new OnClickListener() {
		public void onClick(View v) {

			try {
				SharedPreferences sharedPreferences = OpenCountryActivity.this.getSharedPreferences(OpenCountryActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				// The message is URL-encoded as UTF-8, so spaces become '+' and the Japanese text
				// becomes percent escapes inside the text parameter. The browser or app that
				// handles ACTION_VIEW receives the ready-made post.
				Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode("【幕末村を作ろう】黒船が現れ、開国することになりました。 https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" + " #幕末村", "utf-8")));
				// NEW_TASK together with MULTIPLE_TASK opens the share target in its own task,
				// separate from the game's task.
				tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(tweetIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	//--------------------------------------
	// 「Facebook」押下
	//--------------------------------------
	OnClickListener facebookListener = new OnClickListener() {
		public void onClick(View v) {

			try {
				SharedPreferences sharedPreferences =  OpenCountryActivity.this.getSharedPreferences(OpenCountryActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				// The description is URL-encoded, while the link parameter is written already
				// percent-encoded. A failure is only printed by the catch below.
				Intent recommendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + 
						URLEncoder.encode("【幕末村を作ろう】黒船が現れ、開国することになりました。 https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu " , "utf-8") + 
						"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu" + 
						"&redirect_uri=http://village-game.example"));
					 recommendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					 startActivity(recommendIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	//--------------------------------------
	// 「LINE」押下
	//--------------------------------------
	OnClickListener lineListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				// getApplicationInfo throws NameNotFoundException when the LINE package is absent,
				// which sends control to the alert branch instead of launching.
				try {
					//LINEがインストールされているかどうか
					pm.getApplicationInfo("jp.naver.line.android", 0);

	           		SharedPreferences sharedPreferences =  OpenCountryActivity.this.getSharedPreferences(OpenCountryActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("【幕末村を作ろう】黒船が現れ、開国することになりました。 https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu "
						, "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);


	        	} catch (NameNotFoundException e) {
					// Shows an OK-only alert in the dialog theme when LINE is not installed.
					ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(OpenCountryActivity.this, R.style.MyDialogTheme);
	        		AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper)
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK",null)
						.show();
					// Set after show(), so a touch outside the alert does not close it.
					alertDialog.setCanceledOnTouchOutside(false);

				}
		} catch (Exception e) {
					// The outer catch covers the remaining failures of this handler, such as a
					// failed encoding or a failed activity start, and only prints them.
					e.printStackTrace();
	        }
		}
	};
}
