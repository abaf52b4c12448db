/*
 * Shows a greeting that uses the player's stored myoji, then on the first press of the next button
 * picks one of three items at random. That press stores the item for the player, logs it to the
 * village history, plays a short sound and shows a dialog with the item's image. The second press
 * opens VillageActivity and finishes. The scene counter drives this two-step flow and survives
 * recreation through the saved instance state. treasureMap is filled in the first step and read by
 * the three share listeners, which are only attached after it is set.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class TonoActivity extends TemplateGameMainActivity {

    /**
     * Both data helpers come from getInstance in onCreate, where their readable databases are also
     * opened; game data supplies item rows and user data records owned items and history.
     */
    SQLiteDatabase myojiBakumatsuUserDataDb;
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuDataDb;
    MyojiBakumatsuData myojiBakumatsuData;
    /**
     * Step counter for nextListener: 1 means the item has not been granted yet, and any larger
     * value sends the next press back to the village.
     */
    int scene;
    /**
     * Item row returned by getItem and read by the keys item_name, item_kind and item_image; it
     * stays null until the first press.
     */
    Map treasureMap;
    int rank;
    /**
     * Released and set to null in onDestroy.
     */
    MediaPlayer shortSound2;
    String myoji;

    public TonoActivity() {
        // Default before onCreate runs; onCreate then sets it again from the saved state, or to 1.
        scene = 1;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tono);
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        // Restored when the activity is recreated, so a second press does not grant a second
        // item.
        scene = savedInstanceState == null ? 1 : savedInstanceState.getInt("scene", 1);

        myojiBakumatsuData = MyojiBakumatsuData.getInstance(TonoActivity.this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(TonoActivity.this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        // MediaPlayer.create returns null when the resource cannot be prepared, which is why
        // playback below checks for null first.
        shortSound2 = MediaPlayer.create(this, R.raw.jump09); //短い音SE

        // Falls back to an empty string when no myoji has been saved yet, so the greeting then
        // starts with the punctuation.
        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
        commentsTextView.setText(sharedPreferences.getString("myoji", "") + "、よく来た。そなたにこれを。何かに役立ててくれ。");
   }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the read in onCreate; without it a recreated activity would start again at
        // scene 1 and the next press would grant a second item.
        outState.putInt("scene", scene);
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
    public void onDestroy() {
        // Frees the native player; setting the field to null makes the null check before playback
        // skip it.
        if (shortSound2 != null) {
            shortSound2.release();
            shortSound2 = null;
        }
        super.onDestroy();
    }

    OnClickListener nextListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Button nextButton = (Button) findViewById(R.id.nextButton);
            // First press grants, records and announces the item; every later press leaves for the
            // village.
            if (scene == 1) {
                // 3種類のアイテムからランダムに1つを授与
                int rand = (int)(Math.random()*3);
                if (rand ==0){
                    treasureMap = myojiBakumatsuData.getItem(187);
                }else if (rand ==1){
                    treasureMap = myojiBakumatsuData.getItem(231);
                }else{
                    treasureMap =myojiBakumatsuData.getItem(226);
                }
                // The item is stored before the dialog and image load, so it is kept even if the
                // image below fails to load.
                myojiBakumatsuUserData.insertItem(treasureMap);

                TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
                commentsTextView.setText("藩主毛利敬親から" + String.valueOf(treasureMap.get("item_name")) + "をもらいました！");
                nextButton.setText("OK");
                TableLayout resultTableLayout = (TableLayout) findViewById(R.id.tableLayout);
                resultTableLayout.setVisibility(View.VISIBLE);

                // The share buttons are wired only here, after treasureMap is set, because each of
                // their listeners reads item_name from it.
                Button twitterButton = (Button) findViewById(R.id.twitterButton);
                twitterButton.setOnClickListener(tweetListener);
                Button facebookButton = (Button) findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                Button lineButton = (Button) findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);

                // The dialog gets MyDialogTheme through a ContextThemeWrapper around this
                // activity.
                final Context context = new ContextThemeWrapper(TonoActivity.this, R.style.MyDialogTheme);
                final Dialog resultDialog = new Dialog(context);
                resultDialog.setContentView(R.layout.result_dialog);
                resultDialog.setTitle(null);
                // テキスト設定
                TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
                titleTextView.setText("");
                TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
                messageTextView.setText("藩主毛利敬親から" + treasureMap.get("item_name") + "をもらいました！");
                // The asset folder follows item_kind: kind 1 uses item/1/, kinds 2 and 3 use
                // item/2/, and kinds 4 and 5 use their own folders; any other kind leaves the
                // prefix empty, so item_image is opened from the asset root.
                try {
                    String dirName = "";
                    if (treasureMap.get("item_kind").toString().equals("1")) {
                        dirName = "item/1/";
                    } else if (treasureMap.get("item_kind").toString().equals("2")) {
                        dirName = "item/2/";
                    } else if (treasureMap.get("item_kind").toString().equals("3")) {
                        dirName = "item/2/";
                    } else if (treasureMap.get("item_kind").toString().equals("4")) {
                        dirName = "item/4/";
                    } else if (treasureMap.get("item_kind").toString().equals("5")) {
                        dirName = "item/5/";
                    }
                    // Any exception while opening or decoding is swallowed, leaving the dialog's
                    // image view as the layout defines it while the rest of this step still runs.
                    InputStream inputStream = getResources().getAssets().open(dirName + treasureMap.get("item_image").toString());
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    // The local bmp still holds the bitmap strongly at this point, so get() on the
                    // soft reference returns it for the view.
                    SoftReference bmpRef = new SoftReference(bmp);
                    ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
                    imageView.setImageBitmap((Bitmap) bmpRef.get());
                    inputStream.close();
                } catch (Exception e) {
                }

                // OK only closes the dialog; the activity has already advanced to the next scene,
                // so the following press of nextButton leaves.
                View receiveButton = resultDialog.findViewById(R.id.okButton);
                receiveButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        resultDialog.dismiss();
                    }
                });
                resultDialog.show();
                SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.getRingerMode();
                // Plays only while the music preference is "1"; it defaults to "1", so sound is on
                // when the preference was never saved.
                if (shortSound2 != null && sharedPreferences.getString("music", "1").equals("1")) {
                    shortSound2.start();
                    shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(final MediaPlayer mediaPlayer) {
                        }
                    });
                }
                // Logs the same message to the village history, with "32" passed as the second
                // argument.
                myojiBakumatsuUserData.insertVillageHistory("藩主毛利敬親から" + treasureMap.get("item_name") + "をもらいました！", "32");
            } else {
                // Any press after the first opens the village and finishes this activity, so back
                // navigation does not return here.
                Intent intent = new Intent(TonoActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // Runs after either branch; after the first press scene becomes 2, so the next press
            // takes the else branch.
            scene++;
        }
    };
    //  ツイートボタン
    OnClickListener tweetListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                // Message is the item name, store link and hashtag, URL-encoded as UTF-8 so it can
                // be passed as the text query value.
                String message = "【幕末村を作ろう】" +
                        "藩主毛利敬親から" + treasureMap.get("item_name") + "をもらいました！" + " " +
                        "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
                        " #幕末村";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message, "utf-8")));
                // These flags start the viewer in its own task, apart from the game's.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                // Encoding errors or the lack of an activity for the intent are only printed, and
                // the screen stays as it is.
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
                        "藩主毛利敬親から" + treasureMap.get("item_name") + "をもらいました！" + " " +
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
                    // Throws NameNotFoundException when LINE is not installed, which skips the
                    // share and shows the alert below.
                    packageManager.getApplicationInfo("jp.naver.line.android", 0);
                    SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    String message = "【幕末村を作ろう】" +
                            "藩主毛利敬親から" + treasureMap.get("item_name") + "をもらいました！" + " " +
                            "https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" +
                            " ";
                    // The encoded message is appended to LINE's text-message URI scheme for the
                    // installed app to handle.
                    Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(message, "utf-8"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    // LINEがインストールされていない場合
                    Context context = new ContextThemeWrapper(TonoActivity.this, R.style.MyDialogTheme);
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle("")
                            .setMessage("LINEがインストールされていません")
                            .setPositiveButton("OK", null)
                            .show();
                    // Applied to the dialog returned by show(); it stops taps outside from closing
                    // it, so only OK dismisses.
                    alertDialog.setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                // Any other failure, such as encoding or launching, is only printed.
                e.printStackTrace();
            }
        }
    };
}
