/*
 * Shows one bulletin-board thread and a page of its comments, fetched from the server as JSON by
 * two background tasks that getData starts together. getThread fills the thread title and body and
 * stores the response's userId value. getThreadComment parses the comments, replaces the shared
 * itemList, and installs a list adapter and a click handler that both read that field. The page
 * field and the search box text drive every reload: the search action, the next and previous
 * buttons and a finished deletion all call getData with the current word. Tapping a comment whose
 * createdUserId equals userId offers deletion; tapping any other author's comment except user id 1
 * opens a detail screen.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadViewActivity extends TemplateGameMainActivity {

	// データベースヘルパーを取得
	MyojiBakumatsuData myojiBakumatsuData;
	// データベースオブジェクトを取得(読み込み用)
	SQLiteDatabase myojiBakumatsuDataDb;
	
	// データベースヘルパーを取得
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	// データベースオブジェクトを取得(読み込み用)
	SQLiteDatabase myojiBakumatsuUserDataDb;
	
    /**
     * Built once by onCreateDialog for id 0. getThread's task shows it before its request, and
     * only getThreadComment's task dismisses it, so the two tasks share this one dialog.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Sent as the threadId parameter with the thread, comment-page and delete requests. Nothing in
     * this class changes it.
     */
    int threadId = 1;
    /**
     * Stays 0 until a thread response carries a non-empty userId. Each tapped comment's
     * createdUserId is compared against it to choose between the delete dialog and the detail
     * dialog.
     */
    int userId;
    // リストデータ
    List itemList;
    
    // 表示ページ
    int page = 1;
    
	/**
	 * Opens both databases for reading, attaches every button listener, and loads page 1 with an
	 * empty search word before it installs the search-key handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thread_view);
		
		// asyncTask
		try{
			// AsyncTaskクラスを事前に読み込む
			Class.forName("android.os.AsyncTask");
		}
		catch(ClassNotFoundException ex){
		}
		
		// データベースヘルパーを取得
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

		// データベースヘルパーを取得
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();	
				
		Button faqButton = (Button)findViewById(R.id.faqButton);
		faqButton.setOnClickListener(faqListener);

		Button breakButton = (Button)findViewById(R.id.breakButton);
		breakButton.setOnClickListener(breakListener);
		
		Button chargeButton = (Button)findViewById(R.id.chargeButton);
		chargeButton.setOnClickListener(chargeListener);

        Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		
        Button previousButton = (Button)findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousListener);

		Button createThreadCommentButton = (Button)findViewById(R.id.createThreadCommentButton);
		createThreadCommentButton.setOnClickListener(createThreadCommentListener);
		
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
				
		// The first load sends an empty searchWord, and page is still 1 from its initializer.
		getData("");
		EditText searchWordEditText = (EditText)findViewById(R.id.searchWordEditText);
		searchWordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME actions can arrive with a null KeyEvent, so the event is null-checked before
				// its key code is read. The handler returns true for every action, so it consumes
				// each one even when no search runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// キーボードを閉じる
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// A new search starts again from page 1.
					page = 1;
					getData(((EditText) findViewById(R.id.searchWordEditText)).getText().toString());
				}
				return true;
			}
		});
	}
	
	/** アクティビティが表示される */
	@Override
	public void onStart() {
		super.onStart();

	}
	
	/** アクティビティがフォアグランドから消される */
	@Override
	public void onStop() {
		super.onStop();
		
	}
	
    /**
     * 特定ダイアログ表示
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Activity caches managed dialogs, so this runs on the first showDialog(0), and later
    	// calls reuse the same ProgressDialog. Any other id returns whatever the superclass
    	// builds.
    	Dialog dialog = super.onCreateDialog(id);
        if (id == 0){
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog = progressDialog;
        }

     return dialog;
    }
    
	// FAQを表示
    View.OnClickListener faqListener = new View.OnClickListener() {
		// finish() drops this screen from the back stack, so Back from the help screen does not
		// return here.
		public void onClick(View v) {
			// インテント作成
			Intent intent = new Intent(ThreadViewActivity.this, HowToUseActivity.class);
			startActivity(intent);

			// このアクティビティを終了
			finish();
		}
    };	

	// 稲や村がこわれた場合
    View.OnClickListener breakListener = new View.OnClickListener() {
		public void onClick(View v) {	
			// ContextThemeWrapper applies MyDialogTheme to the dialog without changing the
			// activity's own theme.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme));
			builder.setTitle("稲や村について");
			builder.setMessage("稲が消えてしまった、建物やアイテムがなくなってしまった、機種変更時の引き継ぎに失敗したなどございましたら、「お問い合わせ」からご連絡ください。");
			builder.setNegativeButton("キャンセル", null);
			builder.setPositiveButton("お問い合わせ", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Opens the general inquiry page in an external viewer. The flags start it in
			    	// its own new task instead of on top of this activity.
			    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www2.game-support.example/gameInquiryOther/main.htm?app=myojiBakumatsu&os=Android"));
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    	startActivity(intent);
			    }
			});
			// show() returns the AlertDialog, so outside-touch cancelling is turned off on the
			// dialog just shown. Only its buttons or Back close it.
			builder.show().setCanceledOnTouchOutside(false);
		}
    };	    

	// チャージを表示
    View.OnClickListener chargeListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme));
			builder.setTitle("チャージについて");
			builder.setMessage("チャージが反映されないなどございましたら、「お問い合わせ」からご連絡ください。");
			builder.setNegativeButton("キャンセル", null);		
			builder.setPositiveButton("お問い合わせ", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// This dialog links to a different inquiry page from the one in the break
			    	// dialog.
			    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game-support.example/gameInquiry/main.htm?app=myojiBakumatsu&os=Android"));
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    	startActivity(intent);
			    }
			});
			builder.show().setCanceledOnTouchOutside(false);

		}
    };	    
    
    // 次へボタン
    View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A page that came back with exactly 10 comments is treated as full, so a later page
			// may exist. Example: page 3 returns 10 comments, so a tap fetches page 4; if page 3
			// returns 7, the tap does nothing. The size comes from the last comment response that
			// parsed or was cleared.
			if(itemList != null && itemList.size() == 10){
				page = page + 1;
				((Button)findViewById(R.id.previousButton)).setEnabled(true);
				getData(((EditText)findViewById(R.id.searchWordEditText)).getText().toString());
			}
		}
    };   	
    
    // 前へボタン
    View.OnClickListener previousListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Page 1 is the floor. Moving back re-enables Next, and Next re-enables Previous, but
			// neither listener disables a button.
			if(page > 1){
				page = page - 1;
				((Button)findViewById(R.id.nextButton)).setEnabled(true);
				getData(((EditText)findViewById(R.id.searchWordEditText)).getText().toString());
			}
		}
    };    
    
	// 投稿
    View.OnClickListener createThreadCommentListener = new View.OnClickListener() {
		// Like the help button, this finishes the thread screen after it opens the comment form.
		public void onClick(View v) {
			// インテント作成
			Intent intent = new Intent(ThreadViewActivity.this, ThreadCommentCreateActivity.class);
			startActivity(intent);

			// このアクティビティを終了
			finish();
		}
    };	
    
    /**
     * Both tasks start without waiting for each other, and either may finish first. The title
     * shows the new page number right away, before any response arrives.
     */
    private void getData(String searchWord) {
		getThread();
		getThreadComment(searchWord);
		((TextView)findViewById(R.id.titleTextView)).setText("幕末村掲示板(" + page + "ページ)");
	}

    
    /**
     * threadを取得
     */
    private void getThread(){
    	// AsyncTaskでの実行
    	AsyncTask<Void, Void, Void> threadTask = new AsyncTask<Void, Void, Void>() {
    		
    		// The result starts empty, so if the request throws, onPostExecute takes the no-data
    		// branch and blanks the thread texts.
    		String result = "";
    		@Override
			protected void onPreExecute() {
				// ProgressDialog開始
				showDialog(0);
			}

    		@Override
    		protected Void doInBackground(Void... params) {
    			// SharedPreferences
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				
    			// The URL is the http and serverUrl string resources plus the endpoint path. The
    			// parameters are handed to doGetHttp separately.
    			String strUrl =	getText(R.string.http).toString() +
    							getText(R.string.serverUrl).toString() +
    							"/myojiBakumatsuWeb/threadJSON.htm?";
    			// parameter設定
    			try {
    				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    				nameValuePairs.add (new BasicNameValuePair("threadId", Integer.toString(threadId)));
    				// Sends the stored uuid, or an empty string if the preference was never
    				// written.
    				nameValuePairs.add (new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
    				
    				NetworkUtil networkUtil = new NetworkUtil();
    				networkUtil.doGetHttp(strUrl, nameValuePairs);
    				result = networkUtil.getData();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(Void param) {
    			List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
    			try{
    				// A null, empty or literal "fail" body blanks both thread texts and leaves
    				// userId as it was.
    				if (result == null || result.length() == 0 || result.equals("fail")) {
    				    // データがない場合は空にする
    					((TextView) findViewById(R.id.threadNameTextView)).setText("");
    					((TextView) findViewById(R.id.threadCommentTextView)).setText("");
    				} else {
    					JSONObject json = new JSONObject(result);
    					((TextView) findViewById(R.id.threadNameTextView)).setText(json.getString("threadTitle"));
    					((TextView) findViewById(R.id.threadCommentTextView)).setText(json.getString("threadComments"));
    					// json.get throws JSONException if the key is missing. The exception is
    					// caught below, after the title and body have already been set. getInt
    					// also accepts a numeric string, so "12" gives 12.
    					if(json.get("userId") != null && json.get("userId").toString().length() != 0)
    						userId = json.getInt("userId");
    			   }
    			}catch(JSONException je){
    				je.printStackTrace();
    			}
    		}

    	};

		/* タスクの開始 */
		threadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		return;
    }
    
    /**
     * スレッドのコメントを取得
     */
    private void getThreadComment(String searchWord){
    	// AsyncTaskでの実行
    	AsyncTask<Void, Void, Void> threadCommentTask = new AsyncTask<Void, Void, Void>() {

    		// This task keeps its own result, separate from the thread task's result.
    		String result = "";
    		@Override
    		protected Void doInBackground(Void... params) {
    			String strUrl = getText(R.string.http).toString()
						+ getText(R.string.serverUrl).toString()
						+ "/myojiBakumatsuWeb/threadCommentJSON.htm?";
    			// parameter設定
    			try {
    				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    				nameValuePairs.add (new BasicNameValuePair("threadId", Integer.toString(threadId)));
    				// The page value is read when the task runs. The button and search handlers
    				// change page before they call getData, so the request carries the new page.
    				nameValuePairs.add (new BasicNameValuePair("page", Integer.toString(page)));
    				// Pass an empty searchWord to get the unfiltered list.
    				nameValuePairs.add (new BasicNameValuePair("searchWord", searchWord));

    				NetworkUtil networkUtil = new NetworkUtil();
    				networkUtil.doGetHttp(strUrl, nameValuePairs);
    				result = networkUtil.getData();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			return null;
    		}

    		// This dismisses the dialog that the thread task showed. It runs even if the thread
    		// response is still pending.
    		@Override
    		protected void onPostExecute(Void param) {
    			// ProgressDialog停止
    			progressDialog.dismiss();
    			
    			// 設定
    			List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
    			try{
    				// An empty body or "fail" clears the list and the adapter.
    				if (result == null || result.length() == 0 || result.equals("fail")) {
    				    // データがゼロの際は一覧を空にする
    					ThreadViewActivity.this.itemList = itemList;
    					((ListView) findViewById(R.id.listView)).setAdapter(null);
    				} else {
	        			// Each element must have all six keys, or getString throws. In that case
	        			// the exception skips the assignment below, so the previous itemList and
	        			// adapter stay in place.
	        			JSONArray jarray = new JSONArray(result);
	    				for (int i = 0; i < jarray.length(); i++) {
	    					Map<String, String> item = new HashMap<String, String>();
	    					item.put("createdDate", jarray.getJSONObject(i).getString("createdDate"));
	    					item.put("nickname", jarray.getJSONObject(i).getString("nickname"));
	    					item.put("createdUserId", jarray.getJSONObject(i).getString("createdUserId"));
	    					item.put("threadComments", jarray.getJSONObject(i).getString("threadComments"));
	    					item.put("commentId", jarray.getJSONObject(i).getString("commentId"));
	    					item.put("model", jarray.getJSONObject(i).getString("model"));
	    					itemList.add(item);
	    				}
	    								
	    				// The shared list is replaced when a comment response parses. An empty,
	    				// failed or "fail" result clears it above, so the size check in the
	    				// next-button listener then sees no comments.
	    				ThreadViewActivity.this.itemList = itemList;
	    				
	    				ListView lv = (ListView) findViewById(R.id.listView);
	
	    				final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    				// The adapter reads the activity's itemList field instead of the local
	    				// list. After a reload, getCount and getView follow whichever list was
	    				// assigned last.
	    				lv.setAdapter(new BaseAdapter() {
	    					    public View getView(int position, View convertView, ViewGroup parent) {
	    					        // A new row is inflated on every call. convertView is not
	    					        // reused.
	    					        View view = layoutInflater.inflate(R.layout.thread_view_list, null);
	    					        TextView createdDateTextView = (TextView) view.findViewById(R.id.dateTextView);
	    					        TextView threadCommentTextView = (TextView) view.findViewById(R.id.commentTextView);
 	
	    							Map<String, String> item = (Map<String, String>)ThreadViewActivity.this.itemList.get(position);
	    							SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    							// createdDate is read as milliseconds since the epoch.
	    							// SimpleDateFormat formats it in the device's default time
	    							// zone.
	    							Date date = new Date(Long.parseLong(item.get("createdDate").toString()));	    							
	    							// Each row reads "投稿者:nickname(model) 投稿日時:formatted date".
	    							createdDateTextView.setText("投稿者:" + item.get("nickname") + "(" + item.get("model") + ")" +  " 投稿日時:" + sf.format(date));
	    							threadCommentTextView.setText(item.get("threadComments").toString());
	    	     					
	    							return view;
	    					    }
	    					    public Object getItem(int position) {
	    					        return ThreadViewActivity.this.itemList.get(position);
	    					    }
	    					    public int getCount() {
	    					        return ThreadViewActivity.this.itemList.size();
	    					    }
	    					    public long getItemId(int position) {
	    					        // The row position also serves as the item id.
	    					        return position;
	    					    }
	    				});
	
	    				// 各コメントクリック時
	    				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    						// The row map is read from the current itemList, and its
	    						// createdUserId string is parsed to an int.
	    						final HashMap comment = (HashMap)ThreadViewActivity.this.itemList.get((int) position);	
	    						final int createdUserId = Integer.parseInt(comment.get("createdUserId").toString());
	    						
	    						// Example: with userId 5, a comment by 5 offers deletion, a
	    						// comment by 7 offers the detail screen, and a comment by 1 shows
	    						// nothing.
	    						if(userId == createdUserId){
	    							// 自身投稿
	    							AlertDialog.Builder builder = new AlertDialog.Builder(
	    									new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme));
	    							builder.setTitle("");
	    							builder.setMessage("コメントを削除しますか？");
	    							builder.setNegativeButton("キャンセル", null);		
	    							builder.setPositiveButton("削除", new DialogInterface.OnClickListener() {
	    								public void onClick(DialogInterface dialog, int whichButton) {
	    									// ネットワークオペレーション 
	    							    	AsyncTask<Void, Void, Void> votePracticeTask = new AsyncTask<Void, Void, Void>() {
						        				// Starts empty, so a failed request falls into the
						        				// failure branch of onPostExecute.
						        				String result = "";
	    										@Override
	    										protected void onPreExecute() {}

	    										@Override
	    										protected Void doInBackground(Void... params) {
	    											// SharedPreferences
	    											SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    											
	    											String strUrl =	getText(R.string.http).toString() +
	    															getText(R.string.serverUrl).toString() +
	    															"/myojiBakumatsuWeb/threadCommentDelete.htm?";
	    											// The comment is identified to the server by
	    											// threadId, its commentId and the device uuid.
	    											try {
	    												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    												// threadId
	    												nameValuePairs.add (new BasicNameValuePair("threadId", Integer.toString(threadId)));
	    												// threadCommentId
	    												nameValuePairs.add (new BasicNameValuePair("threadCommentId", comment.get("commentId").toString()));
	    												// uuid
	    												nameValuePairs.add (new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
	    												
	    												NetworkUtil networkUtil = new NetworkUtil();
	    												networkUtil.doGetHttp(strUrl, nameValuePairs);
	    												result = networkUtil.getData();
	    											} catch (Exception e) {
	    												e.printStackTrace();
	    											}
	    											return null;
	    										}
	    		
	    										@Override
	    										protected void onPostExecute(Void param) {
	    											try{
	    												// Only the exact body "success" counts as deleted.
	    												// An empty body, null or any other text shows the
	    												// retry notice.
	    												if (result == null || result.length() == 0 || !(result.equals("success"))) {
					    					    			AlertDialog.Builder builder = new AlertDialog.Builder(
					    											new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme));
					    					    			builder.setTitle("お知らせ");
					    					    			builder.setMessage("削除できませんでした。再度お試しください。");
					    					    			builder.setNegativeButton("OK", null);		
					    					    			builder.show().setCanceledOnTouchOutside(false);
		    												} else {
							    					    		AlertDialog.Builder builder = new AlertDialog.Builder(
							    										new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme));
							    						    	builder.setTitle("削除完了");
							    						    	builder.setMessage("削除完了しました");
							    						    	// The list is reloaded only after the user confirms
							    						    	// this dialog, not at the moment the deletion
							    						    	// succeeds.
							    						    	builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							    						    	    public void onClick(DialogInterface dialog, int whichButton) {
							    						    	    	// After deletion, both the thread and the comments
							    						    	    	// are reloaded with the current page and search
							    						    	    	// word. If the page comes back empty, the list
							    						    	    	// is cleared, as noted for the list assignment.
							    						    	    	getData(((EditText)findViewById(R.id.searchWordEditText)).getText().toString());
							    						    	    }
							    							});
							    						builder.show().setCanceledOnTouchOutside(false);
		    												}
		    											}catch(Exception e){
		    												e.printStackTrace();
		    											}
	    										}
	    		
	    									}; 
	    						        	// タスクの開始
	    									votePracticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	    								
	    								}
	    							});
	    							// A dialog opens only after the tap. Nothing is sent unless 削除
	    							// is pressed.
	    							builder.show().setCanceledOnTouchOutside(false);
	    							
	    						} else if(createdUserId != 1){
	    							// 他ユーザの投稿
	    							AlertDialog.Builder builder = new AlertDialog.Builder(
	    									new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme));
	    							builder.setTitle("");
	    							builder.setMessage("村情報を確認しますか？");
	    							builder.setNegativeButton("キャンセル", null);		
	    							builder.setPositiveButton("村情報を確認", new DialogInterface.OnClickListener() {
	    								public void onClick(DialogInterface dialog, int whichButton) {
	    									Intent intent = new Intent(ThreadViewActivity.this, ThreadViewDetailActivity.class);
	    									// The author's id is passed as an int extra named
	    									// "userId" for the detail screen to read.
	    									intent.putExtra("userId", createdUserId);
	    									startActivity(intent);
	    								}
	    							});
	    							builder.show().setCanceledOnTouchOutside(false);			
	    						}
	    					}
	    				});
    				}
    			}catch(JSONException je){
    				je.printStackTrace();
    			}
    		}

    		// This task shows no dialog of its own. It relies on the one the thread task showed in
    		// its onPreExecute.
    		@Override
    		protected void onPreExecute() {
    		}

    	};

		/* タスクの開始 */
		threadCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	return;
    }
}
