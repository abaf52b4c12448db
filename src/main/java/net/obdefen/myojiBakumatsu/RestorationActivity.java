/*
 * Two-step restoration event screen driven by the integer scene. The first tap of the next button
 * fetches item 181 from the game data and stores it in the user data. The same tap shows the
 * reward text and a result dialog with the item image, plays an effect, writes a village history
 * line and reveals the share buttons. Any later tap opens VillageActivity and closes this screen.
 * scene is saved across recreation, and the three share listeners build Twitter, Facebook and LINE
 * intents with fixed text.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
 * 王政復古クエスト：最初の次へで品物181を渡し、次の次へで村に戻る。
 */
public class RestorationActivity extends TemplateGameMainActivity {

	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	/**
	 * Row of item 181 from getItem, read by key: item_name, item_kind and item_image.
	 */
	Map treasureMap;
	/**
	 * Step counter. 1 means the reward has not been granted, and any other value makes the next
	 * tap leave for the village. It is incremented after every tap.
	 */
	int scene = 1;
	/**
	 * Effect player. It is null when MediaPlayer.create fails, which is why every use checks it.
	 */
	MediaPlayer shortSound2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restoration);

		((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		// Restoring scene stops a recreated screen from granting the item again. After the reward
		// it comes back as 2, so the next tap goes straight to the village.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		// データベースを開く
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		//効果音
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		((TextView) findViewById(R.id.commentsTextView)).setText("京で王政復古の大号令が出され、幕府がなくなったそうだ・・・新しい世に備えねば");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("scene", scene);
	}

	@Override
	public void onDestroy() {
		// The null check covers a failed create; release frees the player's native resources
		// before the activity goes away.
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
			// Only scene 1 grants the item, and scene becomes 2 right after, so a second tap
			// cannot add it again.
			if (scene == 1) {
				// The fetched map is kept in a field and reused for the message, the dialog text
				// and the image lookup below.
				treasureMap = myojiBakumatsuData.getItem(181);
				myojiBakumatsuUserData.insertItem(treasureMap);
				((TextView) findViewById(R.id.commentsTextView)).setText(treasureMap.get("item_name") + "を手に入れました！");
				((Button) findViewById(R.id.nextButton)).setText("OK");
				((TableLayout) findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);     //シェアボタンを見せる
				((Button) findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				((Button) findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				((Button) findViewById(R.id.lineButton)).setOnClickListener(lineListener);

				// Wrapping the activity in MyDialogTheme makes the result dialog use that style
				// instead of the activity's theme.
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(RestorationActivity.this, R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				// Both the window title and the layout's own title text are cleared, so only the
				// message and image show.
				resultDialog.setTitle(null);
				((TextView) resultDialog.findViewById(R.id.titleTextView)).setText("");
				((TextView) resultDialog.findViewById(R.id.messageTextView)).setText(treasureMap.get("item_name") + "を手に入れました！");

				//画像を設定
				try {
					// The image folder comes from item_kind: "1" gives item/1/, "2" or "3" give
					// item/2/, "4" gives item/4/ and "5" gives item/5/. Any other kind leaves the
					// prefix empty, so the name is opened from the assets root. For example, kind
					// "3" with image "a.png" opens item/2/a.png.
					String directoryImages = "";
					if (treasureMap.get("item_kind").toString().equals("1")) {
						directoryImages = "item/1/";
					} else if (treasureMap.get("item_kind").toString().equals("2") ||
								treasureMap.get("item_kind").toString().equals("3")) {
						directoryImages = "item/2/";
					} else if (treasureMap.get("item_kind").toString().equals("4")) {
						directoryImages = "item/4/";
					} else if (treasureMap.get("item_kind").toString().equals("5")) {
						directoryImages = "item/5/";
					}
					// A missing asset or a null field throws here. The empty catch drops it, so
					// the dialog shows without an image and the rest of the reward flow still
					// runs.
					InputStream istr = getResources().getAssets().open(directoryImages + treasureMap.get("item_image").toString());
					Bitmap bm = BitmapFactory.decodeStream(istr);
					((ImageView) resultDialog.findViewById(R.id.imageView)).setImageBitmap(bm);
					istr.close();
				} catch (Exception e) {}

				// OK only dismisses the dialog. The screen stays at scene 2, showing the reward
				// text and share buttons.
				resultDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						resultDialog.dismiss();
					}
				});
				resultDialog.show();

				//効果音
				SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				// The effect plays unless the music preference holds something other than "1"; a
				// missing key counts as "1".
				if (shortSound2 != null && sharedPreferences.getString("music", "1").equals("1")) {
					shortSound2.start();
				}

				// Appends the village history line, passing "32" where SushiActivity passes "30".
				myojiBakumatsuUserData.insertVillageHistory("王政復古の大号令が出され、" + treasureMap.get("item_name") + "を手に入れました！", "32");
			} else {
				// Every scene other than 1 leaves. finish removes this screen, so Back from the
				// village does not return to it.
				Intent intent = new Intent(RestorationActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
			// The increment runs after both branches; in the else branch the activity is already
			// finishing.
			scene++;
		}
	};

	//--------------------------------------
	// 「ツイート」押下
	//--------------------------------------
	OnClickListener tweetListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				// URLEncoder.encode uses form encoding, so spaces become + and the Japanese text
				// becomes UTF-8 percent escapes inside the text parameter.
				Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode("【幕末村を作ろう】王政復古の大号令が出されました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村", "utf-8")));
				// NEW_TASK with MULTIPLE_TASK opens the viewer in a separate task instead of on
				// top of this screen.
				tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(tweetIntent);
			} catch (Exception e) {
				// Failures such as no app handling the URL are only logged, and the screen stays
				// as it was.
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
				// Only description is encoded at run time. link is already percent-encoded in the
				// literal, and redirect_uri is appended as written.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" +
						URLEncoder.encode("【幕末村を作ろう】王政復古の大号令が出されました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8") +
						"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu" +
						"&redirect_uri=http://village-game.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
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
				// The inner try catches only a missing LINE app, which getApplicationInfo signals
				// with NameNotFoundException. The outer try logs anything else, such as no
				// activity handling the line scheme.
				try {
					//LINEがインストールされているかどうか
					getPackageManager().getApplicationInfo("jp.naver.line.android", 0);

					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("【幕末村を作ろう】王政復古の大号令が出されました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (NameNotFoundException e) {
					// setCanceledOnTouchOutside is applied to the dialog that show returns, so a
					// touch outside does not close the notice; the OK button does.
					new AlertDialog.Builder(new ContextThemeWrapper(RestorationActivity.this, R.style.MyDialogTheme))
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
