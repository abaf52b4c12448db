/*
 * Runs a two-step gift screen in which villagers hand the player an item. The first Next click
 * looks up item 622 and adds it once per building counted under id 390. It then shows a result
 * dialog with the item's image, plays a sound when the music preference allows, logs the event and
 * reveals the share buttons. The second click returns to the village screen. The looked-up row is
 * kept in treasureMap for the share listeners' text, only scene is saved across recreation, and
 * onDestroy releases the sound player.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class FruitsActivity extends TemplateGameMainActivity {

	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	String myoji;
	int rank;
	
	
	/**
	 * Created in onCreate and released in onDestroy; it is null after release or when
	 * MediaPlayer.create fails, which the play path checks.
	 */
	MediaPlayer shortSound2;

	
	/**
	 * 1 shows the gift, any later value leaves for the village screen; it is restored from the
	 * instance state.
	 */
	int scene = 1;
	
	/**
	 * Row of the gifted item, set on the first click; all three share listeners read its
	 * item_name.
	 */
	Map treasureMap;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fruits);
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		
		// Only the step is restored; treasureMap is not saved, so it stays null after a recreation
		// until a first-step click sets it.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this.getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, this.getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
		
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		
	    // The greeting uses the stored surname, which is empty when none is stored.
	    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);	    
	    TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		commentsTextView.setText(prefs.getString("myoji", "")+"さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の果実の森で採れたものをお持ちしました。");
		
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
		// Frees the player's native resources and clears the field so the null check in the click
		// handler skips playback afterwards.
		if(shortSound2 != null){
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	
	/**
	 * First click grants and shows the item, wires the share buttons and logs the gift; any later
	 * click opens VillageActivity and finishes this activity.
	 */
	OnClickListener nextListener = 
		new OnClickListener(){
			public void onClick(View v){
				Button nextButton = (Button)findViewById(R.id.nextButton);
				if(scene == 1){

					// With no buildings under id 390 the loop inserts nothing, yet the message,
					// dialog and history below still name the item.
					treasureMap = myojiBakumatsuData.getItem(622);
					for(int i=0; i<myojiBakumatsuUserData.getBuildingCount(390); i++){
						myojiBakumatsuUserData.insertItem(treasureMap);
					}

					TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
					commentsTextView.setText("村人から"+treasureMap.get("item_name")+"をもらいました！");
					nextButton.setText("OK");
					
					// The share buttons get listeners only here, after treasureMap is set, so
					// their handlers always have an item to name.
					TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
					tableLayout.setVisibility(View.VISIBLE);
					Button tweetButton = (Button)findViewById(R.id.twitterButton);
					tweetButton.setOnClickListener(tweetListener);
					Button facebookButton = (Button)findViewById(R.id.facebookButton);
					facebookButton.setOnClickListener(facebookListener);
					Button lineButton = (Button)findViewById(R.id.lineButton);
					lineButton.setOnClickListener(lineListener);
					
					
					final Dialog resultDialog = new Dialog(new ContextThemeWrapper(FruitsActivity.this, R.style.MyDialogTheme));
					resultDialog.setContentView(R.layout.result_dialog);
					resultDialog.setTitle(null);
					TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
					titleTextView.setText("");
					TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
					messageTextView.setText("村人から"+treasureMap.get("item_name")+"をもらいました！");
					// Asset folder follows item_kind: 1 to item/1/, 2 or 3 to item/2/, 4 to
					// item/4/, 5 to item/5/, any other kind the asset root; a failure to open or
					// decode is swallowed and leaves the dialog without an image.
					try{
						ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
						String dir = "";
						if(treasureMap.get("item_kind").toString().equals("1")){
							dir = "item/1/";
						}
						else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){
							dir = "item/2/";
						}
						else if(treasureMap.get("item_kind").toString().equals("4")){
							dir = "item/4/";
						}
						else if(treasureMap.get("item_kind").toString().equals("5")){
							dir = "item/5/";
						}
						InputStream is = getResources().getAssets().open(dir+treasureMap.get("item_image").toString());
						Bitmap img = BitmapFactory.decodeStream(is);
						SoftReference imgref = new SoftReference(img);
						imageView.setImageBitmap((Bitmap)imgref.get());
						is.close();	
					}catch(Exception e){}
					Button okButton = (Button)resultDialog.findViewById(R.id.okButton);
					okButton.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
					    	resultDialog.dismiss();
					    }
					});
					resultDialog.show();
				     
					
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);	    
			        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
			        int mode = am.getRingerMode();
			        // Plays the sound only when the music preference is "1", which is also the
			        // default when the key was never stored.
			        if(shortSound2 != null && prefs.getString("music", "1").equals("1")){
			        	shortSound2.start();
			        	shortSound2.setOnCompletionListener(
						    new OnCompletionListener(){
						    	public void onCompletion(MediaPlayer mp){
								}
							}
			        	);
			        }
					
					
					// The history entry repeats the text shown in the dialog.
					myojiBakumatsuUserData.insertVillageHistory("村人から"+treasureMap.get("item_name")+"をもらいました！", "15");
					
				}
				else{
					// Finishing here keeps Back from returning to the gift screen.
					Intent intent = new Intent(FruitsActivity.this, VillageActivity.class);
					startActivity(intent);
					finish();
				}
				
				scene++;
			}
		};
		
		
	/**
	 * Builds a post naming the gifted item, URL-encodes it as UTF-8 into the tweet intent and
	 * opens it with ACTION_VIEW in a new task; any exception is only printed.
	 */
	OnClickListener tweetListener = 
		new OnClickListener(){
			public void onClick(View v) {
				try{	
				    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
				    String text = "【幕末村を作ろう】"+"村人から"+treasureMap.get("item_name")+"をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
				    String url = "https://twitter.com/intent/tweet?text="+URLEncoder.encode(text, "utf-8");
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		};

	/**
	 * Same text without the hashtag, passed as the feed dialog's description with the link
	 * parameter already percent-encoded.
	 */
	OnClickListener facebookListener = 
		new OnClickListener(){
			public void onClick(View v) {
				try{	
				    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
				    String text = "【幕末村を作ろう】"+"村人から"+treasureMap.get("item_name")+"をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
				    String url = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+URLEncoder.encode(text, "utf-8")+"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://www.game-site.example";
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		};

	OnClickListener lineListener = 
		new OnClickListener(){
			public void onClick(View v) {
				try{	
					PackageManager pm = getPackageManager();
					try {
						pm.getApplicationInfo("jp.naver.line.android", 0);
						
					    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
					    String text = "【幕末村を作ろう】"+"村人から"+treasureMap.get("item_name")+"をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					    String url = "line://msg/text/"+URLEncoder.encode(text, "utf-8");
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);

					} catch (NameNotFoundException e) {
						new AlertDialog.Builder(new ContextThemeWrapper(FruitsActivity.this, R.style.MyDialogTheme)).setTitle("").setMessage("LINEがインストールされていません").setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
					} 
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		};

}
