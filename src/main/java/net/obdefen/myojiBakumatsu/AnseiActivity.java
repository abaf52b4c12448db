/*
 * Runs a one-off story event screen as a three-step sequence, driven by the scene counter that
 * each press of the next button advances. Step 1 copies item 180 from the read-only game data into
 * the user data and announces it. Step 2 shows an "obtained" dialog with the item image, reveals
 * the share buttons, plays a sound if the preference allows it, and writes a village history
 * entry. Any later press opens VillageActivity and closes this screen. Each share button opens a
 * prefilled external URL through an ACTION_VIEW intent.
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

public class AnseiActivity extends TemplateGameMainActivity {
	
	MyojiBakumatsuData myojiBakumatsuData;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuDataDb;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	int rank;
	String myoji;
	/**
	 * 1-based step number. It is read and incremented only in nextListener.
	 */
	int scene;
	/**
	 * Filled in step 1 and read in step 2, so step 2 depends on step 1 having run. The code reads
	 * the keys item_name, item_kind and item_image.
	 */
	Map treasureMap;

	//SE
	MediaPlayer shortSound2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the findViewById lookups that follow, which register the
		// next button's listener and set the opening message.
		setContentView(R.layout.ansei);

		//次へボタンのクリックリスナー
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		//シーン番号セット
		scene = 1;

		//マイデータへの接続
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		//取得
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		//接続
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		//取得
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
		
		//サウンド初期化
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		//SharedPreferences取得
        getSharedPreferences(getText(R.string.prefs_name).toString() ,Activity.MODE_PRIVATE);

        //レイアウトの初期化
		((TextView) findViewById(R.id.commentsTextView)).setText("吉田松陰先生が江戸に連れて行かれ処刑されたらしい・・・");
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
		// MediaPlayer.create can return null, so release is guarded; release frees the native
		// player resources.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}
	
	//次へボタンのクリックリスナー
	OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//ボタンをインスタンス化
			Button button = (Button)findViewById(R.id.nextButton);
			
			if (scene == 1) {
				//アイテムを取得
				treasureMap = myojiBakumatsuData.getItem(180);
				// The item is saved to the user data in step 1, one press before step 2 announces
				// it.
				myojiBakumatsuUserData.insertItem(treasureMap);
				
				//メッセージ表示用
				TextView messageText = (TextView)findViewById(R.id.commentsTextView);
				messageText.setText("大変なことになった。" + treasureMap.get("item_name") + "を用意しておかねば。");
				
			} else if (scene == 2) {
				((TextView) findViewById(R.id.commentsTextView)).setText(treasureMap.get("item_name") + "を手に入れました！");
				// After relabeling, the next press reaches the final branch, which leaves the
				// screen.
				button.setText("OK");

				//シェアボタン表示
				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				// Share buttons are shown and given their listeners in the same step, so they only
				// work after the item has been obtained.
				tableLayout.setVisibility(View.VISIBLE);
				//リスナーをセット
				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				// The wrapper applies the custom dialog style to both the result dialog and the
				// install alert.
				final Context mContext = new ContextThemeWrapper(AnseiActivity.this, R.style.MyDialogTheme);
				//新しく Dialog インスタンス生成
				final Dialog resultDialog = new Dialog(mContext);
				resultDialog.setContentView(R.layout.result_dialog);
				//タイトルは使用しない
				resultDialog.setTitle(null);
				//テキストをセット タイトル
				TextView obtainTitleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
				// The dialog layout's title view is cleared, so only the message and the image
				// carry content.
				obtainTitleTextView.setText("");
				//テキストをセット メッセージ
				TextView obtainMessageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				obtainMessageTextView.setText(treasureMap.get("item_name") + "を手に入れました！");

				//画像のセット
				try {
					InputStream is;
					String itemKind = "";
					// Maps item_kind to an asset folder: "1" to item/1/, "2" or "3" to item/2/,
					// "4" to item/4/, "5" to item/5/. Any other value leaves the prefix empty, so
					// the file is looked up at the assets root. Example: kind "3" with image
					// "a.png" opens "item/2/a.png".
					if (treasureMap.get("item_kind").toString().equals("1")) {
						itemKind = "item/1/";
					} else if (treasureMap.get("item_kind").toString().equals("2")
							|| treasureMap.get("item_kind").toString().equals("3")) {
						itemKind = "item/2/";
					} else if (treasureMap.get("item_kind").toString().equals("4")) {
						itemKind = "item/4/";
					} else if (treasureMap.get("item_kind").toString().equals("5")) {
						itemKind = "item/5/";
					}
					is = getResources().getAssets().open(itemKind + treasureMap.get("item_image").toString());
					Bitmap bmp = BitmapFactory.decodeStream(is);
					// The bitmap is read back from the soft reference right away, while the local
					// bmp still holds it.
					SoftReference<Bitmap> mSoft = new SoftReference<Bitmap>(bmp);

					//view取得
					ImageView obtainImageView = (ImageView)resultDialog.findViewById(R.id.imageView);

					obtainImageView.setImageBitmap(mSoft.get());
					// A missing asset or a failed decode ends up in the empty catch, which leaves
					// the image view blank while the dialog still opens.
					is.close();
				} catch (Exception e) {
				}

				//OKを押したらダイアログを閉じる
				Button okButton = (Button)resultDialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						// Closes only the dialog; the activity stays on the current step until the
						// next button is pressed again.
						resultDialog.dismiss();
					}
				});
				//ダイアログ表示
				resultDialog.show();


				//サウンドだけはSharedPreferencesで制御
		        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		        audioManager.getRingerMode();
				// Plays only when the "music" preference is "1", and an unset preference counts as
				// "1".
				if (shortSound2 != null && prefs.getString("music", "1").equals("1")) {
					shortSound2.start();

					// The completion listener is empty, so the player is kept and can be started
					// again.
					shortSound2.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
						}
					});
				}

				//村・お家の履歴に書き込む
				myojiBakumatsuUserData.insertVillageHistory("安政の大獄が起こり、" + treasureMap.get("item_name") + "を手に入れました！", "32");


			} else {
				//村画面へ戻る
				Intent intent = new Intent(AnseiActivity.this, VillageActivity.class);
				// finish() follows, so pressing Back from the village screen does not return to
				// this event.
				startActivity(intent);
				//このアクティビティはいらなくなったので
				finish();
			}
			// Runs after every branch, including the one that has just called finish().
			scene++;
		}
	};


	//シェア用ボタンのクリックリスナー
	OnClickListener tweetListener = new OnClickListener() {
		@Override
		public void onClick (View v) {
			try {

				//preferencesをとっておく
				getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

				// The share text is URL-encoded as UTF-8 before it is added as the text query
				// parameter.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode("【幕末村を作ろう】安政の大獄が起こりました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村", "utf-8")));
				// NEW_TASK together with MULTIPLE_TASK opens the viewer in a separate task instead
				// of on top of this screen.
				i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener facebookListener = new OnClickListener() {
		@Override
		public void onClick (View v) {
			try {

				//preferencesをとっておく
				getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

				// The description is URL-encoded at runtime, while the link parameter is written
				// already percent-encoded.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
						+ URLEncoder.encode("【幕末村を作ろう】安政の大獄が起こりました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8")
						+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://bakumatsu-village.example"));
				i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener lineListener = new OnClickListener() {
		@Override
		public void onClick (View v) {
			try {

				//LINEがインストールされているかの判定（されていない場合はエラーメッセージを出して何もしない）
				PackageManager pm = getPackageManager();
				try {
					// This works as an install check: getApplicationInfo throws
					// NameNotFoundException when the package is absent, which jumps to the alert.
					pm.getApplicationInfo("jp.naver.line.android",0);

					//preferencesをとっておく
					getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

					//URLスキームを作成して渡す
					Uri uri = Uri.parse("line://msg/text/"
							+ URLEncoder.encode("【幕末村を作ろう】安政の大獄が起こりました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8"));
					// The app's URL scheme carries the encoded text in its path.
					Intent i = new Intent(Intent.ACTION_VIEW,uri);
					i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);

				} catch (NameNotFoundException e) {
					final Context mContext = new ContextThemeWrapper(AnseiActivity.this, R.style.MyDialogTheme);

					// The alert can be closed only with its OK button, not by touching outside it.
					new AlertDialog.Builder(mContext)
							.setTitle("")
							.setMessage("LINEがインストールされていません")
							.setPositiveButton("OK", null)
							.show()
							.setCanceledOnTouchOutside(false);
				}

			} catch (Exception e) {
				// The outer catch handles errors from encoding or from starting the activity,
				// which are printed and otherwise ignored.
				e.printStackTrace();
			}
		}
	};


}
