/*
 * Runs a rice-field screen where 30 plant images pop up at random times and a tap or drag over a
 * raised plant flies it to the bale image and adds points. onCreate restores each plant's grown
 * flag, the face string and the spawn reference time from preferences, builds the views and starts
 * two timers. A 100 ms Timer posts update() to the UI thread, and a three-minute Timer reloads
 * active item effects and commits editor. The per-plant Maps in ine are the shared state that
 * update(), TouchListener and the animation callbacks read and change; a plant's status moves from
 * waiting to moving to appear to damaging and back to waiting. onPause writes the state back.
 */
package net.obdefen.myojiBakumatsu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;

/**
 * Uses settings, editor and isEvent from TemplateGameMainActivity; values this class puts into
 * editor reach storage only when commit runs in onPause or in the three-minute task.
 */
public class Harvest2Activity extends TemplateGameMainActivity{
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuDataDb;
	/**
	 * Supplies active items, the maximum points value, population, item ownership, territory
	 * counts and the points-history insert used below.
	 */
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
	/**
	 * Played on each harvest; released and nulled in onDestroy, and played only while it is
	 * non-null.
	 */
	MediaPlayer shortSound;
	
	/**
	 * Together with mTimer this drives update() every 100 ms; both are cancelled in onDestroy, and
	 * mTimer is also cancelled by the item menus before they leave.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;

	/**
	 * Created on the UI thread, so Runnables posted from Timer threads run there and may change
	 * views.
	 */
	final Handler mHandler = new Handler();
	
	Timer timerAutoSave = null;

	/**
	 * Plant count; the row layout in onCreate (8+7+8+7) and the one-character-per-plant ineFace
	 * string both assume 30.
	 */
	int NUMBER_OF_INE = 30;
	/**
	 * Running point total, loaded through IneCrypt at start and written back after each harvest.
	 */
	int inePoints = 0;
	/**
	 * When true, grown plants never turn to the damaged face.
	 */
	boolean hasManure;
	/**
	 * Spawn reference: a new plant may grow once the spawn interval has passed since this time,
	 * and a harvest resets it to now.
	 */
	long lastCommingUpTime = 0;
	/**
	 * One Map per plant with keys face, status, ine (grown flag), x, y, commingUpTime and
	 * ineImageView.
	 */
	List<Map> ine;
	/**
	 * One character per plant: 0, 1, 2 or 4 for faces ine0, ine1, ine2, ine4 and d for damage;
	 * persisted under ineFace2.
	 */
	String ineFace = "";

	/**
	 * ine3Bitmap is the damaged face; each other bitmap matches the face name with the same digit.
	 */
	Bitmap ine0Bitmap, ine1Bitmap, ine2Bitmap, ine3Bitmap, ine4Bitmap;
	
	/**
	 * itemEffect is the summed percent of effect-2 items and shortens the spawn interval;
	 * premiumEffect is the summed percent of effect-30 items and shifts face odds toward the rarer
	 * faces.
	 */
	double itemEffect, premiumEffect;
	List increaseItems;
	
	/**
	 * Points gate: a harvest adds points only while this is at least 1000 or the total is still
	 * below 1000.
	 */
	int maxIne;
	
	/**
	 * Base spawn interval in milliseconds before itemEffect shortens it.
	 */
	long ineSpeed = 4000;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.harvest);

		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
		
		shortSound = MediaPlayer.create(this, R.raw.extracting_knife);

		// Decoded once and shared by every plant view; ine0Bitmap's size also sets each view's
		// size and the touch hit box.
		ine0Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine0);
		ine1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine1);
		ine2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine2);
		ine3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine3);
		ine4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine4);
		
		Map<String, Object> map;
		ine = new ArrayList<Map>();
		
		// May be null; the effect sums, the item icon and the item count below are set only when
		// it is not.
		increaseItems = myojiBakumatsuUserData.getIncreaseItems();
		itemEffect = 0;
		
		maxIne = myojiBakumatsuUserData.getMaxIne();

		TextView spouseNameTextView = (FontFitTextView) findViewById(R.id.spouseNameTextView);
		spouseNameTextView.setText("伴侶 " + settings.getString("spouseName", ""));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
		// Scale against a 320-pixel-wide baseline, so plant spacing grows with screen width.
		float scaleWidth = (float) metrics.widthPixels / 320;
		
		FrameLayout harvestFrameLayout = (FrameLayout) findViewById(R.id.harvestFrameLayout);
		// One listener on the whole field hit-tests all plants by coordinates instead of each
		// plant view listening for itself.
		harvestFrameLayout.setOnTouchListener(new TouchListener());
		
		// A saved face string of any other length, including a missing one, is replaced by 30
		// zeros, so ineFace.charAt(i) in update() stays in range.
		if(settings.getString("ineFace2", "").length() != NUMBER_OF_INE){
			for(int i=0; i<NUMBER_OF_INE; i++){
				ineFace +=  "0";
			}
		} else {
			ineFace = settings.getString("ineFace2", "");
		}

		for(int i=0; i<NUMBER_OF_INE; i++){
			map = new HashMap<String, Object>();
			map.put("face", "ine0");
			map.put("status", "waiting");
			// The grown flag of each plant survives restarts under keys ine0_2 to ine29_2.
			map.put("ine", settings.getBoolean("ine" + i + "_2", false));
			
			// four rows of rice plants: 8, 7, 8, 7
			if(i<8){
				// Spacing is 25 × scaleWidth × 1.2 pixels. On a 640-pixel-wide screen scaleWidth
				// is 2, so plants are 60 px apart; plant 0 sits at 0.13 × 640 = 83 px and plant 7
				// at 420 + 83 = 503 px.
				map.put("x", (int)(float)(i * 25.0 * scaleWidth * 1.2 + displayWidth * 0.13));
				map.put("y", (int)(metrics.scaledDensity * 100.0));
			} else if(i<15){
				// Rows two and four restart the column index and start at 18% of the width instead
				// of 13%; on a 640-pixel screen that is 32 px further right, close to half a 60 px
				// step.
				map.put("x", (int)((float)((i - 8) * 25.0 * scaleWidth) * 1.2 + displayWidth * 0.18));
				map.put("y", (int)(metrics.scaledDensity * 135.0));
			} else if(i<23){
				map.put("x", (int)((float)((i - 15) * 25.0 * scaleWidth) * 1.2 + displayWidth * 0.13));
				map.put("y", (int)(metrics.scaledDensity * 170.0));
			} else {
				map.put("x", (int)((float)((i - 23) * 25.0 * scaleWidth) * 1.2 + displayWidth * 0.18));
				map.put("y", (int)(metrics.scaledDensity * 205.0));
			}
			
			// Runs inside the loop and gives the same result each time: the saved spawn time, or
			// now when none was saved.
			if(settings.getLong("lastCommingUpTime2", 0) != 0){
				lastCommingUpTime = settings.getLong("lastCommingUpTime2", 0);
			} else {
				lastCommingUpTime = System.currentTimeMillis();
			}
			
			// Zero marks a plant never timed; update() uses that to choose its first grow time.
			map.put("commingUpTime", (long)0);
			
			Bitmap bitmap = ine0Bitmap;
			ImageView imageView = new ImageView(this);
			imageView.setImageBitmap(bitmap);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ine0Bitmap.getWidth(), ine0Bitmap.getHeight());
			params.gravity = Gravity.TOP | Gravity.LEFT;
			// Top-left margins place the view; the touch hit test and the return after a harvest
			// use the same x and y.
			params.setMargins(Integer.parseInt(map.get("x").toString()), Integer.parseInt(map.get("y").toString()), 0, 0);
			imageView.setLayoutParams(params);
			imageView.setId(i+1000);
			
			// Every plant starts hidden with status waiting; update() reveals the grown ones on
			// its first tick.
			imageView.setVisibility(ImageView.INVISIBLE);

			map.put("ineImageView", imageView);

			harvestFrameLayout.addView(imageView);
			
			imageView.bringToFront();
			
			ine.add(map);
			
		}
		
		// Effect code 2 adds its percent to itemEffect, 1 turns on manure and 30 adds to
		// premiumEffect; other codes change nothing. Example: two code-2 items of 20 and 30 give
		// itemEffect 50.
		if(increaseItems != null){
			for(int i=0;i<increaseItems.size();i++){
				map = (Map)increaseItems.get(i);
				if(map.get("item_effect").toString().equals("2")){
					itemEffect += Double.parseDouble(map.get("item_effect_percent").toString());
				} else if(map.get("item_effect").toString().equals("1")){
					hasManure = true;
				} else if(map.get("item_effect").toString().equals("30")){
					premiumEffect += Double.parseDouble(map.get("item_effect_percent").toString());
				}
			}
			
	    	float density = metrics.scaledDensity;
	    	InputStream is;
	    	SoftReference softReference;
	    	Bitmap bitmap;
	    	try {
	    		// The icon shows the first active item's image, or item 1's image from the base
	    		// data when the list is empty; any asset or lookup exception is swallowed and
	    		// leaves the icon unchanged.
	    		if(increaseItems.size() != 0){
        			is = getResources().getAssets().open("item/1/" + ((Map)increaseItems.get(0)).get("item_image").toString());
        			bitmap = BitmapFactory.decodeStream(is);
        			softReference = new SoftReference(bitmap);
        			is.close();
        			ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView);
        			itemImageView.setImageBitmap((Bitmap)softReference.get());
        			itemImageView.setOnClickListener(itemListener);
				} else {
        			is = getResources().getAssets().open("item/1/" + myojiBakumatsuData.getItem(1).get("item_image").toString());
        			bitmap = BitmapFactory.decodeStream(is);
        			softReference = new SoftReference(bitmap);
        			is.close();
        			ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView);
        			itemImageView.setImageBitmap((Bitmap)softReference.get());
        			itemImageView.setOnClickListener(itemListener);
				}
			} catch (Exception e) {
			}
	    	
	    	TextView itemCountTextView = (TextView)findViewById(R.id.itemCountTextView);
	    	itemCountTextView.setText(Integer.toString(increaseItems.size()));
		}
		
		// Read through IneCrypt rather than plain preferences; the matching setter runs after
		// every harvest.
		inePoints = IneCrypt.getInePointsHarvest(this);
		
		TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
		ineTextView.setText(inePoints + "\n稲");
		
		// Sex 0, or no stored value, picks woman50 for both spouse views; any other value picks
		// man50.
		if(settings.getString("sex", "0").equals("0")){
			ImageView spouseImageView = (ImageView)findViewById(R.id.spouseImageView);
			spouseImageView.setImageResource(R.drawable.woman50);
			ImageButton satisfactionImageButton = (ImageButton)findViewById(R.id.satisfactionImageButton);
			satisfactionImageButton.setImageResource(R.drawable.woman50);
		} else {
			ImageView spouseImageView = (ImageView)findViewById(R.id.spouseImageView);
			spouseImageView.setImageResource(R.drawable.man50);
			ImageButton satisfactionImageButton = (ImageButton)findViewById(R.id.satisfactionImageButton);
			satisfactionImageButton.setImageResource(R.drawable.man50);
		}

		String message = settings.getString("nickname", "") + "さん\n";
		// Yields 0 to 3, so the rare message is chosen one time in four.
		int rnd = (int) (Math.random() * 4);
		
		if (rnd == 0) {
			message += myojiBakumatsuData.getMessageRare();
		} else {
			message += myojiBakumatsuData.getMessageNormal();
		}
		
		TextView spouseMessageTextView = (TextView)findViewById(R.id.spouseMessageTextView);
		spouseMessageTextView.setText(message);
		
		// The merchant button is made visible only when the seller preference is true; its
		// listener is attached further down in every case.
		if(settings.getBoolean("seller", false)){
			ImageButton recyclePlantImageButton = (ImageButton)findViewById(R.id.sellerImageButton);
			recyclePlantImageButton.setVisibility(Button.VISIBLE);
		}
		
		int officeRank = 0;
		if(settings.getInt("officeRank", 0) != 0){
			officeRank = settings.getInt("officeRank", 0);
		}
		
		myojiBakumatsuUserData.getSecondHarvest();
		
		Button harvestButton = (Button)findViewById(R.id.harvestButton);
		harvestButton.setBackgroundResource(R.drawable.tab_harvest2);
		harvestButton.setOnClickListener(harvestListener);
		
		int population = myojiBakumatsuUserData.getPopulation();
		
		// The travel button is shown and wired only from office rank 3 with a population of 500;
		// otherwise it keeps its layout visibility and has no listener.
		if(officeRank >= 3 && population >= 500){
    		Button aroundCountryButton = (Button)findViewById(R.id.aroundCountryButton);
    		aroundCountryButton.setVisibility(Button.VISIBLE);
    		aroundCountryButton.setOnClickListener(countryListener);
		}
		
		// First tick after 1 second, then every 100 ms; Timer(true) runs its thread as a daemon.
		timerTask = new MyTimerTask();
	    mTimer = new Timer(true);
	    mTimer.schedule(timerTask, 1000, 100);
	    
	    // Rebuilds the item effects every 180000 ms (3 min). This TimerTask posts its work to
	    // mHandler, so the refresh runs on the UI thread.
	    timerAutoSave = new Timer();
	    timerAutoSave.schedule(new TimerTask() {
			@Override
	        public void run() {
	        	mHandler.post(new Runnable() {
	        	@Override
	        	public void run() {
	        	try{
	        		// Effects are summed again from zero on every run, so items no longer returned
	        		// stop counting, and hasManure and premiumEffect are reset as well.
	        		increaseItems = myojiBakumatsuUserData.getIncreaseItems();
	        		itemEffect = 0;
	    			premiumEffect = 0;
	    			hasManure = false;
	    			
	    			// With no item list the count shows 0 and the icon keeps its last image.
	    			if(increaseItems == null){
	            		TextView itemCountTextView = (TextView)findViewById(R.id.itemCountTextView);
	            		itemCountTextView.setText("0");
	    			} else {
	        			Map map;
	            		for(int i=0;i<increaseItems.size();i++){
	    					map = (Map)increaseItems.get(i);
	    					if(map.get("item_effect").toString().equals("2")){
	    						itemEffect += Double.parseDouble(map.get("item_effect_percent").toString());
	    					} else if(map.get("item_effect").toString().equals("1")){
	    						hasManure = true;
	    					} else if(map.get("item_effect").toString().equals("30")){
	    						premiumEffect += Double.parseDouble(map.get("item_effect_percent").toString());
	    					}
	    				}
	            		
	    		    	InputStream is;
	    		    	SoftReference softReference;
	    		    	Bitmap bitmap;
	    		    	try {
	    		    		if(increaseItems.size() != 0){
	    	        			is = getResources().getAssets().open("item/1/" + ((Map)increaseItems.get(0)).get("item_image").toString());
	    	        			bitmap = BitmapFactory.decodeStream(is);
	    	        			softReference = new SoftReference(bitmap);
	    	        			is.close();
	    	        			ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView);
	    	        			itemImageView.setImageBitmap((Bitmap)softReference.get());
	    	        			itemImageView.setOnClickListener(itemListener);
	    					} else {
	    	        			is = getResources().getAssets().open("item/1/" + myojiBakumatsuData.getItem(1).get("item_image").toString());
	    	        			bitmap = BitmapFactory.decodeStream(is);
	    	        			softReference = new SoftReference(bitmap);
	    	        			is.close();
	    	        			ImageView itemImageView = (ImageView)findViewById(R.id.itemImageView);
	    	        			itemImageView.setImageBitmap((Bitmap)softReference.get());
	    	        			itemImageView.setOnClickListener(itemListener);
	    					}
	    				} catch (Exception e) {
	    				}
	    		    	
	    		    	TextView itemCountTextView = (TextView)findViewById(R.id.itemCountTextView);
	    		    	itemCountTextView.setText(Integer.toString(increaseItems.size()));
	    			}
	        		// Flushes the spawn time and face string that update() and the harvest
	        		// callbacks only put into editor.
	        		editor.commit();
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        	}
	        	});
	        }
	    }, 180000, 180000);
		
		Button villageButton = (Button) findViewById(R.id.villageButton);
		villageButton.setOnClickListener(villageListener);
		
		ImageButton recyclePlantImageButton = (ImageButton)findViewById(R.id.sellerImageButton);
		recyclePlantImageButton.setOnClickListener(sellerListener);
		
		ImageButton satisfactionImageButton = (ImageButton)findViewById(R.id.satisfactionImageButton);
		satisfactionImageButton.setOnClickListener(satisfactionListener);
		
        ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
        menuMainImageButton.setOnClickListener(menuMainListener);
        
        ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);
        
        ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);
        
        ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);          
        
        ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
        
        ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);
        
		ImageView spouseImageView = (ImageView)findViewById(R.id.spouseImageView);
		spouseImageView.setOnClickListener(backTitleListener);

		Button otherButton = (Button)findViewById(R.id.otherButton);		
		otherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // isEvent stays true while this dialog is open and is cleared only by its close
		        // button.
		        isEvent = true;
		        
				ContextThemeWrapper themedContext = new ContextThemeWrapper(Harvest2Activity.this, R.style.MyDialogTheme);
	    		
				final Dialog dialog = new Dialog(themedContext);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				dialog.setContentView(R.layout.other_app_dialog);
				dialog.setTitle("おすすめゲーム");

				// Each app button logs a SELECT_CONTENT event, then launches the app if it is
				// installed; getApplicationInfo throwing NameNotFoundException sends the user to a
				// store or web page instead.
				View yayoiButton = dialog.findViewById(R.id.yayoiButton);
				yayoiButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        	FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Harvest2Activity.this);
				            Bundle bundle = new Bundle();
				            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiYayoi");
				            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Harvest2OtherApp");
				            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				            
						    PackageManager manager = getPackageManager();
						    try{
						      manager.getApplicationInfo("net.myojiyurai.myojiYayoi", 0);
						      Intent i = manager.getLaunchIntentForPackage("net.myojiyurai.myojiYayoi");
						      // NEW_TASK with MULTIPLE_TASK starts the other app in a task of its
						      // own rather than on top of this screen.
						      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						      startActivity(i);
						    }catch(PackageManager.NameNotFoundException e){
						      Uri uri = Uri.parse("market://details?id=net.myojiyurai.myojiYayoi");
						      Intent i = new Intent(Intent.ACTION_VIEW, uri);
						      startActivity(i);
						    }
					    }
	        		});
				
				View sengokuButton = dialog.findViewById(R.id.sengokuButton);
				sengokuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        	FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Harvest2Activity.this);
				            Bundle bundle = new Bundle();
				            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSengoku");
				            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Harvest2OtherApp");
				            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				            
						    PackageManager manager = getPackageManager();
						    try{
						      manager.getApplicationInfo("net.obdefen.myojiSengoku", 0);
						      Intent i = manager.getLaunchIntentForPackage("net.obdefen.myojiSengoku");
						      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						      startActivity(i);
						    }catch(PackageManager.NameNotFoundException e){
						    	Uri uri = Uri.parse("https://games.example/landingpage/Sengoku1/");
						    	Intent i = new Intent(Intent.ACTION_VIEW, uri);
						    	startActivity(i);
						    }
					    }
	        		});
				
				View worldButton = dialog.findViewById(R.id.worldButton);
				worldButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        	FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Harvest2Activity.this);
				            Bundle bundle = new Bundle();
				            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiWorld");
				            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Harvest2OtherApp");
				            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				            
						    PackageManager manager = getPackageManager();
						    try{
						      manager.getApplicationInfo("net.obdefen.myojiWorld", 0);
						      Intent i = manager.getLaunchIntentForPackage("net.obdefen.myojiWorld");
						      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						      startActivity(i);
						    }catch(PackageManager.NameNotFoundException e){
						      Uri uri = Uri.parse("market://details?id=net.obdefen.myojiWorld");
						      Intent i = new Intent(Intent.ACTION_VIEW, uri);
						      startActivity(i);
						    }
					    }
	        		});
				
				View samuraiDiagnosticButton = dialog.findViewById(R.id.samuraiDiagnosticButton);
				samuraiDiagnosticButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        	FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Harvest2Activity.this);
				            Bundle bundle = new Bundle();
				            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSamuraiDiagnostic");
				            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Harvest2OtherApp");
				            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				            
						    PackageManager manager = getPackageManager();
						    try{
						      manager.getApplicationInfo("net.obdefen.myojiSamuraiDiagnostic", 0);
						      Intent i = manager.getLaunchIntentForPackage("net.obdefen.myojiSamuraiDiagnostic");
						      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						      startActivity(i);
						    }catch(PackageManager.NameNotFoundException e){
						      Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSamuraiDiagnostic");
						      Intent i = new Intent(Intent.ACTION_VIEW, uri);
						      startActivity(i);
						    }
					    }
	        		});
				
				// The last two app buttons log no analytics event but follow the same
				// launch-or-open-page pattern.
				View chemistryButton = dialog.findViewById(R.id.chemistryButton);
				chemistryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						    PackageManager manager = getPackageManager();
						    try{
						      manager.getApplicationInfo("net.obdefen.myojiChemistry", 0);
						      Intent i = manager.getLaunchIntentForPackage("net.obdefen.myojiChemistry");
						      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						      startActivity(i);
						    }catch(PackageManager.NameNotFoundException e){
						      Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
						      Intent i = new Intent(Intent.ACTION_VIEW, uri);
						      startActivity(i);
						    }
					    }
	        		});
				
				View sengoku2Button = dialog.findViewById(R.id.sengoku2Button);
				sengoku2Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						    PackageManager manager = getPackageManager();
						    try{
						      manager.getApplicationInfo("net.obdefen.myojiSengoku2", 0);
						      Intent i = manager.getLaunchIntentForPackage("net.obdefen.myojiSengoku2");
						      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						      startActivity(i);
						    }catch(PackageManager.NameNotFoundException e){
						    	Uri uri = Uri.parse("https://games.example/landingpage/Sengoku2/");
						    	Intent i = new Intent(Intent.ACTION_VIEW, uri);
						    	startActivity(i);
						    }
					    }
	        		});
				
				View closeButton = dialog.findViewById(R.id.closeButton);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		    			dialog.dismiss();
		    			
		    			isEvent = false;
					}
				});	

				dialog.show();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Both were set unconditionally in onCreate; cancelling a Timer already cancelled by a
		// menu has no further effect.
		timerTask.cancel();
		mTimer.cancel();
		
		timerTask = null;
		mTimer = null;
		
		// This Timer was created without the daemon flag, and cancelling it ends its thread and
		// pending runs.
		if(timerAutoSave != null){
			timerAutoSave.cancel();
		}
		
		if(shortSound != null){
			shortSound.release();
			shortSound = null;
		}

		super.onDestroy();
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
	public void onPause() {

		// 設定を保存
		for(int i=0; i<NUMBER_OF_INE; i++){
			// A plant whose flag is missing is saved as not grown.
			if(ine.get(i).get("ine") != null){
				editor.putBoolean("ine" + i + "_2", (Boolean)ine.get(i).get("ine"));
			} else {
				editor.putBoolean("ine" + i + "_2", false);
			}
		}
		
		editor.putLong("lastCommingUpTime2", lastCommingUpTime);
		
		editor.putString("ineFace2", ineFace);
		
		// commit writes synchronously before the screen leaves the foreground, so the state is
		// stored even if the process ends after pausing.
		editor.commit();

		super.onPause();
	}
	
	/**
	 * Runs on the UI thread every 100 ms. It first reveals grown plants restored from preferences,
	 * then, once the spawn interval has passed, tries to grow one empty plant, checks grown plants
	 * for damage and re-encodes ineFace.
	 */
	void update() {
		long currentTime = System.currentTimeMillis();
		
		for(int i=0; i<NUMBER_OF_INE; i++){
			// Handles only waiting plants already marked grown, that is, the ones restored hidden
			// in onCreate; a plant revealed here is set to moving, so it is not picked up again.
			if(!(ine.get(i).get("status").toString().equals("waiting")) || ine.get(i).get("ine") == null || !((Boolean)ine.get(i).get("ine"))){
				continue;
			}
			
			// A restored plant's damage clock starts from lastCommingUpTime rather than from when
			// it first grew.
			ine.get(i).put("commingUpTime", lastCommingUpTime);
			
			final ImageView ineImageView = ((ImageView)ine.get(i).get("ineImageView"));
			
			ineImageView.setVisibility(ImageView.VISIBLE);
			
			// From API 12 a property animator moves the view itself up by its height; older
			// devices use a TranslateAnimation with fill-after, which only draws it shifted.
			if(Build.VERSION.SDK_INT >= 12){
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(ineImageView, "translationY", -ineImageView.getHeight()).setDuration(1000);
				final int index = i;
			    objectAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						ine.get(index).put("status", "appear");
					}
				});
			    objectAnimator.start();
			    
			    // Overwritten with moving at the end of this iteration; the listener sets appear
			    // after 1 second, so a plant can be tapped only once fully raised.
			    ine.get(i).put("status", "appear");
			} else {
				TranslateAnimation animation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.ABSOLUTE, -ineImageView.getHeight());

				animation.setDuration(1000);
				
				animation.setFillEnabled(true);
				animation.setFillAfter(true);
				
				final int index = i;
				
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						ine.get(index).put("status", "appear");
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				ineImageView.startAnimation(animation);
			}
			
			// A saved d keeps the damaged image; every other face is rolled again, so a saved 1, 2
			// or 4 is not kept.
			if(ineFace.charAt(i) == 'd'){
				ineImageView.setImageBitmap(ine3Bitmap);
				
				ine.get(i).put("face", "damage");
			} else {
				int difficulty = (int) (Math.random() * 100);
				// difficulty is 0 to 99. With premiumEffect 0: ine0 below 88 (88%), ine1 from 88
				// to 97 (10%), the other 2% split two to one between ine2 and ine4. With
				// premiumEffect 100 the thresholds become 76 and 96: 76%, 20% and 4%.
				if(settings.getString("spouseKind", "").toString().equals("1")){
					if(difficulty < 88 - 12 * premiumEffect / 100){
						ineImageView.setImageBitmap(ine0Bitmap);
						
						ine.get(i).put("face", "ine0");
					} else if(difficulty < 98 - 2 * premiumEffect / 100){
						ineImageView.setImageBitmap(ine1Bitmap);
						
						ine.get(i).put("face", "ine1");
					} else {
						// Math.random() × 3 is below 2 two times in three, so ine2 is twice as
						// likely as ine4.
						if ((Math.random() * 3) < 2.0) {
							ineImageView.setImageBitmap(ine2Bitmap);
							
							ine.get(i).put("face", "ine2");
						} else {
							ineImageView.setImageBitmap(ine4Bitmap);
							
							ine.get(i).put("face", "ine4");
						}
					}
				} else {
					// Other spouse kinds use thresholds 94 and 99, giving 94%, 5% and 1%;
					// premiumEffect 100 moves them to 88 and 98.
					if(difficulty < 94 - 6 * premiumEffect / 100){
						ineImageView.setImageBitmap(ine0Bitmap);
						
						ine.get(i).put("face", "ine0");
					} else if(difficulty < 99 - premiumEffect / 100){
						ineImageView.setImageBitmap(ine1Bitmap);
						
						ine.get(i).put("face", "ine1");
					} else {
						if ((Math.random() * 3) < 2.0) {
							ineImageView.setImageBitmap(ine2Bitmap);
							
							ine.get(i).put("face", "ine2");
						} else {
							ineImageView.setImageBitmap(ine4Bitmap);
							
							ine.get(i).put("face", "ine4");
						}
					}
				}
			}
			
			ine.get(i).put("status", "moving");
		}
		
		// The interval shrinks as itemEffect grows: 100 × 4000 / (100 + 25) = 3200 ms for
		// itemEffect 25, and 4000 ms for 0.
		if(currentTime > lastCommingUpTime + (long)((100L * ineSpeed) / (100 + itemEffect))){
			for(int i=0; i<NUMBER_OF_INE; i++){
				// Visits waiting, empty plants in index order, giving each a 1-in-30 chance; the
				// first success grows and the loop ends, so at most one plant grows per tick.
				if(ine.get(i).get("status").toString().equals("waiting") && (ine.get(i).get("ine") == null || !((Boolean)ine.get(i).get("ine")))){
					final int x = Integer.parseInt(ine.get(i).get("x").toString());
					final int y = Integer.parseInt(ine.get(i).get("y").toString());

					if((int) (Math.random() * 30) < 1){
						// A plant harvested before carries a nonzero time and is stamped now; a
						// never-timed plant gets lastCommingUpTime plus 15000 ms at itemEffect 0.
						if(ine.get(i).get("commingUpTime") != null && Long.parseLong(ine.get(i).get("commingUpTime").toString()) != 0){
							ine.get(i).put("commingUpTime", currentTime);	
						} else {
							ine.get(i).put("commingUpTime", lastCommingUpTime + (long)(1500 * 1000 / (100 + itemEffect)));
						}
						
						// At itemEffect 0, a reference less than 17 s behind jumps to now. A
						// larger lag, as after time away from the screen, advances it only by 15 s
						// steps, so later ticks still find the interval passed and can grow
						// further plants in quick succession.
						if(currentTime < lastCommingUpTime + 1700 * 1000 / (100 + itemEffect)){
							lastCommingUpTime = currentTime;
						} else {
							lastCommingUpTime += (long)(1500 * 1000 / (100 + itemEffect)); 
						}
						// Put without commit; the three-minute task or onPause stores it.
						editor.putLong("lastCommingUpTime2", lastCommingUpTime);
						
						final ImageView ineImageView = ((ImageView)ine.get(i).get("ineImageView"));
						
						ineImageView.setVisibility(ImageView.VISIBLE);
						
						if(Build.VERSION.SDK_INT >= 12){
							ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(ineImageView, "translationY", -ineImageView.getHeight()).setDuration(1000);
							final int index = i;
						    objectAnimator.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									ine.get(index).put("status", "appear");
								}
							});
						    objectAnimator.start();
						    
						    ine.get(i).put("status", "appear");
						} else {
							TranslateAnimation animation = new TranslateAnimation(
									TranslateAnimation.RELATIVE_TO_SELF, 0,
									TranslateAnimation.RELATIVE_TO_SELF, 0,
									TranslateAnimation.RELATIVE_TO_SELF, 0,
									TranslateAnimation.ABSOLUTE, -ineImageView.getHeight());

							animation.setDuration(1000);
							
							animation.setFillEnabled(true);
							animation.setFillAfter(true);
							
							final int index = i;
							
							animation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {

									ine.get(index).put("status", "appear");
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							ineImageView.startAnimation(animation);
						}
						
						int difficulty = (int) (Math.random() * 100);
						if(settings.getString("spouseKind", "").toString().equals("1")){
							if(difficulty < 88 - 12 * premiumEffect / 100){
								ineImageView.setImageBitmap(ine0Bitmap);
								
								ine.get(i).put("face", "ine0");
							} else if(difficulty < 98 - 2 * premiumEffect / 100){
								ineImageView.setImageBitmap(ine1Bitmap);
								
								ine.get(i).put("face", "ine1");
							} else {
								if ((Math.random() * 3) < 2.0) {
									ineImageView.setImageBitmap(ine2Bitmap);
									
									ine.get(i).put("face", "ine2");
								} else {
									ineImageView.setImageBitmap(ine4Bitmap);
									
									ine.get(i).put("face", "ine4");
								}
							}
						} else {
							if(difficulty < 94 - 6 * premiumEffect / 100){
								ineImageView.setImageBitmap(ine0Bitmap);
								
								ine.get(i).put("face", "ine0");
							} else if(difficulty < 99 - premiumEffect / 100){
								ineImageView.setImageBitmap(ine1Bitmap);
								
								ine.get(i).put("face", "ine1");
							} else {
								if ((Math.random() * 3) < 2.0) {
									ineImageView.setImageBitmap(ine2Bitmap);
									
									ine.get(i).put("face", "ine2");
								} else {
									ineImageView.setImageBitmap(ine4Bitmap);
									
									ine.get(i).put("face", "ine4");
								}
							}
						}
						
						ine.get(i).put("status", "moving");
						// Marks the plant grown so the next scan skips it and the damage check
						// considers it.
						ine.get(i).put("ine", true);
						
						break;
					}
				}
				
				// Sits inside the scan, so it looks only at plants visited before the break.
				// Without manure, a grown plant whose commingUpTime is over 6 hours (21,600,000
				// ms) old shows ine3 and gets face damage.
				if(!hasManure){
					if(ine.get(i).get("ine") != null && (Boolean)ine.get(i).get("ine")){
						if(currentTime > Long.parseLong(ine.get(i).get("commingUpTime").toString()) + (6 * 60  * 60 * 1000)){
							final ImageView ineImageView = ((ImageView)ine.get(i).get("ineImageView"));
							ineImageView.setImageBitmap(ine3Bitmap);
							
							ine.get(i).put("face", "damage");
						}		
					}
				}
				
			}

			// Rebuilt from face names after each spawn round; an unknown face name encodes as 0.
			ineFace = "";
			
			for(int i=0; i<NUMBER_OF_INE; i++){
				if(ine.get(i).get("face").toString().equals("ine0")){
					ineFace += "0";
				} else if(ine.get(i).get("face").toString().equals("ine1")){
					ineFace += "1";
				} else if(ine.get(i).get("face").toString().equals("ine2")){
					ineFace += "2";
				} else if(ine.get(i).get("face").toString().equals("ine4")){
					ineFace += "4";
				} else if(ine.get(i).get("face").toString().equals("damage")){
					ineFace += "d";
				} else {
					ineFace += "0";
				}
			}
			
			editor.putString("ineFace2", ineFace);
		}
	}
	
    /**
     * Hit-tests every raised plant on both down and move, so dragging across the field harvests
     * each plant the finger crosses. It always returns true so the rest of the gesture keeps
     * arriving here.
     */
    private class TouchListener implements View.OnTouchListener{
    	@Override
    	public boolean onTouch(View ineV, MotionEvent event) {
    		
    		float density = getResources().getDisplayMetrics().scaledDensity;
    		// Event by action
			switch (event.getAction()) {
				// 画面をタッチした
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				
					int motionX = (int) event.getX();
					int motionY = (int) event.getY();
					
					for(int i = 0; i < NUMBER_OF_INE; ++i) {
						Map map = ine.get(i);
						
						if(!map.get("status").toString().equals("appear")){
							continue;
						}
						
						// The box spans x to x + width and y − height to y, because a raised plant
						// is drawn one image height above its layout y; all four bounds are
						// exclusive.
						if(Integer.parseInt(map.get("x").toString()) < motionX && motionX < Integer.parseInt(
								map.get("x").toString()) + ine0Bitmap.getWidth() && Integer.parseInt(map.get("y").toString()) > 
								motionY && motionY > Integer.parseInt(map.get("y").toString()) - ine0Bitmap.getHeight()){
							
							try {
					            final AudioManager audio = (AudioManager)
					            		getSystemService(Context.AUDIO_SERVICE);
								audio.getRingerMode();

								// Sound plays only when the music preference is 1, which is also
								// its default.
								if (shortSound != null && settings.getString("music", "1").equals("1")) {
									shortSound.start(); // 演奏スタート！
									shortSound
											.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												@Override
												public void onCompletion(
														MediaPlayer mp) {
												}
											});
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
							
							long currentTime = System.currentTimeMillis();
							// Resetting the spawn reference to now delays the next new plant by a
							// full interval after every harvest.
							lastCommingUpTime = currentTime; 
							
							final ImageView tawaraImageView = (ImageView)findViewById(R.id.tawaraImageView);
							// Target x is the bale's horizontal centre in parent coordinates;
							// target y below uses the bale's top on the screen.
							int tawaraX = tawaraImageView.getLeft() + tawaraImageView.getWidth() / 2;
							int array[] = new int[2];
							tawaraImageView.getLocationOnScreen(array);
							
							final ImageView ineImageView = ((ImageView)map.get("ineImageView"));
							
							
							if(Build.VERSION.SDK_INT >= 12){
								// translationX covers the gap between the bale centre and the
								// view's current x.
								ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(ineImageView, "translationX", tawaraX - ineImageView.getX());
								ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(ineImageView, "translationY", array[1] - Integer.parseInt(map.get("y").toString()));
								
								AnimatorSet animatorSet = new AnimatorSet();
								
								animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
								
								animatorSet.setDuration(500);
								
								final int index = i;
								
								animatorSet.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										// On arrival the plant returns to waiting with a nonzero
										// time, which update() later uses to stamp its next grow
										// time.
										ine.get(index).put("status", "waiting");
										
										ine.get(index).put("commingUpTime", System.currentTimeMillis());
										
										ImageView ineImageView = ((ImageView)ine.get(index).get("ineImageView"));
	
										ineImageView.setVisibility(ImageView.INVISIBLE);
										
										// ViewPropertyAnimator moves the now hidden view back to
										// its layout spot.
										ineImageView.animate().x(Integer.parseInt(ine.get(index).get("x").toString())).y(Integer.parseInt(ine.get(index).get("y").toString()));
										
										// ine0 gives 1 point, ine1 10, ine2 20, ine4 100 and
										// damage nothing. The gate is checked before adding, so
										// 995 plus an ine4 gives 1095, after which harvests add
										// nothing unless maxIne is at least 1000; a history row is
										// written only when the gate passes.
										if(maxIne >= 1000 || inePoints < 1000){
											if(ine.get(index).get("face").toString().equals("ine1")){
												inePoints += 10;
											} else if(ine.get(index).get("face").toString().equals("ine2")){
												inePoints += 20;
											} else if(ine.get(index).get("face").toString().equals("ine4")){
												inePoints += 100;
											} else if(ine.get(index).get("face").toString().equals("ine0")){
												inePoints += 1;
											}
											myojiBakumatsuUserData.insertIneHistory(ine.get(index).get("face").toString());
										}
										
										// Every harvested plant regrows from the plain face unless
										// update() rolls a new one.
										ine.get(index).put("face", "ine0");
										
										TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
										ineTextView.setText(inePoints + "\n稲");
										
										// Points are stored after each harvest, not only on pause.
										IneCrypt.setInePointsHarvest(Harvest2Activity.this, inePoints);
										
										String ineFace = "";
												
										for(int i=0; i<NUMBER_OF_INE; i++){
											if(ine.get(i).get("face").toString().equals("ine0")){
												ineFace += "0";
											} else if(ine.get(i).get("face").toString().equals("ine1")){
												ineFace += "1";
											} else if(ine.get(i).get("face").toString().equals("ine2")){
												ineFace += "2";
											} else if(ine.get(i).get("face").toString().equals("ine4")){
												ineFace += "4";
											} else if(ine.get(i).get("face").toString().equals("damage")){
												ineFace += "d";
											} else {
												ineFace += "0";
											}
										}
										
										editor.putString("ineFace2", ineFace);
									}
								});
								
								animatorSet.start();
								
								// Overwritten just below with damaging, which keeps the flying
								// plant out of further hit tests and out of update() until its
								// animation ends.
								ine.get(i).put("status", "appear");
							} else {
								// The start y of −height matches where the fill-after reveal left
								// the plant drawn; the end offsets aim at the bale as in the newer
								// path.
								TranslateAnimation animation = new TranslateAnimation(
										TranslateAnimation.RELATIVE_TO_SELF, 0,
										TranslateAnimation.ABSOLUTE, tawaraX - Integer.parseInt(map.get("x").toString()),
										TranslateAnimation.ABSOLUTE, -ineImageView.getHeight(),
										TranslateAnimation.ABSOLUTE, array[1] - Integer.parseInt(map.get("y").toString()));

								animation.setDuration(500);
								
								final int index = i;
								
								animation.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
										FrameLayout harvestFrameLayout = (FrameLayout) findViewById(R.id.harvestFrameLayout);
										
									}

									@Override
									public void onAnimationEnd(Animation animation) {

										ine.get(index).put("status", "waiting");
										
										ine.get(index).put("commingUpTime", System.currentTimeMillis());
										
										final ImageView ineImageView = ((ImageView)ine.get(index).get("ineImageView"));
										
										ineImageView.setVisibility(ImageView.INVISIBLE);

										// Fresh layout params with the original margins put the
										// view back at its spot.
										FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ine0Bitmap.getWidth(), ine0Bitmap.getHeight());
										params.gravity = Gravity.TOP | Gravity.LEFT;
										params.setMargins(Integer.parseInt(ine.get(index).get("x").toString()), Integer.parseInt(ine.get(index).get("y").toString()), 0, 0);
										ineImageView.setLayoutParams(params);
										
										// Same point table and gate as the newer path, but no
										// history row is written here.
										if(maxIne >= 1000 || inePoints < 1000){
											if(ine.get(index).get("face").toString().equals("ine1")){
												inePoints += 10;
											} else if(ine.get(index).get("face").toString().equals("ine2")){
												inePoints += 20;
											} else if(ine.get(index).get("face").toString().equals("ine4")){
												inePoints += 100;
											} else if(ine.get(index).get("face").toString().equals("ine0")){
												inePoints += 1;
											}
										}

										ine.get(index).put("face", "ine0");
										
										TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
										ineTextView.setText(inePoints + "\n稲");
										
										IneCrypt.setInePointsHarvest(Harvest2Activity.this, inePoints);
										
										String ineFace = "";
												
										for(int i=0; i<NUMBER_OF_INE; i++){
											if(ine.get(i).get("face").toString().equals("ine0")){
												ineFace += "0";
											} else if(ine.get(i).get("face").toString().equals("ine1")){
												ineFace += "1";
											} else if(ine.get(i).get("face").toString().equals("ine2")){
												ineFace += "2";
											} else if(ine.get(i).get("face").toString().equals("damage")){
												ineFace += "d";
											} else {
												ineFace += "0";
											}
										}
										
										editor.putString("ineFace2", ineFace);
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}
								});
								ineImageView.startAnimation(animation);
							}
							// Also stamps the time and clears the grown flag at once, so update()
							// can regrow this plant only after the animation returns it to
							// waiting.
							map.put("status", "damaging");
							map.put("commingUpTime", System.currentTimeMillis());
							map.put("ine", false);
						}
					}

					break;
					
				// 画面から指が離れたり、端に寄った
				case MotionEvent.ACTION_UP:

					break;
				case MotionEvent.ACTION_CANCEL:

					break;
				case MotionEvent.ACTION_OUTSIDE:
				
					break;
		}
		return true;
	}
    }
	
	/**
	 * Runs on the Timer thread; posting to mHandler moves update() onto the UI thread, where view
	 * changes are allowed.
	 */
	class MyTimerTask extends TimerTask {
    	@Override
    	public void run() {
    		mHandler.post( new Runnable() {
    			@Override
    			public void run() {
    				update();
    			} 
    		}); 
    	}
    }
	
	View.OnClickListener villageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(Harvest2Activity.this, VillageActivity.class);
			startActivity(intent);
			
			// finish removes this screen, so back from the village does not return here.
			finish();
		}
	};
	
	View.OnClickListener harvestListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Switches to the other harvest screen and finishes this one.
			Intent intent = new Intent(Harvest2Activity.this, HarvestActivity.class);
			startActivity(intent);
			
			finish();
		}
	};
	
	View.OnClickListener countryListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

            isEvent = true;
            
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			
			int officeRank = 0;
			if(settings.getInt("officeRank", 0) != 0){
				officeRank = settings.getInt("officeRank", 0);
			}
			
			// Area 9 also requires owning all three items 531, 532 and 533.
			boolean hasSatisfactionItem = myojiBakumatsuUserData.isOwnedItem(531) && myojiBakumatsuUserData.isOwnedItem(532) && myojiBakumatsuUserData.isOwnedItem(533);
			
			int villageCount = 0;
			int spouseCount = 0;
			
			villageCount = myojiBakumatsuUserData.getUnderControllCountry(8);
			spouseCount = myojiBakumatsuUserData.getAllianceCountry(8);
			
			int villageCount2 = 0;
			int spouseCount2 = 0;
			
			villageCount2 = myojiBakumatsuUserData.getUnderControllCountry(7);
			spouseCount2 = myojiBakumatsuUserData.getAllianceCountry(7);
			
			int villageCount3 = 0;
			int spouseCount3 = 0;
			
			villageCount3 = myojiBakumatsuUserData.getUnderControllCountry(6);
			spouseCount3 = myojiBakumatsuUserData.getAllianceCountry(6);
			
			int villageCount4 = 0;
			int spouseCount4 = 0;
			
			villageCount4 = myojiBakumatsuUserData.getUnderControllCountry(5);
			spouseCount4 = myojiBakumatsuUserData.getAllianceCountry(5);
			
			int villageCount5 = 0;
			int spouseCount5 = 0;
			
			villageCount5 = myojiBakumatsuUserData.getUnderControllCountry(4);
			spouseCount5 = myojiBakumatsuUserData.getAllianceCountry(4);
			
			int villageCount6 = 0;
			int spouseCount6 = 0;
			
			villageCount6 = myojiBakumatsuUserData.getUnderControllCountry(3);
			spouseCount6 = myojiBakumatsuUserData.getAllianceCountry(3);
			
			int villageCount7 = 0;
			int spouseCount7 = 0;
			
			villageCount7 = myojiBakumatsuUserData.getUnderControllCountry(2);
			spouseCount7 = myojiBakumatsuUserData.getAllianceCountry(2);
			
			int villageCount8 = 0;
			int spouseCount8 = 0;
			
			villageCount8 = myojiBakumatsuUserData.getUnderControllCountry(1);
			spouseCount8 = myojiBakumatsuUserData.getAllianceCountry(1);
			
			Intent intent = new Intent(Harvest2Activity.this, AroundActivity.class);
			// The first matching test from the top wins. Example: office rank 70 with 8 counted
			// for argument 2 and too few for the higher tests gives area 3; at rank 60 the same
			// counts fall through to the argument-1 test and, failing it, to area 1.
			if(villageCount + spouseCount >= 9 && hasSatisfactionItem){
				intent.putExtra("area", 9);
			} else if(villageCount2 + spouseCount2 >= 8){
				intent.putExtra("area", 8);
			} else if(officeRank >= 294 && villageCount3 + spouseCount3 >= 9){
				intent.putExtra("area", 7);
			} else if(officeRank >= 286 && villageCount4 + spouseCount4 >= 10){
				intent.putExtra("area", 6);
			} else if(officeRank >= 260 && villageCount5 + spouseCount5 >= 6){
				intent.putExtra("area", 5);
			} else if(officeRank >= 157 && villageCount6 + spouseCount6 >= 1){
				intent.putExtra("area", 4);
			} else if(officeRank >= 67 && villageCount7 + spouseCount7 >= 8){
				intent.putExtra("area", 3);
			} else if(officeRank >= 5 && villageCount8 + spouseCount8 >= 10){
				intent.putExtra("area", 2);
			} else {
				intent.putExtra("area", 1);
			}
			startActivity(intent);
			
			finish();
		}
	};
	
	View.OnClickListener sellerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        final CharSequence[] itemNumberList = { "普通の商人から購入", "岩崎弥太郎から購入"};
	        final Context ctx = new ContextThemeWrapper(Harvest2Activity.this, R.style.MyDialogTheme);
	        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	        builder.setTitle("商人");
	        builder.setItems(itemNumberList, new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int index) {
	        		
	            	// Stops update() before leaving; a later cancel in onDestroy has no further
	            	// effect.
	            	if(mTimer != null){
	            		mTimer.cancel();
	            	}
	            	
		        	if (index == 0) {
		    			Intent intent = new Intent(Harvest2Activity.this, ItemHarvestActivity.class);
		    			startActivity(intent);
		    			finish();
		        	} else if (index == 1) {
		    			Intent intent = new Intent(Harvest2Activity.this, SpecialSellerActivity.class);
		    			startActivity(intent);
		    			finish();
		        	}
	        	}
	        }).setCancelable(true);

	        AlertDialog alert = builder.create();
	        alert.show();
		}
	};
	
	View.OnClickListener satisfactionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	Context context = new ContextThemeWrapper(Harvest2Activity.this, R.style.MyDialogTheme);
    		
			final Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.satisfaction_dialog);
			dialog.setTitle("村人の満足度");
			
			int satisfaction = 0;
			// The sum of building and item satisfaction drives both the icon multiple and the
			// gauge.
			satisfaction += myojiBakumatsuUserData.getSatisfactionBuildings();
			satisfaction += myojiBakumatsuUserData.getSatisfactionItem();
			
			if(satisfaction >= 100){
				if(getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("sex", "0").equals("0")){
					ImageView advertisementImageView = (ImageView)dialog.findViewById(R.id.satisfactionImageView);
					advertisementImageView.setImageResource(R.drawable.woman50);
				} else {
					ImageView advertisementImageView = (ImageView)dialog.findViewById(R.id.satisfactionImageView);
					advertisementImageView.setImageResource(R.drawable.man50);
				}
				TextView countTextView = (TextView)dialog.findViewById(R.id.countTextView);
				// Each full 100 adds one multiple: 250 shows x2 and a gauge of (250 mod 100) × 2 =
				// 100 dp; below 100 the icon row is hidden.
				countTextView.setText("x" + satisfaction / 100);
			} else {
				LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout);
				linearLayout.setVisibility(ImageView.INVISIBLE);
			}
			
			float density =  getResources().getDisplayMetrics().density;
			
			View gaugeView = dialog.findViewById(R.id.gaugeView);
			gaugeView.setLayoutParams(new LinearLayout.LayoutParams((int)(satisfaction % 100 * 2 * density), (int)(20 * density)));
			
			View okButton = dialog.findViewById(R.id.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			dialog.dismiss();
				}
			});	

			dialog.show();
			
			// At zero a second alert with a hint opens over the gauge dialog.
			if(satisfaction == 0){
	        	Context ctx = new ContextThemeWrapper(Harvest2Activity.this, R.style.MyDialogTheme); 
	    		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
	    		ad.setTitle("満足度");
	    		ad.setMessage("まだ満足度が0％です。伴侶にプレゼントをあげてみましょう");
	    		ad.setNegativeButton("OK", null);
	    		
	       		ad.show().setCanceledOnTouchOutside(false);		
			}
		}
	};
	
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			final CharSequence[] itemNumberList = { "所有アイテム", "商人から購入", "岩崎弥太郎から購入", "交換", "村の財政記録" };
			final Context ctx = new ContextThemeWrapper(Harvest2Activity.this, R.style.MyDialogTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("アイテム");
			builder.setItems(itemNumberList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					// Stops update() before any of the five choices leaves this screen.
					if (mTimer != null) {
						mTimer.cancel();
					}

					if (index == 0) {
						Intent intent = new Intent(Harvest2Activity.this,
								ItemOwnActivity.class);
						// goTo tells the opened screen to return to the harvest screen.
						intent.putExtra("goTo", "harvest");
						startActivity(intent);
						finish();
					} else if (index == 1) {
						Intent intent = new Intent(Harvest2Activity.this,
								ItemHarvestActivity.class);
						startActivity(intent);
						finish();
					} else if (index == 2) {
						Intent intent = new Intent(Harvest2Activity.this,
								SpecialSellerActivity.class);
						startActivity(intent);
						finish();
					} else if (index == 3) {
						Intent intent = new Intent(Harvest2Activity.this,
								ItemChangeActivity.class);
						intent.putExtra("goTo", "harvest");
						startActivity(intent);
						finish();
					} else if (index == 4) {
						Intent intent = new Intent(Harvest2Activity.this,
								IneHistoryActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}).setCancelable(true);

			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	View.OnClickListener itemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            isEvent = true;
			
			// A separate list from getIncreaseItemsForDialog, captured final for the adapter
			// below.
			final List increaseItems = myojiBakumatsuUserData.getIncreaseItemsForDialog();
			
	    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			
	    	Context context = new ContextThemeWrapper(Harvest2Activity.this, R.style.MyDialogTheme);
	    	
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.harvest_item_dialog);
            dialog.setTitle("使用中アイテム");
            
            TextView timeTextView = (TextView)dialog.findViewById(R.id.timeTextView);
            timeTextView.setText("(" + sdf.format(new Date()) + "現在)");
            
            ListView listView = (ListView)dialog.findViewById(R.id.listView);
            
			final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			BaseAdapter adapter = new BaseAdapter() {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = layoutInflater.inflate(R.layout.harvest_item_list, null);

					ImageView itemImageView = (ImageView)view.findViewById(R.id.imageView);
					FontFitTextView nameTextView = (FontFitTextView)view.findViewById(R.id.nameTextView);
					FontFitTextView descriptionTextView = (FontFitTextView)view.findViewById(R.id.descriptionTextView);
					
    				Map map = (Map)increaseItems.get(position);

					try {
						String image = "";
						
						// The asset folder follows item_kind; kinds 2 and 3 share a folder, and
						// any other kind leaves the prefix empty.
						if(map.get("item_kind").toString().equals("1")){
							image = "item/1/";
						} else if(map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")){
							image = "item/2/";
						} else if(map.get("item_kind").toString().equals("4")){
							image = "item/4/";
						} else if(map.get("item_kind").toString().equals("5")){
							image = "item/5/";
						}
						
						// Any exception while opening or decoding the image is swallowed, leaving
						// the row's default image.
						InputStream is = getResources().getAssets().open(image + map.get("item_image").toString());
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						SoftReference softReference = new SoftReference(bitmap);
						itemImageView.setImageBitmap((Bitmap)softReference.get());
						is.close();
					} catch (Exception e) {
					}
				
					// Expiry is item_from plus item_effect_time × 1000, so item_from is read as
					// milliseconds and the effect time as seconds; both go through double so
					// decimal text parses.
					long time = (long) Double.parseDouble(map.get("item_from").toString()) + (long)Double.parseDouble(map.get("item_effect_time").toString()) * 1000;
					Date date = new Date(time);
					nameTextView.setText(map.get("item_name").toString() + " (" + sdf.format(date) + "まで有効)");
					
					// An effect time of 9999999999 marks an item with no expiry and replaces the
					// date label.
					if(Long.parseLong(map.get("item_effect_time").toString()) == 9999999999L){
						nameTextView.setText(map.get("item_name").toString() + "　(有効期限なし)");
					}
					
					long now = new Date().getTime();
				
					// Whole days left, truncated toward zero: 4.9 days gives 4, so item 41 turns
					// red from just under 5 days.
					int day = (int)((time - now) / 24 / 60 / 60 / 1000);
					
					if (Integer.parseInt(map.get("item_id").toString()) == 41) {
						if(day < 5){
							nameTextView.setTextColor(Color.RED);
						}
					}

					descriptionTextView.setText(map.get("item_text").toString());
					return view;
				}
				
				@Override
				public long getItemId(int position) {
					return position;
				}
				
				@Override
				public Object getItem(int position) {
					return increaseItems.get(position);
				}
				
				@Override
				public int getCount() {
					return increaseItems.size();
				}
			};

			listView.setAdapter(adapter);
			
			View okButton = dialog.findViewById(R.id.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			dialog.dismiss();
	    			
	    			isEvent = false;
				}
			});	

			dialog.show();
		}
	};
	
	/**
	 * Asks for confirmation first; only OK opens TopActivity and finishes this screen.
	 */
	View.OnClickListener backTitleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	Context ctx = new ContextThemeWrapper(Harvest2Activity.this, R.style.MyDialogTheme); 

    		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
    		ad.setTitle("タイトル画面");
    		ad.setMessage("タイトル画面に戻ります。よろしいですか？");
    		ad.setNegativeButton("キャンセル", null);
    		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
        			Intent intent = new Intent(Harvest2Activity.this, TopActivity.class);
        			startActivity(intent);

        			finish();
    			}
    		});
       		ad.show().setCanceledOnTouchOutside(false);
		}
	};
}
