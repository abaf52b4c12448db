/*
 * Ends the game: on creation it raises the stored office rank and logs the promotion, then steps
 * through a short run of images and captions, one per tap of the next button, before offering
 * share buttons and returning to the village screen. The scene field carries the current step from
 * onCreate into the click listener, and the three share listeners are attached only at the last
 * step. Background music starts in onResume, and the stop request set in onPause is carried out in
 * onStop only if it is still pending.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;

/**
 * 「クリア」画面
 */
public class GameOverActivity extends TemplateActivity {

	/** マスタ操作用オブジェクト */
	MyojiBakumatsuData myojiBakumatsuData;
	/** ユーザーデータ操作用オブジェクト */
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	/** マスタ操作用DB */
	SQLiteDatabase myojiBakumatsuDataDb;
	/** ユーザーデータ操作用DB */
	SQLiteDatabase myojiBakumatsuUserDataDb;
	/** 現在のシナリオステップ */
	int scene = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_over);
        
        //データベースの設定
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this.getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, this.getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();


        SharedPreferences prefs = getSharedPreferences(this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        //内閣総理大臣に出世させる
        if (prefs.getInt("officeRank", 0) < 303) {
        	editor.putInt("officeRank", 303);
            // commit writes synchronously, so the new rank is stored before the history inserts
            // below run.
            editor.commit();
            myojiBakumatsuUserData.insertVillageHistory("「内閣総理大臣・清総統」に任命されました！", "13");
            myojiBakumatsuUserData.insertOfficeRankHistory("内閣総理大臣・清総統", 303);
        }
        
        // The first tap handles step 1 and switches to the second image.
        scene = 1;
        
        //「次へ進む」ボタン
        Button nextButton = (Button)this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including coming back from a share app, so the track restarts
		// here.
		BgmManager.newIntance(this).playSound(R.raw.senryaku_no_jidai);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only marks a stop request; whether the music really stops is decided in onStop.
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Acts on the request only if the mode set in onPause is still STOP_REQUESTED; if another
	    // screen's onResume, which Android runs before this onStop, has changed the mode, the
	    // music keeps playing.
	    if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
	    	BgmManager.newIntance(this).playSound(-1);
	    }
	}

	
	/** 「次へ進む」ボタン */
    View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

	        Button nextButton = (Button)findViewById(R.id.nextButton);
	        TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
	        // Each branch draws the current step and scene is incremented at the end, so taps run
	        // 1, 2, 3 and any later tap (4 or more) leaves for the village.
	        if (scene == 1) {
	        	ImageView imageView = (ImageView)findViewById(R.id.imageView);
        		imageView.setImageResource(R.drawable.game_over2);
	        	commentsTextView.setText("清との条約が結ばれ、日本に一時の平穏が訪れました。");
	        
	        } else if (scene == 2) {
	        	ImageView imageView = (ImageView)findViewById(R.id.imageView);
        		imageView.setImageResource(R.drawable.game_over3);
	        	commentsTextView.setText("激動の幕末から幾年も経ち、日本はますます近代国家として歩んでいくのであった・・・");
	        	
	        } else if (scene == 3) {
	        	TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
	        	
	        	ImageView imageView = (ImageView)findViewById(R.id.imageView);
        		imageView.setImageResource(R.drawable.game_over4);
	        	// From this step the button reads OK, and the next tap falls into the else branch.
	        	nextButton.setText("OK");
	        	commentsTextView.setText("そなたを内閣総理大臣・清総統に任ずる。この国、そして世界のため力を尽くしてくれ。");
	        	
	        	// The share table is made visible and its buttons get listeners only here, at step
	        	// 3.
	        	tableLayout.setVisibility(View.VISIBLE);
	    		Button tweetButton = (Button)findViewById(R.id.twitterButton);
	    		tweetButton.setOnClickListener(tweetListener);
	    		Button fbButton = (Button)findViewById(R.id.facebookButton);
	    		fbButton.setOnClickListener(facebookListener);
	    		Button lineButton = (Button)findViewById(R.id.lineButton);
	    		lineButton.setOnClickListener(lineListener);
	        	
	        } else {
	        	Intent intent = new Intent(GameOverActivity.this, VillageActivity.class);
	        	startActivity(intent);
	        	// finish drops this screen from the back stack, so going back from the village
	        	// does not replay the ending.
	        	finish();
	        } 
	        scene += 1;

		}
	};

	/** 「Twitterで共有」ボタン */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// The share text is URL-encoded as UTF-8 into the text parameter; the checked
				// encoding exception and any launch failure, such as no app able to handle the
				// intent, fall to the catch below and only print a stack trace.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode("【幕末村を作ろう】内閣総理大臣・清総統に就任しました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #戦国村", "utf-8")));
				// NEW_TASK together with MULTIPLE_TASK opens the viewer in a separate task rather
				// than on top of this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
	        }
		}
	};

	/** 「Facebookで共有」ボタン */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// Only the description is encoded at run time; the link parameter is already
				// written percent-encoded in the literal.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode("【幕末村を作ろう】内閣総理大臣・清総統に就任しました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://village-game.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
	        }
		}
	};

	/** 「LINEで共有」ボタン */
	View.OnClickListener lineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				try {
					// Used purely as an installation check: the returned info is ignored, and a
					// NameNotFoundException means the app is absent.
					pm.getApplicationInfo("jp.naver.line.android", 0);
				} catch(PackageManager.NameNotFoundException e){
					//LINEがインストールされてない
					AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(GameOverActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show();
				  
				    // タッチ・外側タッチ時
				    dialog.setCanceledOnTouchOutside(false);
				    // Returning here means no intent is fired toward an app that is not installed.
				    return;
				}
				
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// The encoded message becomes the path of a line: scheme URI, which the installed
				// app is asked to open.
				Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("【幕末村を作ろう】内閣総理大臣・清総統に就任しました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ", "utf-8"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
	        }
		}
	};

}
