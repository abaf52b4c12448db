/*
 * Greets the player by the surname stored in shared preferences, then drives a two-step flow from
 * the Next button. The first press grants the item fetched with id 604, once per count returned
 * for building 402. It also reveals the share buttons, shows a result dialog with the item image,
 * plays a sound if enabled and writes a village history entry. Any later press opens
 * VillageActivity and finishes. The share listeners read treasureMap, which is only filled by that
 * first press, and their buttons are only wired up in that same step.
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

public class DangoActivity extends TemplateGameMainActivity {

	/**
	 * Step counter read by nextListener: 1 means the grant has not run yet, and any other value
	 * leads to the village screen. It is incremented after every click, so a single grant moves it
	 * from 1 to 2.
	 */
	int scene = 1;
	String myoji;
	int rank;

	/**
	 * Item row loaded in step 1 and read afterwards by the dialog and all three share listeners
	 * for "item_name", "item_kind" and "item_image".
	 */
	Map treasureMap;

	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;

	// 短い効果音
	MediaPlayer shortSound2;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dango);

		Button button = (Button)findViewById(R.id.nextButton);
		button.setOnClickListener(nextListener);

		// Restored when the activity is recreated, so the granting step does not run again.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		// Both databases are opened before any click, because the Next listener reads the item
		// from one helper and writes items and history through the other.
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		// MediaPlayer.create returns null when the player cannot be created, which is why every
		// later use checks shortSound2 for null first.
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		// SharedPreferencesからデータを取得する
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		TextView tv = (TextView)findViewById(R.id.commentsTextView);
		// With no saved surname the default is an empty string, so the greeting then begins
		// directly with "さま".
		tv.setText(prefs.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印としてうちのとびきり美味い団子を持ってまいりました。");

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the "scene" key read back in onCreate.
		outState.putInt("scene", scene);
	}

	/**
	 * アクティビティが表示されるとき
	 */
	@Override
	public void onStart() {

		super.onStart();

	}

	/**
	 * アクティビティが非表示になるとき
	 */
	@Override
	public void onStop() {

		super.onStop();

	}

	@Override
	public void onDestroy() {

		// Releasing frees the native player; nulling the field makes the sound check in the Next
		// listener skip playback after destruction.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();

	}

	/**
	 * 次へボタンを押したとき
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {

			Button button = (Button)findViewById(R.id.nextButton);

			// 次の処理へ
			switch (scene){
			case 1:
				// 団子を入手する
				treasureMap = myojiBakumatsuData.getItem(604);
				// The same map is inserted once per building, so a count of 3 adds three rows,
				// while a count of 0 adds none even though the text below still reports receiving
				// the item.
				for (int i = 0; i < myojiBakumatsuUserData.getBuildingCount(402); i++) {
					myojiBakumatsuUserData.insertItem(treasureMap);
				}

				((TextView)findViewById(R.id.commentsTextView)).setText("団子屋から" + treasureMap.get("item_name") + "をもらいました！");
				button.setText("OK");

				final Dialog resultDialog;
	            String file = "";
	            InputStream is;
	            Bitmap bitmap;
	            SoftReference<Bitmap> softBitmap;

					((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
					((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
					((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
					((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);

				// 取得したアイテムを表示
				resultDialog = new Dialog(new ContextThemeWrapper(DangoActivity.this, R.style.MyDialogTheme));
	            resultDialog.setContentView(R.layout.result_dialog);
	            resultDialog.setTitle(null);
	            TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
	            titleTextView.setText("");
	            TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
	            messageTextView.setText("団子屋から" + treasureMap.get("item_name") + "をもらいました！");

				try {
					// Kinds 2 and 3 share the folder item/2/. Any other kind leaves file empty, so
					// the image is looked up at the asset root. For example, kind "3" with image
					// "a.png" opens "item/2/a.png".
					if (treasureMap.get("item_kind").toString().equals("1")) {
	                	file = "item/1/";
	                } else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
	                	file = "item/2/";
	                } else if (treasureMap.get("item_kind").toString().equals("4")) {
	                	file = "item/4/";
	                } else if (treasureMap.get("item_kind").toString().equals("5")) {
	                	file = "item/5/";
	                }
					is = getResources().getAssets().open( file+ treasureMap.get("item_image").toString());
					bitmap = BitmapFactory.decodeStream(is);
					softBitmap = new SoftReference<Bitmap>(bitmap);
					ImageView iv = (ImageView)resultDialog.findViewById(R.id.imageView);
					// The local bitmap variable still holds a strong reference, so
					// softBitmap.get() returns the decoded bitmap here.
					iv.setImageBitmap(softBitmap.get());

					is.close();

				} catch (Exception e) {
					// 画像が読めない場合は画像なしで表示する
				}

				Button okButton = (Button) resultDialog.findViewById(R.id.okButton);
	            okButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View view) {
	                    resultDialog.dismiss();
	                }
	            });

	            resultDialog.show();

				// 音を鳴らす設定の場合にのみ効果音を鳴らす。
		        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		        am.getRingerMode();
        		// The "music" preference defaults to "1", so the sound plays unless another value
        		// has been stored.
        		if (shortSound2 != null && prefs.getString("music", "1").equals("1")) {
        			shortSound2.start();
        			// 終了時
        			shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
        				@Override
        				public void onCompletion(MediaPlayer player) {
        			    }

        			});
        		}

				// 団子を入手したことを履歴に書き込む
		        myojiBakumatsuUserData.insertVillageHistory("団子屋から" + treasureMap.get("item_name") + "をもらいました！", "30");

				break;

			// Reached for every scene other than 1, including a restored scene of 2 after
			// recreation.
			default:
				// 村ホーム画面へ
				Intent intent = new Intent(DangoActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
				break;
			}

			// Runs after both branches, so the step advances even when the activity is already
			// finishing.
			scene++;

		}
	};

	/**
	 * Twitter投稿リスナ
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				// SharedPreferencesからデータを取得する
				getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String message = "【幕末村を作ろう】団子屋から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";

				// Encoding with UTF-8 keeps the Japanese text intact as a query value and turns
				// '#' into %23, so the hashtag stays part of the text instead of starting a URL
				// fragment.
				message = URLEncoder.encode(message, "utf-8");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + message));
				// The share page opens in a separate task rather than on top of this activity's
				// back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Facebook投稿リスナ
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				// SharedPreferencesからデータを取得する
				getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String message = "【幕末村を作ろう】団子屋から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";

				message = URLEncoder.encode(message, "utf-8");
				// Only the message is encoded at runtime; the link parameter is written already
				// percent-encoded.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
						+ message
						+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://village.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * LINE投稿リスナ
	 */
	View.OnClickListener lineListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				PackageManager pm = getPackageManager();
				try {
					pm.getApplicationInfo("jp.naver.line.android", 0);

					// SharedPreferencesからデータを取得する
				   getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" +
						   URLEncoder.encode("【幕末村を作ろう】団子屋から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8")));
				   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				   startActivity(intent);
				 } catch (PackageManager.NameNotFoundException e) {
					// LINEが見つからない
				     // ダイアログ表示
				     AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(DangoActivity.this, R.style.MyDialogTheme));
					 dlg.setTitle("");
					 dlg.setMessage("LINEがインストールされていません");
					 dlg.setPositiveButton("OK", null);
					 Dialog dialog = dlg.show();
					 // Called on the dialog returned by show(), so a tap outside does not dismiss
					 // the notice; only OK closes it.
					 dialog.setCanceledOnTouchOutside(false);
				 }
			   } catch (Exception e) {
				   e.printStackTrace();
			   }

		}

	};

}
