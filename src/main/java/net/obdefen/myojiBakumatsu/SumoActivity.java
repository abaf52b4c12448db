/*
 * Shows the result screen of a sumo event in two steps, driven by the next button and the scene
 * counter. On creation it reads the player's surname from shared preferences and sums the current
 * satisfaction from buildings and items. On a fresh start only, it records item 613 as used once
 * for each building 417 the player owns. The first press logs the event to the village history,
 * reveals the share buttons, and compares the earlier satisfaction level with the current one,
 * announcing a change and granting a random item at a new multiple of three; any later press
 * returns to the village screen. scene and satisfaction are kept across recreation through the
 * saved instance state.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class SumoActivity extends TemplateGameMainActivity {

    /**
     * Game data source, used here to look up items by id.
     */
    MyojiBakumatsuData myojiBakumatsuData;
    SQLiteDatabase myojiBakumatsuDataDb;

    /**
     * Player data: satisfaction totals, building counts, owned and used items, and village
     * history.
     */
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuUserDataDb;

    /**
     * 1 selects the result step; any other value makes the next press leave for the village
     * screen.
     */
    int scene = 1;
    /**
     * Satisfaction total taken when the screen opened, used as the baseline for the level
     * comparison on the first press.
     */
    int satisfaction = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sumo);

        //next
        Button nextButton = (Button) findViewById(R.id.nextButton);
        // The listener field is initialised when the object is constructed, so it is already set
        // by the time onCreate runs.
        nextButton.setOnClickListener(nextListener);

        //スクリーンの場面を初期化
        scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

        //DB
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        //SharedPreferences: プリファレンスオブジェクト
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        //スクリーンの描画
        TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
        // When no surname is stored, the message starts with an empty string.
        commentsTextView.setText(prefs.getString("myoji", "")+"さま、良い取組ですな。村人たちも楽しんでいるようです。");

        //現在の満足度を集計
        satisfaction = satisfaction + myojiBakumatsuUserData.getSatisfactionBuildings();
        satisfaction = satisfaction + myojiBakumatsuUserData.getSatisfactionItem();
        // After recreation the saved baseline replaces the recomputed total, so the level
        // comparison still uses the value taken when the screen first opened.
        if (savedInstanceState != null) {
            satisfaction = savedInstanceState.getInt("satisfaction", satisfaction);
        }

        //建物417の数だけアイテム613を使用済みにする
        if (savedInstanceState == null)
        for(int i = 0; i < myojiBakumatsuUserData.getBuildingCount(417); i++){
            // Runs only when savedInstanceState is null, so recreating the screen does not record
            // the items again; getBuildingCount is re-evaluated on every pass of the loop.
            Map<String,Object> materials = myojiBakumatsuData.getItem(613);
            myojiBakumatsuUserData.insertUsedItem(materials);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the step and the baseline.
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

    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //次へボタン
            Button nextButton = (Button)findViewById(R.id.nextButton);
            // Only the first press shows results; scene is incremented at the end of every press.
            if (scene == 1) {
                TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
                commentsTextView.setText("勧進相撲により、村人の満足度が上がりました");
                nextButton.setText("OK");

                //ツイートシェアボタン
                TableLayout shareTableLayout = (TableLayout) findViewById(R.id.tableLayout);
                shareTableLayout.setVisibility(View.VISIBLE);
                Button tweetButton = (Button) findViewById(R.id.twitterButton);
                tweetButton.setOnClickListener(tweetListener);
                Button facebookButton = (Button) findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                Button lineButton = (Button) findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);

                //村の履歴を追加
                myojiBakumatsuUserData.insertVillageHistory("村で勧進相撲が開かれました", "15");

                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                int nowSatisfaction = 0;
                nowSatisfaction = nowSatisfaction + myojiBakumatsuUserData.getSatisfactionBuildings();
                nowSatisfaction = nowSatisfaction + myojiBakumatsuUserData.getSatisfactionItem();

                // Integer division gives the level. For example, 250 gives 2 and 310 gives 3, so
                // moving from 250 to 310 enters the branch below with nowLevel 3.
                int beforeLevel = satisfaction / 100;
                int nowLevel = nowSatisfaction / 100;

                // Entered whenever the hundreds bucket differs from the baseline.
                if(beforeLevel != nowLevel){
                    //レベルが上がっている
                    if(nowLevel % 3 == 0 && nowLevel > prefs.getInt("satisfactionLevel", 0)){
                        //3つの倍数レベルに到達したらアイテムをあげる
                        Map<String, Object> drawItem = myojiBakumatsuData.getItem(569 + (int)(Math.random() * 35));
                        myojiBakumatsuUserData.insertItem(drawItem);

                        final Dialog resultDialog = new Dialog(new ContextThemeWrapper(SumoActivity.this, R.style.MyDialogTheme));
                        resultDialog.setContentView(R.layout.result_dialog);
                        resultDialog.setTitle("満足度");
                        TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
                        titleTextView.setText("");
                        TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
                        messageTextView.setText("村人の満足度レベルが"+nowLevel+"に上がり、"+drawItem.get("item_name")+"を手に入れました！");

                        String imageDir = "";
                        try {
                            // item_kind picks the asset subfolder, and kinds 2 and 3 share
                            // "item/2/". Any other kind leaves imageDir empty, so the image name
                            // is opened from the asset root.
                            if (drawItem.get("item_kind").toString().equals("1")) {
                                imageDir = "item/1/";
                            } else if (drawItem.get("item_kind").toString().equals("2") || drawItem.get("item_kind").toString().equals("3")) {
                                imageDir = "item/2/";
                            } else if (drawItem.get("item_kind").toString().equals("4")) {
                                imageDir = "item/4/";
                            } else if (drawItem.get("item_kind").toString().equals("5")) {
                                imageDir = "item/5/";
                            }
                            //画像の展開
                            InputStream inputStream = getResources().getAssets().open(imageDir + drawItem.get("item_image").toString());
                            Bitmap bmImg = BitmapFactory.decodeStream(inputStream);
                            // The bitmap is still strongly held by bmImg, so get() returns that
                            // same bitmap.
                            SoftReference<Bitmap> softRef= new SoftReference<Bitmap>(bmImg);
                            bmImg = softRef.get();
                            ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
                            imageView.setImageBitmap(bmImg);
                            inputStream.close();
                        } catch (Exception e) {
                        }

                        View okButton = resultDialog.findViewById(R.id.okButton);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resultDialog.dismiss();
                            }
                        });
                        // show() does not block, so the preference and the history entry are
                        // written at once, without waiting for OK.
                        resultDialog.show();

                        // The stored level is what the multiple-of-three check compares against on
                        // later presses.
                        prefsEditor.putInt("satisfactionLevel", nowLevel);
                        prefsEditor.commit();

                        myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが"+nowLevel+"に上がり、"+drawItem.get("item_name")+"を手に入れました！", "20");

                    }else {
                        // A level change with no reward only shows a message, which cannot be
                        // dismissed by touching outside it.
                        new AlertDialog.Builder(new ContextThemeWrapper(SumoActivity.this, R.style.MyDialogTheme))
                                .setTitle("満足度")
                                .setMessage("村人の満足度レベルが" + nowLevel + "に上がりました！")
                                .setNegativeButton("OK", null)
                                .show().setCanceledOnTouchOutside(false);

                        prefsEditor.putInt("satisfactionLevel", nowLevel);
                        prefsEditor.commit();

                        myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + nowLevel + "に上がりました！", "20");
                    }
                }
            }else{
                //村画面へ戻る
                Intent intent = new Intent(SumoActivity.this,VillageActivity.class);
                startActivity(intent);
                // finish() takes this screen off the back stack.
                finish();
            }

            // After the first press scene becomes 2, so every later press takes the else branch.
            scene++;
        }
    };

    //Tweet
    View.OnClickListener tweetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                // The text is URL-encoded as UTF-8 before being put into the query string; an
                // empty surname just drops the prefix.
                String shareText = "【幕末村を作ろう】"+prefs.getString("myoji","")+"村で勧進相撲が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
                //アプリが無くてもブラウザを立ち上げます。
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="+ URLEncoder.encode(shareText,"utf-8")));
                // The same pair of flags is used by all three share listeners.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(shareIntent);
            }catch (Exception e) {
                // Covers both the encoding exception from URLEncoder and a failure to start the
                // activity.
                e.printStackTrace();
            }

        }
    };

    //フェイスブック
    View.OnClickListener facebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                String shareText = "【幕末村を作ろう】"+prefs.getString("myoji","")+"村で勧進相撲が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
                // The share text goes in the description parameter, and the link parameter is
                // already percent-encoded in the literal.
                Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(shareText,"utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://village.example"));
                fbIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(fbIntent);
            }catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    //LINE
    View.OnClickListener lineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                PackageManager manager = getPackageManager();
                try {
                    //LINEがインストールされていなければ例外
                    manager.getApplicationInfo("jp.naver.line.android", 0);

                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                    String shareText = "【幕末村を作ろう】"+prefs.getString("myoji","")+"村で勧進相撲が開かれました https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
                    Uri lineUri = null;
                    lineUri = Uri.parse("line://msg/text/"+URLEncoder.encode(shareText,"utf-8"));
                    Intent lineIntent = new Intent(Intent.ACTION_VIEW, lineUri);
                    lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(lineIntent);
                } catch (PackageManager.NameNotFoundException e) {
                    // Reached only when the install check fails; the user is told and no intent is
                    // sent.
                    new AlertDialog.Builder(new ContextThemeWrapper(SumoActivity.this, R.style.MyDialogTheme))
                            .setTitle("")
                            .setMessage("LINEがインストールされていません")
                            .setPositiveButton("OK", null)
                            .show().setCanceledOnTouchOutside(false);
                }
            }catch (Exception e) {
                // Catches encoding or activity-start failures from the inner block and only prints
                // them.
                e.printStackTrace();
            }

        }
    };

}
