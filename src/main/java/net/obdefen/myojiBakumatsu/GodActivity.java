/*
 * Runs a surname-rank quiz screen: it picks a random rank from 1 to 9999, looks up the surname for
 * that rank in the bundled database, then asks the server for that surname's rank on a background
 * task behind a progress dialog. The next button moves through three scenes in order: show the
 * question, judge the typed answer and grant a reward on a match, then return to the village map.
 * The fields myoji, rank and scene are shared by the create step, the background task and the
 * button listeners. The share buttons only get listeners after a correct answer.
 */
package net.obdefen.myojiBakumatsu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.string.IneCrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class GodActivity extends TemplateGameMainActivity {
	
	/**
	 * Handles for the bundled surname data; onCreate opens it readable and uses it for the
	 * rank-to-surname lookup and the reward items.
	 */
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuData myojiBakumatsuData;
	/**
	 * Handles for the per-user data, which records points use, items and village history when the
	 * player wins.
	 */
	SQLiteDatabase myojiBakumatsuUserDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	
	/**
	 * Current step of the next button: 1 shows the question, 2 judges the answer, and any later
	 * value returns to the village map.
	 */
	int scene = 1;
	/**
	 * Surname being asked about, chosen in onCreate from the random rank and sent to the server as
	 * the query.
	 */
	String myoji;
	/**
	 * Expected answer; it starts as the random pick and is replaced by the server's RANK value
	 * once the fetch succeeds.
	 */
	int rank;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The super call must come first so the content view and resources are available to the
		// steps below.
		super.onCreate(savedInstanceState);
		try{
			Class.forName("android.os.AsyncTask");
		}catch(ClassNotFoundException e){}

		setContentView(R.layout.god);
		
		// 名字由来netボタンのリスナを設定
		final Button myojiYuraiButton = (Button)findViewById(R.id.myojiYuraiButton);
		myojiYuraiButton.setOnClickListener(myojiYuraiListener);

		// 次へボタンのリスナを設定
		final Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		
		// Reset so each new activity instance starts at the question scene.
		scene = 1;
		//データベースヘルパーの生成
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        // ユーザデータ用DBヘルパーの生成
	    myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
	    myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
	    
	    double random = Math.random();
	    ImageView godImageView = (ImageView)findViewById(R.id.godImageView);
	    // 出題する名字を順位からランダムに選ぶ
	    rank = (int)(Math.random() * 9999) + 1;
	    // (int)(Math.random() * 9999) gives 0 to 9998, so adding 1 keeps rank in 1..9999; a pick
	    // of 0.5 gives 4999 + 1 = 5000, and that rank's surname becomes the question.
	    myoji = myojiBakumatsuData.getMyojiByRank(rank);
		// Starts the server fetch; the question is not shown until the player presses next.
		getData();
	}
	
    /** Called when the activity is about to become visible. */
    @Override
    public void onStart() {
        super.onStart();
        
    }
    /** Called when the activity is no longer visible. */
    @Override
    public void onStop() {
        super.onStop();
     
    }

	// 名字由来netアプリの起動
	View.OnClickListener myojiYuraiListener = new View.OnClickListener() {

        public void onClick(View v) {

    		// 名字由来（ソーシャル）アプリのフラグ
    		boolean hasInstalledMyojiAndroid = false;

            // getApplicationInfo throws NameNotFoundException when the package is missing, so
            // reaching the next line means the companion app is installed.
            PackageManager pm = getPackageManager();
            try {
                pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);
                hasInstalledMyojiAndroid = true;
            } catch (PackageManager.NameNotFoundException e) {
                hasInstalledMyojiAndroid = false;
            }

            if (hasInstalledMyojiAndroid) {
                // ここで名字由来（ソーシャル）netアプリの起動. 
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // With a surname set, the search result screen is opened directly with that
                // surname; when it is null or empty, the app's normal launch intent is used
                // instead.
                if (myoji != null && myoji.length() != 0) {
                	intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
                	intent.putExtra("myojiKanji", myoji);
                	intent.putExtra("eval", false);
                } else {
                	intent = getPackageManager().getLaunchIntentForPackage("net.obdefen.myojiAndroid");
                }
                startActivity(intent);

            }else{
            	// ここでgoogleマーケットへ飛ぶ
            	confirmMarketMyojiAndroid();
            }
        }   	
    };
    
	// 次へ
	View.OnClickListener nextListener = new View.OnClickListener() {

        // Each press handles the current scene and then increments scene at the end, so the three
        // branches run in order: question, judging, exit.
        public void onClick(View v) {
    		Button nextButton = (Button)findViewById(R.id.nextButton);
        	if (scene == 1) {
        		EditText answerEditText = (EditText)findViewById(R.id.answerEditText);
        		answerEditText.setVisibility(View.VISIBLE);

        		// キーボードをHideさせるイベントの登録
        		answerEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

        			@Override
        			public void onFocusChange(View v, boolean hasFocus) {
        				// フォーカスがとれたときにキーボードを隠す。
        				if (!hasFocus) {
        					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
        							InputMethodManager.HIDE_NOT_ALWAYS);
        				}
        			}
        		});
        		
        		final Button myojiYuraiButton = (Button)findViewById(R.id.myojiYuraiButton);
        		myojiYuraiButton.setVisibility(View.VISIBLE);
        		nextButton.setText("OK");
        		TextView txtView = (TextView)findViewById(R.id.commentsTextView);
        		txtView.setText("日本の家98％網羅の名字由来netでは\n「" + myoji + "」\nは全国で何番目に多い家(名字)？");
               	// Math.random() * 3 is below 1 about one time in three, and the hint is shown only
               	// when the stored spouseKind preference is "3"; the hint tells the player the rank
               	// itself.
               	if (Math.random()*3 < 1) {
        			SharedPreferences spSp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                   	if (spSp.getString("spouseKind", "").equals("3")) {
                   		new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme))
                   		.setTitle("頭脳系伴侶からのヒント")
                   		.setMessage(myoji + "さんは" + rank + "位って聞いたことあるよ")
                   		.setNegativeButton("OK", null)
                   		.show().setCanceledOnTouchOutside(false);
                   	}
        		}
        	}else if (scene == 2) {
        		EditText answerEditText = (EditText)findViewById(R.id.answerEditText);
        		// Read before the field is hidden; the text is compared as a string, so an answer
        		// with spaces or a leading zero such as "0123" does not match rank 123.
        		String answer = answerEditText.getText().toString();
        		answerEditText.setVisibility(View.GONE);
        		final Button myojiYuraiButton = (Button)findViewById(R.id.myojiYuraiButton);
        		myojiYuraiButton.setVisibility(View.GONE);
        		nextButton.setText("村マップに戻る");
				SharedPreferences spSp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
				SharedPreferences.Editor spEd = spSp.edit();
        		if (answer.equals(Integer.toString(rank))) {
        			// bonus is 0 to 14: values 0 to 12 (13 of 15) give points, 13 gives item 140
        			// and 14 gives item 208.
        			int bonus = (int)(Math.random() * 15);
        			int inePoints = IneCrypt.getInePoints(GodActivity.this);
        			String itemStr = "";
        			if (bonus < 13) {
        				int nameBonusAll = (int)myojiBakumatsuUserData.getDecreaseGod();
        				int ine2 = 100;
        				if (nameBonusAll != 0) {
        					// nameBonusAll / 10 is integer division, so values 1 to 9 still give
        					// 100; with 35 it is 3, the random factor is 0 to 2, and ine2 is 100,
        					// 200 or 300.
        					ine2 = ine2 + (int)(Math.random() * (nameBonusAll / 10))*100;
        				}
        				itemStr = ine2 + "稲";
        				inePoints = inePoints + ine2;
    					// The new total is saved first and then logged with both the amount gained
    					// and the resulting balance.
    					IneCrypt.setInePoints(GodActivity.this, inePoints);
    					myojiBakumatsuUserData.insertIneUseHistory("5", "仙人", "", "ine2.png", ine2, inePoints);
        			} else if (bonus < 14) {
        				myojiBakumatsuUserData.insertItem(myojiBakumatsuData.getItem(140));
        				itemStr = "鉄のヤーゲル銃";
        			} else {
        				myojiBakumatsuUserData.insertItem(myojiBakumatsuData.getItem(208));
        				itemStr = "鉄の陣笠";
        			}
            		TextView txtView = (TextView)findViewById(R.id.commentsTextView);
            		txtView.setText("よくできたな。ご褒美に" + itemStr + "をやろう");
            		((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
            		Button twitterButton = (Button)findViewById(R.id.twitterButton);
            		twitterButton.setOnClickListener(tweetListener);
            		Button facebookButton = (Button)findViewById(R.id.facebookButton);
            		facebookButton.setOnClickListener(facebookListener);
            		Button lineButton = (Button)findViewById(R.id.lineButton);
            		lineButton.setOnClickListener(lineListener);
        			myojiBakumatsuUserData.insertVillageHistory("仙人との勝負に勝利しました", "11");
        		} else {
            		TextView txtView = (TextView)findViewById(R.id.commentsTextView);
            		txtView.setText("残念、不正解じゃ。次回は頑張るのじゃ");
        		}
        	} else {
            	// Third press: return to the village map and close this screen so the quiz is not
            	// left on the back stack.
            	Intent intent = new Intent(GodActivity.this, VillageActivity.class);
            	startActivity(intent);
            	finish();
        	}   	
        	scene++;
        }
	};
    
    
	// ツイートボタンの処理
	View.OnClickListener tweetListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
            	SharedPreferences spSp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
            	
            	String text = "【幕末村を作ろう】仙人との勝負に勝利しました!!"
        		+ " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu"
        		+ " #幕末村";
            	// URLEncode
            	text = URLEncoder.encode(text, "utf-8");

            	Intent previewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + text));
            	previewIntent.setFlags(
            			Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            	startActivity(previewIntent);

            } catch(Exception e) {
            	e.printStackTrace();
            }
		}
    };
	// Facebookボタンの処理
	View.OnClickListener facebookListener = new View.OnClickListener() {

        public void onClick(View v) {
           	try{
            	SharedPreferences spSp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

        		String text ="【幕末村を作ろう】仙人との勝負に勝利しました!!"
        			+ " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";    	
                //エンコード
                text = URLEncoder.encode(text, "utf-8");

                String link = "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu";
                
                String description = text;
                
                // The message is already encoded as the description, and the store link is encoded
                // separately for the link parameter.
                Intent previewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=" + 
            		"YOUR_FACEBOOK_APP_ID" + 
            		"&display=popup" + 
            		"&description=" + description +
            		"&link=" + URLEncoder.encode(link, "utf-8") + "&redirect_uri=http://www.site.example"));

            	previewIntent.setFlags(
            			Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            	startActivity(previewIntent);
    		}catch(Exception e){
    			e.printStackTrace();
    		}

        }
    };
    // LINEボタンの処理
	View.OnClickListener lineListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                // LINEアプリがインストールされているか
                PackageManager pm = getPackageManager();
                
                boolean hasInstalledLine = false;
                try{
                	// A missing package throws NameNotFoundException, which leaves the flag false
                	// and shows the not-installed dialog instead of sending.
                	pm.getApplicationInfo("jp.naver.line.android", 0);
                	hasInstalledLine = true;
                } catch (PackageManager.NameNotFoundException e) {
                	hasInstalledLine = false;
                }
                if (hasInstalledLine) {
                	SharedPreferences spSp = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
                	String text ="【幕末村を作ろう】仙人との勝負に勝利しました!!"
        	            	+ " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";    	
                	text = URLEncoder.encode(text, "utf-8");

                	Uri sendUri = Uri.parse("line://msg/text/"
                			+ text);

                	Intent previewIntent = new Intent(Intent.ACTION_VIEW, sendUri);

                	previewIntent.setFlags(
                			Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                	startActivity(previewIntent);
                }else {
                	new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme))
    				.setTitle("")
    				.setMessage("LINEがインストールされていません")
    				.setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
                }

            } catch(Exception e) {
            	e.printStackTrace();
            }
       }
    };
	
    // プログレスダイアログ確認用
	@Override
	protected Dialog onCreateDialog(int id) {

	    // Ids other than 0 are passed to the superclass unchanged.
	    Dialog dialog = super.onCreateDialog(id);

	    if (id == 0) {
	        // Kept in the progressDialog field so onPostExecute can dismiss the same dialog that
	        // showDialog(0) opened in onPreExecute.
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setTitle("読み込み中");
	        progressDialog.setMessage("仙人が問題を考えています。しばらくお待ち下さい…");
	        progressDialog.setIndeterminate(false);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCanceledOnTouchOutside(false);
	        dialog = progressDialog;
	    }
	    return dialog;
	}

	// Progress Dialog
	private ProgressDialog progressDialog;
	/**
	 * Builds a new AsyncTask on every call, because an AsyncTask instance can run only once; the
	 * retry buttons therefore call this method again instead of re-executing the old task.
	 */
	private void getData(){

		final AsyncTask<Void, Void, Void> calculateThread
		=  new AsyncTask<Void, Void, Void>() {

			// Stays empty if the request fails, and onPostExecute then takes the error path.
			String result = "";

			@Override
			protected  void onPreExecute() {
				// Runs on the UI thread before the background work starts; showDialog(0) triggers
				// onCreateDialog, which creates the spinner.
				GodActivity.this.showDialog(0);
			}

			@Override
			protected  Void doInBackground(Void... param){
				// The address is the protocol string, then the server host, then the search path
				// ending in '?', so the encoded query can be appended directly.
				final String url = getText(R.string.http).toString() + 
						getText(R.string.serverUrl).toString() + "/mapp/searchResultJSON.htm?";
				try{

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("myojiKanji", myoji));
					// Produces myojiKanji=<surname> with UTF-8 percent-encoding for the kanji.
					String paramsString = URLEncodedUtils.format(params, "UTF-8");
					HttpGet httpGet = new HttpGet(url + paramsString); 
					httpGet.setHeader("ClientName", "myojiAndroid");
					HttpParams httpParams = new BasicHttpParams();
					// Both timeouts are 50000 ms; the values are read back from the params into
					// the request config that the client actually uses.
					HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
					HttpConnectionParams.setSoTimeout(httpParams, 50000);
					httpGet.setConfig(RequestConfig.custom()
							.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(httpParams))
							.setSocketTimeout(HttpConnectionParams.getSoTimeout(httpParams))
							.build());
					CloseableHttpClient httpClient = HttpClients.createDefault();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					int statu = httpResponse.getStatusLine().getStatusCode();
					// Any status other than 200 leaves result empty by skipping the body read and
					// landing in the catch below.
					if (statu != 200) {
						throw new Exception("");
					}
					
					result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					
					System.out.println(result);
				}catch(Exception e){
					e.printStackTrace();
				}
				return null;
			}
			protected void onPostExecute(Void param){
				
				// Dismissed before parsing so that the error dialogs below are not shown behind
				// the spinner.
				progressDialog.dismiss();
				
				JSONObject jsonObject = null;
				
				try{
					// An empty result or a non-JSON body throws JSONException here, and a missing
					// RANK key also throws from get, so all of these reach the catch block.
					jsonObject = new JSONObject(result);
					// A RANK that is present but empty gets the same retry or give-up choice as a
					// network failure.
					if(jsonObject.get("RANK") == null || jsonObject.get("RANK").toString().length() == 0 ){
						// アラートダイアログを出す
			    	    AlertDialog.Builder builder =  new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme));
			    	    builder.setCancelable(false);
			    	    builder.setTitle("アクセスできません");
			    	    builder.setMessage("ネットに繋がなくては問題が出せないぞ。もう一度試してみるかの？");
			    	    builder.setNegativeButton("諦める", new DialogInterface.OnClickListener() {
			    	    	@Override
		    	            public void onClick(DialogInterface dialog, int which) {
			            	    Intent intent = new Intent(GodActivity.this, VillageActivity.class);
			            	    startActivity(intent);
			            	    finish();
		    	            }
	    	            });
			    	    builder.setPositiveButton("もう一度", new DialogInterface.OnClickListener() {
			    	    	@Override
		    	            public void onClick(DialogInterface dialog, int which) {
			            	    getData();
		    	            }
	    	            });
			    	    builder.show().setCanceledOnTouchOutside(false);

					} else {
						// The server's rank replaces the random pick, so the answer is judged
						// against the server's value.
						rank = Integer.parseInt(jsonObject.get("RANK").toString());
					}
				}catch(JSONException e){
					e.printStackTrace();
					// The dialog is only built while the activity is still active, because showing
					// it after finish has begun could fail.
					if(!isFinishing()){
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme));
						builder.setCancelable(false);
						builder.setTitle("アクセスできません");
						builder.setMessage("ネットに繋がなくては問題が出せないぞ。もう一度試してみるかの？");
						builder.setNegativeButton("諦める", new DialogInterface.OnClickListener() {
			    	    	@Override
		    	            public void onClick(DialogInterface dialog, int which) {
			            	    Intent intent = new Intent(GodActivity.this, VillageActivity.class);
			            	    startActivity(intent);
			            	    finish();
		    	            }
	    	            });
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	    	@Override
		    	            public void onClick(DialogInterface dialog, int which) {
			            	    getData();
		    	            }
	    	            });
	    	    	    builder.show().setCanceledOnTouchOutside(false);
					}
				}

			}
		};  
		// Runs on the shared thread pool instead of the default serial executor, so it does not
		// wait behind other queued AsyncTasks.
		calculateThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Asks before leaving for the store; "yes" opens the companion app's store page through a
	 * market: link, and "no" just closes the dialog.
	 */
	private void confirmMarketMyojiAndroid(){
		//	確認
    	AlertDialog.Builder builder =  new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
    	builder.setTitle(R.string.myoji_android_not_installed);
    	builder.setMessage(R.string.myoji_android_confirm_goto_market);
    	//	OKボタンをクリックしたときの設定
    	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	@Override
            public  void  onClick(DialogInterface dialog, int which) {
		    	Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(it);
            }
        });
    	//	キャンセルボタンをクリックしたときの設定
    	builder.setNegativeButton(R.string.no, null);
    	//	アラートの表示
    	builder.create().show();

	}

}
