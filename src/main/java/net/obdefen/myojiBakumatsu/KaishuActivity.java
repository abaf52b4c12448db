/*
 * Runs one visit as a tap-driven scene counter. The first tap gives item 525, records it, and
 * shows a result dialog with share buttons; if the player now holds at least ten, it moves
 * straight to the exchange scene, otherwise the next tap returns to the village. The exchange
 * scene removes ten of item 525, gives item 238 and shows another dialog, and the tap after that
 * returns to the village. treasureMap carries the first item from scene 1 into the exchange
 * message and the share texts.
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
import java.net.URLEncoder;
import java.util.Map;

/**
 * 勝海舟の来訪：scene 1 で品物525を渡し、10個たまっていれば scene 3 で品物238と交換する。
 */
public class KaishuActivity extends TemplateGameMainActivity {

  /**
   * Values used: 1 gift, 2 leave after no exchange, 3 exchange, 4 leave after exchange.
   */
  int scene = 1;
  MyojiBakumatsuData myojiBakumatsuData;
  SQLiteDatabase myojiBakumatsuDataDb;
  MyojiBakumatsuUserData myojiBakumatsuUserData;
  SQLiteDatabase myojiBakumatsuUserDataDb;

  /**
   * Sound for result dialogs; released in onDestroy, and may be null if creation failed.
   */
  MediaPlayer shortSound2;

  /**
   * Set on the first tap; listeners are attached to the share buttons only after this is set.
   */
  Map treasureMap;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.kaishu);

    ((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);

    scene = 1;

    myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
    myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

    myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
    myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

    // Created once per screen and reused by every result dialog.
    shortSound2 = MediaPlayer.create(this, R.raw.jump09);

    SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    ((TextView) findViewById(R.id.commentsTextView)).setText(sharedPreferences.getString("myoji", "") + "殿、村のほうは上手くいっているか？私の考える国の姿をまとめてきたので、そなたに託そう。");
  }

  @Override
  public void onDestroy() {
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
        // 品物を渡す（10個目の判定にはこの1個も含まれる）
        treasureMap = myojiBakumatsuData.getItem(525);
        myojiBakumatsuUserData.insertItem(treasureMap);

        String message = "勝海舟から" + treasureMap.get("item_name") + "をもらいました！";
        ((TextView) findViewById(R.id.commentsTextView)).setText(message);
        button.setText("OK");

        ((TableLayout) findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
        ((Button) findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
        ((Button) findViewById(R.id.lineButton)).setOnClickListener(lineListener);

        showResult(treasureMap, message);

        myojiBakumatsuUserData.insertVillageHistory(message, "32");

        // 10個以上なら次は交換（scene 3）
        if (myojiBakumatsuUserData.getItemCount(525) >= 10) {
          // This increment plus the shared one below moves scene from 1 to 3; e.g. with 9 held
          // before, the gift makes 10 and the next tap exchanges, while with 8 it makes 9 and
          // scene goes to 2.
          scene++;
        }
      } else if (scene == 3) {
        // 10個と交換
        if (myojiBakumatsuUserData.getItemCount(525) == 10) {
          // A count of exactly ten removes the item entirely; any other count goes to changeItem
          // with 10 instead.
          myojiBakumatsuUserData.deleteItem(525);
        } else {
          myojiBakumatsuUserData.changeItem(525, 10);
        }

        Map itemMap = myojiBakumatsuData.getItem(238);
        myojiBakumatsuUserData.insertItem(itemMap);

        // Uses treasureMap from scene 1 for the traded item's name.
        String message = treasureMap.get("item_name") + "10個と交換で" + itemMap.get("item_name") + "をもらいました！";
        ((TextView) findViewById(R.id.commentsTextView)).setText(message);

        showResult(itemMap, message);

        myojiBakumatsuUserData.insertVillageHistory(message, "32");
      } else {
        Intent intent = new Intent(KaishuActivity.this, VillageActivity.class);
        startActivity(intent);
        finish();
      }

      // Shared by every branch; after the village branch it is unused because the activity
      // finishes.
      scene++;
    }
  };

  // 獲得ダイアログと効果音
  void showResult(Map item, String message) {
    // Builds a one-off dialog from result_dialog with an empty title, the message and the item
    // image, then plays the sound when the "music" preference is "1", the default.
    final Dialog resultDialog = new Dialog(new ContextThemeWrapper(KaishuActivity.this, R.style.MyDialogTheme));
    resultDialog.setContentView(R.layout.result_dialog);
    resultDialog.setTitle(null);
    ((TextView) resultDialog.findViewById(R.id.titleTextView)).setText("");
    ((TextView) resultDialog.findViewById(R.id.messageTextView)).setText(message);

    try {
      String itemKind = "";
      // item_kind picks the asset folder: kinds 1, 4 and 5 map to their own folders, and 2 and 3
      // share item/2/. Any other kind leaves the prefix empty, so the image is looked up at the
      // asset root.
      if (item.get("item_kind").toString().equals("1")) {
        itemKind = "item/1/";
      } else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
        itemKind = "item/2/";
      } else if (item.get("item_kind").toString().equals("4")) {
        itemKind = "item/4/";
      } else if (item.get("item_kind").toString().equals("5")) {
        itemKind = "item/5/";
      }
      // Any failure to open or decode the image just leaves the dialog without a picture.
      InputStream in = getResources().getAssets().open(itemKind + item.get("item_image").toString());
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      ((ImageView) resultDialog.findViewById(R.id.imageView)).setImageBitmap(bitmap);
      in.close();
    } catch (Exception e) { }

    resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        resultDialog.dismiss();
      }
    });
    resultDialog.show();

    SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    // Plays only when the player has music on; start() is called on the same player each time.
    if (shortSound2 != null && sharedPreferences.getString("music", "1").equals("1")) {
      shortSound2.start();
    }
  }

  View.OnClickListener tweetListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        // The share text is URL-encoded as UTF-8 before going into the intent URI.
        String text = "【幕末村を作ろう】勝海舟から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu #幕末村";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "utf-8")));
        // NEW_TASK with MULTIPLE_TASK opens the browser or app in a separate task from the game.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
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
        // Same text as the tweet but without the hashtag, passed as the feed dialog's description.
        String text = "【幕末村を作ろう】勝海舟から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(text, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.obdefen.myojiBakumatsu&redirect_uri=http://game-site.example"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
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
        try {
          // Throws NameNotFoundException when the messaging app is not installed, which shows the
          // notice below instead of sending.
          getPackageManager().getApplicationInfo("jp.naver.line.android", 0);

          String text = "【幕末村を作ろう】勝海舟から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.obdefen.myojiBakumatsu ";
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + URLEncoder.encode(text, "utf-8")));
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
          startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
          new AlertDialog.Builder(new ContextThemeWrapper(KaishuActivity.this, R.style.MyDialogTheme))
             .setTitle("")
             .setMessage("LINEがインストールされていません")
             .setPositiveButton("OK", null)
             .show()
             .setCanceledOnTouchOutside(false);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

}
