/*
 * Greets the player by the surname stored in preferences, then runs a two-step flow driven by
 * scene. On the first tap of the next button it picks an item at random, stores it in the user
 * database, shows it in a themed dialog with its image, plays a sound and logs a history entry. On
 * the second tap it returns to VillageActivity and finishes. The share listeners are attached only
 * in the first step and build their text from the same treasureMap. The sound player is created in
 * onCreate and released in onDestroy.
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

public class VegetableActivity extends TemplateGameMainActivity {
	
	//クラス
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	//変数
	int scene = 1;
	
	/**
	 * Item row chosen in the first step. It stays null until then and is read by the history entry
	 * and by every share listener.
	 */
	Map treasureMap;
	
	int rank;
	String myoji;
	
	/**
	 * MediaPlayer.create returns null when the resource can't be prepared, so every use checks for
	 * null first.
	 */
	MediaPlayer shortSound2;
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vegetable);

		((Button)this.findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		
		// Restores the step after recreation; with no saved state, or no scene key, the flow
		// starts at 1.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);
		
		//読み込み
    	// データベースヘルパのインスタンス生成
    	myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this.getResources().getAssets());
    	// データベース読み込み
    	myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
    	
    	// Second helper for the user database, which receives the inserted items and the history
    	// entry.
    	myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, this.getResources().getAssets());
    	myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
		
	    //音楽準備
	    shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		
		// The greeting falls back to an empty surname when no myoji value is stored.
		SharedPreferences mypoji = this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		((TextView)this.findViewById(R.id.commentsTextView)).setText(mypoji.getString("myoji", "") +
			"さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の畑で採れた立派な野菜をお持ちしました。");

	}  

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("scene", scene);
	}
	

	
	//次へボタンをタッチ
	View.OnClickListener nextListener = new View.OnClickListener(){
        // Scene 1 grants the item and shows the result; any other value leaves for the village.
        // Because scene is incremented after either branch, the first tap sets it to 2 and the
        // next tap takes the else branch.
        public void onClick(View v) {

        	Button nextButton = (Button)findViewById(R.id.nextButton);
        	
        	if(scene == 1){
	        	//お宝をゲット
	        	int tmp = (int)(Math.random() * 4);
	        	// Math.random is in [0,1), so tmp is 0 to 3 and the id is 606 to 609; for example,
	        	// 0.6 * 4 = 2.4 truncates to 2, giving item 608.
	        	treasureMap = myojiBakumatsuData.getItem(606 + tmp);
	        	
	        	//建物450の数だけ同じ野菜を追加
	        	for(int i = 0; i < myojiBakumatsuUserData.getBuildingCount(450); i++){
	        		
	        		// The same map is inserted once per unit of getBuildingCount(450), which is
	        		// re-read on every loop test. With a count of 0 nothing is stored, but the
	        		// messages below still report the item.
	        		myojiBakumatsuUserData.insertItem(treasureMap);
	        		
	        	}
	        	
	        	((TextView)findViewById(R.id.commentsTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
	        	
	        	// Relabels the button; its next tap goes to the else branch.
	        	nextButton.setText("OK");
	        	
	        	((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
	        	
	        	((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
	        	((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
	        	((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);
	        	
	        	final Dialog resultDialog;
	        	
				// Themed through ContextThemeWrapper. The variable is final so the OK listener
				// below can dismiss it.
				resultDialog = new Dialog(new ContextThemeWrapper(VegetableActivity.this, R.style.MyDialogTheme)); 
				resultDialog.setContentView(R.layout.result_dialog); 
				resultDialog.setTitle(null);                                 

				((TextView)resultDialog.findViewById(R.id.titleTextView)).setText("");
				((TextView)resultDialog.findViewById(R.id.messageTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");

				// Any failure while resolving, opening or decoding the image is swallowed, so the
				// dialog still shows, only without a picture.
				try{

					// item_kind picks the asset folder: 1 uses item/1/, 2 and 3 share item/2/, and
					// 4 and 5 each use their own. Any other kind leaves the path empty, so the
					// image is looked up at the asset root.
					String path = "";
					
					if(treasureMap.get("item_kind").toString().equals("1")){
						path = "item/1/";
					}else{
						if(treasureMap.get("item_kind").toString().equals("2") ||
							treasureMap.get("item_kind").toString().equals("3")){
							
							path = "item/2/";
							
						}else{
							if(treasureMap.get("item_kind").toString().equals("4")){
								path = "item/4/";
							}else{
								if(treasureMap.get("item_kind").toString().equals("5")){
									path = "item/5/";
								}
							}
						}
					}
					
					// AssetManager.open throws IOException when no asset matches, which the catch
					// absorbs.
					InputStream is = getResources().getAssets().open(path + treasureMap.get("item_image").toString());
			        
			        Bitmap image = BitmapFactory.decodeStream(is);
			    	
			    	// The soft reference is read back while image still holds a strong reference,
			    	// so get returns the same bitmap.
			    	SoftReference<Bitmap>softRef = new SoftReference<Bitmap>(image);
			    	image = softRef.get();
			    	
					((ImageView)resultDialog.findViewById(R.id.imageView)).setImageBitmap(image);
					
					is.close();
					
					
				}catch (Exception e ){}

				resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
		 
		            @Override
		            public void onClick(View v) {
		            	
		            	resultDialog.dismiss();

		            }
		        });

		        // Shown over the activity layout that was just updated, so the share buttons are
		        // visible once it is dismissed.
		        resultDialog.show();


	    		
	    		
	    		//効果音
	    		SharedPreferences prefs = VegetableActivity.this.getSharedPreferences(
	    				getString(R.string.prefs_name), MODE_PRIVATE);
	    		// サウンドマネージャを取得します。
	    		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
	    		// 現在の設定を取得します。
	    		am.getRingerMode();
	    		
	    		if(shortSound2 != null){
		    		// The sound plays only when the music preference is "1", which is also the
		    		// default when the key is absent.
		    		if(prefs.getString("music", "1").equals("1")){
			            shortSound2.start();
			            
			            shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			                @Override
			                public void onCompletion(MediaPlayer mp) {
			                }
			            });
		    		}
	    		}
	        	
	    		// Integer.valueOf("31").toString() yields the string 31, which is passed as the
	    		// history entry's second argument alongside the same message.
	    		myojiBakumatsuUserData.insertVillageHistory("村人から" + treasureMap.get("item_name") + "をもらいました！", Integer.valueOf("31").toString());
	            
        	}else{
        		
        		// Finishing after the start keeps Back from returning to this gift screen.
        		Intent intent = new Intent(VegetableActivity.this, VillageActivity.class);
        		startActivity(intent); 
        		
        		finish();
        		
        	}
        	
        	scene = scene + 1;
        	
        	
        }

	};
	
	//ツイートする
    View.OnClickListener tweetListener = new View.OnClickListener(){
    // Joins the item name, the store link and a hashtag, then URL-encodes the text as UTF-8 into
    // the tweet intent's text parameter. Any failure, such as no app handling ACTION_VIEW, is only
    // printed.
    public void onClick(View v) {
  	  
	  	  try{
	  		VegetableActivity.this.getSharedPreferences(
		                getString(R.string.prefs_name), MODE_PRIVATE);
	  		String tweet_url = "【幕末村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ " +
	  				"https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
	  				" #幕末村";
	  		
	  		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweet_url,"utf-8"))); 
			// NEW_TASK with MULTIPLE_TASK opens the viewer in a separate task on each tap instead
			// of on top of this activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(i);
			
	  	  }catch(Exception e)
          {
              e.printStackTrace();
          }

    	}
    };	
    
    //フェイスブックに投稿にする
    View.OnClickListener facebookListener = new View.OnClickListener(){
    public void onClick(View v) {
  	  
	  	  try{
	  		VegetableActivity.this.getSharedPreferences(
		                getString(R.string.prefs_name), MODE_PRIVATE);
	  		String facebook_url = "【幕末村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ " +
	  				"https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
	  				" ";
	  		
	  		// Only description is encoded at runtime. The link value is already percent-encoded in
	  		// the literal, so passing it through URLEncoder again would double-encode it.
	  		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup" +
	  										"" +
	  										"&description=" + URLEncoder.encode(facebook_url,"utf-8") + 
	  										"&link=" +
	  										"https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu" +
	  										"&redirect_uri=http://village-game.example"));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(i);
			
	  	  }catch(Exception e)
          {
              e.printStackTrace();
          }

    	}
    };	
    
    //ラインに投稿にする
    View.OnClickListener lineListener = new View.OnClickListener(){
    // getApplicationInfo throws NameNotFoundException when the LINE package is absent. That case
    // shows a notice dialog that ignores outside touches, and any other error is only printed.
    public void onClick(View v) {
  	  
	  	  try{
	  		  
	  		PackageManager pm = getPackageManager();
			try
			{
				// LINEがインストールされているか確認
				pm.getApplicationInfo("jp.naver.line.android", 0);
				
				VegetableActivity.this.getSharedPreferences(
			                getString(R.string.prefs_name), MODE_PRIVATE);
		  		String facebook_url = "【幕末村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ " +
		  				"https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
		  				" ";
		  		
				Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(facebook_url,"utf-8"));
				
				Intent i = new Intent(Intent.ACTION_VIEW,uri); 
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);
			

			}catch (PackageManager.NameNotFoundException e)
			{
				new AlertDialog.Builder(new ContextThemeWrapper(VegetableActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show()
					.setCanceledOnTouchOutside(false);
			}
			
			
	  	  }catch(Exception e)
          {
              e.printStackTrace();
          }

    	}
    };	
    
    @Override
    public void onStart(){
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
    	// Nulling after release makes the sound checks skip the player, and a second call here
    	// does nothing.
    	if(shortSound2 != null){
    		shortSound2.release();
    		shortSound2 = null;
    	}
    	super.onDestroy();
    }

}
