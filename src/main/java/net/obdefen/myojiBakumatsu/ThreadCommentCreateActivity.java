/*
 * Lets the user write a comment for a thread and send it to the game server. The post button asks
 * for confirmation, rejects an empty comment, then calls sendData, whose AsyncTask shows progress
 * dialog 0 built in onCreateDialog. On a worker thread it sends the thread id, comment text,
 * stored uuid, app version code and os as request parameters. When it returns, a null, empty or
 * "fail" response gives an error notice, and anything else gives a completion dialog whose OK
 * returns to ThreadViewActivity, as the close button does without sending.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.network.NetworkUtil;

public class ThreadCommentCreateActivity extends TemplateGameMainActivity {

	/**
	 * Set to 1 in onCreate and sent unchanged as the threadId parameter.
	 */
	int threadId;
	int page;

	int userId;

	List itemList;

	/**
	 * Assigned in onCreateDialog(0) and dismissed in onPostExecute, so showDialog(0) must run
	 * before the task finishes.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.thread_comment_create);

		//AsyncTaskクラスを事前に読み込む
		try{
			// Loading AsyncTask on the main thread first makes its internal handler bind to the
			// main looper, so onPostExecute runs on the UI thread.
			Class.forName("android.os.AsyncTask");
		}catch(ClassNotFoundException e){}

		threadId = 1;
		page = 1;


		//終了ボタン
		((Button)findViewById(R.id.closeButton)).setOnClickListener(closeListener);

		//送信ボタン
		((Button)findViewById(R.id.postButton)).setOnClickListener(postListener);


	}

	@Override
	public void onStart()
	{
		super.onStart();

	}

	@Override
	public void onStop()
	{
		super.onStop();

	}

	//終了ボタン
	View.OnClickListener closeListener = new View.OnClickListener()
	{
		public void onClick(View view) {

			// 遷移先のActivityを指定
			Intent intent = new Intent(ThreadCommentCreateActivity.this, ThreadViewActivity.class);

			// Activityの起動
			startActivity(intent);

			//このアクティビティを終了
			finish();

		}
	};

	//投稿ボタン
	View.OnClickListener postListener = new View.OnClickListener()
	{
		public void onClick(View view) {

			new AlertDialog.Builder(new ContextThemeWrapper(ThreadCommentCreateActivity.this, R.style.MyDialogTheme))
					.setTitle("コメント投稿")
					.setMessage("この内容で投稿します。よろしいですか？")
					.setNegativeButton("キャンセル", null)
					.setPositiveButton("投稿", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							//本文エラー
							if(((EditText)findViewById(R.id.commentEditText)).getText().length() == 0) {
								new AlertDialog.Builder(new ContextThemeWrapper(ThreadCommentCreateActivity.this, R.style.MyDialogTheme))
										.setTitle("お知らせ")
										.setMessage("本文を入力してください")
										.setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

							} else {

								sendData();

							}

						}
					}).show().setCanceledOnTouchOutside(false);

		}
	};


	//ダイアログ表示
	@Override
	protected Dialog onCreateDialog(int id) {

		// showDialog caches dialogs by id, so onCreateDialog(0) builds progressDialog once, and
		// later showDialog(0) calls reuse it.
		Dialog dialog = super.onCreateDialog(id);

		//進捗ダイアログ
		if(id == 0) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return  progressDialog;
		}

		return dialog;
	}

	private void sendData()
	{

		// Run at the end with THREAD_POOL_EXECUTOR, so it runs in parallel instead of on the
		// serial default executor.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			// Response text written in doInBackground and read in onPostExecute; it stays "" if
			// the request throws, which counts as failure.
			String result="";

			@Override
			protected void onPreExecute()
			{
				showDialog(0);
			}

			@Override
			protected Void doInBackground(Void... params)
			{

				//versionCode保存
				int oldVersionCode = 0;

				//アプリバージョン取得
				PackageManager packageManager = ThreadCommentCreateActivity.this.getPackageManager();

				//アプリバージョン取得
				try {
					// If the lookup fails, oldVersionCode stays 0 and is still sent as appVersion.
					PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

					oldVersionCode = packageInfo.versionCode;

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				//プリファレンス
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// Address built from the http and serverUrl string resources plus a fixed path;
				// the parameters are passed to doGetHttp separately.
				String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiBakumatsuWeb/threadCommentCreate.htm?";

				try {

					// viewからの入力値を取得、変換してセット
					EditText commentEditText = (EditText)findViewById(R.id.commentEditText);

					//送信データまとめ
					ArrayList<NameValuePair> postParams  = new ArrayList<NameValuePair>();
					postParams.add(new BasicNameValuePair("threadId", Integer.toString(threadId)));
					postParams.add(new BasicNameValuePair("threadComments", commentEditText.getText().toString()));
					postParams.add( new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
					postParams.add(new BasicNameValuePair("appVersion", Integer.toString(oldVersionCode)));
					postParams.add(new BasicNameValuePair("os", "1"));

					NetworkUtil httpAccess = new NetworkUtil();

					httpAccess.doGetHttp(url, postParams);

					// getData returns what doGetHttp received; it is read only after the request
					// call returns.
					result = httpAccess.getData();

					System.out.println(result);


				} catch (Exception e) {
					//エラーログ
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{

				// Dismissed first so the result dialog is not shown under the spinner.
				progressDialog.dismiss();

				//結果画面表示
				try {

					// Example: an exception in doInBackground leaves result as "", which takes
					// this error branch.
					if(this.result == null || this.result.length() == 0 || this.result.equals("fail")) {

						//エラー時のダイアログ
						new AlertDialog.Builder(new ContextThemeWrapper(ThreadCommentCreateActivity.this, R.style.MyDialogTheme))
								.setTitle("お知らせ")
								.setMessage("投稿できませんでした。再度お試しください。")
								.setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

					}
					else
					{

						//完了時のダイアログ
						new AlertDialog.Builder(new ContextThemeWrapper(ThreadCommentCreateActivity.this, R.style.MyDialogTheme))
								.setTitle("作成完了")
								.setMessage("投稿完了しました")
								.setNegativeButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// OK opens the thread view and finish() removes the
										// posting screen from the back stack.
										Intent nextIntent = new Intent(ThreadCommentCreateActivity.this, ThreadViewActivity.class);

										// Activityの起動
										startActivity(nextIntent);

										//このアクティビティを終了
										finish();
									}
								}).show().setCanceledOnTouchOutside(false);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();

					// Any exception while building the result dialog is only printed, leaving the
					// user on this screen.
					return;
				}

			}
		};

		//AsyncTaskの実行（並列実行）
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
