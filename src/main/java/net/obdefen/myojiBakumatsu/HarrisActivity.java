/*
 * Runs the scene in which Harris gives the player an item, driven by taps on one "next" button.
 * The scene field is a small state machine read and advanced by nextListener. The first tap grants
 * item 524, shows a result dialog and reveals share buttons. If the player then holds ten or more,
 * the next tap trades ten of them for item 195; otherwise it returns to the village. Item grants,
 * removals and history entries go through the two database helpers, and treasureMap carries the
 * granted item from the first tap to the exchange step and to the share handlers.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Map;

public class HarrisActivity extends TemplateGameMainActivity {
  
  /**
   * Step counter for nextListener: 1 grants the item, 3 performs the exchange, and any other value
   * (2 or 4) leaves for the village. Each tap advances it at least once.
   */
  int scene = 1;
  MyojiBakumatsuData myojiBakumatsuData;
  SQLiteDatabase myojiBakumatsuDataDb;
  MyojiBakumatsuUserData myojiBakumatsuUserData;
  SQLiteDatabase myojiBakumatsuUserDataDb;
  String myoji;
  int rank;
  
  /**
   * Plays after each grant. MediaPlayer.create returns null if the player cannot be created, so
   * every use is guarded by a null check.
   */
  MediaPlayer shortSound2;
  
  /**
   * Filled only on the first tap; the exchange step and all three share listeners read its
   * item_name, which is safe because they run only after that tap.
   */
  Map treasureMap;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.harris);

    Button button = (Button) findViewById(R.id.nextButton);
    button.setOnClickListener(nextListener);

    scene = 1;
    
    myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
    myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

    myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
    myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

    // Created once here and released in onDestroy, so repeated taps replay the same player instead
    // of allocating new ones.
    shortSound2 = MediaPlayer.create(this, R.raw.jump09);

    SharedPreferences sharedPreferences = this.getSharedPreferences(this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    TextView tv = (TextView) findViewById(R.id.commentsTextView); 
    // When no surname has been saved yet, the default empty string makes the greeting begin
    // directly with the honorific suffix.
    tv.setText(sharedPreferences.getString("myoji", "") + "サン、我ガ国ノ大統領カラ、アナタニオ手紙デス。");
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
    // Nulling the field after release makes any later start call skip the player rather than use a
    // released one.
    if (shortSound2 != null) {
      shortSound2.release();
      shortSound2 = null;
    }
    super.onDestroy();
  }


  View.OnClickListener nextListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Button button = (Button) findViewById(R.id.nextButton);
      
      if (scene == 1) {
        // Reads item 524 from the game data and adds it to the player's inventory on every visit,
        // so the count grows by one per visit.
        treasureMap = myojiBakumatsuData.getItem(524);
        myojiBakumatsuUserData.insertItem(treasureMap);

        TextView tv = (TextView) findViewById(R.id.commentsTextView); 
        tv.setText("ハリスから" + treasureMap.get("item_name") + "をもらいました！");
        button.setText("OK");
        
        // The share buttons become visible and get their listeners only here, so a share handler
        // can never run before treasureMap is set.
        TableLayout layout = (TableLayout) findViewById(R.id.tableLayout);
        layout.setVisibility(View.VISIBLE);

        Button twitterButton = (Button) findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(tweetListener);

        Button facebookButton = (Button) findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(facebookListener);

        Button lineButton = (Button) findViewById(R.id.lineButton);
        lineButton.setOnClickListener(lineListener);

        final Dialog resultDialog = new Dialog(new ContextThemeWrapper(HarrisActivity.this, R.style.MyDialogTheme));
        resultDialog.setContentView(R.layout.result_dialog);
        resultDialog.setTitle(null);

        TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
        titleTextView.setText("");

        TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
        messageTextView.setText("ハリスから" + treasureMap.get("item_name") + "をもらいました！");

        // A missing asset or a failed decode is swallowed by the empty catch, and the dialog still
        // opens, just without an image.
        try {
          String itemKind;
          // Maps item_kind to an asset folder; for example, kind "3" gives "item/2/" plus
          // item_image. Kinds other than 1 to 5 look the image up at the assets root.
          if (treasureMap.get("item_kind").toString().equals("1")) {
            itemKind = "item/1/";
          } else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
            itemKind = "item/2/";
          } else if (treasureMap.get("item_kind").toString().equals("4")) {
            itemKind = "item/4/";
          } else if (treasureMap.get("item_kind").toString().equals("5")) {
            itemKind = "item/5/";
          } else {
            itemKind = "";
          }
          
          InputStream in = getResources().getAssets().open(itemKind + treasureMap.get("item_image").toString());
          Bitmap bitmap = BitmapFactory.decodeStream(in);
          SoftReference softRef = new SoftReference(bitmap);
          ((ImageView) resultDialog.findViewById(R.id.imageView)).setImageBitmap((Bitmap) softRef.get());
          in.close();
        } catch(Exception e) { }

        resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v)
          {
            resultDialog.dismiss();
          }
        });
        resultDialog.show();
        
        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Plays only when the "music" preference is "1", and an unset preference counts as "1", so
        // sound is on by default.
        if (shortSound2 != null && sharedPreferences.getString("music", "1").equals("1")) {
          shortSound2.start();
          shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
            }
          });
        }
        
        // Writes the same message shown on screen to the village history, so the log matches what
        // the player saw.
        myojiBakumatsuUserData.insertVillageHistory("ハリスから" + treasureMap.get("item_name") + "をもらいました！", "32");

        // with ten or more collected, the next click goes to the exchange scene
        if (myojiBakumatsuUserData.getItemCount(524) >= 10) {
          scene++;
        }
      } else if (scene == 3) {
        // Exactly ten deletes item 524 outright. A larger count keeps the row and calls changeItem
        // with 10.
        if (myojiBakumatsuUserData.getItemCount(524) == 10) {
          myojiBakumatsuUserData.deleteItem(524);
        } else {
          myojiBakumatsuUserData.changeItem(524, 10);
        }

        // Item 195 is the exchange reward and is granted the same way as the first item.
        Map itemMap = myojiBakumatsuData.getItem(195);
        myojiBakumatsuUserData.insertItem(itemMap);
        
        TextView tv = (TextView) findViewById(R.id.commentsTextView); 
        // Reuses treasureMap from the first tap for the name of the item given up.
        tv.setText(treasureMap.get("item_name") + "10個と交換で" + itemMap.get("item_name") + "をもらいました！");

        final Dialog resultDialog = new Dialog(new ContextThemeWrapper(HarrisActivity.this, R.style.MyDialogTheme));
        resultDialog.setContentView(R.layout.result_dialog);
        resultDialog.setTitle(null);

        TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
        titleTextView.setText("");

        TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
        messageTextView.setText(treasureMap.get("item_name") + "10個と交換で" + itemMap.get("item_name") + "をもらいました！");

        try {
          String itemKind;
          if (itemMap.get("item_kind").toString().equals("1")) {
            itemKind = "item/1/";
          } else if (itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
            itemKind = "item/2/";
          } else if (itemMap.get("item_kind").toString().equals("4")) {
            itemKind = "item/4/";
          } else if (itemMap.get("item_kind").toString().equals("5")) {
            itemKind = "item/5/";
          } else {
            itemKind = "";
          }
          
          InputStream in = getResources().getAssets().open(itemKind + itemMap.get("item_image").toString());
          Bitmap bitmap = BitmapFactory.decodeStream(in);
          SoftReference softRef = new SoftReference(bitmap);
          ((ImageView) resultDialog.findViewById(R.id.imageView)).setImageBitmap((Bitmap) softRef.get());
          in.close();
        } catch(Exception e) { }

        resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v)
          {
            resultDialog.dismiss();
          }
        });
        resultDialog.show();
        
        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if (shortSound2 != null && sharedPreferences.getString("music", "1").equals("1")) {
          shortSound2.start();
          shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
            }
          });
        }
        
        myojiBakumatsuUserData.insertVillageHistory(treasureMap.get("item_name") + "10個と交換で" + itemMap.get("item_name") + "をもらいました！", "32");
        
      } else {
        // Scene 2 or 4 lands here. Calling finish removes this activity, so Back from the village
        // does not replay the scene.
        Intent intent = new Intent(HarrisActivity.this, VillageActivity.class);
        startActivity(intent);
        finish();
      }

      scene++;
    }
  };
  
  View.OnClickListener tweetListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        // The post text is URL-encoded as UTF-8 so the Japanese text and hashtag survive as a
        // single query parameter of the tweet intent.
        String dialog = "【幕末村を作ろう】" + "ハリスから" + treasureMap.get("item_name") + "をもらいました！" + " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu" + " #幕末村";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(dialog, "utf-8")));
        // The two flag bits are distinct, so adding them gives the same value as OR-ing them. The
        // browser opens in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  View.OnClickListener facebookListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        // Same message as the tweet but without the hashtag, passed as the description of a feed
        // dialog opened in the browser.
        String dialog = "【幕末村を作ろう】" + "ハリスから" + treasureMap.get("item_name") + "をもらいました！" + " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(dialog, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://game-site.example"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  View.OnClickListener lineListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        PackageManager pm = getPackageManager();
        try {
          // Serves only as an installation check: it throws NameNotFoundException when the LINE
          // package is absent, which jumps to the alert below.
          pm.getApplicationInfo("jp.naver.line.android", 0);

          SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
          // LINEに渡すメッセージを作成
          String msg = "【幕末村を作ろう】" + "ハリスから" + treasureMap.get("item_name") + "をもらいました！" + " https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
          msg = URLEncoder.encode(msg, "utf-8") ;
          // LINEを起動
          Uri uri = Uri.parse("line://msg/text/" + msg);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
          startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
          // Shown only when LINE is missing; the OK button has a null listener, so it simply
          // closes the alert.
          ContextThemeWrapper wrapper = new ContextThemeWrapper(HarrisActivity.this, R.style.MyDialogTheme);
          AlertDialog alertDialog = new AlertDialog.Builder(wrapper).setTitle("")
             .setMessage("LINEがインストールされていません")
             .setPositiveButton("OK", null)
             .show();
          // Set after show() on the returned dialog, so tapping outside the alert does not close
          // it; OK or Back does.
          alertDialog.setCanceledOnTouchOutside(false);
        }
      } catch (Exception e) {
        // Catches failures other than the missing package, such as the LINE app failing to handle
        // the URI, and only logs them.
        e.printStackTrace();
      }
    }
  };

}
