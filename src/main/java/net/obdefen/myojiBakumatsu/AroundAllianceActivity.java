/*
 * Runs one alliance attempt with the country passed in the "countryMap" intent extra, driven by a
 * single button whose label acts as the stage marker. On "次へ" it rolls for success from the
 * country's compatibility and stores the result in the alliance field. On "OK" it records the
 * outcome in the user data, plays a sound and reveals the share buttons. Any other label checks
 * whether the country's area is now fully controlled or allied, which can raise the stored office
 * rank and show a dialog before moving on to another activity.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.Map;

public class AroundAllianceActivity extends TemplateGameMainActivity {
	/**
	 * Keys read below are country_name, compatibility, country_id and area; each value is turned
	 * into a String with toString and, for the numbers, parsed with Integer.parseInt, so a missing
	 * key or a non-numeric value throws.
	 */
	Map countryMap;
    MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
    MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	MediaPlayer shortSound;
	/**
	 * Written by the first click and read by the second, so the outcome shown on "OK" is the one
	 * rolled on "次へ".
	 */
	boolean alliance = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_alliance);

		// countryMap is read from the intent both on a fresh start and when the activity is
		// restored from saved state.
		if (countryMap == null){
			if (getIntent().getExtras() != null){
				// An extras bundle without countryMap sends the player back to AroundActivity with
				// no area extra; the return stops the rest of setup, which would otherwise read
				// countryMap.
				if (getIntent().getExtras().get("countryMap")==null){
					//国の情報がない場合は一覧に戻す
					Intent aroundIntent = 
							new Intent(AroundAllianceActivity.this, AroundActivity.class);
					startActivity(aroundIntent);
					finish();
					return;		
				}
				
				countryMap = (Map<String, Object>) getIntent().getExtras().getSerializable("countryMap");
			}
		}
		
		//データベース
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        //ユーザーデータベース
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
        
        // MediaPlayer.create returns null when the player cannot be built, which is why playback
        // and release both test shortSound first.
        shortSound = MediaPlayer.create(this, R.raw.coin05);
		
		TextView titleTextView = (TextView)this.findViewById(R.id.titleTextView);
		// Reading country_name here needs countryMap to be set by the branch above.
		titleTextView.setText(countryMap.get("country_name").toString() + "に同盟の使者を送りました");

        //次へ
    	Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        
	}
	
    View.OnClickListener nextListener = new View.OnClickListener (){
	    public void onClick(View v){
	    	// The button is looked up again on each click because its label is the only record of
	    	// which stage the screen is in.
	    	Button nextButton = (Button)findViewById(R.id.nextButton);
			// Assigned exactly once, in the final branch, which keeps it effectively final so the
			// dialog listeners below can capture it; a second assignment would stop them
			// compiling.
			int area;
	    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),
	                MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();

	    	TextView commentsTextView = (TextView)AroundAllianceActivity.this.findViewById(R.id.commentsTextView);
	    	// Any label other than "次へ" or "OK" (after the second click it is "戻る") falls through
	    	// to the area-completion branch.
	    	if (nextButton.getText().equals("次へ")){
	    		//同盟が成立するか
	    		if (Integer.parseInt(countryMap.get("compatibility").toString())/2 + 50*Math.random() > 60){
	    			commentsTextView.setText(countryMap.get("country_name").toString() + ":" + "ともに手をたずさえ、この国を洗濯しましょう！");
	    			alliance = true;
	    		}else{
	    			alliance = false;
	    			commentsTextView.setText(countryMap.get("country_name").toString() + ":" + prefs.getString("myoji", "") + "さまとは目指す方向が違うようです。申し訳ありませんがお帰りください。");
	    		}
		    	// Moves the screen to the second stage; the roll is not repeated because the label
		    	// no longer equals "次へ".
		    	nextButton.setText("OK");

		    }else if (nextButton.getText().equals("OK")){
	    		//同盟が成立した

	    		if (alliance){
		    	    //音声
		    	    AudioManager audioManager = (AudioManager)
		                    getSystemService(Context.AUDIO_SERVICE);
		            audioManager.getRingerMode();
		            	if (shortSound != null){
		                    // Plays only when the "music" preference is "1"; a missing preference
		                    // defaults to "1", so sound is on until it is set otherwise.
		                    if (prefs.getString("music", "1").equals("1")){
			            	    shortSound.start();
		            	    	shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		            	    		public void onCompletion(MediaPlayer mp) {
		            	                }
		      
		            	    	});
		                    }
		            	}

	    			commentsTextView.setText(countryMap.get("country_name").toString() + "との同盟が成立しました！");

	    	    	//国を同盟国にする
		        	myojiBakumatsuUserData.insertCountry(Integer.parseInt(countryMap.get("country_id").toString()),
		        			countryMap.get("country_name").toString(), "3", Integer.parseInt(countryMap.get("area").toString()));

		        	// The share table is shown, and its listeners attached, only on success, so
		        	// the share buttons never act on a failed attempt.
		        	TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
		        	tableLayout.setVisibility(View.VISIBLE);

		        	//SNS
		        	Button twitterButton = (Button)findViewById(R.id.twitterButton);
		        	twitterButton.setOnClickListener(tweetListener);

		        	Button facebookButton = (Button)findViewById(R.id.facebookButton);
		        	facebookButton.setOnClickListener(facebookListener);

		        	Button lineButton = (Button)findViewById(R.id.lineButton);
		        	lineButton.setOnClickListener(lineListener);

		        	// The history entry uses code "39", unlike the "13" used by the area messages
		        	// below.
		        	myojiBakumatsuUserData.insertVillageHistory(countryMap.get("country_name").toString() + "との同盟が成立しました！", "39");

	    		}else{
	    			//同盟に失敗した

	    	    	commentsTextView.setText(countryMap.get("country_name").toString() + "との同盟に失敗しました");
	    		}

	    		// Third stage: the next click runs the area-completion check instead of showing a
	    		// result.
	    		nextButton.setText("戻る");

	    	}else{
				area = Integer.parseInt(countryMap.get("area").toString());
	    		int hostilityCount = 0;
	    		int allyCount = 0;
	    		// The two counts are summed and compared with a fixed total per area. The totals
	    		// are 10 for area 1, 8 for area 2, 1 for area 3, 6 for area 4, 10 for area 5, 9
	    		// for area 6 and 8 for area 7. The comparison is an equality, so only an exact
	    		// match shows the completion dialog.
	    		hostilityCount = myojiBakumatsuUserData.getUnderControllCountry(area);
	    		allyCount = myojiBakumatsuUserData.getAllianceCountry(area);
	    		
	    		// Area 1 writes history but awards no rank, and its dialog returns to
	    		// AroundActivity without an area extra.
	    		if (area == 1 && hostilityCount + allyCount == 10){
		        	myojiBakumatsuUserData.insertVillageHistory("中国・四国を制圧しました", "13");

	    			//[中国・四国を制圧しました]
					AlertDialog.Builder alert = 
							new AlertDialog.Builder(new ContextThemeWrapper(AroundAllianceActivity.this,R.style.MyDialogTheme));
					alert
					.setTitle("中国・四国")
					.setMessage("おめでとうございます。中国・四国を制圧しました。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							//再表示
							Intent intent =
									new Intent(AroundAllianceActivity.this, AroundActivity.class);
							startActivity(intent);
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
	    		}else if (area == 2 && hostilityCount + allyCount == 8){
	    			// The stored rank is raised to at least 65 and never lowered. For example, a
	    			// stored 40 becomes 65 and is saved, while a stored 100 stays 100 and the
	    			// title for 100 is announced. commit writes synchronously, before the title
	    			// lookup.
	    			int rank = prefs.getInt("officeRank", 0);
	    			if (rank < 65){
	    				rank = 65;
	    				editor.putInt("officeRank", rank);
	    				editor.commit();
	    			}

		        	myojiBakumatsuUserData.insertVillageHistory("九州を制圧しました", "13");

		        	String officeName = myojiBakumatsuData.getByRank(rank);
		        	
		        	myojiBakumatsuUserData.insertOfficeRankHistory(officeName, rank);
		        	myojiBakumatsuUserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");

	    			//[九州を制圧しました]
					AlertDialog.Builder alert = 
							new AlertDialog.Builder(new ContextThemeWrapper(AroundAllianceActivity.this,R.style.MyDialogTheme));
					alert
					.setTitle("九州")
					.setMessage("おめでとうございます。九州を制圧し、" + officeName + "に任命されました。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							//再表示
					    	Intent areaIntent = 
					    			new Intent(AroundAllianceActivity.this, AroundActivity.class);
					    	// Passing the area lets AroundActivity reopen on the same area.
					    	areaIntent.putExtra("area", area);
					    	startActivity(areaIntent);
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
	    		}else if (area == 3 && hostilityCount + allyCount == 1){
	    			int rank = prefs.getInt("officeRank", 0);
	    			// Same raise-only rule as above, with a floor of 155.
	    			if (rank < 155){
	    				rank = 155;
	    				editor.putInt("officeRank", rank);
	    				editor.commit();
	    			}

		        	myojiBakumatsuUserData.insertVillageHistory("琉球を制圧しました", "13");

		        	String officeName = myojiBakumatsuData.getByRank(rank);
		        	
		        	myojiBakumatsuUserData.insertOfficeRankHistory(officeName, rank);
		        	myojiBakumatsuUserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");

	    			//[琉球を制圧しました]
					AlertDialog.Builder alert = 
							new AlertDialog.Builder(new ContextThemeWrapper(AroundAllianceActivity.this,R.style.MyDialogTheme));
					alert
					.setTitle("琉球")
					.setMessage("おめでとうございます。琉球を制圧し、" + officeName + "に任命されました。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							//再表示
					    	Intent areaIntent = 
					    			new Intent(AroundAllianceActivity.this, AroundActivity.class);
					    	areaIntent.putExtra("area", area);
					    	startActivity(areaIntent);
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
				}else if (area == 4 && hostilityCount + allyCount == 6){
	    			int rank = prefs.getInt("officeRank", 0);
	    			// Same raise-only rule as above, with a floor of 258.
	    			if (rank < 258){
	    				rank = 258;
	    				editor.putInt("officeRank", rank);
	    				editor.commit();
	    			}

		        	myojiBakumatsuUserData.insertVillageHistory("近畿を制圧しました", "13");

		        	String officeName = myojiBakumatsuData.getByRank(rank);
		        	
		        	myojiBakumatsuUserData.insertOfficeRankHistory(officeName, rank);
		        	myojiBakumatsuUserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");

	    			//[近畿を制圧しました]
					AlertDialog.Builder alert = 
							new AlertDialog.Builder(new ContextThemeWrapper(AroundAllianceActivity.this,R.style.MyDialogTheme));
					alert
					.setTitle("近畿")
					.setMessage("おめでとうございます。近畿を制圧し、" + officeName + "に任命されました。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							//再表示
					    	Intent areaIntent = 
					    			new Intent(AroundAllianceActivity.this, AroundActivity.class);
					    	areaIntent.putExtra("area", area);
					    	startActivity(areaIntent);
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
				}else if (area == 5 && hostilityCount + allyCount == 10){
	    			int rank = prefs.getInt("officeRank", 0);
	    			// Same raise-only rule as above, with a floor of 284.
	    			if (rank < 284){
	    				rank = 284;
	    				editor.putInt("officeRank", rank);
	    				editor.commit();
	    			}

		        	myojiBakumatsuUserData.insertVillageHistory("中部を制圧しました", "13");

		        	String officeName = myojiBakumatsuData.getByRank(rank);
		        	
		        	myojiBakumatsuUserData.insertOfficeRankHistory(officeName, rank);
		        	myojiBakumatsuUserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");

	    			//[中部を制圧しました]
					AlertDialog.Builder alert = 
							new AlertDialog.Builder(new ContextThemeWrapper(AroundAllianceActivity.this,R.style.MyDialogTheme));
					alert
					.setTitle("中部")
					.setMessage("おめでとうございます。中部を制圧し、" + officeName + "に任命されました。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							//再表示
					    	Intent areaIntent = 
					    			new Intent(AroundAllianceActivity.this, AroundActivity.class);
					    	areaIntent.putExtra("area", area);
					    	startActivity(areaIntent);
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
				}else if (area == 6 && hostilityCount + allyCount == 9){
	    			int rank = prefs.getInt("officeRank", 0);
	    			// Same raise-only rule as above, with a floor of 292.
	    			if (rank < 292){
	    				rank = 292;
	    				editor.putInt("officeRank", rank);
	    				editor.commit();
	    			}

		        	myojiBakumatsuUserData.insertVillageHistory("関東を制圧しました", "13");

		        	String officeName = myojiBakumatsuData.getByRank(rank);
		        	
		        	myojiBakumatsuUserData.insertOfficeRankHistory(officeName, rank);
		        	myojiBakumatsuUserData.insertVillageHistory("「" + officeName + "」に任命されました！", "13");

	    			//[関東を制圧しました]
					AlertDialog.Builder alert = 
							new AlertDialog.Builder(new ContextThemeWrapper(AroundAllianceActivity.this,R.style.MyDialogTheme));
					alert
					.setTitle("関東")
					.setMessage("おめでとうございます。関東を制圧し、" + officeName + "に任命されました。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							//再表示
					    	Intent areaIntent = 
					    			new Intent(AroundAllianceActivity.this, AroundActivity.class);
					    	areaIntent.putExtra("area", area);
					    	startActivity(areaIntent);
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
				}else if (area == 7 && hostilityCount + allyCount == 8){
	    			//[東北・蝦夷を制圧しました]
					AlertDialog.Builder alert = 
							new AlertDialog.Builder(new ContextThemeWrapper(AroundAllianceActivity.this,R.style.MyDialogTheme));
					alert
					.setTitle("東北・蝦夷")
					.setMessage("おめでとうございます。東北・蝦夷を制圧しました。")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							// Unlike the other areas, this history entry is written only when OK
							// is pressed, and play then moves on to UnityActivity instead of
							// returning to the area list.
							myojiBakumatsuUserData.insertVillageHistory("東北・蝦夷を制圧しました", "13");

				        	Intent intent =
				        			new Intent(AroundAllianceActivity.this, UnityActivity.class);
				        	startActivity(intent);
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
				}else{
			    	// Any area whose total does not match returns to that area's list.
			    	Intent areaIntent = 
			    			new Intent(AroundAllianceActivity.this, AroundActivity.class);
			    	areaIntent.putExtra("area", area);
			    	startActivity(areaIntent);
					finish();
				}
	    	}
	    }
	};

	View.OnClickListener tweetListener = new View.OnClickListener(){
	    public void onClick(View v) {
	    	//Twitterへインテントを送る
	    	try {
		    	getSharedPreferences(getText(R.string.prefs_name).toString(),
	                    MODE_PRIVATE);

	    		String tweetMessage = "";
	    		// The message is built from the country name, the store link and a hashtag, then
	    		// URL-encoded as UTF-8 so it survives as the text query parameter.
	    		tweetMessage = "【幕末村を作ろう】" + countryMap.get("country_name").toString() + "との同盟が成立しました！ "+
	    			"https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
	    			" #幕末村";

	    		String tweetUrl = "https://twitter.com/intent/tweet?text=" + 
	    			URLEncoder.encode(tweetMessage, "utf-8");
	    		Intent intent = new Intent(Intent.ACTION_VIEW ,Uri.parse(tweetUrl));
	    		// The view intent opens in a new task. Any failure, including a missing handler,
	    		// is caught and only printed, so the screen stays as it is.
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	    				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    		AroundAllianceActivity.this.startActivity(intent);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	};

	View.OnClickListener facebookListener = new View.OnClickListener(){
	    public void onClick(View v) {
	    	try {
		    	getSharedPreferences(getText(R.string.prefs_name).toString(),
	                    MODE_PRIVATE);
	    		String tweetMessage = "";
	    		tweetMessage = "【幕末村を作ろう】" + countryMap.get("country_name").toString() + "との同盟が成立しました！ "+
	    			"https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";

	    		// Only the description is encoded at run time; the link parameter is written
	    		// already percent-encoded so it can be placed in the query as it stands.
	    		String facebookUrl =
	    			"https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&" +
	    			"display=popup&" +
	    			"description=" + URLEncoder.encode(tweetMessage, "utf-8") +
	    			"&link=" + "https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu" +
	    			"&redirect_uri=http://village-game.example";

	    		Intent intent = new Intent(Intent.ACTION_VIEW ,Uri.parse(facebookUrl));
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	    				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    		AroundAllianceActivity.this.startActivity(intent);

	    	}catch (Exception e){
	    		e.printStackTrace();
	    	}
	    }
	};

	View.OnClickListener lineListener = new View.OnClickListener(){
	    public void onClick(View v) {
	    	try {
	    		// getApplicationInfo throws NameNotFoundException when the LINE package is not
	    		// installed, which routes to the notice dialog instead of firing an intent nothing
	    		// would handle.
	    		PackageManager pm = AroundAllianceActivity.this.getPackageManager();

	    			try {
	    				//apk存在チェック
	    				pm.getApplicationInfo("jp.naver.line.android", 0);

	    				getSharedPreferences(getText(R.string.prefs_name).toString(),
	    	                    MODE_PRIVATE);
	    	    		String tweetMessage = "";
	    	    		tweetMessage = "【幕末村を作ろう】" + countryMap.get("country_name").toString() + "との同盟が成立しました！ "+
	    	    			"https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";

	    	    		android.net.Uri uri = Uri.parse("line://msg" + "/text/"
	    	    				+ URLEncoder.encode(tweetMessage, "utf-8"));

	    	    		Intent intent = new Intent(Intent.ACTION_VIEW ,uri);
	    	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	    	    				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    	    		AroundAllianceActivity.this.startActivity(intent);		

	    			} catch (PackageManager.NameNotFoundException e) {
	    				AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(AroundAllianceActivity.this,R.style.MyDialogTheme));
	    				alert.setTitle("")
	    				.setMessage("LINEがインストールされていません")
	    				.setPositiveButton("OK", null)
	    				.show().setCanceledOnTouchOutside(false);
	    			}
	    			
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    }
	};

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
        // Releases the player's native resources and clears the field so that nothing reuses a
        // released player; the null check covers a failed create.
        if (shortSound != null){
            shortSound.release();
            shortSound = null;
        }
        super.onDestroy();
    }
}
