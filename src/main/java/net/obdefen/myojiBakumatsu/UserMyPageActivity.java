/*
 * Shows the player's profile and sends edits to a server. On a fresh start a spinner is shown and
 * run() calls doGet on a new thread; it stores the body in jsonResponse and posts to handler,
 * which parses it and fills the nickname and sex fields, while myoji, spouse name and spouse kind
 * come from local preferences. The update button copies nickname, sex and spouse name into fields;
 * with a non-empty nickname an AsyncTask calls doRegist, and on success the values are saved to
 * preferences and a dialog whose OK finishes the activity is shown. Music is played on resume;
 * pause only marks a stop request, which onStop acts on if it is still pending.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMyPageActivity extends TemplateActivity implements Runnable {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// メイン画面のレイアウトxmlファイルをViewとして設定
		setContentView(R.layout.user_mypage);

        // Only a fresh start fetches; a restore with saved state sets jsonResponse to "" and
        // starts no thread, so the handler never runs.
        if ( savedInstanceState == null || savedInstanceState.isEmpty() ) {
            // ダイアログ表示、通信はスレッドで行う
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // The activity is its own Runnable; run() does the network call off the main thread.
            new Thread(this).start();
        } else {
            jsonResponse = "";
        }

		SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		TextView myojiText = (TextView)findViewById(R.id.myojiText);
		myojiText.setText(pref.getString("myoji",""));
		TextView spouseNameText = (TextView)findViewById(R.id.spouseNameText);
		spouseNameText.setText(pref.getString("spouseName",""));
		TextView spouseKindText = (TextView)findViewById(R.id.spouseKindText);
		// Codes "1", "2" and "3" map to labels; any other value, including a missing one, leaves
		// the text empty.
		String spouseKind = "";
		if (pref.getString("spouseKind","").equals("1")) {
			spouseKind = "働き者系";
		} else if (pref.getString("spouseKind","").equals("2")) {
			spouseKind = "子沢山系";
		} else if (pref.getString("spouseKind","").equals("3")) {
			spouseKind = "頭脳系";
		}
		spouseKindText.setText(spouseKind);

		// 更新ボタン
		Button updateButton = (Button)this.findViewById(R.id.updateButton);
		updateButton.setOnClickListener(updateListener);

		// キャンセルボタン
		Button cancelButton = (Button)this.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(cancelListener);
	}

	protected void onResume() {
		super.onResume();
		BgmManager.newIntance(this).playSound(R.raw.hirogaru_kaze);
	}

	protected void onPause() {
		super.onPause();
		// Stopping is deferred to onStop, which halts the music only if the mode is still
		// STOP_REQUESTED by then.
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// 停止要求中ならBGMを止める
		if ( BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED ) {
			// Passing -1 instead of a resource id is how this call stops playback.
			BgmManager.newIntance(this).playSound(-1);
		}

	}

	@Override
	public void onDestroy() {
		// Set before removing messages: removeMessages drops a result already queued, and the flag
		// makes handleMessage ignore one that arrives later.
		destroyed = true;
		handler.removeMessages(0);
		// Dismissed here so no spinner stays attached to the finishing activity.
		if ( progressDialog != null && progressDialog.isShowing() ) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
		return super.dispatchKeyEvent(e);
	}

	/**
	 * Set by the update listener on the main thread, read by doRegist on the background thread,
	 * then saved by onPostExecute on success.
	 */
	String nickname = "";
	String sex = "";
	String prefecture = "";
	String spouseName = "";

	/**
	 * Written by run() on the worker thread before it posts message 0; read only by handler
	 * afterwards.
	 */
	String jsonResponse;

	/**
	 * OKボタン　ボタン押下時処理
	 */
	View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ニックネーム
			EditText nicknameText = (EditText)findViewById(R.id.nicknameText);
			// Taken as typed with no trimming, so a nickname of only spaces passes the length
			// check below.
			nickname = nicknameText.getText().toString();
			// 性別
			RadioGroup sexRadioGroup = (RadioGroup)findViewById(R.id.sexRadioGroup);
			// radio0 maps to "0"; radio1 or no selection at all maps to "1".
			if ( sexRadioGroup.getCheckedRadioButtonId() == R.id.radio0 ) {
				sex = "0";
			} else {
				sex = "1";
			}

			// 配偶者名前
			EditText spouseNameText = (EditText)findViewById(R.id.spouseNameText);
			spouseName = spouseNameText.getText().toString();

			// 名前未登録はアウト
			if ( nickname.length() != 0 ) {
				// ダイアログ表示、通信はスレッドで行う
				new AsyncTask<Void, Void, Void>() {
					// Stays "" if doRegist throws; onPostExecute treats that, null and "fail" the
					// same way.
					String result = "";
					@Override
					protected void onPreExecute() {
						// showDialog(0) goes through onCreateDialog, which replaces the
						// progressDialog field with a "saving" spinner.
						showDialog(0);
					}
					@Override
					protected Void doInBackground(Void... unused) {
						try {
							result = doRegist();
						} catch ( Exception e ) {

						}
						return null;
					}
					@Override
					protected void onPostExecute(Void unused) {
						// Any other response counts as success; for example a body of "ok" takes
						// the else branch and updates preferences.
						if ( result == null || result.length() == 0 || result.equals("fail") ) {
							// 登録失敗
							Context context = new ContextThemeWrapper(UserMyPageActivity.this, R.style.MyDialogTheme);
							new AlertDialog.Builder(context)
									.setTitle("お知らせ")
									.setMessage("登録できませんでした。再度お試しください。")
									.setNeutralButton("OK", null)
									.show().setCanceledOnTouchOutside(false);
						} else {
							SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							// Preferences change only after a successful server response, so local
							// values never run ahead of the server.
							editor.putString("nickname", nickname);
							editor.putString("sex", sex);
							editor.putString("spouseName", spouseName);
							editor.commit();

							// 登録成功
							// クリックリスナー(処理完了時の処理)
							DialogInterface.OnClickListener completedListener = new CompletedListener();
							// アラートダイアログ表示
							Context context = new ContextThemeWrapper(UserMyPageActivity.this, R.style.MyDialogTheme);
							new AlertDialog.Builder(context)
									.setTitle("更新完了")
									.setMessage("ユーザー情報の更新が完了しました")
									.setNeutralButton("OK", completedListener)
									.show().setCanceledOnTouchOutside(false);
						}
						try {
							// dismissDialog throws if no dialog with id 0 is being managed; that
							// case is ignored.
							dismissDialog(0);
						} catch (Exception e) {

						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// アラートダイアログ表示
				Context context = new ContextThemeWrapper(UserMyPageActivity.this, R.style.MyDialogTheme);
				new AlertDialog.Builder(context)
						.setTitle("お知らせ")
						.setMessage("ニックネームを入力してください")
						.setNeutralButton("OK", null)
						.show().setCanceledOnTouchOutside(false);
			}
		}
	};

    /**
     * The completion dialog has only a neutral button, so OK closes this screen.
     */
    public class CompletedListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            if ( which == DialogInterface.BUTTON_NEUTRAL ) {
                finish();
            }
        }
    }


	/**
	 * キャンセルボタン　ボタン押下時処理
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Leaves without sending or saving anything.
			finish();
		}
	};


    /**
     * Shared by the fetch and the save: onCreate assigns the loading spinner, onCreateDialog the
     * saving one, and handler dismisses whichever is assigned at that moment.
     */
    private ProgressDialog progressDialog;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than 0 get the base class result unchanged.
        Dialog dialog = super.onCreateDialog(id);
        if ( id == 0 ) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ保存中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog = progressDialog;
        }
        return dialog;
    }

    /**
     * Runs on the thread started in onCreate; jsonResponse is assigned before the message is sent,
     * so the handler sees the result.
     */
    @Override
    public void run() {
        // 取得(GET)
        jsonResponse = doGet();
        // 完了ダイアログ(メインスレッドのハンドラに処理を依頼)
        handler.sendEmptyMessage(0);
    }

    private boolean destroyed = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy the views and dialog are left alone.
            if ( destroyed ) {
                return;
            }
            // On failure the fields keep their layout values, but the spinner below is still
            // dismissed.
            if ( jsonResponse == null || jsonResponse.length() == 0 || jsonResponse.equals("fail") ) {
                // 取得失敗時は何もしない
            } else {
                Map<String, String> userMap = parseJSON(jsonResponse);

                // ニックネーム
                EditText nicknameText = (EditText)findViewById(R.id.nicknameText);
                nicknameText.setText(userMap.get("nickname"));

                // 性別
                if ( "0".equals(userMap.get("sex")) ) {
                    RadioButton radio0 = (RadioButton)findViewById(R.id.radio0);
                    radio0.setChecked(true);
                } else {
                    RadioButton radio1 = (RadioButton)findViewById(R.id.radio1);
                    radio1.setChecked(true);
                }
            }

            // ダイアログ消す
            progressDialog.dismiss();
        }
    };

    /**
     * Builds the URL from two string resources plus a path, appends the uuid as an encoded query
     * string, and sends a GET with a ClientName header. A non-200 status is thrown so it lands in
     * the catch; the method returns the UTF-8 body, or null on any failure.
     */
    public String doGet() {
        String resultString = null;

        String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiBakumatsuWeb/userMyPageJSON.htm?";
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // The preference key itself comes from resources; a uuid never stored is sent as an
            // empty value.
            params.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));
            String extraParams = URLEncodedUtils.format(params, "UTF-8");
            HttpGet request = new HttpGet(url + extraParams);
            request.setHeader("ClientName", "myojiAndroid");
            HttpResponse response = HttpClients.createDefault().execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                resultString = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                throw new Exception("");
            }
        } catch(Exception e) {
            resultString = null;
        }
        return resultString;
    }

    /**
     * Copies five uppercase JSON keys into lowercase map keys. JSONObject.get throws when a key is
     * missing, so everything from that key on is absent: with no SEX the map holds only uuid,
     * nickname and myojiKanji, and a malformed string gives an empty map.
     */
    public Map<String, String> parseJSON(String jsonString) {
        Map<String, String> userMap = new HashMap<String,String>();

        try {
            JSONObject json = new JSONObject(jsonString);
            // toString turns numbers into text (0 becomes "0") and a JSON null into the string
            // "null".
            userMap.put("uuid", json.get("UUID").toString());
            userMap.put("nickname", json.get("NICKNAME").toString());
            userMap.put("myojiKanji", json.get("MYOJIKANJI").toString());
            userMap.put("sex", json.get("SEX").toString());
            userMap.put("userId", json.get("USERID").toString());
        } catch (JSONException e) {
            // 解析失敗時はそれまでに取得できた項目のみ返す
        }

        return userMap;
    }

    /**
     * Sends nickname, sex and spouseName from the fields plus the stored uuid, passing them to
     * NetworkUtil.doGetHttp and returning whatever getData yields; any exception gives null, which
     * the caller treats as failure.
     */
    public String doRegist() {
        String resultString = null;

        // Same server base as doGet, but the path without the JSON suffix.
        final String url = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiBakumatsuWeb/userMyPage.htm?";
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("nickname", nickname));
            params.add(new BasicNameValuePair("sex", sex));
            params.add(new BasicNameValuePair("spouseName", spouseName));
            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));

            NetworkUtil logic = new NetworkUtil();
            logic.doGetHttp(url, params);
            resultString = logic.getData();

        } catch(Exception e) {
            resultString = null;
        }
        return resultString;
    }


}
