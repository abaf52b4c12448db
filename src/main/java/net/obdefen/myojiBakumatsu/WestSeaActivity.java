/*
 * Shows a two-step announcement screen driven by the int scene, which the saved state bundle keeps
 * across recreation. The first press of the next button swaps the visitor's line for a notice that
 * a consulate can now be built, reveals the sharing buttons and logs the arrival in the village
 * history. The second press fetches getItem(451) and hands it to VillageActivity as the
 * purchaseBuilding extra before finishing. The share listeners build their text from the stored
 * surname, not from database rows.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WestSeaActivity extends TemplateGameMainActivity {
	
	MediaPlayer shortSound2;
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;

	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	String myoji;
	int rank;
	/**
	 * 1 means the announcement step is pending; after that press scene becomes 2 and the next
	 * press leaves.
	 */
	int scene = 1;
	
	Map treasureMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.west_sea);
		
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
		
		SharedPreferences sharedPrefs = getSharedPreferences(this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		
		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		commentsTextView.setText("我ガ国トノ交易ノタメ、コノ村ニ領事館ヲ作リタイデス。");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Because scene is saved, a recreated screen past step 1 does not write the history row
		// again; the next press goes straight to the hand-off.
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
		// MediaPlayer.create returns null on failure, hence the null check; the player is released
		// here because onCreate creates a new one each time.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	OnClickListener nextListener = new OnClickListener() {
		public void onClick(View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			// This step grants nothing: it only changes the text and button label, shows the share
			// row with its listeners, and writes one history row.
			if(scene == 1) {
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("村に領事館を建てられるようになりました。\n「OK」を押すと村画面に戻りますので、建てる場所を選んでください。");
				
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
				
	            // 村の履歴に記録
	            myojiBakumatsuUserData.insertVillageHistory("村に西洋人がやってきました", "32");
			}
			else {
				// 領事館を建てる建物として村画面に渡す
				HashMap m = (HashMap) myojiBakumatsuData.getItem(451);
				// The cast above requires getItem to return a HashMap; putExtra then carries it as
				// a Serializable extra under the key purchaseBuilding.
				Intent intent = new Intent(WestSeaActivity.this, VillageActivity.class);
				intent.putExtra("purchaseBuilding", m);
				startActivity(intent);
				// finish() keeps this screen off the back stack once the player is sent to pick a
				// building site.
				finish();
			}
			scene++;
		}	
	};
	
	
    /**
     * The text joins the stored surname with the arrival message; with no surname saved it falls
     * back to an empty string, so the text begins with 村. It is URL-encoded as UTF-8 for the tweet
     * URL, and failures are only printed.
     */
    OnClickListener tweetListener = new OnClickListener() {
    	
	    public void onClick(View v) {
	    	try {
				SharedPreferences sharedPrefs = getSharedPreferences(WestSeaActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				String comment = "【幕末村を作ろう】"+sharedPrefs.getString("myoji", "")+"村に西洋人がやってきました";
				comment+= " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
		    	
	            Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="+URLEncoder.encode(comment, "utf-8")));
	            tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	            WestSeaActivity.this.startActivity(tweetIntent);
	    	} catch (Exception e) {
		    	e.printStackTrace();
	    	}
	    }
    };
    
    /**
     * Feed dialog version of the same text without the hashtag; the store address also goes in the
     * link parameter already percent-encoded.
     */
    OnClickListener facebookListener = new OnClickListener() {
    	
    public void onClick(View v) {
    	try {
			SharedPreferences sharedPrefs = getSharedPreferences(WestSeaActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			String comment = "【幕末村を作ろう】"+sharedPrefs.getString("myoji", "")+"村に西洋人がやってきました";
			comment+= " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
	    	
			Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+URLEncoder.encode(comment, "utf-8")+"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://village.example"));
			facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			WestSeaActivity.this.startActivity(facebookIntent);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    };
    
    /**
     * Looks up the LINE package before building the intent; a NameNotFoundException sets
     * lineInstalled to false and shows an alert that touching outside it does not close.
     */
    OnClickListener lineListener = new OnClickListener() {
    	public void onClick(View v) {
    		try {
    			PackageManager packageManager = WestSeaActivity.this.getPackageManager();
    			boolean lineInstalled = true;
    			try {
    				packageManager.getApplicationInfo("jp.naver.line.android", 0);
    			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
    				lineInstalled = false;
    			}
    			if (lineInstalled) {
    				SharedPreferences sharedPrefs = getSharedPreferences(WestSeaActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					String comment = "【幕末村を作ろう】"+sharedPrefs.getString("myoji", "")+"村に西洋人がやってきました";
					comment+= " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";

    				Intent lineTweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/"+URLEncoder.encode(comment, "utf-8")));
    	            lineTweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    	            WestSeaActivity.this.startActivity(lineTweetIntent);    			
    			}
    			else {
    				ContextThemeWrapper dialogThemeContextWrapper = new ContextThemeWrapper(WestSeaActivity.this, R.style.MyDialogTheme);
    				new AlertDialog.Builder(dialogThemeContextWrapper).setTitle("").setMessage("LINEがインストールされていません").setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
    };
    
}
