/*
 * Plays a short promotion scene: on creation it raises the stored office rank to at least 301,
 * logging village and rank history only when it does so, starts looping background music when the
 * "music" preference allows it, and wires the next button. The field scene drives the next-button
 * listener, which shows a second image, then a final image with a table of share buttons, and on
 * the third press opens VillageActivity and finishes. Each share listener URL-encodes a fixed
 * message into a URL and opens it with an ACTION_VIEW intent in a new task.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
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

import java.net.URLEncoder;

public class UnityKoreaActivity extends TemplateActivity {
	// メディアプレイヤーのオブジェクト化
	MediaPlayer bgm;
	// シーン
	int scene;
	/**
	 * Master-data and user-data helpers, obtained in onCreate; the rank-name lookup and the
	 * history inserts go through them.
	 */
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.unity_korea);
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this,getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// 官位が301未満なら301に任命し、履歴に残す
		if ( pref.getInt("officeRank",0) < 301 ) {
			// A missing key reads as 0, so a first visit also lands here; commit writes
			// synchronously, so a later visit sees 301 and adds no second pair of history rows.
			editor.putInt("officeRank", 301);
			editor.commit();
			// The name for rank 301 is used twice: in the village history message (category "13")
			// and in the office-rank history row.
			String rankName = this.myojiBakumatsuData.getByRank(301);
			myojiBakumatsuUserData.insertVillageHistory("「" + rankName + "」に任命されました！", "13");
			myojiBakumatsuUserData.insertOfficeRankHistory(rankName, 301);
		}

		// BGMセット
		bgm = MediaPlayer.create(this, R.raw.hirogaru_kaze);
		// The next listener reads scene before incrementing it, so press 1 sees 1, press 2 sees 2
		// and press 3 leaves the screen.
		scene = 1;
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.getRingerMode();
		// MediaPlayer.create returns null when the resource cannot be opened, so playback is
		// skipped. onDestroy checks bgm before releasing it.
		if ( bgm != null ) {
			// When the preference was never saved the default "1" applies, so music plays unless
			// it was switched off.
			String bgmFlag = pref.getString("music", "1");
			if (bgmFlag.equals("1")) {
				try {
					bgm.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Looping keeps the track going until onDestroy stops and releases it.
				bgm.setLooping(true);
				bgm.start();
			}
		}

		// 次へボタン
		Button nextButton = (Button)this.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is nulled after release so a second call skips the block instead of touching
		// a released player.
		if ( bgm != null ) {
			bgm.stop();
			bgm.reset();
			bgm.release();
			bgm = null;
		}
	}



	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 次へボタン　ボタン押下時処理
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			Button nextButton = (Button)findViewById(R.id.nextButton);
			TextView commentText = (TextView)findViewById(R.id.commentsTextView);

			// First press: swap in the second image and its line of dialogue.
			if ( scene == 1 ) {
				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.unity_korea2);
				commentText.setText("この国で再び争いが起きないよう、これからも力を尽くしてくれ");
			} else if ( scene == 2 ) {
				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.unity_korea3);
				// Second press: the button becomes "OK" and its next press takes the final branch.
				nextButton.setText("OK");
				commentText.setText("内閣総理大臣・朝鮮総統に就任しました！");

				// 終了ボタン表示
				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);
				// Tweetボタン
				Button twitterButton = (Button) findViewById(R.id.twitterButton);
				// Share buttons get listeners only here, so they do nothing until this step
				// reveals their table.
				twitterButton.setOnClickListener(tweetListener);
				// Facebookボタン
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				// Lineボタン
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);
			} else {
				// Third and later presses: go to the village screen and finish, so back does not
				// return to this scene.
				Intent villageIntent = new Intent(UnityKoreaActivity.this,VillageActivity.class);
				startActivity(villageIntent);
				finish();
			}
			// Also runs after finish(); the value no longer matters once the activity is closing.
			scene++;

		}
	};

	/**
	 * Tweetボタン　ボタン押下時処理
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				String tweetUrl;
				tweetUrl = "【幕末村を作ろう】内閣総理大臣・朝鮮総統に就任しました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #戦国村";
				// The message is UTF-8 URL-encoded into the text parameter so its Japanese text,
				// spaces and "#" survive inside the query string.
				tweetUrl = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweetUrl,"utf-8");
				// Tweet画面表示
				Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
				// 新しいタスクで起動する
				tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// Tweet画面表示
				startActivity(tweetIntent);
			} catch(Exception e) {
				// Covers encoding errors and ActivityNotFoundException when nothing can open the
				// URL; the press then does nothing visible.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Facebookボタン　ボタン押下時処理
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				String fbUrl;
				fbUrl = "【幕末村を作ろう】内閣総理大臣・朝鮮総統に就任しました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				// Only the description is encoded here; the link parameter is already written
				// percent-encoded.
				fbUrl = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(fbUrl,"utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://app-site.example";
				// Facebook画面表示
				Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
				// 新しいタスクで起動する
				facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// Facebook画面表示
				startActivity(facebookIntent);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Lineボタン　ボタン押下時処理
	 */
	View.OnClickListener lineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				try {
					// LINEがインストールされていなければ NameNotFoundException
					pm.getApplicationInfo( "jp.naver.line.android", 0 );
					// Reached only when the package lookup above succeeded.
					SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					String lineUrl;
					lineUrl = "【幕末村を作ろう】内閣総理大臣・朝鮮総統に就任しました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					lineUrl = "line://msg/text/" + URLEncoder.encode(lineUrl,"utf-8");
					// Line画面表示
					Intent lineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineUrl));
					// 新しいタスクで起動する
					lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					// Line画面表示
					startActivity(lineIntent);
				} catch ( PackageManager.NameNotFoundException e ) {
					// Shown when the package lookup fails; the dialog cannot be closed by tapping
					// outside, only with OK.
					Context context = new ContextThemeWrapper(UnityKoreaActivity.this, R.style.MyDialogTheme);
					new AlertDialog.Builder(context)
							.setTitle("")
							.setMessage("LINEがインストールされていません")
							.setPositiveButton("OK", null)
							.show()
							.setCanceledOnTouchOutside(false);
				}
			} catch(Exception e) {
				// Outer catch takes encoding and startActivity failures that the inner catch does
				// not.
				e.printStackTrace();
			}
		}
	};


}
