/*
 * Two-step sushi gift screen. onCreate greets the player by the stored myoji. The first tap of the
 * next button inserts item 567 once for each owned building 420, then shows the message and result
 * dialog with the image, plays an effect, logs village history and reveals the share buttons. Any
 * later tap returns to VillageActivity. The integer scene is saved across recreation. The share
 * listeners reuse the fetched item's name in their text, so they depend on the first tap having
 * run.
 */
package net.obdefen.myojiBakumatsu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.net.URLEncoder;
import java.util.Map;

/**
 * 寿司屋：最初の次へで寿司屋（建物420）の数だけ品物567を渡し、次の次へで村に戻る。
 */
public class SushiActivity extends TemplateGameMainActivity {

	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;

	/**
	 * 1 means the gift has not been handed out yet. It rises by one on each tap and is saved in
	 * onSaveInstanceState.
	 */
	int scene = 1;
	/**
	 * Item 567's row from getItem. It is set on the first tap and read later by the share
	 * listeners for item_name.
	 */
	Map treasureMap;

	/**
	 * Effect player. It is null when MediaPlayer.create fails, and it is released in onDestroy.
	 */
	MediaPlayer shortSound2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sushi);

		((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		// With scene restored as 2, a recreated screen sends the next tap to the village instead
		// of inserting the items again.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		//ローカルデータベースの設定
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(SushiActivity.this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(SushiActivity.this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		shortSound2 = MediaPlayer.create(SushiActivity.this, R.raw.jump09);

		// Same preference file TemplateActivity opens. A missing myoji gives an empty name before
		// さま.
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

		((TextView) findViewById(R.id.commentsTextView)).setText(prefs.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として寿司を持ってまいりました。");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("scene", scene);
	}

	@Override
	public void onDestroy() {
		// The null check covers a failed create and a second destroy; release frees the native
		// player.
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
			// Only the first tap grants items. Every later tap leaves, and scene goes to 2 after
			// this branch.
			if (scene == 1) {
				// The item is fetched once and inserted once per pass, and getBuildingCount(420)
				// is evaluated again on each pass. For example, 3 such buildings give three
				// inserts and 0 gives none, yet the message and history below still say the item
				// was received.
				treasureMap = myojiBakumatsuData.getItem(567);

				// 寿司屋の数だけアイテムを追加する
				for (int i = 0; i < myojiBakumatsuUserData.getBuildingCount(420); i++) {
					myojiBakumatsuUserData.insertItem(treasureMap);
				}

				// One message string feeds the text view, the dialog and the history entry, so all
				// three read the same.
				String message = "寿司屋から" + treasureMap.get("item_name") + "をもらいました！";
				((TextView) findViewById(R.id.commentsTextView)).setText(message);
				((Button) findViewById(R.id.nextButton)).setText("OK");

				//SNSに投稿するボタンを表示させる
				((TableLayout) findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				((Button) findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				((Button) findViewById(R.id.lineButton)).setOnClickListener(lineListener);

				// The themed wrapper makes the dialog use MyDialogTheme instead of the activity's
				// own theme.
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(SushiActivity.this, R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				// The window title and the layout's title view are both blanked, leaving the
				// message and image.
				resultDialog.setTitle(null);
				((TextView) resultDialog.findViewById(R.id.titleTextView)).setText("");
				((TextView) resultDialog.findViewById(R.id.messageTextView)).setText(message);

				//アイテムの画像を設定する
				try {
					// The folder prefix comes from item_kind: "1" gives item/1/, "2" or "3" give
					// item/2/, "4" gives item/4/ and "5" gives item/5/. Other kinds leave it
					// empty, so the image is opened from the assets root. For example, kind "2"
					// with image "s.png" opens item/2/s.png.
					String imgSrc = "";
					if (treasureMap.get("item_kind").toString().equals("1")) {
						imgSrc = "item/1/";
					} else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
						imgSrc = "item/2/";
					} else if (treasureMap.get("item_kind").toString().equals("4")) {
						imgSrc = "item/4/";
					} else if (treasureMap.get("item_kind").toString().equals("5")) {
						imgSrc = "item/5/";
					}
					// A missing asset or null field throws here. The empty catch swallows it, and
					// the dialog shows without a picture.
					InputStream in = getResources().getAssets().open(imgSrc + treasureMap.get("item_image").toString());
					Bitmap bmp = BitmapFactory.decodeStream(in);
					((ImageView) resultDialog.findViewById(R.id.imageView)).setImageBitmap(bmp);
					in.close();
				} catch (Exception e) {
				}

				// OK only closes the dialog. The screen stays at scene 2 until next is tapped
				// again.
				resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						resultDialog.dismiss();
					}
				});
				resultDialog.show();

				//サウンドを鳴らす
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				// A missing music key defaults to "1", so the effect plays unless the setting was
				// changed to another value.
				if (shortSound2 != null && prefs.getString("music", "1").equals("1")) {
					shortSound2.start();
				}

				//村の記録に保存する
				myojiBakumatsuUserData.insertVillageHistory(message, "30");
			} else {
				// Every scene other than 1 lands here. finish drops this screen from the back
				// stack.
				Intent intent = new Intent(SushiActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
			// The increment runs after either branch, so it is 2 after the gift.
			scene++;
		}
	};

	OnClickListener tweetListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// treasureMap is set before these listeners are attached in the scene 1 branch, so
				// item_name is available here.
				String description = "【幕末村を作ろう】寿司屋から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(description, "utf-8")));
				// NEW_TASK with MULTIPLE_TASK opens the share page in its own task instead of over
				// this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				// Errors such as no browser for the URL are only logged.
				e.printStackTrace();
			}
		}
	};

	OnClickListener facebookListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Only description is encoded at run time. link is pre-encoded in the literal, and
				// redirect_uri is appended unencoded.
				String description = "【幕末村を作ろう】寿司屋から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"https://www.facebook.com/dialog/feed?"
								+ "app_id=YOUR_FACEBOOK_APP_ID"
								+ "&display=popup"
								+ "&description=" + URLEncoder.encode(description, "utf-8")
								+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu"
								+ "&redirect_uri=http://village-app.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener lineListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				try {
					// The installed-package check throws NameNotFoundException when LINE is
					// absent, which the inner catch turns into a notice.
					getPackageManager().getApplicationInfo("jp.naver.line.android", 0);

					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("【幕末村を作ろう】寿司屋から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (NameNotFoundException e) {
					// setCanceledOnTouchOutside acts on the dialog returned by show, so only OK or
					// Back closes the notice.
					new AlertDialog.Builder(new ContextThemeWrapper(SushiActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show()
					.setCanceledOnTouchOutside(false);
				}
			} catch (Exception e) {
				// The outer catch logs remaining failures, such as no app for the line scheme.
				e.printStackTrace();
			}
		}
	};
}
