/*
 * Plays a short scripted scene, advancing one step per press of the next button and ending back at
 * VillageActivity. On creation it first raises the stored officeRank to at least 296 and records
 * the new title in the village and office-rank histories. The scene counter selects the picture
 * and text for each press and starts music on the second step. The fourth step reveals share
 * buttons whose listeners build their message from the stored myoji.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;

public class UnityActivity extends TemplateGameMainActivity {

    /**
     * Both helpers come from getInstance in onCreate; the game data resolves the rank title, and
     * the user data receives the history entries.
     */
    SQLiteDatabase myojiBakumatsuUserDataDb;
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuDataDb;
    MyojiBakumatsuData myojiBakumatsuData;
    /**
     * Step counter: values 1 to 4 show the scripted steps, and any larger value returns to the
     * village.
     */
    int scene;

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unity);

        myojiBakumatsuData = MyojiBakumatsuData.getInstance(UnityActivity.this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(UnityActivity.this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Defaults to 0 when unset, so a player with no stored rank is always raised.
        int officeRank = sharedPreferences.getInt("officeRank", 0);
        // 官位が296未満なら296へ引き上げて履歴に記録
        if(officeRank<296){
            editor.putInt("officeRank",296);
            // commit writes synchronously, so the raised rank is stored before the history rows
            // are added.
            editor.commit();
            // The title for rank 296 is looked up once and used in both history entries.
            String name = myojiBakumatsuData.getByRank(296);
            myojiBakumatsuUserData.insertVillageHistory("「" + name + "」" + "に任命されました！", "13");
            myojiBakumatsuUserData.insertOfficeRankHistory(name, 296);
        }
        // Set on every create and not saved, so a recreated activity starts the scene again from
        // the first step.
        scene = 1;
        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
   }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    OnClickListener nextListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            Button nextButton = (Button)findViewById(R.id.nextButton);
            TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
            // Each step replaces the picture and the line of dialogue shown by the same views.
            if (scene==1) {
                ImageView imageView = (ImageView)findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.unity2);
                commentsTextView.setText("一大事でございます！\n一大事でございます！");
            } else if(scene==2) {
                ImageView imageView = (ImageView)findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.unity3);
                commentsTextView.setText("朝鮮で大きな乱が起きたとのこと。\nいかがいたしましょうか？");
                AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                audioManager.getRingerMode();
                // Background music starts at this step through BgmManager and is not stopped
                // within this activity.
                BgmManager.newIntance(UnityActivity.this).playSound(R.raw.chiheisen_wo_koete);
            } else if(scene==3) {
                ImageView imageView = (ImageView)findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.unity1);
                commentsTextView.setText("なんと。どうしたものか…\nおお、ちょうどよい。そなた、朝鮮の乱を鎮めてはくれぬか？");
            }else if(scene==4) {
                // Last scripted step: the button becomes OK and the share table is shown.
                nextButton.setText("OK");
                commentsTextView.setText("朝鮮出兵の勅命が出されました");
                TableLayout resultTableLayout = (TableLayout)findViewById(R.id.tableLayout);
                resultTableLayout.setVisibility(View.VISIBLE);

                // The share listeners are attached only at this step, so the buttons do nothing
                // earlier.
                Button twitterButton = (Button)findViewById(R.id.twitterButton);
                twitterButton.setOnClickListener(tweetListener);
                Button facebookButton = (Button)findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                Button lineButton = (Button)findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);
            } else {
                // Any press after the fourth step opens the village and finishes this activity.
                Intent intent = new Intent(UnityActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // Runs after every branch; after the fourth step scene becomes 5, so the next press
            // leaves.
            scene+=1;
        }
    };
    //  ツイートボタン
    OnClickListener tweetListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                // Message uses the stored myoji, empty when unset, and is URL-encoded as UTF-8 for
                // the text query value.
                String message = "【幕末村を作ろう】" +
                        sharedPreferences.getString("myoji", "") + "村が日本を統一し、朝鮮出兵の勅命が出されました！" + " " +
                        "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
                        " #戦国村";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message, "utf-8")));
                // These flags open the viewer in its own task, apart from the game's.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                // Encoding errors or the lack of a matching activity are only printed.
                e.printStackTrace();
            }
        }
    };
    // 　Facebookへシェアボタン
    OnClickListener facebookListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                String message = "【幕末村を作ろう】" +
                        sharedPreferences.getString("myoji", "") + "村が日本を統一し、朝鮮出兵の勅命が出されました！" + " " +
                        "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
                        " ";
                // The encoded message goes in description, while the link parameter is written
                // already percent-encoded.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://www.facebook.com/dialog/feed"
                                + "?app_id=YOUR_FACEBOOK_APP_ID"
                                + "&display=popup"
                                + "&description="
                                + URLEncoder.encode(message, "utf-8")
                                + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu"
                                + "&redirect_uri=http://village-game.example"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                // Failures are only printed and the share is skipped.
                e.printStackTrace();
            }
        }
    };
    // LINEで送信ボタン
    OnClickListener lineListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                PackageManager packageManager = getPackageManager();
                try {
                    // Throws NameNotFoundException when LINE is not installed, which jumps to the
                    // alert below.
                    packageManager.getApplicationInfo("jp.naver.line.android", 0);
                    SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    String message = "【幕末村を作ろう】" +
                            sharedPreferences.getString("myoji", "") + "村が日本を統一し、朝鮮出兵の勅命が出されました！" + " " +
                            "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
                            " ";
                    // The encoded message is appended to LINE's text-message URI scheme for the
                    // installed app to handle.
                    Uri uri = Uri.parse("line://msg/text/" +  URLEncoder.encode(message, "utf-8"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    // LINEがインストールされていない場合
                    Context context = new ContextThemeWrapper(UnityActivity.this, R.style.MyDialogTheme);
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle("")
                            .setMessage("LINEがインストールされていません")
                            .setPositiveButton("OK", null)
                            .show();
                    // Applied after show(); taps outside then do not close the alert, so only OK
                    // dismisses it.
                    alertDialog.setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                // Any other failure while sharing is only printed.
                e.printStackTrace();
            }
        }
    };
}
