/*
 * Drives the title screen: it wires the navigation buttons, a music toggle and a web panel that
 * scrolls only sideways, then starts background jobs on the AsyncTask thread pool. One task
 * fetches an info page whose div ids fill the message and url fields, then calls getPopup, which
 * fetches a second page and overlays a popup only for a popup id not seen before. When a previous
 * boot time is stored, onCreate sums up the village from the two databases into a status GET
 * request and calls backup, which posts preferences plus a password-protected zip of the user
 * database once getApplicationUserId returns a nonzero id. The stored version code then decides
 * between an upgrade bonus and a server version-up notice, and the lifecycle methods start and
 * stop background music.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipOutputStream;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * トップページ
 */
public class TopActivity extends TemplateActivity {
    /**
     * Master-data helper and its readable database, set in onCreate before any query; getCountries
     * below reads the list of countries from it.
     */
    MyojiBakumatsuData myojiBakumatsuData;
    /**
     * User-data helper, obtained in onCreate through getInstance; buildings, residents, items,
     * countries and point history are all read or written through it.
     */
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    /**
     * Readable handle on the user database; backup takes its file path from this handle to zip the
     * raw database file, so it must be opened before backup is called, which onCreate does.
     */
    SQLiteDatabase myojiBakumatsuUserDataDb;
    SQLiteDatabase myojiBakumatsuDataDb;
    
	/**
	 * Y position of the last ACTION_DOWN on the web panel; later move, up and cancel events are
	 * pinned to it so the panel cannot scroll vertically.
	 */
	float m_downY;
    ProgressDialog progressDialog;
    
    /**
     * message/url and message2/url2 are written by the info task's doInBackground and read by its
     * onPostExecute and by the two banner click listeners; they start empty, so a failed fetch
     * leaves both banners hidden and taps on them do nothing.
     */
    String message = "";
    String url = "";
    String message2 = "";
    String url2 = "";
    String oldregId = "";
    String unRegCheck = "";
    String appName = "myojiBakumatsu";
    /**
     * Filled by getPopup's onPostExecute from the divs with ids popupId, popupImageUrl and
     * popupLinkUrl; popupLinkUrl is read again when the popup image is tapped, so the tap uses the
     * latest fetched value.
     */
    String popupId = "";
    String popupImageUrl = "";
    String popupLinkUrl = "";
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    
    
    /*
     * メッセージをクリックしてURLを開く
     */
    OnClickListener messageTextViewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A banner with no link ignores taps; otherwise a select-content analytics event
			// tagged Message / Tap / Scroll is logged before the link opens in an external viewer.
			if(url!=null && url.length()!=0){
				
				FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(TopActivity.this);
				//イベント発生
				Bundle bundle=new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
				analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT ,bundle);
				
				Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				// NEW_TASK together with MULTIPLE_TASK starts the viewer in a separate task
				// instead of stacking it on this screen.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(myIntent);
			}
		}
	};
	
	/*
     * メッセージ2をクリックしてURLを開く
     */
    OnClickListener message2TextViewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same flow as the first banner but reads url2 and tags the event Message2; this
			// listener is attached to the second banner only in the info task's onPostExecute.
			if(url2!=null && url2.length()!=0){
				FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(TopActivity.this);
				//イベント発生
				Bundle bundle=new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message2");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
				analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT ,bundle);
				
				Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url2));
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(myIntent);
			}
		}
	};
    
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("hoge");
        }
    };
	/*
	 * 初期処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// onCreate runs in this order: layout and listeners, notification channel and topic
		// subscription, the info fetch, database setup and seller flag, the status upload and
		// backup when a previous boot is recorded, the bootTime write, and finally the version
		// check.
		super.onCreate(savedInstanceState);
        //AsyncTaskクラスをメインスレッドで読み込んでおく
        try {
            // Loads the AsyncTask class on the main thread before any task is built; getPopup
            // later builds a task from inside another task's doInBackground, and that inner task's
            // onPostExecute still has to touch views on the main thread.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }
        setContentView(R.layout.top);
        // URLを読み込む
        WebView browser = (WebView) findViewById(R.id.appsWebView);
        // The local apps page is drawn over a transparent background (color 0), so the layout
        // behind the panel shows through.
        browser.loadUrl("file:///android_asset/html/app/apps.html");
        browser.setBackgroundColor(0);
        browser.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
               // Every link the page tries to open is handed to an external viewer, and true is
               // returned so the WebView itself never leaves the local page; a null url is simply
               // consumed.
               if(url==null)return true;
               Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(myIntent);
               return true;
            }
        });
        browser.setVerticalScrollBarEnabled(false);
        browser.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                int action = e.getAction();
                // Only vertical movement is suppressed: the X coordinate is kept and the Y
                // coordinate is reset to where the finger went down, so a drag from y=120 to y=300
                // still reaches the WebView as y=120.
                switch(action){
                case MotionEvent.ACTION_DOWN:
                    m_downY = e.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    e.setLocation(e.getX(), m_downY); //縦方向の移動を押下位置に固定する
                    break;
                }
                // Returning false lets the WebView still handle the changed event, so horizontal
                // scrolling and taps keep working.
                return false;
            }
        });
        
        TextViewMarquee info = (TextViewMarquee) findViewById(R.id.infoTextView);
        // The first banner already gets its listener here; the info task attaches it again after
        // the text has been filled in.
        info.setOnClickListener(messageTextViewListener);
        
        // 簡単なガイドへとぶ
        Button howToUseButton = (Button) findViewById(R.id.howToUseButton);

        howToUseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentHowToUseTop = new Intent(TopActivity.this, HowToUseTopActivity.class);
                startActivity(intentHowToUseTop);

            }
        });
        
        
        // 設定へとぶ
        Button preferenceButton = (Button) findViewById(R.id.preferenceButton);

        preferenceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentHowToUseTop = new Intent(TopActivity.this, PreferenceActivity.class);
                startActivity(intentHowToUseTop);

            }
        });
        
        
        // Aboutへとぶ
        Button aboutButton = (Button) findViewById(R.id.aboutButton);

        aboutButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentAbout = new Intent(TopActivity.this, AboutActivity.class);
                startActivity(intentAbout);

            }
        });
        
        // 未登録ならユーザー登録へ、登録済みなら村へ
        Button nextButton = (Button) findViewById(R.id.nextButton);

        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                // An empty stored uuid means no registration yet: registration opens and this
                // screen stays under it; with a uuid the village opens and this screen finishes,
                // so it is not returned to.
                if (pref.getString(getText(R.string.uuid).toString(), "").length() == 0){
                    Intent intentHowToUseTop = new Intent(TopActivity.this, UserRegistActivity.class);
                    startActivity(intentHowToUseTop);
                }else{
                    Intent intentVillage = new Intent(TopActivity.this, VillageActivity.class);
                    startActivity(intentVillage);
                    finish();
                }
            }
        });
        
        //マナーモード、音量を調べる
        AudioManager  as = (AudioManager)getSystemService(AUDIO_SERVICE);
        as.getRingerMode();
        
        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        
        ImageButton musicButton = (ImageButton) findViewById(R.id.musicButton);
       	boolean flg = pref.getString("music", "1").equals("1")?true:false;
        
        // The music preference is a string, "1" for on and "0" for off, and an unset value counts
        // as on; the icon is chosen from it at startup.
        if(pref.getString("music", "1").equals("1")){
        	musicButton.setImageResource(R.drawable.music_on);
        }else{
        	musicButton.setImageResource(R.drawable.music_off);
        }
        
        musicButton.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View view1) {
            	
            	SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = pref.edit();
            	
        		// Flips the stored flag and acts at once: turning off commits "0" and calls
        		// playSound(-1), turning on commits "1" and restarts the title track; commit
        		// writes synchronously, so the next read, such as in onResume, sees the new value.
        		if(pref.getString("music", "1").equals("1")){
        			editor.putString("music", "0");
                	editor.commit();
					BgmManager.newIntance(TopActivity.this).playSound(-1);
                    musicButton.setImageResource(R.drawable.music_off);
        		}else{
        			editor.putString("music", "1");
                	editor.commit();
					BgmManager.newIntance(TopActivity.this).playSound(R.raw.hirogaru_kaze);
                    musicButton.setImageResource(R.drawable.music_on);
        		}
            }
        });
                
        setTitle("幕末村を作ろう");
        //通知チャンネルを作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("channelId", "お知らせ", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null,null);
            notificationManager.createNotificationChannel(channel);
        }
        // トピックを購読する
        FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
        
        
        //メッセージ表示
        
        new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
		    }
            @Override
            protected Void doInBackground(Void... params) {
            	try{
            		// Any failure in the fetch or parse is swallowed, leaving the fields at their
            		// previous values; getPopup is reached only when both succeed.
            		CloseableHttpClient httpClient = HttpClients.createDefault();
	        		String infoUrl = "https://www.studio.example/android/myojiBakumatsu.html";
	            	HttpPost httpPost = new HttpPost(infoUrl);
	            	HttpResponse httpResponse = httpClient.execute(httpPost);
	            	// The body is parsed as HTML and only div elements are scanned; each div's id
	            	// picks the field its text goes into, and a later div with the same id
	            	// overwrites an earlier one.
	            	Document document = Jsoup.parse(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
	            	//結果取得
	            	Elements select =  document.select("div");
	            	if(select.size() != 0){
	            		for(Element ele : select){
	            			//取得したメッセージと、URL
	            			if(ele.id().equals("message")){
	            				message = ele.text();

	            				// Windows line endings are turned into plain newlines, e.g.
	            				// "a\r\nb" becomes "a\nb".
	            				message = message.replace("\r\n", "\n");
	            			}
	            			if(ele.id().equals("url")){
	            				url = ele.text();
	            				
	            			}
	            			if(ele.id().equals("message2")){
	            				message2 = ele.text();
	            				
	            				message2 = message2.replace("\r\n", "\n");
	            			}
	            			if(ele.id().equals("url2")){
	            				url2 = ele.text();
	            			}
	            		}
	            	}
	            	// Called on this background thread; getPopup only builds and starts another
	            	// task, whose onPostExecute runs on the main thread thanks to the class load
	            	// at the top of onCreate.
	            	getPopup();
	            }catch(Exception e){
	            	
	            }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
            	try{
	            	FrameLayout messageFrameLayout = (FrameLayout) findViewById(R.id.messageFrameLayout);
	            	TextViewMarquee info = (TextViewMarquee) findViewById(R.id.infoTextView);
	            	// Runs on the main thread after the fetch: an empty message hides both the
	            	// frame and the marquee, while a non-empty one is shown as a single-line
	            	// scrolling marquee on a translucent white background (alpha 170 of 255) and
	            	// made clickable.
	            	if(message == null || message.length() == 0){
	            		messageFrameLayout.setVisibility(FrameLayout.GONE);
	            		info.setVisibility(TextView.GONE);
	            	}else{
	            		messageFrameLayout.setVisibility(FrameLayout.VISIBLE);
	            		// Focus in touch mode, a single line and MARQUEE ellipsizing together are
	            		// what let the long text scroll across the banner.
	            		info.setFocusableInTouchMode(true);
	            		info.setSingleLine();
	            		info.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	            		info.setVisibility(TextView.VISIBLE);
	            		info.setText(message);
	            		info.setBackgroundColor(Color.argb(170, 255, 255, 255));
	            		info.setClickable(true);
	            		info.setOnClickListener(messageTextViewListener);
	            	}
	            	
	            	FrameLayout messageFrameLayout2 = (FrameLayout) findViewById(R.id.messageFrameLayout2);
	            	TextViewMarquee info2 = (TextViewMarquee) findViewById(R.id.infoTextView2);
	            	// The second banner follows the same rule on its own, so either banner can
	            	// appear without the other.
	            	if(message2 == null || message2.length() == 0){
	            		messageFrameLayout2.setVisibility(FrameLayout.GONE);
	            		info2.setVisibility(TextView.GONE);
	            	}else{
	            		messageFrameLayout2.setVisibility(FrameLayout.VISIBLE);
	            		info2.setFocusableInTouchMode(true);
	            		info2.setSingleLine();
	            		info2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	            		info2.setVisibility(TextView.VISIBLE);
	            		info2.setText(message2);
	            		info2.setBackgroundColor(Color.argb(170, 255, 255, 255));
	            		info2.setClickable(true);
	            		info2.setOnClickListener(message2TextViewListener);
	            	}
	            }catch(Exception e){
	            	
	            }
        	}
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        
        
        pref.edit();
        // Both data helpers are obtained through getInstance with the asset manager and opened
        // readable before anything below queries them.
        this.myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, this.getResources().getAssets());
    	this.myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        this.myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, this.getResources().getAssets());
        this.myojiBakumatsuUserDataDb = this.myojiBakumatsuUserData.getReadableDatabase();
        // Owning building id 437 forces the seller flag on, whatever the random draw gives.
        boolean isOwnedBuilding = this.myojiBakumatsuUserData.isOwnedBuilding(437);
        
        // 50％の確率、または建物437を所有していれば出現させる
		if(Math.random()*(2) < 1 || isOwnedBuilding){
			editor.putBoolean("seller", true);
	        editor.commit();
		}else{
			editor.putBoolean("seller", false);
	        editor.commit();
		}

    	/*
         * 前回起動日時がある場合は、ゲーム状況の送信とバックアップを行う
         */
        if(convertSharedPreferences("lastBootTime", 0l)!=0l){
	        long lastBootTime = convertSharedPreferences("lastBootTime", 0l);
	
	        long nowBootTime = System.currentTimeMillis();
        	/*
        	 * バックアップ処理
        	 */
        	
        	//村人の数
        	List<Map<String, Object>> houseListResident = myojiBakumatsuUserData.getResident();
        	// The resident count is the number of rows getResident returns, sent as myojiKinds,
        	// while population comes separately from getPopulation.
        	int residentCount = houseListResident.size();
        	int population = myojiBakumatsuUserData.getPopulation();
        	//レアアイテムの数
        	List<Map<String, Object>> houseListItems = myojiBakumatsuUserData.getRareItems();
        	List<Map<String, Object>> houseList = myojiBakumatsuUserData.getBuilding();
        	List<Map<String, Object>> houseListReBuildings = myojiBakumatsuUserData.getRareBuildings();
        	
            // itemCount adds up item_count over all rare items and then adds one per rare
            // building; e.g. items with counts 2 and 3 plus one rare building give 6. A
            // non-numeric item_count throws NumberFormatException out of onCreate.
            int itemCount = 0;
            for (Map<String, Object> items : houseListItems) {
                itemCount = itemCount + Integer.parseInt(items.get("item_count").toString());
            }
            
            for (Map<String, Object> building : houseListReBuildings) {
                itemCount++;
            }
            
            /*
        	 * マップデータの取得
        	 */
        	int mapSize = pref.getInt("mapSize", 5);
        	
        	String map = "";
        	
        	// Builds the map row by row (i is y, k is x) as comma-separated item ids, with 0 for
        	// an empty cell; e.g. mapSize 2 with item 12 at x=1, y=0 gives "0,12,0,0".
        	for(int i = 0; i < mapSize; i++){
        		for(int k = 0; k < mapSize; k++){
        			
    				boolean has = false;
    				int item_id = 0;
        			
        			// Every building is checked for every cell, so the work grows with cells times
        			// buildings; if two buildings share a cell, the later one in the list wins
        			// because the loop does not stop at a match.
        			for(int j=0; j<houseList.size(); j++){
        				if(Integer.parseInt(houseList.get(j).get("position_x").toString()) == k 
        						&& Integer.parseInt(houseList.get(j).get("position_y").toString()) == i){
        					item_id = Integer.parseInt(houseList.get(j).get("item_id").toString());
        					has = true;
        				}
        			}
        			if(!has){
        				map = map + "0";
        			}else{
        				map = map + item_id;
        			}
        			// A comma follows every cell except the last one (k and i both equal to
        			// mapSize-1), so there is no trailing comma.
        			if(k!=mapSize-1 || i!= mapSize-1){
        				map = map + ",";
        			}
        		}
        	}
        	/*
        	 * 役職を取得
        	 */
        	int officeRank = 0;
        	// officeRank stays 0 when the preference is unset or 0.
        	if(pref.getInt("officeRank", 0) != 0){
                officeRank = pref.getInt("officeRank", 0);
        	}
        	
        	//属国情報を取得
        	List<Map<String, Object>> countries = myojiBakumatsuData.getCountries();
        	String countryKinds = "";
        	for(int i = 0; i < countries.size(); i++){
        		Map<String, Object> country = countries.get(i);
        		Map<String, Object> cc = this.myojiBakumatsuUserData.getCountry(Integer.parseInt(country.get("country_id").toString()));
        		// && binds tighter than ||, so this reads (user record present and non-empty) or
        		// (master kind is 1); the inner test then makes master kind 1 win even when a user
        		// record exists.
        		if(cc!=null && cc.size()!=0 || country.get("kind").toString().equals("1")){
        			if(country.get("kind").toString().equals("1")){
        				countryKinds = countryKinds + "1";
        			}else{
        				countryKinds = countryKinds + cc.get("kind").toString();
        			}
        		}else{
        			countryKinds = countryKinds + "0";
        		}
        		// A comma goes after every entry but the last, matching the map format.
        		if(i<countries.size()-1){
        			countryKinds = countryKinds + ",";
        		}
        	}
        	//支配国の数
            int underControllCountry = myojiBakumatsuUserData.getUnderControllCountry();
        	
        	//満足度
        	int satisfactionTotal = 0;
        	// Satisfaction is the sum of the building and item totals from the user data.
        	satisfactionTotal = satisfactionTotal + myojiBakumatsuUserData.getSatisfactionBuildings();
        	satisfactionTotal = satisfactionTotal + myojiBakumatsuUserData.getSatisfactionItem();
        	
        	int appVersion = 0;
    		try {
    			// appVersion stays 0 if the package lookup fails, and 0 is then sent as the
    			// version.
    			appVersion = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_ACTIVITIES).versionCode;
    		} catch (PackageManager.NameNotFoundException e1) {
    			e1.printStackTrace();
    		}
        	
        	// The values are turned into strings here on the main thread and captured by the
        	// upload task, so it sends this snapshot instead of querying the databases on its own
        	// thread.
        	String populationStr = Integer.toString(population);
        	String residentCountStr = Integer.toString(residentCount);
        	String officeRankStr = Integer.toString(officeRank);
        	String itemCountStr = Integer.toString(itemCount);
        	String mapSizeStr = Integer.toString(mapSize);
        	String underControllCountryStr = Integer.toString(underControllCountry);
        	String satisfactionTotalStr = Integer.toString(satisfactionTotal);
        	String appVersionStr = Integer.toString(appVersion);
        	String mapStr = map;
        	String countryKindsStr = countryKinds;
        	AsyncTask<Void, Void, Void> statusUpdateAsyncTask = new AsyncTask<Void, Void, Void>(){
        		
                @Override
                protected void onPreExecute() {
                }
                
                @Override
                protected Void doInBackground(Void... params) {
                	try{
                		// The base URL ends with "?" so the encoded parameter list can be appended
                		// directly.
                		String urlld = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiBakumatsuWeb/gameStatusUpdate.htm?";
                		List<NameValuePair> list= new ArrayList<NameValuePair>();
                		SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                		// Besides the snapshot, the task itself reads myoji, the uuid and the
                		// point total at send time; os is fixed at "1".
                		list.add(new BasicNameValuePair("myojiKanji", pref.getString("myoji", "")));
                    	list.add(new BasicNameValuePair("population", populationStr));
                    	list.add(new BasicNameValuePair("myojiKinds", residentCountStr));
                    	list.add(new BasicNameValuePair("officialRank", officeRankStr));
                    	list.add(new BasicNameValuePair("itemCounts", itemCountStr));
                    	list.add(new BasicNameValuePair("points", Integer.toString(IneCrypt.getInePoints(TopActivity.this))));
                    	list.add(new BasicNameValuePair("mapSize", mapSizeStr));
                    	list.add(new BasicNameValuePair("map", mapStr));
                    	list.add(new BasicNameValuePair("satisfaction", satisfactionTotalStr));
                    	list.add(new BasicNameValuePair("countries", underControllCountryStr));
                    	list.add(new BasicNameValuePair("aroundCountry", countryKindsStr));
                    	list.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));
                    	list.add(new BasicNameValuePair("appVersion", appVersionStr));
                    	list.add(new BasicNameValuePair("os", "1"));
            			// URLEncodedUtils encodes commas as %2C; they are turned back into literal
            			// commas, so map=0%2C12 is sent as map=0,12 and the comma lists arrive as
            			// written, while all other characters stay encoded.
            			String str = URLEncodedUtils.format(list, "UTF-8");
            			str = str.replace("%2C", ",");
            			urlld = urlld + str;
            			
                		CloseableHttpClient httpClient = HttpClients.createDefault();
            	    	HttpGet requestGet = new HttpGet(urlld);

            	    	// Requests to the game server carry the ClientName header with the value
            	    	// myojiAndroid, the same as the backup post.
            	    	requestGet.setHeader("ClientName", "myojiAndroid");

            	    	// レスポンスを受け取る
            	    	HttpResponse httpResponse = httpClient.execute(requestGet);

            	    	// 処理結果判断
            	        if( httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK ) {
            	            throw new Exception("");
            	        }
            	        
            	        
            			String data = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
                	}catch(Exception e){
                		
                	}

                    return null;
                }

                @Override
                protected void onPostExecute(Void hoge){
                }
        	};
        	// The status upload and backup are started back to back on the thread pool, so they
        	// run in parallel and neither waits for the other.
        	statusUpdateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	
        	backup();
        }
	        
        // Records this launch's start time in milliseconds and commits it; backup, already
        // started, reads bootTime in the background and may or may not see this new value
        // depending on timing.
        this.editor.putLong("bootTime", System.currentTimeMillis());
        this.editor.commit();
        
        
        try {
            int appVersin = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_ACTIVITIES).versionCode;    
            // The version code stored in preferences is compared with the installed one; a
            // mismatch leads to the bonus check and stores the new code, while a match leads to
            // the version-up notice request.
            if(pref.getInt("versionCode", 0) != appVersin){
                // The bonus applies only when the stored code is 66 or lower and the user has a
                // myoji, so a user with an empty myoji gets nothing even though an unset code
                // reads as 0; e.g. 1200 points become 4200, a dialog that an outside tap cannot
                // close is shown, and a type "3" entry is added to the point history.
                if(pref.getInt("versionCode", 0) <= 66 && pref.getString("myoji", "").length() != 0){
                    int points = IneCrypt.getInePoints(this);// SharePreferencesを取得
                    points = points + 3000;
                    IneCrypt.setInePoints(this, points);
                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
                    .setTitle("アップデート特典")
                    .setMessage("バージョンアップありがとうございます。" + 3000 + "稲をプレゼントいたしました！")
                    .setNegativeButton("OK", null)
                    .show()
                    .setCanceledOnTouchOutside(false);
                    //稲の使用履歴を記録
                    myojiBakumatsuUserData.insertIneUseHistory("3", "アップデート特典", "", "ine0.png", 3000, points);
                }

                // The current code is saved whether or not the bonus was given, so the bonus
                // branch runs at most once per code change and later launches of the same version
                // reach the notice branch.
                editor.putInt("versionCode", appVersin);
                editor.commit();
            }else{
                /*
	    	     * アップデートチェック
	    	     * バージョンアップ情報を取得
	    	     */
		        String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiBakumatsuWeb/versionUpMessageJSON.htm?";
		        // nameに対してvalueの値をパラメータとして付与。
	        	List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("os", "android"));
	            params.add(new BasicNameValuePair("appVersion", Integer.toString(appVersin)));
		        NetworkUtil networkUtil = new NetworkUtil();
		        networkUtil.doGetHttp(url, params);
		        String data = "";
		        data = networkUtil.getData();
		        // No data, an empty body or the text "fail" means there is no notice to show.
		        if (data == null || data.length() == 0 || data.equals("fail")) {
		        }else{
	                JSONObject jsonObject = new JSONObject(data);
	                
	                // JSONObject.get throws when "message" is missing, and getString throws when
	                // "imageUrl" is missing; either lands in the outer catch, which prints the
	                // stack trace and skips the notice.
	                if(jsonObject.get("message") != null){
		                String message = jsonObject.getString("message");
		                
		                String imageUrl = jsonObject.getString("imageUrl");
		
		                //メッセージがある場合は、メッセージ出力
		                if(message.length() != 0){
		                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
		                    .setMessage(message)
		                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int i) {
	                                Uri uri = null;
	                                uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");
	                
	                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                                startActivity(intent);
	                            }
	                        })
		                    .show().setCanceledOnTouchOutside(false);
		                }else if(imageUrl.length() != 0){
		                    
		                    // The overlay is inflated without a parent and added to the top frame
		                    // layout, so it is drawn over the whole screen until it is removed.
		                    FrameLayout frameLayout = ((FrameLayout) findViewById(R.id.topFrameLayout));
		                    //自身のコンテキストからレイアウトインフレータを取得する
		                    LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                    //レイアウトからビューをインフレートする。
		                    FrameLayout nestedLayoutFrom= (FrameLayout)inflator.inflate( R.layout.version_up_popup, null );
		                    //Viewを子要素として追加する。
		                    frameLayout.addView(nestedLayoutFrom);
		                    
		                    ImageButton popupImageButton = (ImageButton) nestedLayoutFrom.findViewById(R.id.popupImageButton);
		                    // The image is fetched on the thread pool; the button stays as the
		                    // layout defines it until the download finishes.
		                    getImageAsync(imageUrl,popupImageButton);
		                    
		                    // The overlay fades in from fully transparent to opaque over 300 ms.
		                    AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
		                    
		                    animation.setDuration(300);
		                    nestedLayoutFrom.startAnimation(animation);
		                    frameLayout.invalidate();
		
		                    popupImageButton.setOnClickListener(new OnClickListener() {
	
	                            @Override
	                            public void onClick(View v) {
	                                // A tap opens the store listing and removes the overlay; the
	                                // imageUrl check always holds here because this branch runs
	                                // only for a non-empty imageUrl.
	                                if (imageUrl != null && imageUrl.length() != 0) {
	                                    Uri uri = null;
	                                    uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");
	                    
	                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                                    startActivity(intent);
	                                    frameLayout.removeView(nestedLayoutFrom);
	                                }
	                            }
	                        });
		                }
	                }
		        }
            }
        }catch(Exception e){
            // Any failure in the version check, from the package lookup to the JSON parse, is only
            // printed and the screen stays usable.
            e.printStackTrace();
        }

	}
	
	/*
    * onResume
    */
   protected void onResume() {
       super.onResume();
       
       // The title track is started each time the screen comes back to the foreground, including
       // right after onCreate.
       BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);
   }
   
   /*
    * onPause
    */
   protected void onPause() {
       super.onPause();
       // Pausing only requests a stop; the music keeps playing until onStop decides.
       BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
   }

	/**
	 * Dialog listener that opens the store listing only for the positive button; other buttons
	 * just let the dialog close.
	 */
	public class EvalListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which){
			if(which == DialogInterface.BUTTON_POSITIVE){
	    		Uri uri = null;
	            uri = Uri.parse("market://details?id=net.obdefen.myojiBakumatsu");

	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            startActivity(intent);
			}
		}
	}
	
    public void onStart() {
    	super.onStart();

    }
    
	/*
	 * onStop
	 */
    public void onStop() {
        super.onStop();
        // Stops the music with playSound(-1), the same call the toggle uses to turn it off, but
        // only if the mode is still STOP_REQUESTED as onPause left it; if the mode changed in
        // between, the music keeps playing.
        if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED)BgmManager.newIntance(this).playSound(-1);
    }

    /*
	 * onDestroy
	 */
    public void onDestroy() {
        super.onDestroy();

    }
    
    /*
     * ポップアップ情報を取得し、新しいポップアップがあれば表示する
     */
    void getPopup(){
    	// Fetches the popup page on the thread pool and decides on the main thread whether to show
    	// it; the overlay is shown only once per distinct popupId value.
    	new AsyncTask<Void, Void, Void>(){
    		// Stays null when the request or the read fails, and in that case no popup is shown.
    		String result;
            @Override
            protected Void doInBackground(Void... params) {

            	try{
	            	String url = "https://www.studio.example/popup/myojiBakumatsuAndroid.html";
	                HttpGet httpGet = new HttpGet(url);
	                CloseableHttpClient httpClient = HttpClients.createDefault();
	                HttpResponse httpResponse = httpClient.execute(httpGet);
	
	                // ステータスが200以外はエラー
	                if( httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK ) {
	                    // Any status other than 200 is treated as a failure, leaving result null.
	                    throw new Exception("");
	                }
	                result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
	                
	        		
            	}catch(Exception e){
            		
            	}
                return null;
            }
            
            @Override
            protected void onPreExecute() {
            }
            
            @Override
            protected void onPostExecute(Void hoge){
            	// needToShowPopup becomes true only if the page has a popupId div whose text
            	// differs from the stored lastPopupId, which includes the first popup ever seen.
            	boolean needToShowPopup = false;
            	SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            	try{
	            	Document document = Jsoup.parse(result);
	            	//結果取得
	            	Elements select =  document.select("div");
	            	if(select.size() != 0){
	            		for(Element ele : select){
	            			//取得したURL
	            			if(ele.id().equals("popupId")){
	            				popupId = ele.text();
	            				// The new id is committed before the overlay is built, so each
	            				// popup is offered once per id even if building the overlay then
	            				// fails.
	            				if(!pref.getString("lastPopupId", "").equals(popupId)){
	            					needToShowPopup = true;
	            	            	SharedPreferences.Editor editor = pref.edit();
	            	                editor.putString("lastPopupId", popupId);
	            	                editor.commit(); 	
	            				}
	            			}
	            			if(ele.id().equals("popupImageUrl")){
	            				popupImageUrl = ele.text();
	            			}
	            			if(ele.id().equals("popupLinkUrl")){
	            				popupLinkUrl = ele.text();
	            			}
	            		}
	            	}
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            	
            	// The overlay is built like the version-up one: inflated, added to the top frame
            	// layout and faded in over 300 ms while its image downloads.
            	if(needToShowPopup){
	            	try{
		                FrameLayout frameLayout = ((FrameLayout) findViewById(R.id.topFrameLayout));
	                    //自身のコンテキストからレイアウトインフレータを取得する
	                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    //レイアウトからビューをインフレートする。
	                    FrameLayout nestedLayoutFrom= (FrameLayout)inflater.inflate( R.layout.popup, null );
	                    //Viewを子要素として追加する。
	                    frameLayout.addView(nestedLayoutFrom);
	                    
	                    ImageButton popupImageButton = (ImageButton) nestedLayoutFrom.findViewById(R.id.popupImageButton);
	                    getImageAsync(popupImageUrl,popupImageButton);
	                    
	                    AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
	                    
	                    animation.setDuration(300);
	                    nestedLayoutFrom.startAnimation(animation);
	                    frameLayout.invalidate();
	                    
	                    ImageButton popupCloseImageButton = (ImageButton) nestedLayoutFrom.findViewById(R.id.popupCloseImageButton);
	                    popupCloseImageButton.setOnClickListener(new OnClickListener() {
	
	                        @Override
	                        public void onClick(View v) {
	                            // The close button removes the whole overlay from the frame
	                            // layout.
	                            frameLayout.removeView(nestedLayoutFrom);
	                        }
	                    });
	
	                    popupImageButton.setOnClickListener(new OnClickListener() {
	
	                        @Override
	                        public void onClick(View v) {
	                            // A tap on the image opens popupLinkUrl when it is set; the
	                            // overlay stays in place until it is closed.
	                            if (popupLinkUrl != null && popupLinkUrl.length() != 0) {
	                                Uri uri = null;
	                                uri = Uri.parse(popupLinkUrl);
	                
	                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                                startActivity(intent);
	                            }
	                        }
	                    });
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
            	}
        	}
    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Downloads and decodes the image at imageUrl on the thread pool and puts it on the given
     * button; the URL comes from the method parameter, and no execute arguments are passed.
     */
    public void getImageAsync(String imageUrl,ImageButton imageButton){
    	new AsyncTask<String, Integer, Bitmap>(){
            String result;
            @Override
            protected Bitmap doInBackground(String... urls) {
                // A failed download or decode leaves the bitmap null.
                Bitmap loading = null;
                try{
                    URL serverurl = new URL(imageUrl);
                    loading = BitmapFactory.decodeStream(serverurl.openStream());
                }catch(Exception e){
                    
                }
                return loading;
            }
            
            @Override
            protected void onPreExecute() {
            }
            
            @Override
            protected void onPostExecute(Bitmap bitmapImage){
                try{
                    // A null bitmap clears the button's image, and the button is made visible
                    // either way.
                    imageButton.setImageBitmap(bitmapImage);
                    imageButton.setVisibility(ImageButton.VISIBLE);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /*
     * 設定値とユーザーDB(パスワード付きZIP)をサーバーへバックアップする
     */
    void backup(){
    	// Gathers every known preference plus the user database and posts them to the server as
    	// one multipart request, only for users with a nonzero server id.
    	new AsyncTask<Void, Void, Void>(){
	    	String result = "";
	    	String responseMesg;
	    	String errorMseg;
	
	        @Override
	        protected void onPreExecute() {
	        }
	        
	        @Override
	        protected Void doInBackground(Void... params) {
	        	try{
	        		// A user with no server id (0, including when the id lookup fails) is not
	        		// backed up at all.
	        		int userId = getApplicationUserId();
	        		if( userId == 0 ){
	        			return null;
	        		}
	        		
	        		// Each field starts at a default ("" for text, "0" for numbers, "5" for
	        		// mapSize) and is replaced only when the stored value is non-empty or nonzero,
	        		// so a value of 0 and a missing value are sent the same way.
	        		SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	        		String uuid = "";
	        		String nickname = "";
	        		String sex = "";
	        		String spouseKind = "";
	        		String spouseName = "";
	        		String myoji = "";
	        		String inePoints = "0";
	        		String officeRank = "0";
	        		String ineFace = "";
	        		String ineFace2 = "";
	        		String mapSize = "5";
	        		String satisfactionLevel = "0";
	        		String evalDialogTime = "0";
	        		String bootTime = "0";
	        		String lastBootTime = "0";
	        		String lastCommingUpTime = "0";
	        		String lastCommingUpTime2 = "0";
	        		String battleTime = "0";
	        		String visitTime = "0";
	        		String imperialTime = "0";
	        		String godTime = "0";
	        		String comeOverTime = "0";
	        		String shipTime = "0";
	        		String westSeaTime = "0";
	        		String noTime = "0";
	        		String kabukiTime = "0";
	        		String fireworksTime = "0";
	        		String sumoTime = "0";
	        		String festivalTime = "0";
	        		String movementTime = "0";
	        		String historicalTime = "0";
	        		String domainMessengerTime = "0";
	        		String startTime = "0";
	        		String comeFamousId = "0";
	
	        		//ユーザー情報取得
	    			if(pref.getString("uuid", "").length() != 0){
	    				uuid = pref.getString("uuid", "");
	    			}
	    			if(pref.getString("nickname", "").length() != 0){
	    				nickname = pref.getString("nickname", "");
	    			}
	    			if(pref.getString("sex", "").length() != 0){
	    				sex = pref.getString("sex", "");
	    			}
	    			if(pref.getString("spouseKind", "").length() != 0){
	    				spouseKind = pref.getString("spouseKind", "");
	    			}
	    			if(pref.getString("spouseName", "").length() != 0){
	    				spouseName = pref.getString("spouseName", "");
	    			}
	    			if(pref.getString("myoji", "").length() != 0){
	    				myoji = pref.getString("myoji", "");
	    			}
	    			
	    			//設定情報
	    			if(IneCrypt.getInePoints(TopActivity.this) != 0){
	    				inePoints = Integer.toString(IneCrypt.getInePoints(TopActivity.this));
	    			}
	    			if(pref.getInt("officeRank", 0) != 0){
	    				officeRank = Integer.toString(pref.getInt("officeRank", 0));
	    			}
	    			if(pref.getString("ineFace", "").length() != 0){
	    				ineFace = pref.getString("ineFace", "");
	    			}
	    			if(pref.getString("ineFace2", "").length() != 0){
	    				ineFace2 = pref.getString("ineFace2", "");
	    			}
	    			if(pref.getInt("mapSize", 0) != 0){
	    				mapSize = Integer.toString(pref.getInt("mapSize", 0));
	    			}
	    			if(pref.getInt("satisfactionLevel", 0) != 0){
	    				satisfactionLevel = Integer.toString(pref.getInt("satisfactionLevel", 0));
	    			}
	    			if(pref.getLong("evalDialogTime", 0l) != 0l){
	    				evalDialogTime = Long.toString(pref.getLong("evalDialogTime", 0l));
	    			}
	    			if(pref.getLong("bootTime", 0l) != 0l){
	    				bootTime = Long.toString(pref.getLong("bootTime", 0l));
	    			}
	    			if(pref.getLong("lastBootTime", 0l) != 0l){
	    				lastBootTime = Long.toString(pref.getLong("lastBootTime", 0l));
	    			}
	    			if(pref.getLong("lastCommingUpTime", 0l) != 0l){
	    				lastCommingUpTime = Long.toString(pref.getLong("lastCommingUpTime", 0l));
	    			}
	    			if(pref.getLong("lastCommingUpTime2", 0l) != 0l){
	    				lastCommingUpTime2 = Long.toString(pref.getLong("lastCommingUpTime2", 0l));
	    			}
	    			if(pref.getLong("battleTime", 0l) != 0l){
	    				battleTime = Long.toString(pref.getLong("battleTime", 0l));
	    			}
	    			if(pref.getLong("visitTime", 0l) != 0l){
	    				visitTime = Long.toString(pref.getLong("visitTime", 0l));
	    			}
	    			if(pref.getLong("imperialTime", 0l) != 0l){
	    				imperialTime = Long.toString(pref.getLong("imperialTime", 0l));
	    			}
	    			if(pref.getLong("godTime", 0l) != 0l){
	    				godTime = Long.toString(pref.getLong("godTime", 0l));
	    			}
	    			if(pref.getLong("comeOverTime", 0l) != 0l){
	    				comeOverTime = Long.toString(pref.getLong("comeOverTime", 0l));
	    			}
	    			if(pref.getLong("shipTime", 0l) != 0l){
	    				shipTime = Long.toString(pref.getLong("shipTime", 0l));
	    			}
	    			if(pref.getLong("westSeaTime", 0l) != 0l){
	    				westSeaTime = Long.toString(pref.getLong("westSeaTime", 0l));
	    			}
	    			if(pref.getLong("noTime", 0l) != 0l){
	    				noTime = Long.toString(pref.getLong("noTime", 0l));
	    			}
	    			if(pref.getLong("kabukiTime", 0l) != 0l){
	    				kabukiTime = Long.toString(pref.getLong("kabukiTime", 0l));
	    			}
	    			if(pref.getLong("fireworksTime", 0l) != 0l){
	    				fireworksTime = Long.toString(pref.getLong("fireworksTime", 0l));
	    			}
	    			if(pref.getLong("sumoTime", 0l) != 0l){
	    				sumoTime = Long.toString(pref.getLong("sumoTime", 0l));
	    			}
	    			if(pref.getLong("festivalTime", 0l) != 0l){
	    				festivalTime = Long.toString(pref.getLong("festivalTime", 0l));
	    			}
	    			if(pref.getLong("movementTime", 0l) != 0l){
	    				movementTime = Long.toString(pref.getLong("movementTime", 0l));
	    			}
	    			if(pref.getLong("historicalTime", 0l) != 0l){
	    				historicalTime = Long.toString(pref.getLong("historicalTime", 0l));
	    			}
	    			if(pref.getLong("domainMessengerTime", 0l) != 0l){
	    				domainMessengerTime = Long.toString(pref.getLong("domainMessengerTime", 0l));
	    			}
	        		if(pref.getLong("startTime", 0l) != 0l){
	        			startTime = Long.toString(pref.getLong("startTime", 0l));
	    			}
	        		if(pref.getInt("comeFamousId", 0) != 0){
	        			// comeFamousId is stored as an int; widening it to long does not change
	        			// its decimal text.
	        			comeFamousId = Long.toString(pref.getInt("comeFamousId", 0));
	    			}
	        		
	                String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiBakumatsuWeb/backup.htm";
	                CloseableHttpClient httpClient = HttpClients.createDefault();
	                HttpPost httpPost = new HttpPost(url);
	                httpPost.setHeader("ClientName", "myojiAndroid");
	
	                // Every text part is sent as text/plain in UTF-8, so Japanese names such as
	                // myoji survive the upload.
	                ContentType contentType = ContentType.create("text/plain",Consts.UTF_8);
	                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
	                // BROWSER_COMPATIBLE mode writes the parts the way a browser form post would.
	                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	                multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
	                multipartEntityBuilder.addTextBody("uuid", uuid, contentType);
	                multipartEntityBuilder.addTextBody("nickname", nickname, contentType);
	                multipartEntityBuilder.addTextBody("sex", sex, contentType);
	                multipartEntityBuilder.addTextBody("spouseKind", spouseKind, contentType);
	                multipartEntityBuilder.addTextBody("spouseName", spouseName, contentType);
	                multipartEntityBuilder.addTextBody("myoji", myoji, contentType);
	                multipartEntityBuilder.addTextBody("inePoints", inePoints, contentType);
	                multipartEntityBuilder.addTextBody("officeRank", officeRank, contentType);
	                multipartEntityBuilder.addTextBody("ineFace", ineFace, contentType);
	                multipartEntityBuilder.addTextBody("ineFace2", ineFace2, contentType);
	                multipartEntityBuilder.addTextBody("mapSize", mapSize, contentType);
	                multipartEntityBuilder.addTextBody("satisfactionLevel", satisfactionLevel, contentType);
	                multipartEntityBuilder.addTextBody("evalDialogTime", evalDialogTime, contentType);
	                multipartEntityBuilder.addTextBody("bootTime", bootTime, contentType);
	                multipartEntityBuilder.addTextBody("lastBootTime", lastBootTime, contentType);
	                multipartEntityBuilder.addTextBody("lastCommingUpTime", lastCommingUpTime, contentType);
	                multipartEntityBuilder.addTextBody("lastCommingUpTime2", lastCommingUpTime2, contentType);
	                multipartEntityBuilder.addTextBody("battleTime", battleTime, contentType);
	                multipartEntityBuilder.addTextBody("visitTime", visitTime, contentType);
	                multipartEntityBuilder.addTextBody("imperialTime", imperialTime, contentType);
	                multipartEntityBuilder.addTextBody("godTime", godTime, contentType);
	                multipartEntityBuilder.addTextBody("comeOverTime", comeOverTime, contentType);
	                multipartEntityBuilder.addTextBody("shipTime", shipTime, contentType);
	                multipartEntityBuilder.addTextBody("westSeaTime", westSeaTime, contentType);
	                multipartEntityBuilder.addTextBody("noTime", noTime, contentType);
	                multipartEntityBuilder.addTextBody("kabukiTime", kabukiTime, contentType);
	                multipartEntityBuilder.addTextBody("fireworksTime", fireworksTime, contentType);
	                multipartEntityBuilder.addTextBody("sumoTime", sumoTime, contentType);
	                multipartEntityBuilder.addTextBody("festivalTime", festivalTime, contentType);
	                multipartEntityBuilder.addTextBody("movementTime", movementTime, contentType);
	                multipartEntityBuilder.addTextBody("historicalTime", historicalTime, contentType);
	                multipartEntityBuilder.addTextBody("domainMessengerTime", domainMessengerTime, contentType);
	                multipartEntityBuilder.addTextBody("startTime", startTime, contentType);
	                multipartEntityBuilder.addTextBody("comeFamousId", comeFamousId, contentType);
	                //DBをバイト配列で読み込む
	                String dbPath=myojiBakumatsuUserDataDb.getPath();
	                FileInputStream inputStream= new FileInputStream(new File(dbPath));
	        		// substring(0, 8) throws when the stored uuid is shorter than 8 characters;
	        		// the outer catch then ends the backup without sending anything.
	        		String clientSalt = pref.getString("uuid", "").substring(0,8);
	        		
	        		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        		ZipOutputStream out = new ZipOutputStream(outputStream,"UTF-8");
	        		byte[] bytes;
	        		try {
	        			// The zip password is the first 8 characters of the uuid followed by the
	        			// server user id; e.g. uuid "abcd1234-..." with id 42 gives "abcd123442".
	        			String tmp = clientSalt + Integer.toString(userId);
	        			
	        			out.setPassword(tmp.getBytes("UTF-8"));
	        			// The archive holds a single entry named myojiBakumatsuUser.db containing
	        			// the whole database file.
	        			ZipEntry entry = new ZipEntry("myojiBakumatsuUser.db");
	        			out.putNextEntry(entry);
	        			out.write(getBytes(inputStream));
	        			// finish writes the zip's trailing records, so the bytes taken next form a
	        			// complete archive even before close is called.
	        			out.finish();
	        			bytes = outputStream.toByteArray();
	        		}catch (UnsupportedEncodingException e) {
	        			e.printStackTrace();
	        			throw new RuntimeException(e);
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        			throw new RuntimeException(e);
	        		} finally {
	        			try {
	        				// close runs on every path, and a failure while closing is ignored.
	        				out.close();
	        			} catch (IOException e2) {
	        			}
	        		}
	                
	                ContentType zipType = ContentType.create("application/zip");
	                // The zip is attached as the userDb part with file name archive.zip and type
	                // application/zip.
	                multipartEntityBuilder.addBinaryBody("userDb", bytes, zipType, "archive.zip");
	
	                httpPost.setEntity(multipartEntityBuilder.build());
	                HttpResponse httpResponse = httpClient.execute(httpPost);
	
	                int code = httpResponse.getStatusLine().getStatusCode();
	                // A non-200 status is recorded as an error message; on 200 the body is kept as
	                // text. Neither value is shown, since onPostExecute is empty.
	                if(code != HttpStatus.SC_OK) {
	                    errorMseg = "ERROR:HttpStatus:" + code;
	                } else {
	                    ByteArrayOutputStream out2 = new ByteArrayOutputStream();
	                    httpResponse.getEntity().writeTo(out2);
	                    result = out2.toString();
	                    responseMesg = result;
	                }
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	
	            return null;
	        }
	
	        @Override
	        protected void onPostExecute(Void hoge){
	        }
    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /*
     * サーバーからユーザーIDを取得する(取得できない場合は0)
     */
    int getApplicationUserId(){
        // Looks up the server user id for the stored uuid with a blocking request, so it must be
        // called off the main thread, as backup does; it returns 0 on any failure.
        int userId = 0;

        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    	String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiBakumatsuWeb/userMyPageJSON.htm?";
        // nameに対してvalueの値をパラメータとして付与。
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	try{
            params.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));
	        NetworkUtil networkUtil = new NetworkUtil();
	        networkUtil.doGetHttp(url, params);
	        String data = networkUtil.getData();
	        // No data, an empty body or the text "fail" leaves the id at 0.
	        if (data == null || data.length() == 0 || data.equals("fail")) {
	        }else{
		        JSONObject jsonObject = new JSONObject(data);
		
		        // JSONObject.get throws when USERID is missing, and getInt throws when it is not
		        // numeric; both land in the catch and the method returns 0.
		        if (jsonObject.get("USERID") != null) {
		            userId = jsonObject.getInt("USERID");
		        }
	        }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return userId;
    }
    
    /**
     * Reads the stream to its end, one byte at a time, through a buffered writer into memory and
     * returns all the bytes; on an IOException it returns what was read up to that point, and the
     * input stream is left open.
     */
    private static byte[] getBytes(final InputStream is)
	{
	    //バイト配列出力ストリーム
	    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

	    //バイト配列出力ストリームをラップするバッファー付き出力ストリーム
	    final OutputStream outputStreamWrap = new BufferedOutputStream(byteArrayOutputStream);

	    // read returns -1 only at end of stream, so the loop copies each byte until then.
	    try
	    {
	        //逐次読み込んでバッファー付き出力ストリームに書き込む
	        for (int c = is.read(); c != -1; c = is.read())
	        {
	            //1バイトずつ書き込む
	            outputStreamWrap.write(c);
	        }

	        //バッファー付き出力ストリームをフラッシュしてバイトを書き出します
	        outputStreamWrap.flush();

	        //バッファー付き出力ストリームをクローズします
	        outputStreamWrap.close();
	    }
	    catch (final IOException e)
	    {
	        // A read or write error is only printed; the bytes gathered so far are still returned.
	        e.printStackTrace();
	    }
	    finally
	    {
	        // Closing again in finally covers the error path; on the normal path the stream was
	        // already closed inside the try.
	        try
	        {
	            //バッファー付き出力ストリームをクローズします
	            outputStreamWrap.close();
	        }
	        catch (final IOException e)
	        {
	            e.printStackTrace();
	        }
	    }

	    //バイト配列出力ストリームからバイト配列を取り出して返します
	    return byteArrayOutputStream.toByteArray();
	}
    
}
