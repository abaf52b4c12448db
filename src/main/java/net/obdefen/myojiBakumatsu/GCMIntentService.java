/*
 * Handles push-service callbacks for the app. On registration it broadcasts the new ID inside the
 * app, sends it with the app name to a server URL built from string resources, and then stores it
 * in private preferences. Unregistration only logs and errors are ignored. Each incoming message
 * becomes a status-bar notification that opens TopActivity when tapped.
 */
package net.obdefen.myojiBakumatsu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

import net.obdefen.util.network.NetworkUtil;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Sent to the server as the "appName" parameter alongside the registration ID.
     */
    String appName = "myojiBakumatsu";
    public GCMIntentService() {
        // Call extended class Constructor GCMBaseIntentService
        super(SENDER_ID);
    }

    @Override
    // 端末をGCMサービスへ登録した際に呼ばれ、登録IDをサーバーへ送信して保存します
    public void onRegistered(final Context context, final String registrationId) {
        Log.w("registration id:", registrationId);

        // The in-app broadcast happens before the network request, so the UI sees the ID even if
        // the upload later fails.
        displayMessage(context, registrationId);



        // Host and scheme come from string resources, and only the path is fixed here. The
        // parameters are handed to doGetHttp separately rather than appended to this string.
        String registUrl = new StringBuilder().append(getText(R.string.https).toString()).append(getText(R.string.serverUrlHttps).toString()).append("/mapp/userPushRegist.htm?").toString();
        try{
            ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("regId", registrationId));
            params.add(new BasicNameValuePair("appName", appName));
            Log.v("regId","regId POST!");

            NetworkUtil nu = new NetworkUtil();
            // The preference writes below share this try block, so they run only if the request
            // returns without throwing. Any exception is swallowed, and the stored ID then stays
            // unchanged.
            nu.doGetHttp(registUrl,params);

            SharedPreferences idsettings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = idsettings.edit();
            editor.putString("oldregId", registrationId);
            editor.putString("unRegCheck","");
            // commit() writes synchronously, so the values are on disk before the callback
            // returns.
            editor.commit();
        }catch(Exception e){ }
    }

    @Override
    // 端末がGCMサービスから解除された際に呼ばれます（ログ出力のみ）
    protected void onUnregistered(final Context context, final String registrationId) {
        Log.v("regId", "unregistered");

    }

    @Override
    public void onError(final Context context, final String errorId) {
    }

    /**
     * The notification is posted with the fixed ID 1, so each new push replaces the previous
     * notification instead of stacking.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onMessage(Context context, Intent intent) {

        // getString returns null when the push has no "message" extra, and the notification then
        // shows no body text.
        String message = intent.getExtras().getString("message");
        String tickerStr = "幕末村を作ろう";

        // ステータスバーに表示される通知マネージャを取り出す
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // ユーザにお知らせする通知を作成
        Notification notification = new Notification();

        // 通知をクリックするとステータスバーから通知が消える（タップするとキャンセルされるように）
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // 通知アイコンを設定
        notification.icon = R.drawable.notification;

        // ティッカーを設定
        notification.tickerText = tickerStr;

        Intent i = new Intent(getApplicationContext(), TopActivity.class);
        // 通知がタップされた際に飛ぶ画面（インテントID）
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);
                                                    //(context,   , intent, flag)
        notification.setLatestEventInfo(
                getApplicationContext(),
                tickerStr,  // 通知のタイトル
                message,
                pendingIntent
        );

        //通知の実行（通知が複数の場合はtagとIDで判断される）
        notificationManager.notify(1, notification);

    }

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    private void displayMessage(Context context, String message) {
        Intent intent = new Intent("net.obdefen.myojiBakumatsu.DISPLAY_MESSAGE");
        // Restricting the package keeps the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        // Receivers must read the message under the key "hoge".
        intent.putExtra("hoge", message);
        context.sendBroadcast(intent);
    }

}
