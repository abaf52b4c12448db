/*
 * Shows the game's settings menu and carries out each of its actions: opening the my-page screen,
 * uploading a backup, restoring from a transfer password, showing the transfer how-to page, and
 * opening the inquiry page in a browser. onCreate opens the user database and calls change, which
 * fills the list and installs a click handler whose switch on row position picks the action, so
 * the order in which rows are added must match the case numbers. A backup runs in backupListener's
 * AsyncTask: it fetches the server user id, then packs preference values and a password-protected
 * zip of the database file into a multipart POST, and shows the response body as the transfer
 * password. restore runs the reverse: it fetches JSON by password, downloads and extracts the
 * zipped database over the local file, writes the JSON back into preferences and ends the process.
 * Both tasks use the database handle opened in onCreate, and restore shares progressDialog between
 * its pre and post steps.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.ClipboardManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

import org.json.JSONObject;

/**
 * メニューActivityです
 */
public class PreferenceActivity extends TemplateActivity {
	/**
	 * ListViewです。設定項目を表示します。
	 */
	ListView listView;

    static private final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * 設定のメールアドレスです。
	 */
	String prefsEmail = "";
	String email;
	String hashedPassword;
	String str;
	
	/**
	 * 以前に登録したregIdです
	 */
	String oldregId = "";

	/**
	 * データベースクラスです
	 */
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	
	/**
	 * アプリ名を格納します。
	 */
	String appName = "myojiBakumatsu";
	
	/** 
	 * プログレスダイアログです
	 */
    private ProgressDialog progressDialog;
	/**
	 * Readable handle opened in onCreate; the background tasks use only its getPath, to find the
	 * database file that is zipped for backup or replaced on restore.
	 */
	SQLiteDatabase myojiBakumatsuUserDataDb;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		try {
	         // On API 11 and later the UI thread's StrictMode policy is replaced with one that
	         // permits every operation, so disk or network calls on this thread are not reported;
	         // any failure here is ignored and creation continues.
	         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	             StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	             StrictMode.setThreadPolicy(policy);
	         }
        } catch (Exception e) {

        }

		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference);

		// The handle must be set before either background task runs, since both read the database
		// path from it.
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		change();
		
		Button closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(closeListener);
	}
    
    View.OnClickListener closeListener = new View.OnClickListener(){

		@Override
		public void onClick(View target) {
			// Closes only this screen, returning to whatever activity opened it.
			PreferenceActivity.this.finish();
		}
    	
    };
    
    @Override
	protected void onResume() {
		super.onResume();
		// Starts this screen's background track each time it becomes visible, including on return
		// from the screens it opens.
		BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only marks a stop as requested; the music keeps playing until onStop checks the mark.
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);//音楽停止リクエストを受領
	}

	//非表示になった場合も音楽を止める
	public void onStop(){
		super.onStop();
		
		// The track is stopped only if the mode is still STOP_REQUESTED, so if anything has
		// changed the mode between this pause and stop, the music is left running.
		if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED){
			BgmManager.newIntance(this).playSound(-1); //音楽停止
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Map keys read from each row map; FROM[i] is shown in the view with id TO[i], so the two
	 * arrays must keep the same length and order.
	 */
	private static final String[] FROM = {
        "title", "caption"
	};
	
	private static final int[] TO = {
        R.id.preferenceTitle, R.id.preferenceCaption
	};
   
	/**
	 * 画面の中身を読み込みます
	 */
	private void change(){

    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    	prefs.getString("oldregId", "");

    	listView = (ListView) findViewById(R.id.preferenceListView);

    	// Each map is one row, and its index in this list is the position the click switch below
    	// receives, from 0 for my page through 4 for inquiry.
    	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        
    	//■マイページ
        Map<String, String> item0 = new HashMap<String, String>();

        item0.put("title", "マイページ");
        item0.put("caption", "ニックネームの変更等を行います");
        data.add(item0);
        
    	//■アカウントのバックアップ
        Map<String, String> item1 = new HashMap<String, String>();

        item1.put("title", "データをバックアップ");
        item1.put("caption", "他端末へデータを引き継ぎします");
        data.add(item1);

    	//■アカウントの引き継ぎ
        Map<String, String> item2 = new HashMap<String, String>();

        item2.put("title", "データを引き継ぐ");
        item2.put("caption", "他端末でバックアップしたデータを引き継ぎます");
        data.add(item2);
        
    	//■データの引き継ぎ方法
        Map<String, String> item3 = new HashMap<String, String>();

        item3.put("title", "データ引き継ぎ方法");
        item3.put("caption", "データ引き継ぎの方法はこちらをご覧ください");
        data.add(item3);


        //■お問い合わせ
        Map<String, String> item5 = new HashMap<String, String>();

        item5.put("title", "お問い合わせ");
        item5.put("caption", "お問い合わせページに移動します");
        data.add(item5);

		//アダプタを生成する
		SimpleAdapter adapter = new SimpleAdapter(
				getApplicationContext(),
				data,
				R.layout.preference_list,
				FROM,
				TO
			);
		
		listView.setAdapter(adapter);
		
	   	//項目をクリックした場合の処理
	   	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   		@Override
	   		public void onItemClick(
	   			AdapterView<?> parent,
	   			View view,
	   			int position,
	   			long id) {
	
	   			// Preferences are read again on every click, so a uuid saved after this screen
	   			// opened is seen.
	   			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

	   			// Positions follow the add order in change: 0 my page, 1 backup, 2 restore, 3
	   			// how-to, 4 inquiry; any other position falls to default and does nothing.
	   			switch(position){
	   			case 0://マイページ
	   				// An empty uuid preference is taken to mean that no village exists yet, so the
	   				// my-page screen is not opened and a notice is shown instead.
	   				if(prefs.getString(getText(R.string.uuid).toString(), "").length() != 0)
	   				{
	   					Intent intent = new Intent(PreferenceActivity.this, UserMyPageActivity.class);
	   					startActivity(intent);
	   				}
	   				else
	   				{
	   		    		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
	   					
	   					// setCanceledOnTouchOutside is applied to the dialog returned by show, so
	   					// a tap outside does not close it; every alert in this class uses the same
	   					// pattern.
	   					new AlertDialog.Builder(contextThemeWrapper)
	   					.setTitle("お知らせ")
	   					.setMessage("まだ村が作られていません。村を作ると、マイページで情報の変更ができます。")
	   					.setNegativeButton("OK", null)
	   					.show().setCanceledOnTouchOutside(false);
	   				}
	   				break;
	   			case 1://□アカウントのバックアップ
	   				// Backup also needs the uuid, because the upload sends it and the zip password
	   				// is built from its first eight characters.
	   				if(prefs.getString(getText(R.string.uuid).toString(), "").length() != 0)
	   				{
	       	   			//アカウントをバックアップする場合のダイアログ
	   					
	   		    		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
	   					
	   					// backupListener starts the upload only when the positive button is
	   					// pressed; cancel does nothing.
	   					new AlertDialog.Builder(contextThemeWrapper)
	               		.setTitle("データをバックアップ")
	               		.setMessage("他の端末へゲームを引き継ぐため、データをバックアップします。\nよろしいですか？")
	               		.setNegativeButton("キャンセル", null)
	               		.setPositiveButton("OK", new backupListener())
	               		.show().setCanceledOnTouchOutside(false);
	   				}
	   				else
	   				{
	       	   			//村が作られていない場合のダイアログ
	   		    		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
	   					
	   					new AlertDialog.Builder(contextThemeWrapper)
	               		.setTitle("お知らせ")
	               		.setMessage("まだ村が作られていません")
	               		.setNegativeButton("OK", null)
	               		.show().setCanceledOnTouchOutside(false);
	   				}
	   				break;
	   			case 2://□アカウントの引き継ぎ
	   				// Both branches build the same password dialog and call restore; they differ
	   				// only in the message, which here warns that the village on this device will
	   				// be replaced.
	   				if(prefs.getString(getText(R.string.uuid).toString(), "").length() != 0)
	   				{
	       	   			//村がある端末でデータを引き継ぐ場合のダイアログ
	   		    		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
	   					// A plain Dialog is built from the restore_dialog layout, which supplies
	   					// the message text, the password field and both buttons looked up below.
	   					Dialog restoreDialog = new Dialog(contextThemeWrapper); 
	                	restoreDialog.setContentView(R.layout.restore_dialog);        		                		            		        
	                	restoreDialog.setTitle("データを引き継ぐ");
	                	TextView messageTextView = (TextView)restoreDialog.findViewById(R.id.messageTextView);
	                	messageTextView.setText("引き継ぎパスワードを入力してください。この端末でプレイしている村の情報は引き継ぎ元の村に置き換えられ、消えてしまいますのでご注意ください。");
	                	
	                	// The final copy lets the button listeners reach the dialog's views and
	                	// dismiss it.
	                	final Dialog dialog = restoreDialog;
	                	
	                	Button okButton = (Button)restoreDialog.findViewById(R.id.okButton);
	                	okButton.setOnClickListener(new View.OnClickListener(){
	                		public void onClick(View v){
                        		// The password is read when OK is pressed, not when the dialog is
                        		// built, so the text typed at that moment is what reaches restore.
                        		TextView passwordText = (TextView)dialog.findViewById(R.id.passwordText);

                        		String password = passwordText.getText().toString();
                        		
                        		// restore starts its own background task and returns at once.
                        		restore(password);
	                		}
	                	});

	                	Button cancelButton = (Button)restoreDialog.findViewById(R.id.cancelButton);
	                	cancelButton.setOnClickListener(new View.OnClickListener(){
	                		public void onClick(View v){
	                			dialog.dismiss();
	                		}
	                	});
	                	restoreDialog.show();

	   				}
	   				else
	   				{
	       	   			//村がまだない端末でデータを引き継ぐ場合のダイアログ
	   		    		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);

	   					Dialog restoreDialog = new Dialog(contextThemeWrapper); 
	                	restoreDialog.setContentView(R.layout.restore_dialog);        	
		                	
	                	restoreDialog.setTitle("データを引き継ぐ");
	                	TextView messageTextView = (TextView)restoreDialog.findViewById(R.id.messageTextView);
	                	messageTextView.setText("引き継ぎパスワードを入力してください");

	                	final Dialog dialog = restoreDialog;
	                	
	                	Button okButton = (Button)restoreDialog.findViewById(R.id.okButton);
	                	okButton.setOnClickListener(new View.OnClickListener(){
	                		public void onClick(View v){
                        		TextView passwordText = (TextView)dialog.findViewById(R.id.passwordText);

                        		String password = passwordText.getText().toString();
                        		
                        		restore(password);
	                		}
	                	});

	                	Button cancelButton = (Button)restoreDialog.findViewById(R.id.cancelButton);
	                	cancelButton.setOnClickListener(new View.OnClickListener(){
	                		public void onClick(View v){
	                			dialog.dismiss();
	                		}
	                	});
	                	restoreDialog.show();
	   				}

	   				break;
	   			case 3://データ引き継ぎ方法
	   				// The name extra carries the key faq_restore to the how-to screen.
	   				Intent intent = new Intent(PreferenceActivity.this, HowToUseTopActivity.class);
	   				intent.putExtra("name", "faq_restore");
	   				startActivity(intent);
	
	   				break;
	   			case 4: //お問い合わせ
	   			{
	   	    		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
	   				
	   				// Leaving the app for the browser is confirmed first; OkListener acts only on
	   				// the positive button.
	   				new AlertDialog.Builder(contextThemeWrapper)
	   				.setTitle("お問い合わせ")
	   				.setMessage("お問い合わせページに移動します。よろしいですか？(ブラウザが開きます)")
	   				.setPositiveButton("OK", new OkListener())
	   				.setNegativeButton("キャンセル", null)
	   				.show().setCanceledOnTouchOutside(false);
	   				}
	   				break;
	   			default:
	   				break;
	   			}

		   	}
	   	});
	   	
		//バージョン
		String versionName = "";

	   	try{
			// If the lookup fails, the version caption stays empty and the screen still opens.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	   	}catch(Exception e){
	   		e.printStackTrace();
	   	}

        // This row is appended after the click handler is set; at position 5 it would fall to the
        // switch's default case.
        Map<String, String> item99 = new HashMap<String, String>();

        item99.put("title", "バージョン");
        item99.put("caption", versionName);
        data.add(item99);

    }

	/**
	 * ApplicationUser IDを取得します
	 * @return userID ApplicationUserId
	 */
	int getApplicationUserId(){
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		// Builds the my-page JSON endpoint from the https scheme and server host string resources.
		String urlServer = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiBakumatsuWeb/userMyPageJSON.htm?";
   	
    	// 0 doubles as the failure value: it is returned for an empty or fail body, a body without
    	// USERID, or any network or parse exception, and the backup task stops when it sees it.
    	int userId = 0;
    	
    	try
		{
    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(); 
    		// The uuid is read with the key held in the uuid string resource and sent as the only
    		// request parameter.
    		params.add(new BasicNameValuePair("uuid", prefs.getString(getText(R.string.uuid).toString(), "")));
		   
    		NetworkUtil doNetwork = new NetworkUtil();

			// A blocking network call; its only caller here runs it inside doInBackground.
			doNetwork.doGetHttp(urlServer, params);
			
	        String result = doNetwork.getData();

	        if(result == null ||result.length() == 0 || result.equals("fail"))
	        {
	        }
	        else
	        {
	        	JSONObject json = new JSONObject(result);
        		// org.json's get throws for a missing key rather than returning null, so a body
        		// without USERID reaches the catch and the method returns 0.
        		if(json.get("USERID") != null)
        		{
        			userId = json.getInt("USERID");
        		}

	        }
		}
    	catch(Exception e)
		{
	        e.printStackTrace();
		}
    	
    	return userId;
	}
	
	/**
	 * ストリームの内容をバイト配列にして返す
	 * @param in
	 * @return
	 */
	private static byte[] getBytes(InputStream in) {
        // Reads the stream to its end one byte at a time; a read error is printed and the bytes
        // read before it are still returned, so a partial read gives a shorter array rather than
        // an exception. The input stream is not closed here.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        OutputStream out = new BufferedOutputStream(bos);
        try {
            try {
                for (
                    int b = in.read(); b != -1; b = in.read()
                    ) {
                    out.write(b);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                // The flush and close in finally push the buffered tail into bos; toByteArray is
                // called only after them, otherwise up to a buffer's worth of trailing bytes would
                // be missing.
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bos.toByteArray();
    }
	
	/**
	 * お問い合わせOKのListener
	 *
	 */
	 public class OkListener implements DialogInterface.OnClickListener{
	 /**
	  * リスナーのOnClik()メソッド
	  */
	 public void onClick(DialogInterface dialog, int which){
	     // Opens the inquiry page with ACTION_VIEW, which hands the address to a browser; other
	     // button ids are ignored.
	     if(which == DialogInterface.BUTTON_POSITIVE){
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.game-inquiry.example/gameInquiryOther/main.htm?app=myojiBakumatsu&os=Android"));
			startActivity(intent);
	     }
	 }
	 }
	
	/**
	 * バックアップOKのListener
	 *
	 */
	 public class backupListener implements DialogInterface.OnClickListener{
	 /**
	  * リスナーのOnClik()メソッド
	  */
	 public void onClick(DialogInterface dialog, int which){
		 
	     // The upload runs on the thread pool executor so network and file work stay off the UI
	     // thread; result stays empty unless the server answers 200, and onPostExecute decides
	     // success from result alone.
	     if(which == DialogInterface.BUTTON_POSITIVE){
			 new AsyncTask<Void, Void, Void>() {
		 		 String result = "";
		 		 String errorMseg;
		 		 String responseMesg;

				 @Override
				 protected Void doInBackground(Void... params) {
		 		   	
				 	 // A user id of 0 means the lookup failed; returning here leaves result empty,
				 	 // so the failure dialog is shown.
				 	 int userId = getApplicationUserId();
					 
					 if(userId == 0)
			   		 {
				 		 return null;
			   		 }

					 //サーバのバックアップ用ロジックを呼び出す
			   	 	 //必要な情報は先に取得しておく
					 SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

			   		 // Each value starts at the default sent when its preference is missing or
			   		 // zero: empty text for strings, "0" for numbers, and "5" for mapSize.
			   		 String mail = "";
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
			   		 
			   		 // Each check copies a preference only when it is non-empty or non-zero, so a
			   		 // stored 0 is sent the same as an absent key; for example officeRank 3 is
			   		 // sent as "3", while a mapSize of 0 is sent as "5".
			   		 if(prefs.getString("uuid", "").length() != 0)
				   	 {
			   			mail = prefs.getString("uuid", "");
				     }
			   		 if(prefs.getString("nickname", "").length() != 0)
				   	 {
			   			nickname = prefs.getString("nickname", "");
				     }
			   		 if(prefs.getString("sex", "").length() != 0)
				   	 {
			   			sex = prefs.getString("sex", "");
				     }
			   		 if(prefs.getString("spouseKind", "").length() != 0)
				   	 {
			   			spouseKind = prefs.getString("spouseKind", "");
				     }
			   		 if(prefs.getString("spouseName", "").length() != 0)
				   	 {
			   			spouseName = prefs.getString("spouseName", "");
				     }
			   		 if(prefs.getString("myoji", "").length() != 0)
				   	 {
			   			myoji = prefs.getString("myoji", "");
				     }
			   		 // The points are read through IneCrypt rather than from these preferences; 0
			   		 // leaves the default "0".
			   		 if(IneCrypt.getInePoints(PreferenceActivity.this) != 0)
				   	 {
			   			inePoints = Integer.toString(IneCrypt.getInePoints(PreferenceActivity.this));
				     }
			   		 if(prefs.getInt("officeRank", 0) != 0)
				   	 {
			   			officeRank = Integer.toString(prefs.getInt("officeRank", 0));
				     }
			   		 if(prefs.getString("ineFace", "").length() != 0)
				   	 {
			   			ineFace = prefs.getString("ineFace", "");
				     }
			   		 if(prefs.getString("ineFace2", "").length() != 0)
				   	 {
			   			ineFace2 = prefs.getString("ineFace2", "");
				     }
			   		 if(prefs.getInt("mapSize", 0) != 0)
				   	 {
			   			mapSize = Integer.toString(prefs.getInt("mapSize", 0));
				     }
			   		 if(prefs.getInt("satisfactionLevel", 0) != 0)
				   	 {
			   			satisfactionLevel = Integer.toString(prefs.getInt("satisfactionLevel", 0));
				     }
			   		 if(prefs.getLong("evalDialogTime", 0) != 0)
				   	 {
			   			evalDialogTime = Long.toString(prefs.getLong("evalDialogTime", 0));
				     }
			   		 if(prefs.getLong("bootTime", 0) != 0)
				   	 {
			   			bootTime = Long.toString(prefs.getLong("bootTime", 0));
				     }
			   		 if(prefs.getLong("lastBootTime", 0) != 0)
				   	 {
			   			lastBootTime = Long.toString(prefs.getLong("lastBootTime", 0));
				     }
			   		 if(prefs.getLong("lastCommingUpTime", 0) != 0)
				   	 {
			   			lastCommingUpTime = Long.toString(prefs.getLong("lastCommingUpTime", 0));
				     }
			   		 if(prefs.getLong("lastCommingUpTime2", 0) != 0)
				   	 {
			   			lastCommingUpTime2 = Long.toString(prefs.getLong("lastCommingUpTime2", 0));
				     }
			   		 if(prefs.getLong("battleTime", 0) != 0)
				   	 {
			   			battleTime = Long.toString(prefs.getLong("battleTime", 0));
				     }
			   		 if(prefs.getLong("visitTime", 0) != 0)
				   	 {
			   			visitTime = Long.toString(prefs.getLong("visitTime", 0));
				     }
			   		 if(prefs.getLong("imperialTime", 0) != 0)
				   	 {
			   			imperialTime = Long.toString(prefs.getLong("imperialTime", 0));
				     }
			   		 if(prefs.getLong("godTime", 0) != 0)
				   	 {
			   			godTime = Long.toString(prefs.getLong("godTime", 0));
				     }
			   		 if(prefs.getLong("comeOverTime", 0) != 0)
				   	 {
			   			comeOverTime = Long.toString(prefs.getLong("comeOverTime", 0));
				     }
			   		 if(prefs.getLong("shipTime", 0) != 0)
				   	 {
			   			shipTime = Long.toString(prefs.getLong("shipTime", 0));
				     }
			   		 if(prefs.getLong("westSeaTime", 0) != 0)
				   	 {
			   			westSeaTime = Long.toString(prefs.getLong("westSeaTime", 0));
				     }
			   		 if(prefs.getLong("noTime", 0) != 0)
				   	 {
			   			noTime = Long.toString(prefs.getLong("noTime", 0));
				     }
			   		 if(prefs.getLong("kabukiTime", 0) != 0)
				   	 {
			   			kabukiTime = Long.toString(prefs.getLong("kabukiTime", 0));
				     }
			   		 if(prefs.getLong("fireworksTime", 0) != 0)
				   	 {
			   			fireworksTime = Long.toString(prefs.getLong("fireworksTime", 0));
				     }
			   		 if(prefs.getLong("sumoTime", 0) != 0)
				   	 {
			   			sumoTime = Long.toString(prefs.getLong("sumoTime", 0));
				     }
					 
			   		 if(prefs.getLong("festivalTime", 0) != 0)
				   	 {
			   			festivalTime = Long.toString(prefs.getLong("festivalTime", 0));
				     }
			   		 
			   		 if(prefs.getLong("movementTime", 0) != 0)
				   	 {
			   			movementTime = Long.toString(prefs.getLong("movementTime", 0));
				     }
			   		 
			   		 if(prefs.getLong("historicalTime", 0) != 0)
				   	 {
			   			historicalTime = Long.toString(prefs.getLong("historicalTime", 0));
				     }
			   		 
			   		 if(prefs.getLong("domainMessengerTime", 0) != 0)
				   	 {
			   			domainMessengerTime = Long.toString(prefs.getLong("domainMessengerTime", 0));
				     }

			   		 if(prefs.getLong("startTime", 0) != 0)
				   	 {
			   			startTime = Long.toString(prefs.getLong("startTime", 0));
				     }
			   		 
			   		 if(prefs.getInt("comeFamousId", 0) != 0)
				   	 {
			   			// The int is widened to long before formatting, which gives the same text
			   			// that Integer.toString would.
			   			comeFamousId = Long.toString(prefs.getInt("comeFamousId", 0));
				     }
			   		 
			   		 try {

			   		   	HttpClient httpClient = HttpClients.createDefault();
			   			//サーバ
			   		   	String urlServer2 = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiBakumatsuWeb/backup.htm";
			   			
			   		    HttpPost hReq = new HttpPost(urlServer2);
			   		    
			   		    // The same ClientName header is set on the restore GET.
			   		    hReq.setHeader("ClientName", "myojiAndroid");
			       		
			   		    String CHARSET = "UTF-8";

			       		//テキストデータパーツのコンテントタイプを指定する
			       		ContentType textContentType = ContentType.create("text/plain",Consts.UTF_8);

			       		//マルチパートリクエストエンティティを生成するためのビルダを生成する
			       		MultipartEntityBuilder meb = MultipartEntityBuilder.create();
			       		// Browser-compatible mode with a UTF-8 charset keeps non-ASCII text parts,
			       		// such as nickname and myoji, encoded as UTF-8.
			       		meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			       		// UTF-8でエンコーディングを設定する
			       		meb.setCharset(Charset.forName(CHARSET));

		       			// These field names are the same keys that restore reads back from the
		       			// server's JSON, so adding a saved value means adding it in both places.
		       			meb.addTextBody("uuid", mail,textContentType);
			       		meb.addTextBody("nickname", nickname,textContentType);
			       		meb.addTextBody("sex", sex,textContentType);
			       		meb.addTextBody("spouseKind", spouseKind,textContentType);
			       		meb.addTextBody("spouseName", spouseName, textContentType);
			       		meb.addTextBody("myoji", myoji, textContentType);
			       		meb.addTextBody("inePoints", inePoints, textContentType);
			       		meb.addTextBody("officeRank", officeRank, textContentType);
			       		meb.addTextBody("ineFace", ineFace, textContentType);
			       		meb.addTextBody("ineFace2", ineFace2, textContentType);
			       		meb.addTextBody("mapSize", mapSize, textContentType);
			       		meb.addTextBody("satisfactionLevel", satisfactionLevel, textContentType);
			       		meb.addTextBody("evalDialogTime", evalDialogTime, textContentType);
			       		meb.addTextBody("bootTime", bootTime, textContentType);
			       		meb.addTextBody("lastBootTime", lastBootTime, textContentType);
			       		meb.addTextBody("lastCommingUpTime", lastCommingUpTime, textContentType);
			       		meb.addTextBody("lastCommingUpTime2", lastCommingUpTime2, textContentType);
			       		meb.addTextBody("battleTime", battleTime, textContentType);
			       		meb.addTextBody("visitTime", visitTime, textContentType);
			       		meb.addTextBody("imperialTime", imperialTime, textContentType);
			       		meb.addTextBody("godTime", godTime, textContentType);
			       		meb.addTextBody("comeOverTime", comeOverTime, textContentType);
			       		meb.addTextBody("shipTime", shipTime, textContentType);
			       		meb.addTextBody("westSeaTime", westSeaTime, textContentType);
			       		meb.addTextBody("noTime", noTime, textContentType);
			       		meb.addTextBody("kabukiTime", kabukiTime, textContentType);
			       		meb.addTextBody("fireworksTime", fireworksTime, textContentType);
			       		meb.addTextBody("sumoTime", sumoTime, textContentType);
			       		meb.addTextBody("festivalTime", festivalTime, textContentType);
			       		meb.addTextBody("movementTime", movementTime, textContentType);
			       		meb.addTextBody("historicalTime", historicalTime, textContentType);
			       		meb.addTextBody("domainMessengerTime", domainMessengerTime, textContentType);
			       		meb.addTextBody("startTime", startTime, textContentType);
			       		meb.addTextBody("comeFamousId", comeFamousId, textContentType);

			   			// getPath gives the file path of the open user database; the whole file is
			   			// read into memory and stored as a single zip entry.
			   			String folderIconFileName = myojiBakumatsuUserDataDb.getPath();
			   			    	
			   			FileInputStream fin = null;

			   			File file = null;

			   			file = new File(folderIconFileName);
			   			fin = new FileInputStream(file);
						    	
			   			// The zip password is the first eight characters of the uuid followed by
			   			// the decimal user id, e.g. uuid abcd1234wxyz with user id 57 gives
			   			// abcd123457; a uuid shorter than eight characters makes substring throw
			   			// into the outer catch, leaving result empty.
			   			String zipPassword = prefs.getString("uuid", "").substring(0,8) + userId;

			   			String filename = "myojiBakumatsuUser.db";
			   			    
			   			ByteArrayOutputStream zipStream = new ByteArrayOutputStream();
			   			ZipOutputStream zos4 = new ZipOutputStream(zipStream, "UTF-8");
			   			byte[] zipBytes;
			   				
			   			try {
			   				// The password is set before the entry is added, and finish completes
			   				// the archive, including its central directory, before toByteArray
			   				// copies the bytes.
			   				zos4.setPassword(zipPassword.getBytes("UTF-8"));
			   				zos4.putNextEntry(new ZipEntry(filename));
			   				zos4.write(getBytes(fin));
			   				zos4.finish();
			   				zipBytes = zipStream.toByteArray();
			   			}
			   			catch (UnsupportedEncodingException e) {
			   					e.printStackTrace();
			   					// Encoding or write errors are rethrown unchecked and end in the
			   					// outer catch, so nothing is uploaded and result stays empty.
			   					throw new RuntimeException(e);
			   			}
			   			catch (IOException e) {
			   					e.printStackTrace();
			   					throw new RuntimeException(e);
			   			}
			   			finally {
			   					try {
			   						zos4.close();
			   					} catch (IOException e) {
			   					}
			   			}
			   				
			   		    // The zipped database goes into the userDb part under the file name
			   		    // archive.zip.
			   		    meb.addBinaryBody("userDb", zipBytes, ContentType.create("application/zip"), "archive.zip");

			       		//エントリーを生成する
			       		HttpEntity reqEntity = meb.build();

			       		hReq.setEntity(reqEntity);

			    		HttpResponse res = httpClient.execute(hReq);
			    		
				        //レスポンスコードを取得
			    		int responseCode = res.getStatusLine().getStatusCode();

				        // A non-200 status only records errorMseg; result stays empty, so the
				        // failure dialog appears.
				        if(responseCode != HttpStatus.SC_OK) {
				        	//サーバーエラーに対する処理を記述
			    			errorMseg = "ERROR:HttpStatus:" + responseCode;
				        }else{
				        	HttpEntity entity = res.getEntity();

					        try {
								ByteArrayOutputStream bo = new ByteArrayOutputStream();
								entity.writeTo( bo );

					        	// On success the whole response body becomes result, which is
					        	// shown to the user as the transfer password that restore later
					        	// sends as key.
					        	result = responseMesg = bo.toString();
					        	
							} catch (IOException e) {
								e.printStackTrace();
							}
				        }
			        }catch(Exception e){
				       e.printStackTrace();
				     }
			   		 
				 	 
				 	 return null;
				 }

				 @Override
				 protected void onPostExecute(Void v) {
			   		 // Null, empty or the text fail means failure; any other body is treated as
			   		 // the password.
			   		 if(result == null || result.length() == 0 || result.equals("fail"))
			   		 {
			    		//バックアップに失敗
			    		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
						new AlertDialog.Builder(contextThemeWrapper)
							.setTitle("お知らせ")
							.setMessage("バックアップが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。")
							.setPositiveButton("OK", null)
							.show().setCanceledOnTouchOutside(false);

			   		 }
			   		 else
			   		 {
								ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
							
								new AlertDialog.Builder(contextThemeWrapper)
								.setTitle("バックアップ")
								.setMessage("バックアップが完了しました。他の機種などにデータを引き継ぐには次のパスワードが必要になります。メモなどに記録し、忘れないようにしてください。\n"
								+ "パスワード：" + result)
								.setPositiveButton("OK", null)
								.setNeutralButton("パスワードをコピー", new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
						        		
										// The clipboard gets a fixed label followed by the
										// password, and a second dialog repeats the password.
										ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
										cmb.setText("幕末村引き継ぎパスワード：" + result);


										ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
										
										new AlertDialog.Builder(contextThemeWrapper)
										.setTitle("バックアップ")
										.setMessage("パスワードをコピーしました。\n"
										+ "パスワード：" + result)
										.setPositiveButton("OK", null)
										.show().setCanceledOnTouchOutside(false);
						        		
									}
									
								})
								.show().setCanceledOnTouchOutside(false);

			   		 }
				 }

				 @Override
				 protected void onPreExecute() {
				 }
		 	 }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

	     }
	 }
	 }

	/**
	 * 引き継ぎパスワードでサーバからデータを復元します
	 */
	void restore(String password)
	{
		// Runs on the thread pool executor; result is the only value passed from doInBackground to
		// onPostExecute, and it is cleared on any download or unzip failure so that the failure
		// dialog is chosen.
		new AsyncTask<Void, Void, Void>() {
	 		 String result = "";
			 @Override
			 protected void onPreExecute() {
				    // progressDialog is the activity field so that onPostExecute can dismiss this
				    // same instance; it shows a spinner with no progress value.
				    progressDialog = new ProgressDialog(PreferenceActivity.this);
				    progressDialog.setMessage("引き継ぎしています。\n途中で操作するとデータが破損する事がありますので、そのままお待ちください。");
				    progressDialog.setIndeterminate(false);
				    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    progressDialog.show();
			 }

			 @Override
			 protected Void doInBackground(Void... params) {
		  		 SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			    prefs.edit();

			    try
			    {
			        String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiBakumatsuWeb/restoreJSON.htm?";

			        try{
    		    		ArrayList<NameValuePair> getParams = new ArrayList<NameValuePair>(); 

    		    		getParams.add(new BasicNameValuePair("key", password));
    		
    		    		// URLEncodedUtils applies form encoding, so a password ab c becomes
    		    		// key=ab+c, appended after the trailing question mark of the url.
    		    		String encodedURLParam = URLEncodedUtils.format(getParams, "UTF-8");

    		    		url = url + encodedURLParam;
	    		    	
	    		    	HttpGet get = new HttpGet(url);
	       		
	    		    	get.setHeader("ClientName", "myojiAndroid");
	    			    	
	    		    	// The params object only holds the two 50-second timeouts until they are
	    		    	// copied into the RequestConfig attached to this request.
	    		    	BasicHttpParams httpParameters = new BasicHttpParams();
	    		    	// 接続のタイムアウトを設定する。50秒
	    		    	HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);
	    			// 通信のタイムアウトを設定する。50秒
	        		    HttpConnectionParams.setSoTimeout(httpParameters, 50000);
	        		    get.setConfig(RequestConfig.custom()
	        		    		.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(httpParameters))
	        		    		.setSocketTimeout(HttpConnectionParams.getSoTimeout(httpParameters))
	        		    		.build());

	        		    HttpClient client = HttpClients.createDefault();

	        		    HttpResponse response = client.execute(get);
	        		    
	        		    int responseCode = response.getStatusLine().getStatusCode();
	        		    
	    		        if(responseCode != HttpStatus.SC_OK) {
	    		        	// A non-200 status is turned into an exception so that the inner catch
	    		        	// skips everything below, leaving result empty.
	    		        	throw new Exception("");
	    		        }

			        	// The body is decoded as UTF-8 and kept unchanged in result, because
			        	// onPostExecute parses it again to write preferences.
			        	result = EntityUtils.toString(response.getEntity(), "UTF-8");

				        //取得に成功したかどうかの判定
				        if(result == null ||result.length() == 0 || result.equals("fail"))
				        {
				         }
				         else
				         {
	 				        	String oldDbFileName = myojiBakumatsuUserDataDb.getPath();
	 				        	
				         		File oldDbFile = new File(oldDbFileName);

			 		 	    	JSONObject json = new JSONObject(result);
							    
								try {
								// The zip URL is built from the JSON's userId field; a missing
								// field throws here, and the catch below clears result.
								URL url2 = new URL(getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiBakumatsuWeb/userDb/" + json.getString("userId") + ".zip");
								HttpURLConnection urlCon = (HttpURLConnection)url2.openConnection();
								   
								urlCon.setAllowUserInteraction(false);
								// Redirects are followed, so the archive is still fetched if the
								// server answers with one.
								urlCon.setInstanceFollowRedirects(true);
								urlCon.setRequestMethod("GET");
								urlCon.connect();

								//リソースの取得
								int httpStatusCode = urlCon.getResponseCode();

								if(HttpStatus.SC_OK != httpStatusCode){
									throw new Exception();
								}

								DataInputStream dis=new DataInputStream(urlCon.getInputStream());

						        // The archive is saved in 4096-byte chunks to download.zip in the
						        // app's files folder, because ZipFile opens it from a file.
						        File file2 = new File(PreferenceActivity.this.getFilesDir(), "download.zip");
								DataOutputStream dos=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file2.getAbsolutePath())));

								byte[] buff=new byte[4096];
								int len=0;
								//一時保存領域に排出
								while(-1!=(len=dis.read(buff)))
								{	
									//ファイルに一時保存
									dos.write(buff,0,len);
								}
								//ストリームを閉じます
								dis.close();
								// Both streams are closed before ZipFile opens the file, and
								// closing dos writes out its buffered tail.
								dos.close();   

								ZipFile zipFile = new ZipFile(file2);

								// The typed transfer password is applied only when the archive
								// reports that it is encrypted.
								if(zipFile.isEncrypted()){
									zipFile.setPassword(password);
								}
					        				    
								//解凍したファイルを展開後のフォルダへ配置
								if(oldDbFile.exists()) oldDbFile.delete();
								// The old database file is deleted first, then every entry is
								// extracted into its folder, so the restored files take the names
								// stored in the zip.
								zipFile.extractAll(oldDbFile.getParent());
			 		
				 				// deleteOnExit only schedules removal for when the VM exits; the
				 				// archive is not deleted here.
				 				if(file2.exists()) file2.deleteOnExit();
				        		 }
				        		 catch(Exception e)
				        		 {
				 		           e.printStackTrace();
				 		           // Clearing result here sends any HTTP, download or unzip
				 		           // failure to the failure dialog, even after a valid JSON body
				 		           // arrived.
				 		           result = "";
				        		 }

				         }
				     }
				     catch(Exception e)
				     {
				    	 // A body that is not valid JSON lands here with result still holding it;
				    	 // onPostExecute's own parse then throws, and its catch shows the failure
				    	 // dialog.
				    	 e.printStackTrace();
				     }
			    }
			    catch(Exception e)
			    {
			
			    }
				 return null;
			 }

			 @Override
			 protected void onPostExecute(Void v) {
			    try
			    {
			        // The spinner is dismissed first, on every path, before either result dialog
			        // is shown.
			        if ((progressDialog != null) && progressDialog.isShowing()) {
			            progressDialog.dismiss();
			        }
			                    
			        //取得に成功したかどうかの判定
			        if(result == null ||result.length() == 0 || result.equals("fail"))
			        {
						ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
						
						new AlertDialog.Builder(contextThemeWrapper)
						.setTitle("お知らせ")
						.setMessage("引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。")
						.setPositiveButton("OK", null)
						.show().setCanceledOnTouchOutside(false);				    	
			         }
			         else
			         {
			        	 //受け取ったJSONの内容を設定に保存する
			        	 SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			        	 // All fields are staged in the editor, and commit runs only after every
			        	 // one has been read, so a missing key or non-numeric value throws to the
			        	 // catch below before anything is saved.
			        	 SharedPreferences.Editor editor = prefs.edit();

			        	 JSONObject json = new JSONObject(result);

			        	 editor.putString("uuid", json.getString("uuid"));
			        	 editor.putString("nickname", json.getString("nickname"));
			        	 editor.putString("sex", json.getString("sex"));
			        	 editor.putString("spouseKind", json.getString("spouseKind"));
			        	 editor.putString("spouseName", json.getString("spouseName"));
			        	 editor.putString("myoji", json.getString("myoji"));

			        	 // Numbers are read with getString and then parsed, e.g. officeRank "3"
			        	 // becomes int 3; text that is not a number throws NumberFormatException.
			        	 editor.putInt("officeRank", Integer.parseInt(json.getString("officeRank")));

			        	 editor.putString("ineFace", json.getString("ineFace"));
			        	 editor.putString("ineFace2", json.getString("ineFace2"));

			        	 editor.putInt("mapSize", Integer.parseInt(json.getString("mapSize")));

			        	 editor.putInt("satisfactionLevel", Integer.parseInt(json.getString("satisfactionLevel")));

			        	 editor.putLong("evalDialogTime", Long.parseLong(json.getString("evalDialogTime")) );
			        	 editor.putLong("bootTime", Long.parseLong(json.getString("bootTime")) );
			        	 editor.putLong("lastBootTime", Long.parseLong(json.getString("lastBootTime")) );
			        	 editor.putLong("lastCommingUpTime", Long.parseLong(json.getString("lastCommingUpTime")) );
			        	 editor.putLong("lastCommingUpTime2", Long.parseLong(json.getString("lastCommingUpTime2")) );

			        	 editor.putLong("battleTime", Long.parseLong(json.getString("battleTime")) );
			        	 editor.putLong("visitTime", Long.parseLong(json.getString("visitTime")) );
			        	 editor.putLong("imperialTime", Long.parseLong(json.getString("imperialTime")) );
			        	 editor.putLong("godTime", Long.parseLong(json.getString("godTime")) );
			        	 editor.putLong("comeOverTime", Long.parseLong(json.getString("comeOverTime")) );

			        	 editor.putLong("shipTime", Long.parseLong(json.getString("shipTime")) );
			        	 editor.putLong("westSeaTime", Long.parseLong(json.getString("westSeaTime")) );
			        	 editor.putLong("noTime", Long.parseLong(json.getString("noTime")) );
			        	 editor.putLong("kabukiTime", Long.parseLong(json.getString("kabukiTime")) );
			        	 editor.putLong("fireworksTime", Long.parseLong(json.getString("fireworksTime")) );

			        	 editor.putLong("sumoTime", Long.parseLong(json.getString("sumoTime")) );
			        	 editor.putLong("festivalTime", Long.parseLong(json.getString("festivalTime")) );
			        	 editor.putLong("movementTime", Long.parseLong(json.getString("movementTime")) );
			        	 editor.putLong("historicalTime", Long.parseLong(json.getString("historicalTime")) );
			        	 editor.putLong("domainMessengerTime", Long.parseLong(json.getString("domainMessengerTime")) );

			        	 editor.putLong("startTime", Long.parseLong(json.getString("startTime")) );

			        	 editor.putInt("comeFamousId", Integer.parseInt(json.getString("comeFamousId")) );

			        	 // commit writes synchronously, so the preferences are on disk before the
			        	 // points are saved and the dialog appears.
			        	 editor.commit();

			        	 // inePoints is stored through IneCrypt, the same way backup read it, and
			        	 // not through the editor above.
			        	 IneCrypt.setInePoints(PreferenceActivity.this, Integer.parseInt(json.getString("inePoints")));

			        	 ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);								
			        	 new AlertDialog.Builder(contextThemeWrapper)
			        	 .setTitle("引き継ぎ完了")
			        	 .setMessage("データの引き継ぎが完了しました。一旦アプリを終了しますので、再度起動してください。")
			        	 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        	 public void onClick(DialogInterface dialog, int which) {
				        		 // Ends the process, so the next launch starts from the restored
				        		 // preferences and database file instead of state already held in
				        		 // memory.
				        		 System.exit(0);
				        	 }
			        	 })
			        	 .show().setCanceledOnTouchOutside(false);

			         }
			     }
			     catch(Exception e)
			     {
					 // Any error in the success path, including JSON that failed to parse in
					 // doInBackground, ends here with the same message as a failed download.
					 e.printStackTrace();
						ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
						
						new AlertDialog.Builder(contextThemeWrapper)
						.setTitle("お知らせ")
						.setMessage("引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。")
						.setPositiveButton("OK", null)
						.show().setCanceledOnTouchOutside(false);				    	

			     }
			 }
		 }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

	}
	
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    intent.getExtras().getString("hoge");

                }
            };
	

}
