/*
 * Runs a two-step gift screen driven by the scene field. The first tap on the next button picks
 * one of two items at random, stores it in the user data, and shows it in a result dialog with its
 * asset image and an optional sound. That tap also logs the gift to the village history and
 * reveals the share buttons; the second tap returns to VillageActivity. The share listeners build
 * a message from the chosen item and open a Twitter, Facebook or LINE share address, so they rely
 * on treasureMap being set by the first tap, which is why they are attached only there.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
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

public class GloverActivity extends TemplateGameMainActivity {
	/**
	 * Step counter for nextListener: 1 means the gift has not been given yet, and any other value
	 * sends the next tap back to the village.
	 */
	int scene = 1;
	String myoji;
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	/**
	 * Row of the chosen item, read by the keys item_name, item_kind and item_image; null until the
	 * first tap.
	 */
	Map treasureMap;
	int rank;
	/**
	 * Sound played when the gift is shown; null if creation failed or after onDestroy released it.
	 */
	MediaPlayer shortSound2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.glover);

		// イベントリスナー登録
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		// Restores the step after recreation so a rebuilt screen does not hand out a second item;
		// a missing key also falls back to 1.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		// データベースハンドラを取得する
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this
				.getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		// Both data helpers are kept in fields because nextListener later calls getItem and
		// insertItem on them.
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, this
				.getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData
				.getReadableDatabase();

		// MediaPlayer.create returns null when the player cannot be prepared, which is why start
		// is guarded by a null check.
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		SharedPreferences prefs = getSharedPreferences(getText(
				R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
		// The greeting uses the stored name, or no name at all if none was saved.
		commentsTextView.setText(prefs.getString("myoji", "") + "サン、ウチノ国から"
				+ "オモシロイモノ、モッテキマシタ。アナタニプレゼント！");
		return;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here so onCreate can restore the step.
		outState.putInt("scene", scene);
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			if (scene == 1) {
				// Math.random is in [0, 1), so doubling and truncating gives 0 or 1 with even
				// odds; for example 0.73 becomes 1.46 and then 1, which picks item 432.
				int rand = (int)(Math.random()*2);

				// 確率でアイテムを決定する
				if (rand < 1){
					treasureMap = myojiBakumatsuData.getItem(431);
				} else {
					treasureMap = myojiBakumatsuData.getItem(432);
				}
									
				// The item is stored before anything is shown, so it is kept even if the image or
				// sound steps below fail.
				myojiBakumatsuUserData.insertItem(treasureMap);

				TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
				commentsTextView.setText("グラバーから"
						+ treasureMap.get("item_name") + "を"
						+ "もらいました！");

				nextButton.setText("OK");

				// TableLayoutを表示
				TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
				// Reveals the share buttons, whose listeners are attached only now because they
				// read treasureMap.
				tableLayout.setVisibility(View.VISIBLE);

				// イベントリスナー登録
				Button tweetButton = (Button) findViewById(R.id.twitterButton);
				tweetButton.setOnClickListener(tweetListener);
				Button facebookButton = (Button) findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				Button lineButton = (Button) findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				// 結果ダイアログ表示
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(
						GloverActivity.this, R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
				TextView titleTextView = (TextView) resultDialog
						.findViewById(R.id.titleTextView);
				titleTextView.setText("");
				TextView messageTextView = (TextView) resultDialog
						.findViewById(R.id.messageTextView);
				messageTextView.setText("グラバーから"
						+ treasureMap.get("item_name") + "を"
						+ "もらいました！");

				// イメージ設定
				String imageName = "";
				// Any failure in this block, such as a missing asset or a null field, is dropped
				// and the dialog appears without an image.
				try {
					// The folder depends on item_kind: 1, 4 and 5 have their own folders, 2 and 3
					// share item/2/, and any other kind leaves the prefix empty so the image is
					// looked up at the asset root. For example, kind 3 with image a.png opens
					// item/2/a.png.
					if (treasureMap.get("item_kind").toString().equals("1")) {
						imageName = "item/1/";
					} else if (treasureMap.get("item_kind").toString().equals("2")
							|| treasureMap.get("item_kind").toString().equals("3")) {
						imageName = "item/2/";
					} else if (treasureMap.get("item_kind").toString().equals("4")) {
						imageName = "item/4/";
					} else if (treasureMap.get("item_kind").toString().equals("5")) {
						imageName = "item/5/";
					}
					
					AssetManager assetManager = getResources().getAssets();
			        InputStream istr = assetManager.open(imageName + treasureMap.get("item_image").toString());
			        Bitmap bitmap = BitmapFactory.decodeStream(istr);
			        SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
			        ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
			        imageView.setImageBitmap(softBitmap.get());
			        istr.close();
				} catch (Exception e) {
				}

				Button doorButton2 = (Button) resultDialog
						.findViewById(R.id.okButton);
				// The OK button only closes the dialog; the screen stays in scene 2 until
				// nextButton is tapped again.
				doorButton2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						resultDialog.dismiss();
					}
				});
				resultDialog.show();
				// サウンド再生
				SharedPreferences prefs = getSharedPreferences(getText(
						R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				am.getRingerMode();
				// Sound plays only when the player exists and the music setting is 1, which is
				// also the default when it was never set.
				if (shortSound2 != null
						&& prefs.getString("music", "1").equals("1")) {
					shortSound2.start();
					shortSound2
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
								}
							});
				}

				// 村の履歴に登録
				myojiBakumatsuUserData.insertVillageHistory("グラバーから"
						+ treasureMap.get("item_name") + "を"
						+ "もらいました！", "32");

			} else {
				// 村画面へ戻る
				Intent intent = new Intent(GloverActivity.this,
						VillageActivity.class);
				// Calling finish ends this screen, so Back from the village does not return to a
				// gift that was already claimed.
				startActivity(intent);
				finish();
			}

			// Runs after both branches, so the first tap moves scene from 1 to 2.
			scene++;

		}
	};

	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(
						getText(R.string.prefs_name).toString(),
						Context.MODE_PRIVATE);
				// The message is URL-encoded as UTF-8 below so the Japanese text and the hashtag
				// survive in the query string.
				String tweetText = "【幕末村を作ろう】"
						+ "グラバーから"
						+ treasureMap.get("item_name")
						+ "を"
						+ "もらいました！"
						+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu"
						+ " #幕末村";

				Uri uri = Uri.parse("https://twitter.com/intent/tweet?text="
						+ URLEncoder.encode(tweetText, "utf-8"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK with MULTIPLE_TASK opens the target in a separate task rather than
				// stacking it on this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(
						getText(R.string.prefs_name).toString(),
						Context.MODE_PRIVATE);
				String tweetText = "【幕末村を作ろう】"
						+ "グラバーから"
						+ treasureMap.get("item_name")
						+ "を"
						+ "もらいました！"
						+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu"
						+ " ";

				// The description parameter carries the encoded message, while the link parameter
				// is already written in encoded form.
				Uri uri = Uri
						.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
								+ URLEncoder.encode(tweetText, "utf-8")
								+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://app.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// LINEがインストールされているか確認
				PackageManager pm = getPackageManager();
				try {
					// getApplicationInfo throws NameNotFoundException when the LINE package is
					// absent; this is how the install check works, and the share runs only if it
					// returns.
					pm.getApplicationInfo("jp.naver.line.android", 0);

					SharedPreferences prefs = getSharedPreferences(
							getText(R.string.prefs_name).toString(),
							Context.MODE_PRIVATE);
					String tweetText = "【幕末村を作ろう】"
							+ "グラバーから"
							+ treasureMap.get("item_name")
							+ "を"
							+ "もらいました！"
							+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu"
							+ " ";
					Uri uri = Uri
							.parse("line://msg/text/"
									+ URLEncoder.encode(tweetText, "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					// LINEがインストールされていない場合
					AlertDialog alertDialog = new AlertDialog.Builder(
							new ContextThemeWrapper(GloverActivity.this,
									R.style.MyDialogTheme))
							.setTitle("")
							.setMessage("LINEがインストールされていません")
							.setPositiveButton("OK", null).show();
					// Stops a tap outside from closing the alert, so only OK dismisses it.
					alertDialog.setCanceledOnTouchOutside(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Application上での生存期間に呼ばれるライフサイクルメソッド
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Applicationが不可視になった場合に呼ばれるライフサイクルメソッド
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releases the player's native resources and clears the field so no later call reaches a
		// released player.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

}
