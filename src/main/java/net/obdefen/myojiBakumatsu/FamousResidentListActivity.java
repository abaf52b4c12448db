/*
 * Lists the famous residents recorded as having come to the village and lets the player open each
 * one's charm screens. onCreate reads "comeFamousId" from the app's shared preferences and passes
 * it to getComeFamousExist, which yields a list of Map rows keyed by "id", "myoji", "namae" and
 * "image". An anonymous BaseAdapter renders those rows, and a click listener reads the same list
 * by position to build a detail dialog. That dialog's three buttons start the Sengoku, surname and
 * family-crest charm activities. The footer buttons use listeners inherited from
 * TemplateGameMainActivity. A separate charm button opens the same three activities from a menu,
 * without any resident data.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;

public class FamousResidentListActivity extends TemplateGameMainActivity {
    MyojiBakumatsuData myojiBakumatsuData;
    SQLiteDatabase myojiBakumatsuDataDb;
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuUserDataDb;

    /**
     * Rows from getComeFamousExist, each cast to Map; the adapter and the click listener both
     * index it by list position, so the two stay in step only while this list is not replaced.
     */
    List itemList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.famous_resident_list);

        // データベース取得
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(FamousResidentListActivity.this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(FamousResidentListActivity.this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        // プリファレンスから comeFamousId を取得
        SharedPreferences preferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        // Falls back to 0 when the key has never been written to preferences.
        int comeFamousId = preferences.getInt("comeFamousId", 0);

        // リスト文言設定
        itemList = myojiBakumatsuData.getComeFamousExist(comeFamousId);
        // A non-cancelable notice that no residents have arrived yet; only its OK button closes
        // it, and the screen below keeps running with an empty list.
        if (itemList == null || itemList.size() == 0) {
            // 住民が存在しない場合

            // ダイアログ表示
            new AlertDialog.Builder(new ContextThemeWrapper(FamousResidentListActivity.this, R.style.MyDialogTheme))
                    .setCancelable(false)
                    .setTitle("幕末志士一覧")
                    .setMessage("まだ村に幕末志士は来ていないようです")
                    .setNegativeButton("OK", null)
                    .show().setCanceledOnTouchOutside(false);
        }

        ListView lvs = (ListView)findViewById(R.id.listView);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        lvs.setAdapter(new BaseAdapter() { 
            // getView ではこのリスト一行分の View を返す
            @Override
            public View getView(final int position,View convertView, ViewGroup parent) {
                // Inflates a fresh row layout on every call, with no parent attached.
                View v = inflater.inflate(R.layout.famous_resident_list_list, null);

                ImageView imageView = (ImageView) v.findViewById(R.id.imageView); //画像
                TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView); // 名前
                TextView descriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView); // 説明
                ImageView rareImageView = (ImageView) v.findViewById(R.id.rareImageView); // レア住民背景画像

                // このリスト一行分の住民データを取得する(「position」番目のデータを取得)
                final Map item = (Map)itemList.get(position); 

                // データの設定
                try {
                    // The asset path is "comeFamous/" plus the row's "image" value, e.g.
                    // "comeFamous/x.png". Any exception here, from a missing asset to a missing
                    // map key, is swallowed. Because the name is set inside the same try, a row
                    // whose image fails to open keeps the layout's default name text.
                    InputStream in = getResources().getAssets().open("comeFamous/" + item.get("image").toString());
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // The bitmap is still held by the local variable, so get() returns the decoded
                    // bitmap here rather than null.
                    SoftReference softBmp = new SoftReference<Bitmap>(bitmap);
                    imageView.setImageBitmap((Bitmap) softBmp.get());
                    // The stream is closed only after decodeStream has fully read it.
                    in.close();

                    // 名前は「名字＋名前」
                    nameTextView.setText(item.get("myoji").toString() + item.get("namae").toString());
                }
                catch (Exception ex) {
                }
                return v;
            } 

            // 表示するデータまたはリソースの管理情報
            @Override public Object getItem(int position) { 
                // Returns the raw Map row for this position.
                return itemList.get(position);
            } 

            // データセット内の項目のリスト内での位置を表す一意のID
            @Override public long getItemId(int position) { 
                // The row position doubles as the item id; no database id is used.
                return position;
            } 

            // リスト全体のサイズを返す（参照にリストの項目数を教えるためのもの）
            @Override public int getCount() { 
                // Drives how many times getView is called.
                return itemList.size();
            } 
        }
        );

        // リスト選択時のイベントリスナ定義
        lvs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 選択されたリスト の データを取得。
                final Map item = (Map)itemList.get(position); 

                // ダイアログ作成
                final Dialog resultDialog = new Dialog(new ContextThemeWrapper(FamousResidentListActivity.this, R.style.MyDialogTheme));
                resultDialog.setContentView(R.layout.famous_resident_dialog);
                resultDialog.setTitle(null);
                // With both cancel paths disabled, the OK button is the only way to close this
                // dialog.
                resultDialog.setCancelable(false);
                resultDialog.setCanceledOnTouchOutside(false);
                TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
                // Title is surname plus given name, the same format as the list row.
                titleTextView.setText(item.get("myoji").toString() + item.get("namae").toString());

                try {
                    // Same asset lookup as the row image; a failure leaves the dialog's image view
                    // unset and the dialog still shows.
                    InputStream in = getResources().getAssets().open("comeFamous/" + item.get("image").toString());
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    SoftReference softBmp = new SoftReference<Bitmap>(bitmap);
                    ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
                    imageView.setImageBitmap((Bitmap) softBmp.get());
                    in.close();
                }
                catch (Exception ex) {

                }

                //戦国お守り選択
                resultDialog.findViewById(R.id.omamoriSengokuButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(FamousResidentListActivity.this, SengokuOmamoriActivity.class);
                            intent.putExtra("myojiKanji", item.get("myoji").toString());
                            // Only this button passes the resident's "id", parsed to an int from
                            // the map value, along with the surname under "myojiKanji". The
                            // surname and crest buttons pass the surname alone. None of the three
                            // buttons dismisses the dialog, so it is still open on return.
                            intent.putExtra("comeFamousId", Integer.parseInt(item.get("id").toString()));
                            startActivity(intent);
                        }
                    }
                );

                //名字お守り選択
                resultDialog.findViewById(R.id.omamoriMyojiButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(FamousResidentListActivity.this, MyojiOmamoriActivity.class);
                            intent.putExtra("myojiKanji", item.get("myoji").toString());
                            startActivity(intent);
                        }
                    }
                );

                //家紋お守り選択
                resultDialog.findViewById(R.id.omamoriKamonButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(FamousResidentListActivity.this, KamonOmamoriActivity.class);
                            intent.putExtra("myojiKanji", item.get("myoji").toString());
                            startActivity(intent);
                        }
                    }
                );

                //OKボタン
                resultDialog.findViewById(R.id.okButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sole dismissal path for the resident dialog.
                            resultDialog.dismiss();
                        }
                    }
                );

                resultDialog.show();
            }
        });

        // フッター設定
        ((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

        // お守りボタン設定
        findViewById(R.id.omamoriButton).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ポップアップメニュー作成
                    final CharSequence[] items = {"幕末志士御守", "名字御守", "家紋御守"};

                    // ダイアログの設定
                    AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(FamousResidentListActivity.this, R.style.MyDialogTheme));
                    // Menu indexes 0, 1 and 2 map in order to the Sengoku, surname and crest charm
                    // activities. Unlike the resident dialog, no extras are attached here.
                    dialog.setTitle("御守")
                          .setItems(items, new DialogInterface.OnClickListener(){
                              //リストが選択された時の処理
                              @Override
                              public void onClick(DialogInterface dialog, int which){
                                  // Any other index does nothing.
                                  if (which == 0) {
                                      Intent intent = new Intent(FamousResidentListActivity.this, SengokuOmamoriActivity.class);
                                      startActivity(intent);
                                  }
                                  else if (which == 1) {
                                      Intent intent = new Intent(FamousResidentListActivity.this, MyojiOmamoriActivity.class);
                                      startActivity(intent);
                                  }
                                  else if (which == 2) {
                                      Intent intent = new Intent(FamousResidentListActivity.this, KamonOmamoriActivity.class);
                                      startActivity(intent);
                                  }
                              }
                           })
                          .setCancelable(true);

                    //ダイアログの作成と表示
                    AlertDialog popup = dialog.create();
                    // This menu is cancelable, so back or an outside tap closes it without
                    // starting an activity.
                    popup.show();
                }
            }
        );
    }

    /**
     * Only defers to the superclass; no extra start or stop work.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
