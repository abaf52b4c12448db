/*
 * Grants the player the next office rank when the screen is freshly created: it reads the stored
 * rank from preferences, adds one, commits it, looks up the rank's name and records it in the user
 * history store. The next button runs a two-step flow driven by the scene counter. The first tap
 * announces the appointment, reveals the share buttons, logs a village history entry and may play
 * a sound; a later tap opens the village screen and finishes. Scene survives recreation through
 * the saved instance state, while the rank only advances when there is no saved state. The three
 * share listeners each build a message containing the rank name and open it through a URL-encoded
 * view intent.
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
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;

public class ImperialActivity extends TemplateGameMainActivity {

	SQLiteDatabase myojiBakumatsuDataDb;
	/**
	 * Game data source, used here only to turn the numeric rank into its name through getByRank.
	 */
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	/**
	 * User-progress store that receives both the rank history row and the village history row.
	 */
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	
	// 官位名
	String officeRankName = "";
	
	// 画面遷移
	int scene = 1;
	
	/**
	 * Created in onCreate and released in onDestroy; MediaPlayer.create returns null when creation
	 * fails, which is why every use checks for null first.
	 */
	MediaPlayer shortSoundWin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imperial);

		// ボタン
		Button nextButton = (Button)findViewById(R.id.nextButton);
		// The listener reads scene, which is restored just below from saved state with 1 as the
		// default, so a recreated screen resumes at the same step.
		nextButton.setOnClickListener(nextListener);

		// 画面遷移
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		// DB
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

    	shortSoundWin = MediaPlayer.create(this, R.raw.correct_answer2);

    	// The preferences hold the rank counter, the surname shown in the greeting and the music
    	// switch read on the first tap.
    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	
		// 官位
		int officeRank = 0;
		// A stored 0 and a missing key both leave officeRank at 0, so the first visit grants rank
		// 1; each fresh creation of this screen raises the rank by exactly one.
		if(prefs.getInt("officeRank", 0)!=0)officeRank = prefs.getInt("officeRank", 0);
		// Example: with a stored 3, officeRank becomes 4, and 4 is committed synchronously before
		// the history row is written.
		if(savedInstanceState==null){
			officeRank++;
			editor.putInt("officeRank",officeRank);
			editor.commit();
		}
		// On recreation officeRank keeps the stored value, so the same rank name is shown again.
		officeRankName = myojiBakumatsuData.getByRank(officeRank);
		// The history row is written only on a fresh creation, so recreating the activity (for
		// example on rotation) neither inserts another row nor raises the rank again.
		if(savedInstanceState==null)myojiBakumatsuUserData.insertOfficeRankHistory(officeRankName,officeRank);
		
		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		// A missing surname key yields an empty string, so the text then reads straight into 村.
		commentsTextView.setText("村が大きくなったようであるの。\n"+prefs.getString("myoji", "")+"村の長であるそなたに"+officeRankName+"の官位を授けよう");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only scene is saved; officeRankName is rebuilt in onCreate from the stored rank.
		outState.putInt("scene", scene);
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
		if(shortSoundWin!=null){
			// Releasing frees the native player, and nulling the field stops later code from
			// touching the released object.
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();
	}
	
	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			// Scene 1 is the announcement step and any other value leaves for the village; since
			// scene rises after both branches, the sequence is 1, then 2, then exit.
			if(scene==1){
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("官位「"+officeRankName+"」に任命されました！");
				nextButton.setText("OK");
				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);

				// 共有ボタン
				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				// The share listeners are attached only in this step, so the buttons do nothing
				// until the first tap.
				twitterButton.setOnClickListener(tweetListener);
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				// Logs the appointment in the village history under kind code "13".
				myojiBakumatsuUserData.insertVillageHistory("「"+officeRankName+"」に任命されました！","13");

    	    	
    	    	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	    	int ringerMode = audioManager.getRingerMode();
    	    	
    	    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

    	    	// Music defaults to "1" when the key is unset, so the sound plays unless the
    	    	// player turned it off.
    	    	if(shortSoundWin!=null&&prefs.getString("music", "1").equals("1")){
    	    		
    	    		shortSoundWin.start();
    	        	shortSoundWin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    					
    					@Override
    					public void onCompletion(MediaPlayer mp) {
    						
    					}
    				});
    	    	}

			}else{
				Intent intent = new Intent(ImperialActivity.this, net.obdefen.myojiBakumatsu.VillageActivity.class);
				startActivity(intent);
				finish();
			}

			scene++;
		}
	};
	
	// ツイート
    View.OnClickListener tweetListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		try{
	    		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    		String text = "【幕末村を作ろう】官位「"+officeRankName+"」に任命されました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
		    	// URLEncoder encodes the Japanese text as UTF-8, with spaces becoming '+'; the
		    	// intent flags open the browser in a separate task.
		    	Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="+URLEncoder.encode(text, "utf-8")));
				tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			ImperialActivity.this.startActivity(tweetIntent);
		    	
    		} catch (Exception e){
    			// Any failure, such as no app handling the intent, is only printed, so the tap has
    			// no visible effect.
    			e.printStackTrace();
    		}

    	}
    };
    
    // Facebook
    View.OnClickListener facebookListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		try{

    	    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    		String text = "【幕末村を作ろう】官位「"+officeRankName+"」に任命されました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
		    	// Only the description is encoded at run time; the link parameter is written
		    	// already percent-encoded.
		    	Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+URLEncoder.encode(text,"utf-8")+"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://www.app.example"));
		    	tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				ImperialActivity.this.startActivity(tweetIntent);
		    	
    		} catch (Exception e){
    			e.printStackTrace();
    		}

    	}
    };
    
    // LINE
    View.OnClickListener lineListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		try{
    			
    			final PackageManager pm = getPackageManager();  
    	      
    	        //LINEがインストールされているか確認  
    	        try {  
    	            // getApplicationInfo throws NameNotFoundException when LINE is absent, which
    	            // routes control to the dialog below instead of the share intent.
    	            pm.getApplicationInfo("jp.naver.line.android", 0);  
    	    	    
    	        	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    	    		String text = "【幕末村を作ろう】官位「"+officeRankName+"」に任命されました " +
    	    				"https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
    		    	Intent intent = new Intent(Intent.ACTION_VIEW, 
    					Uri.parse("line://msg/text/"+URLEncoder.encode(text, "utf-8")));  
    		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    				ImperialActivity.this.startActivity(intent);
    			
    	        //LINEがインストールされていない時の処理  
    	        } catch (PackageManager.NameNotFoundException e) {  
    	        	// The dialog can be closed only with OK, because touching outside it is
    	        	// disabled.
    	        	new AlertDialog.Builder(new ContextThemeWrapper(ImperialActivity.this,R.style.MyDialogTheme))
    	        	.setTitle("")
    	        	.setMessage("LINEがインストールされていません")
    	        	.setPositiveButton("OK",null)
    	        	.show()
    	        	.setCanceledOnTouchOutside(false);
    	        } 

    		} catch (Exception e){
    			e.printStackTrace();
    		}

    	}
    };

}
