/*
 * Lists the paddy-field items from the game data database together with the player's 稲 balance,
 * and buys an item when its row is tapped. onCreate opens both databases and loads the item list
 * once into itemList, which the adapter and the click listener both read by position. A tap runs a
 * fixed chain of checks: merchant presence, owned prerequisite, an effect-3 item already in use,
 * and balance. The onError flag stops the chain at the first failure, so only one dialog appears.
 * Kind 1 items with effect 3 are bought once through a confirm dialog, and every other item
 * through a quantity dialog. Both paths write the item, deduct the price, refresh the label, may
 * play a sound and log the spending twice.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.string.StringUtil;

/**
 * Purchase screen for paddy-field items. The other menu listeners, pointRecordsInsert and the
 * isEvent flag are not declared here, so they are inherited from TemplateGameMainActivity.
 */
public class ItemHarvestActivity extends TemplateGameMainActivity {

    /** 別クラスの変数 */
    /** Database */
    MyojiBakumatsuData myojiBakumatsuData;
    /**
     * Readable handle on the item master data; the item queries below are called on
     * myojiBakumatsuData itself.
     */
    SQLiteDatabase myojiBakumatsuDataDb;
    /**
     * Player-side data: getSecondHarvest and getBuilding are read during the checks, and purchases
     * are written through its insert methods.
     */
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuUserDataDb;

    /** サウンド */
    MediaPlayer shortSound;

    /** リスト */
    List itemList;

    /** オーバーライドメソッド */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //画面の設定
        setContentView(R.layout.item_harvest);

        //Data DBの取得
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        // Both helpers are obtained through getInstance with the asset manager, and their readable
        // databases are opened once for the life of the activity.
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        //サウンドの作成
        shortSound = MediaPlayer.create(this, R.raw.coins);

        //アイテムの取得
        itemList = myojiBakumatsuData.getHarvestItem();

        //Preferencesの取得
        final SharedPreferences pref  = getSharedPreferences(this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        // Final so the quantity dialog's OK handler can capture the editor; it is committed there
        // after the new balance is stored.
        final SharedPreferences.Editor prefEditor = pref.edit();

        //残高表示
        TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
        // The same view is rewritten after each purchase, so the label follows the stored balance.
        ineTextView.setText(IneCrypt.getInePoints(this) + "稲");

        //商人が住んでいるかどうか判断
        if(pref.getBoolean("seller", false) == true){
            //商人が注意喚起
            TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
            // A true "seller" preference means the merchant is in the village; the click handler
            // checks the same flag before allowing merchant-only items.
            titleTextView.setText("水田アイテム購入(商人が村にいます)");
        }

        //リスト表示
        ListView listView = (ListView) findViewById(R.id.listView);
        // Final so the anonymous adapter below can capture the inflater when it builds rows.
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The adapter reads itemList by position. Count and item come straight from the list, and
        // the row id is the position itself.
        listView.setAdapter(new BaseAdapter(){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                //ビューを作る
                if (convertView == null) {
                    // Rows are recycled: a new row is inflated only when the ListView passes no
                    // convertView. Otherwise the old row is reused and its name, description and
                    // image are overwritten below.
                    convertView = layoutInflater.inflate(R.layout.item_list, null);
                }
                //テキスト、画像の表示
                ImageView itemImageView = (ImageView)convertView.findViewById(R.id.itemImageView);
                TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);
                //商品名、価格、解説の表示
                Map itemData = (Map)itemList.get(position);
                // The price string is parsed to int and formatted with the default locale's
                // grouping. For example, "1500" becomes "1,500" in an English locale, and the row
                // shows the name, a full-width space, then "1,500稲".
                nameTextView.setText(itemData.get("item_name").toString() + "　" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemData.get("item_price").toString())) + "稲");
                descriptionTextView.setText(itemData.get("item_text").toString());
                //画像の表示（種類ごとのフォルダから読み込む）
                try {
                    // The folder depends on item_kind: "1" uses item/1/, "2" and "3" share
                    // item/2/, "4" uses item/4/ and "5" uses item/5/. Any other kind leaves the
                    // folder empty, so the file is opened from the assets root.
                    String folder = "";
                    if(itemData.get("item_kind").toString().equals("1")){
                        folder = "item/1/";
                    }else if(itemData.get("item_kind").toString().equals("2") || itemData.get("item_kind").toString().equals("3")){
                        folder = "item/2/";
                    }else if(itemData.get("item_kind").toString().equals("4")){
                        folder = "item/4/";
                    }else if(itemData.get("item_kind").toString().equals("5")){
                        folder = "item/5/";
                    }
                    // Example: kind "3" with item_image "a.png" opens assets/item/2/a.png. A
                    // missing file or a decode error is caught below, and the row is still
                    // returned.
                    InputStream stream = getResources().getAssets().open(folder +  itemData.get("item_image").toString());
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    // The SoftReference is unwrapped at once, so the ImageView ends up holding the
                    // bitmap strongly.
                    SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bitmap);
                    itemImageView.setImageBitmap(bitmapRef.get());
                    stream.close();
                } catch (Exception e) {
                }
                return convertView;
            }
            @Override
            public Object getItem(int position) {
                // Returns the raw row map; the click handler fetches the same entry from itemList
                // and casts it to HashMap.
                return itemList.get(position);
            }
            @Override
            public int getCount() {
                return itemList.size();
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
        });

        //リストをクリックした時の処理
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            // The balance is read once per tap. Both purchase paths compute the new balance from
            // this snapshot, not from a fresh read.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //エラーの有無
                boolean onError = false;
                //稲ポイントの定義
                final int inePoint = IneCrypt.getInePoints(ItemHarvestActivity.this);
                //アイテム選択時の処理を記述する
                final HashMap harvest = (HashMap) itemList.get(position);
                //使用中のアイテムを取得する
                final List usedItem = myojiBakumatsuUserData.getSecondHarvest();

                //商人の有無
                if(pref.getBoolean("seller", false) == true || !harvest.get("item_seller").toString().equals("1")){
                }else{
                    // The merchant check passes when the seller flag is true or item_sell ≠ "1".
                    // Only items with item_seller "1" are refused, and only while the merchant is
                    // away.
                    new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme)).setTitle(harvest.get("item_name").toString())
                            .setMessage("今は商人が村に居ないため購入できません。時々商人が来ているかどうか確認しましょう。")
                            .setNegativeButton("OK",null)
                            .show()
                            .setCanceledOnTouchOutside(false);
                    // Setting onError turns every later check into an empty branch, so no second
                    // dialog appears and nothing is bought.
                    onError = true;
                }

                //必要なアイテムの有無
                if(onError || Integer.parseInt(harvest.get("item_need").toString()) == 0){
                }else{
                    // An item_need of 0 means there is no prerequisite. Otherwise the needed item
                    // is looked up by id in the master data, and the player's building list is
                    // scanned for the same item_id.
                    Map item = myojiBakumatsuData.getItem(Integer.parseInt(harvest.get("item_need").toString()));
                    List hasItemList = myojiBakumatsuUserData.getBuilding();
                    boolean hasItem = false;
                    for(int i=0;i<hasItemList.size();i++){
                        // Ids are compared as parsed integers, so "05" and "5" match. The loop
                        // does not stop early; one match anywhere is enough.
                        if(Integer.parseInt(((Map)hasItemList.get(i)).get("item_id").toString()) == Integer.parseInt(item.get("item_id").toString())){
                            hasItem = true;
                        }
                    }
                    // With no match, the dialog names the required item taken from the master-data
                    // lookup.
                    if(!hasItem){
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme)).setTitle(harvest.get("item_name").toString())
                                .setMessage("このアイテムを手に入れるには" + item.get("item_name").toString() + "が必要です")
                                .setNegativeButton("OK",null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                        onError = true;
                    }
                }

                //すでに所持中の場合
                if(onError){
                }else{
                    // An effect "3" item is refused whenever getSecondHarvest returns a non-empty
                    // list. A null or empty list means none is in use, so the purchase continues.
                    if(harvest.get("item_effect").toString().equals("3") && usedItem!= null && usedItem.size()>0){
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme)).setTitle(harvest.get("item_name").toString())
                                .setMessage("このアイテムはすでに持っています")
                                .setNegativeButton("OK",null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                        onError = true;
                    }
                }

                //所持金の有無を確認し、足りなければダイアログを出して終わる
                if(onError){
                }else{
                    // Price is compared with the tap-time snapshot, and an equal balance passes: a
                    // price of 300 with exactly 300稲 is allowed and leaves 0.
                    if(Integer.parseInt(harvest.get("item_price").toString()) > inePoint){
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme)).setTitle(harvest.get("item_name").toString())
                                .setMessage("稲が足りません")
                                .setNegativeButton("OK",null)
                                .setNeutralButton("稲チャージする",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Opening ChargeActivity and finishing this screen
                                                // replaces it in the back stack; isEvent is then
                                                // cleared.
                                                Intent intent = new Intent(ItemHarvestActivity.this, ChargeActivity.class);
                                                startActivity(intent);
                                                finish();
                                                isEvent = false;
                                            }
                                        }
                                )
                                .show()
                                .setCanceledOnTouchOutside(false);
                        onError = true;
                    }
                }

                //収穫道具であれば、選択ダイアログを出す
                if(onError){
                }else{
                    // Only kind "1" items with effect "3" take the single-purchase confirm. Effect
                    // "3" items of other kinds, and all other items, go to the quantity dialog.
                    if(harvest.get("item_kind").toString().equals("1") && harvest.get("item_effect").toString().equals("3")){
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme)).setTitle(harvest.get("item_name").toString())
                                .setMessage(NumberFormat.getNumberInstance().format(Integer.parseInt(harvest.get("item_price").toString())) + "稲で購入しますか？")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    // On OK, the item goes in through insertUsedItem and a hint
                                    // about switching to 水田2 is shown. The price is taken from the
                                    // snapshot, the label is refreshed and the sound may play.
                                    // Then pointRecordsInsert records the new balance, the negated
                                    // price, code "02" and the item id. The use history gets the
                                    // same amount and balance.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Insert
                                        myojiBakumatsuUserData.insertUsedItem(harvest);

                                        //ダイアログ
                                        new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme)).setTitle(harvest.get("item_name").toString())
                                                .setMessage("水田画面の右上にある稲のタブをタップすると、水田2に切り替えることができます")
                                                .setNegativeButton("OK",null)
                                                .show()
                                                .setCanceledOnTouchOutside(false);

                                        //計算
                                        IneCrypt.setInePoints(ItemHarvestActivity.this, inePoint - Integer.parseInt(harvest.get("item_price").toString()));

                                        //残高表示
                                        TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
                                        // The label is re-read through getInePoints, so it shows
                                        // the value just stored rather than the locally computed
                                        // one.
                                        ineTextView.setText(IneCrypt.getInePoints(ItemHarvestActivity.this) + "稲");

                                        //各種機能有効の確認
                                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        int soundMode = audioManager.getRingerMode();
                                        //サウンド
                                        if(shortSound == null || !pref.getString("music", "1").equals("1")){
                                        }else{
                                            // The sound plays only when the player was created and
                                            // the "music" preference, default "1", equals "1". The
                                            // completion listener does nothing.
                                            shortSound.start();
                                            shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer arg0) {
                                                }
                                            });
                                        }
                                        //稲Insert
                                        pointRecordsInsert(inePoint - Integer.parseInt(harvest.get("item_price").toString()), -Integer.parseInt(harvest.get("item_price").toString()), "02", Integer.parseInt(harvest.get("item_id").toString()));
                                        //用途のInsert
                                        myojiBakumatsuUserData.insertIneUseHistory("1", harvest.get("item_name").toString(), harvest.get("item_kind").toString(), harvest.get("item_image").toString(), -Integer.parseInt(harvest.get("item_price").toString()), inePoint - Integer.parseInt(harvest.get("item_price").toString()));
                                    }
                                })
                                .show()
                                .setCanceledOnTouchOutside(false);
                    }else{
                        //カスタムダイアログの表示、アイテムIDを渡す
                        final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme));
                        // The item_dialog layout supplies messageTextView, the numText input, and
                        // the cancel and OK buttons used below.
                        dialog.setContentView(R.layout.item_dialog);
                        dialog.setTitle(harvest.get("item_name").toString());
                        //説明の表示
                        TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
                        // Example: a price of 200 shows "1つ200稲で購入しますか？" followed by the prompt
                        // for a quantity.
                        messageTextView.setText("1つ" + NumberFormat.getNumberInstance().format(Integer.parseInt(harvest.get("item_price").toString())) + "稲で購入しますか？\n数量を入力してください");
                        //キャンセルボタンクリックイベントの設定
                        dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancel only closes the dialog; nothing is written and the
                                // balance is unchanged.
                                dialog.dismiss();
                            }
                        });

                        //OKボタンクリックイベントの設定
                        dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                            // On OK, the quantity is validated and funds are checked. The item is
                            // then inserted, the total deducted, the label refreshed, the sound
                            // possibly played and both histories logged with the total. The
                            // use-history name gets the count appended, e.g. name + "4個". The
                            // dialog is dismissed at the end of every branch, including after a
                            // notice.
                            @Override
                            public void onClick(View view) {
                                //ボタンクリック時の処理を記述
                                String num  = ((EditText)dialog.findViewById(R.id.numText)).getText().toString();
                                // Length is checked first, so at most five characters ever reach
                                // parseInt; "123456" gets the five-digit notice.
                                if(num.length()>5){
                                    new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme)).setTitle("お知らせ")
                                            .setMessage("数値は5桁以内で入力してください")
                                            .setNegativeButton("OK",null)
                                            .show()
                                            .setCanceledOnTouchOutside(false);
                                }else{
                                    //数値の確認
                                    if(!StringUtil.isNumber(num) || num.length() == 0 || Integer.parseInt(num) < 1){
                                        // Thanks to short-circuiting, parseInt runs only after
                                        // StringUtil.isNumber accepts the text and it is
                                        // non-empty. "0" is still refused by the below-1 test.
                                        new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme)).setTitle("お知らせ")
                                                .setMessage("1以上の数値を入力してください")
                                                .setNegativeButton("OK",null)
                                                .show()
                                                .setCanceledOnTouchOutside(false);
                                    }else{
                                        //所持金を確認し、足りなければ終わる
                                        if(Long.parseLong(harvest.get("item_price").toString()) * Long.parseLong(num) > inePoint){
                                            // The total is computed in long before the comparison,
                                            // e.g. price 150 × quantity 20 = 3000 against the
                                            // snapshot. A total equal to the balance passes.
                                            new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme)).setTitle(harvest.get("item_name").toString())
                                                    .setMessage("稲が足りません")
                                                    .setNegativeButton("OK",null)
                                                    .setNeutralButton("稲チャージする",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Same charge shortcut as the single-purchase path:
                                                                    // ChargeActivity opens, this screen finishes, and
                                                                    // isEvent is cleared.
                                                                    Intent intent = new Intent(ItemHarvestActivity.this, ChargeActivity.class);
                                                                    startActivity(intent);
                                                                    finish();
                                                                    isEvent = false;
                                                                }
                                                            }
                                                    )
                                                    .show()
                                                    .setCanceledOnTouchOutside(false);
                                        }else{
                                            //アイテムの追加
                                            myojiBakumatsuUserData.insertItem(harvest, Integer.parseInt(num));
                                            //計算
                                            IneCrypt.setInePoints(ItemHarvestActivity.this, inePoint - Integer.parseInt(harvest.get("item_price").toString()) * Integer.parseInt(num));
                                            // insertItem has already stored the quantity. The
                                            // balance is now the snapshot minus price × quantity,
                                            // e.g. 1000 − 150 × 4 = 400. The editor captured in
                                            // onCreate is committed after that store.
                                            prefEditor.commit();

                                            //残高表示
                                            TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
                                            // After the example purchase, the re-read label shows
                                            // 400稲.
                                            ineTextView.setText(IneCrypt.getInePoints(ItemHarvestActivity.this) + "稲");

                                            //各種機能有効の確認
                                            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                            int soundMode = audioManager.getRingerMode();
                                            //サウンド
                                            if(shortSound == null || !pref.getString("music", "1").equals("1")){
                                            }else{
                                                // Same rule as the single purchase: the sound plays
                                                // only when the player exists and "music" equals
                                                // "1".
                                                shortSound.start();
                                                shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer arg0) {
                                                    }
                                                });
                                            }
                                            //稲Insert
                                            pointRecordsInsert(inePoint - Integer.parseInt(harvest.get("item_price").toString()) * Integer.parseInt(num), -Integer.parseInt(harvest.get("item_price").toString()) * Integer.parseInt(num), "02", Integer.parseInt(harvest.get("item_id").toString()));
                                            //用途のInsert
                                            myojiBakumatsuUserData.insertIneUseHistory("1", harvest.get("item_name").toString() + num + "個", harvest.get("item_kind").toString(), harvest.get("item_image").toString(), -Integer.parseInt(harvest.get("item_price").toString()) * Integer.parseInt(num), inePoint - Integer.parseInt(harvest.get("item_price").toString()) * Integer.parseInt(num));
                                        }

                                    }
                                }
                                //ダイアログを閉じる
                                dialog.dismiss();
                            }
                        });

                        //ダイアログ表示
                        dialog.show();
                    }
                }
            }
        });

        //--------------------------------------------------（）
        //メニュー
        //--------------------------------------------------（）
        //メインメニューボタンの処理
        ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
        // Each bottom-menu button gets its listener. menuMainListener is defined below; the rest
        // are inherited members.
        menuMainImageButton.setOnClickListener(menuMainListener);
        //村メニューボタンの処理
        ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);
        //ランキングボタンの処理
        ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);
        //稲チャージボタンの処理
        ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);
        //ヘルプボタンの処理
        ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
        //掲示板ボタンの処理
        ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);
    }
    /**
     * onStart and onStop only delegate to the template activity.
     */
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
        // The player is released here. Setting the field to null makes the null checks in both
        // purchase handlers skip playback if they run later.
        if(shortSound != null){
            shortSound.release();
            shortSound = null;
        }
        super.onDestroy();
    }

    //--------------------------------------------------（）
    //OnClickListener系
    //--------------------------------------------------（）
    /* 水田画面へ戻る */
    View.OnClickListener menuMainListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // HarvestActivity is started and this screen is finished, so Back does not return to
            // the shop.
            Intent intent = new Intent(ItemHarvestActivity.this, HarvestActivity.class);
            startActivity(intent);
            finish();
        }
    };
}
