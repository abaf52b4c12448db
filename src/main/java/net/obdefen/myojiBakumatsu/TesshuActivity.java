/*
 * Runs a short reward scene driven by one Next button, where each press advances the int scene to
 * choose the next step. The steps are: give the player item 526, trade ten of that item for item
 * 236, or leave for VillageActivity. Item rows are read from MyojiBakumatsuData and written to
 * MyojiBakumatsuUserData, with a village-history entry for each gift. Each gift shows a themed
 * dialog with the item image loaded from assets and plays shortSound2 when the music preference is
 * "1". itemMap, set on the first press, also feeds the three share buttons, which are wired only
 * after it is set.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;

public class TesshuActivity extends TemplateGameMainActivity {

	/**
	 * Step counter for nextListener: 1 gives the item, 3 runs the exchange, and any other value (2
	 * or 4 in practice) closes the screen; onCreate resets it to 1.
	 */
	int scene = 1;

	int rank;
	
	String myoji;

	SQLiteDatabase myojiBakumatsuDataDb;

	MyojiBakumatsuData myojiBakumatsuData;

	SQLiteDatabase myojiBakumatsuUserDataDb;

	MyojiBakumatsuUserData myojiBakumatsuUserData;

	/**
	 * Created once per activity and released in onDestroy; both gift branches check it for null
	 * before playing.
	 */
	MediaPlayer shortSound2;

	/**
	 * Row of item 526 from the first press; the exchange text, its history entry and every share
	 * listener read its item_name, so it must be set before they run.
	 */
	Map itemMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tesshu);

		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		scene = 1;

		// The helpers come from getInstance with the asset manager; later code calls only the
		// helper objects, and the readable database handles are just kept in fields.
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		//プリファレンス
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		((TextView)findViewById(R.id.commentsTextView)).setText
				(settings.getString("myoji","") + "殿、村のほうは上手くいっているか？私の考える国の姿をまとめてきたので、そなたに託そう。");

	}

	@Override
	public void onStart()
	{
		super.onStart();

	}

	@Override
	public void onStop()
	{
		super.onStop();

	}

	@Override
	public void onDestroy()
	{
		// Releasing frees the player's native resources, and nulling it makes any later press skip
		// playback rather than use a released player.
		if(shortSound2 != null){
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();

	}



	//次へボタン
	View.OnClickListener nextListener = new View.OnClickListener()
	{
		public void onClick(View v) {

			Button nextButton = ((Button)findViewById(R.id.nextButton));

			// Gift step. Example: if the count of item 526 reaches 10 after this insert, scene
			// goes 1 → 2 at the end of this branch and 2 → 3 at the bottom, so the next press runs
			// the exchange; below 10 it stops at 2 and the next press returns to the village.
			if(scene == 1){

				//宝を渡す
				itemMap = myojiBakumatsuData.getItem(526);
				// The row is stored before the count check at the end of this branch, so that
				// count includes this gift.
				myojiBakumatsuUserData.insertItem(itemMap);

				((TextView)findViewById(R.id.commentsTextView)).setText(itemMap.get("item_name") + "をもらいました！");
				// The same button now only confirms; the share table shown next stays visible for
				// any later step.
				nextButton.setText("OK");

				//表示
				((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);

				//ツイートイベント設定
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);

				//--- 獲得ダイアログ ---
				final Dialog itemDialog = new Dialog(new ContextThemeWrapper(TesshuActivity.this, R.style.MyDialogTheme));

				itemDialog.setContentView(R.layout.result_dialog);
				itemDialog.setTitle(null);
				((TextView)itemDialog.findViewById(R.id.titleTextView)).setText("");
				((TextView)itemDialog.findViewById(R.id.messageTextView)).setText(itemMap.get("item_name") + "をもらいました！");

				//画像表示
				try {
					String location = "";

					// item_kind picks the asset folder: 1 → item/1/, 2 or 3 share item/2/, 4 →
					// item/4/, 5 → item/5/; any other kind leaves location empty, so the image
					// name is opened at the asset root.
					if(itemMap.get("item_kind").toString().equals("1")) {
						location = "item/1/";
					}
					else if(itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
						location = "item/2/";
					}
					else if(itemMap.get("item_kind").toString().equals("4")) {
						location = "item/4/";
					}
					else if(itemMap.get("item_kind").toString().equals("5")) {
						location = "item/5/";
					}

					// A failure here, such as a missing file, is caught below and the dialog still
					// opens, only without an image.
					InputStream inputStream = getResources().getAssets().open(location + itemMap.get("item_image").toString());
					Bitmap bmp = BitmapFactory.decodeStream(inputStream);

					SoftReference<Bitmap> softbmp = new SoftReference<Bitmap>(bmp);
					ImageView menuImageView = (ImageView)itemDialog.findViewById(R.id.imageView);
					// get() is called while bmp still holds a strong reference, so it returns the
					// decoded bitmap.
					menuImageView.setImageBitmap(softbmp.get());
					inputStream.close();

				} catch (Exception e) {

				}

				//OKボタン
				itemDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						itemDialog.dismiss();
					}
				});


				// show() does not block; the sound and history write below run while the dialog is
				// on screen.
				itemDialog.show();

				//---- 効果音 ----
				//プリファレンス
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				//マナーモード判定
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				int mode = am.getRingerMode();

				if(shortSound2 != null){
					// Plays only when the saved music preference is "1", which is also the default
					// when nothing is stored.
					if(settings.getString("music", "1").equals("1")) {
						shortSound2.start();
						shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer arg0) {
							}
						});
					}
				}

				// The history entry repeats the dialog message, tagged with "32".
				myojiBakumatsuUserData.insertVillageHistory(itemMap.get("item_name") + "をもらいました！", "32");

				// The count is read after insertItem, and >= sends any count of 10 or more to the
				// exchange step.
				if(myojiBakumatsuUserData.getItemCount(526) >= 10)
					scene++;

			}

			else if(scene == 3){

				//宝10を宝と交換する
				if(myojiBakumatsuUserData.getItemCount(526) == 10)
					myojiBakumatsuUserData.deleteItem(526);
				else
					myojiBakumatsuUserData.changeItem(526,10);

				// The if above calls deleteItem when exactly 10 of item 526 are held and
				// changeItem(526, 10) for any other count; item 236 is then read and stored as the
				// reward.
				Map item = myojiBakumatsuData.getItem(236);
				myojiBakumatsuUserData.insertItem(item);

				((TextView)findViewById(R.id.commentsTextView)).setText(itemMap.get("item_name") + "10個と交換で" + item.get("item_name") + "をもらいました！");

				//--- 獲得ダイアログ ---
				final Dialog itemDialog = new Dialog(new ContextThemeWrapper(TesshuActivity.this, R.style.MyDialogTheme));

				itemDialog.setContentView(R.layout.result_dialog);
				itemDialog.setTitle(null);
				((TextView)itemDialog.findViewById(R.id.titleTextView)).setText("");
				((TextView)itemDialog.findViewById(R.id.messageTextView)).setText(itemMap.get("item_name") + "10個と交換で" + item.get("item_name") + "をもらいました！");


				//画像表示
				try {
					String location = "";

					// Same kind-to-folder mapping as the gift branch, applied to the reward;
					// itemMap still supplies the traded item's name in the texts.
					if(item.get("item_kind").toString().equals("1")) {
						location = "item/1/";
					}
					else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
						location = "item/2/";
					}
					else if(item.get("item_kind").toString().equals("4")) {
						location = "item/4/";
					}
					else if(item.get("item_kind").toString().equals("5")) {
						location = "item/5/";
					}


					InputStream inputStream = getResources().getAssets().open(location + item.get("item_image").toString());
					Bitmap bmp = BitmapFactory.decodeStream(inputStream);

					SoftReference<Bitmap> softbmp = new SoftReference<Bitmap>(bmp);
					ImageView menuImageView = (ImageView)itemDialog.findViewById(R.id.imageView);
					menuImageView.setImageBitmap(softbmp.get());
					inputStream.close();

				} catch (Exception e) {

				}

				//OKボタン
				itemDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						itemDialog.dismiss();
					}
				});


				// Sound and history follow the same rules as in the gift branch.
				itemDialog.show();

				//---- 効果音 ----
				//プリファレンス
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				//マナーモード判定
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				int mode = am.getRingerMode();

				if(shortSound2 != null){
					if(settings.getString("music", "1").equals("1")) {
						shortSound2.start();
						shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer arg0) {
							}
						});
					}
				}

				myojiBakumatsuUserData.insertVillageHistory(itemMap.get("item_name") + "10個と交換で" + item.get("item_name") + "をもらいました！", "32");

			}

			else{
				// Reached with scene 2 (fewer than 10 after the gift) or scene 4 (after the
				// exchange); finish() removes this screen so Back does not return to it.
				Intent intent = new Intent(TesshuActivity.this, VillageActivity.class);

				// Activityの起動
				startActivity(intent);

				//このアクティビティを終了
				finish();
			}


			// Runs after every branch; in scene 1 it adds to the extra step taken when 10 or more
			// are held.
			scene++;
		}
	};

	//ツイートボタン
	View.OnClickListener tweetListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			try{
				//プリファレンス
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String postUrl = "";
				String tweetComment = "";

				//投稿メッセージ
				tweetComment = "【幕末村を作ろう】" + itemMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
				// The message is URL-encoded as UTF-8 so its Japanese text, spaces and # survive
				// as the text parameter of the tweet address.
				postUrl = "https://twitter.com/intent/tweet?text=" + java.net.URLEncoder.encode(tweetComment,"utf-8");

				Intent nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
				// NEW_TASK together with MULTIPLE_TASK opens the viewer in its own task, apart
				// from the game.
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(nextIntent);

			}
			catch(Exception ex)
			{
				// Encoding or launch failures are only printed; the user sees nothing.
				ex.printStackTrace();
			}
		}
	};

	//FBボタン
	View.OnClickListener facebookListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			try{
				//プリファレンス
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String postUrl = "";
				String tweetComment = "";

				//投稿メッセージ
				tweetComment = "【幕末村を作ろう】" + itemMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				// The encoded message goes in as description; the store link is already
				// percent-encoded, so it is appended as is.
				postUrl =  "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + java.net.URLEncoder.encode(tweetComment,"utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://homepage.example";


				Intent nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(nextIntent);

			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	//LINEボタン
	View.OnClickListener lineListener = new View.OnClickListener()
	{
		public void onClick(View v) {
			try{

				// インストール判定
				PackageManager packageManager = TesshuActivity.this.getPackageManager();
				try {
					packageManager.getApplicationInfo("jp.naver.line.android", 0);

					//プリファレンス
					SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

					String postUrl = "";
					String tweetComment = "";

					//投稿メッセージ
					tweetComment = "【幕末村を作ろう】" + itemMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					Uri uri = Uri.parse("line://msg/text/" + java.net.URLEncoder.encode(tweetComment, "utf-8"));
					Intent nextIntent = new Intent(Intent.ACTION_VIEW, uri);
					nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(nextIntent);

				} catch (PackageManager.NameNotFoundException e) {

					//未インストール時のダイアログ
					new AlertDialog.Builder(new ContextThemeWrapper(TesshuActivity.this, R.style.MyDialogTheme))
							.setTitle("")
							.setMessage("LINEがインストールされていません")
							.setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);

				}


			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

}
