/*
 * Greets the player by the stored surname, then on the first tap of the next button grants one of
 * 38 items chosen at random, stores a single copy in the user database, shows it in a themed
 * dialog with its image, plays a sound and records a history entry. The second tap returns to
 * VillageActivity and finishes. The scene field sequences the two steps and survives recreation
 * through the saved-state bundle. Share buttons are wired only after the grant and post the same
 * item name.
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

public class VillagerActivity extends TemplateGameMainActivity {
	
	//クラス
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	//変数
	int scene = 1;
	
	/**
	 * Set only in the first step; the history entry and all three share listeners read its
	 * item_name.
	 */
	Map treasureMap;
	
	int rank;
	String myoji;
	
	/**
	 * Created in onCreate and released in onDestroy; it may be null if creation failed.
	 */
	MediaPlayer shortSound2;
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.villager);

		((Button)this.findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		
		// With no saved bundle, or no scene key, the flow starts at step 1.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);
		
		//読み込み
    	// データベースヘルパのインスタンス生成
    	myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this.getResources().getAssets());
    	// データベース読み込み
    	myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
    	
    	// Target of the item insert and the history entry.
    	myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, this.getResources().getAssets());
    	myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
		
	    //音楽準備
	    shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		
		// An absent myoji value yields an empty name before the greeting text.
		SharedPreferences mypoji = this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		((TextView)this.findViewById(R.id.commentsTextView)).setText(mypoji.getString("myoji", "") +
			"さま。いつも村の運営ありがとうございます。日頃の感謝の印としてこんなものを持ってまいりました。");

	}  

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("scene", scene);
	}
	

	
	//次へボタンをタッチ
	View.OnClickListener nextListener = new View.OnClickListener(){
        // scene is incremented after both branches, so 1 grants the item and becomes 2, and the
        // following tap leaves for the village.
        public void onClick(View v) {

        	Button nextButton = (Button)findViewById(R.id.nextButton);
        	
        	if(scene == 1){
	        	//お宝をゲット
	        	int tmp = (int)(Math.random() * 38);
	        	// tmp ranges over 0 to 37, so ids run from 566 to 603; for example, 0.5 * 38 =
	        	// 19.0 gives 585.
	        	treasureMap = myojiBakumatsuData.getItem(566 + tmp);
	        	
	        	// Exactly one copy is stored, with no building-count multiplier.
	        	myojiBakumatsuUserData.insertItem(treasureMap);
	        	
	        	((TextView)findViewById(R.id.commentsTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
	        	
	        	// The relabelled button's next tap takes the else branch.
	        	nextButton.setText("OK");
	        	
	        	((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
	        	
	        	((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
	        	((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
	        	((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);
	        	
	        	final Dialog resultDialog;
	        	
				// Declared final so the inner OK listener can dismiss it.
				resultDialog = new Dialog(new ContextThemeWrapper(VillagerActivity.this, R.style.MyDialogTheme)); 
				resultDialog.setContentView(R.layout.result_dialog); 
				resultDialog.setTitle(null);                                 

				((TextView)resultDialog.findViewById(R.id.titleTextView)).setText("");
				((TextView)resultDialog.findViewById(R.id.messageTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");

				// Exceptions here are caught silently; the dialog is still shown without an image.
				try{

					// Kinds 2 and 3 share item/2/, and 1, 4 and 5 map to their own folders. Any
					// other kind keeps the empty path, so the file name is resolved from the asset
					// root.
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
					
					// A missing asset throws IOException, handled by the catch below.
					InputStream is = getResources().getAssets().open(path + treasureMap.get("item_image").toString());
			        
			        Bitmap image = BitmapFactory.decodeStream(is);
			    	
			    	// image still holds a strong reference here, so get cannot return null.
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

		        // Displayed over the updated layout; the OK button only dismisses it.
		        resultDialog.show();


	    		
	    		
	    		//効果音
	    		SharedPreferences prefs = VillagerActivity.this.getSharedPreferences(
	    				getString(R.string.prefs_name), MODE_PRIVATE);
	    		// サウンドマネージャを取得します。
	    		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
	    		// 現在の設定を取得します。
	    		am.getRingerMode();
	    		
	    		if(shortSound2 != null){
		    		// Plays when the music preference equals "1", the default when unset.
		    		if(prefs.getString("music", "1").equals("1")){
			            shortSound2.start();
			            
			            shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			                @Override
			                public void onCompletion(MediaPlayer mp) {
			                }
			            });
		    		}
	    		}
	        	
	    		// The second argument is the string 15, produced by
	    		// Integer.valueOf("15").toString().
	    		myojiBakumatsuUserData.insertVillageHistory("村人から" + treasureMap.get("item_name") + "をもらいました！", Integer.valueOf("15").toString());
	            
        	}else{
        		
        		// finish after startActivity removes this screen from the back stack.
        		Intent intent = new Intent(VillagerActivity.this, VillageActivity.class);
        		startActivity(intent); 
        		
        		finish();
        		
        	}
        	
        	scene = scene + 1;
        	
        	
        }

	};
	
	//ツイートする
    View.OnClickListener tweetListener = new View.OnClickListener(){
    public void onClick(View v) {
  	  
	  	  try{
	  		VillagerActivity.this.getSharedPreferences(
		                getString(R.string.prefs_name), MODE_PRIVATE);
	  		String tweet_url = "【幕末村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ " +
	  				"https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
	  				" #幕末村";
	  		
	  		// Encodes the item name, store link and hashtag as UTF-8 into the text query
	  		// parameter. Exceptions, including no activity for ACTION_VIEW, are printed and
	  		// ignored.
	  		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweet_url,"utf-8"))); 
			// MULTIPLE_TASK together with NEW_TASK starts a new task for each launch.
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
	  		VillagerActivity.this.getSharedPreferences(
		                getString(R.string.prefs_name), MODE_PRIVATE);
	  		String facebook_url = "【幕末村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ " +
	  				"https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
	  				" ";
	  		
	  		// Only description is encoded here; link is written pre-encoded, so encoding it again
	  		// would double-encode it.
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
    // A missing LINE package makes getApplicationInfo throw NameNotFoundException, which shows a
    // notice; other errors are only printed.
    public void onClick(View v) {
  	  
	  	  try{
	  		  
	  		PackageManager pm = getPackageManager();
			try
			{
				// LINEがインストールされているか確認
				pm.getApplicationInfo("jp.naver.line.android", 0);
				
				VillagerActivity.this.getSharedPreferences(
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
				new AlertDialog.Builder(new ContextThemeWrapper(VillagerActivity.this, R.style.MyDialogTheme))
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
    	// Releases the player and clears the field so the null checks skip it afterwards.
    	if(shortSound2 != null){
    		shortSound2.release();
    		shortSound2 = null;
    	}
    	super.onDestroy();
    }

}
