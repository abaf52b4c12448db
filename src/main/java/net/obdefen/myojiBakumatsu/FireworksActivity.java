/*
 * Runs a two-step fireworks event screen for the village game. onCreate sums the villagers'
 * satisfaction from the building and item totals as a baseline. On a fresh start only, it then
 * records one used item per matching building. The first Next click recomputes the total and
 * compares hundreds-levels with the baseline. On a change it shows a level-up dialog, adding a
 * random item when the level is a multiple of three above the last recorded one, and it reveals
 * the share buttons. The second click returns to the village screen, and scene and the baseline
 * survive recreation so the inserts are not repeated.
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

public class FireworksActivity extends TemplateGameMainActivity {

	/**
	 * Data helpers obtained in onCreate; the methods here query and insert through the helper
	 * objects rather than the raw databases.
	 */
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	
	
	/**
	 * Step counter: 1 shows the event result, any later value leaves for the village screen; the
	 * click handler increments it after either branch.
	 */
	int scene = 1;
	/**
	 * Satisfaction total taken before this event's used items are inserted; it is the baseline the
	 * first click compares against.
	 */
	int satisfaction = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fireworks);
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		
		// Restores the step so a recreation after the first click does not replay the results.
		scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

		
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this.getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, this.getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		
	    // The player's surname comes from the shared preferences and is empty when never stored.
	    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);	    
        TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
        commentsTextView.setText(prefs.getString("myoji", "")+"さま、きれいな花火ですね。村人たちも楽しんでいるようです。");

        
        
      	// The baseline is summed before the insert loop below, so it excludes the items this event
      	// adds.
      	satisfaction += myojiBakumatsuUserData.getSatisfactionBuildings();
		satisfaction += myojiBakumatsuUserData.getSatisfactionItem();
		// On recreation the saved baseline replaces the fresh sum, which by then would already
		// include this event's items.
		if(savedInstanceState != null) {
			satisfaction = savedInstanceState.getInt("satisfaction", satisfaction);
		}
		
		// Fresh start only: inserts item 612 as used once per building counted under id 419, so a
		// count of zero adds nothing; skipping this on recreation keeps the inserts from doubling.
		if(savedInstanceState == null)
		for(int i=0; i<myojiBakumatsuUserData.getBuildingCount(419); i++){
			myojiBakumatsuUserData.insertUsedItem(myojiBakumatsuData.getItem(612));
		}
	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("scene", scene);
		outState.putInt("satisfaction", satisfaction);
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
	 * First click shows the outcome, logs the event and wires the share buttons; any later click
	 * opens VillageActivity and finishes this activity.
	 */
	OnClickListener nextListener = 
		new OnClickListener(){
			public void onClick(View v){
				Button nextButton = (Button)findViewById(R.id.nextButton);
				if(scene == 1){

					TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
					commentsTextView.setText("花火大会により、村人の満足度が上がりました");
					nextButton.setText("OK");
					
					TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
					tableLayout.setVisibility(View.VISIBLE);
					Button tweetButton = (Button)findViewById(R.id.twitterButton);
					tweetButton.setOnClickListener(tweetListener);
					Button facebookButton = (Button)findViewById(R.id.facebookButton);
					facebookButton.setOnClickListener(facebookListener);
					Button lineButton = (Button)findViewById(R.id.lineButton);
					lineButton.setOnClickListener(lineListener);
					
					
					myojiBakumatsuUserData.insertVillageHistory("村で花火大会が開かれました", "15");
					
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);	    
					SharedPreferences.Editor editor = prefs.edit();

					// Fresh total, which now includes the items inserted in onCreate.
					int satisfactionTotal = 0;
					satisfactionTotal += myojiBakumatsuUserData.getSatisfactionBuildings();
					satisfactionTotal += myojiBakumatsuUserData.getSatisfactionItem();
					
					// Levels are hundreds by integer division: a baseline of 280 is level 2 and a
					// total of 310 is level 3, so the levels differ and a dialog follows; 250 and
					// 290 both give level 2 and show nothing.
					int befSatisfactionLevel = (int)(satisfaction/100);
					int nowSatisfactionLevel = (int)(satisfactionTotal/100);
					if(befSatisfactionLevel != nowSatisfactionLevel){
					
						// every third new level grants a random item
						if(nowSatisfactionLevel % 3 == 0 && nowSatisfactionLevel > prefs.getInt("satisfactionLevel", 0)){
							// The cast truncates Math.random()*35 to 0..34, so the id is uniform
							// over 569 to 603 inclusive.
							int itemId = 569 + (int)(Math.random() * 35);
							Map item = myojiBakumatsuData.getItem(itemId);
							myojiBakumatsuUserData.insertItem(item);
							final Dialog resultDialog = new Dialog(new ContextThemeWrapper(FireworksActivity.this, R.style.MyDialogTheme));
							resultDialog.setContentView(R.layout.result_dialog);
							resultDialog.setTitle("満足度");
							TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
							titleTextView.setText("");
							TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
							messageTextView.setText("村人の満足度レベルが"+nowSatisfactionLevel+"に上がり、"+item.get("item_name")+"を手に入れました！");
							try{
								ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
								// Picks the asset folder from item_kind: 1 to item/1/, 2 or 3 to
								// item/2/, 4 to item/4/, 5 to item/5/; any other kind opens the
								// image name at the asset root.
								String dir = "";
								if(item.get("item_kind").toString().equals("1")){
									dir = "item/1/";
								}
								else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
									dir = "item/2/";
								}
								else if(item.get("item_kind").toString().equals("4")){
									dir = "item/4/";
								}
								else if(item.get("item_kind").toString().equals("5")){
									dir = "item/5/";
								}
								// Any exception while opening or decoding is swallowed by the
								// catch below, leaving the dialog without an image.
								InputStream is = getResources().getAssets().open(dir+item.get("item_image").toString());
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
							
		                	// Records the level so the next comparison against prefs uses it.
		                	editor.putInt("satisfactionLevel", nowSatisfactionLevel);
		    				editor.commit();
							
							myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが"+nowSatisfactionLevel+"に上がり、"+item.get("item_name")+"を手に入れました！", "20");
						}
						else{
							// The level changed without a reward, so a plain alert is shown, and
							// touches outside it do not dismiss it.
							new AlertDialog.Builder(new ContextThemeWrapper(FireworksActivity.this, R.style.MyDialogTheme)).setTitle("満足度").setMessage("村人の満足度レベルが"+nowSatisfactionLevel+"に上がりました！").setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);
	
		                   	editor.putInt("satisfactionLevel", nowSatisfactionLevel);
		    				editor.commit();
		    				
		    				myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが"+nowSatisfactionLevel+"に上がりました！", "20");
						}
					}
					
				}
				else{
					// Finishing here keeps Back from returning to this screen.
					Intent intent = new Intent(FireworksActivity.this, VillageActivity.class);
					startActivity(intent);
					finish();
				}
				
				scene++;
			}
		};
		
		
	/**
	 * Builds a post with the stored surname, URL-encodes it as UTF-8 into the tweet intent and
	 * opens it with ACTION_VIEW; any exception is only printed.
	 */
	OnClickListener tweetListener = 
		new OnClickListener(){
			public void onClick(View v) {
				try{	
				    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
				    String text = "【幕末村を作ろう】"+prefs.getString("myoji", "")+"村で花火大会が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
				    String url = "https://twitter.com/intent/tweet?text="+URLEncoder.encode(text, "utf-8");
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					// NEW_TASK together with MULTIPLE_TASK starts the viewer in a separate task
					// from this activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		};

	/**
	 * Same text without the hashtag, sent as the feed dialog's description, with the link
	 * parameter already percent-encoded.
	 */
	OnClickListener facebookListener = 
		new OnClickListener(){
			public void onClick(View v) {
				try{	
				    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
				    String text = "【幕末村を作ろう】"+prefs.getString("myoji", "")+"村で花火大会が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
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
					    String text = "【幕末村を作ろう】"+prefs.getString("myoji", "")+"村で花火大会が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
					    String url = "line://msg/text/"+URLEncoder.encode(text, "utf-8");
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);

					} catch (NameNotFoundException e) {
						new AlertDialog.Builder(new ContextThemeWrapper(FireworksActivity.this, R.style.MyDialogTheme)).setTitle("").setMessage("LINEがインストールされていません").setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
					} 
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		};

}
