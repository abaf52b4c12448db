/*
 * Shows the player's owned items and constructions in one list and lets a tap use, equip, place or
 * give away the selected entry. onCreate opens the two database helpers, loads itemList from
 * getItems plus getConstruction, and binds a BaseAdapter that draws each row from the row map's
 * fields. The click listener branches on item_kind first and item_effect second: consumables go
 * through a quantity dialog, kinds 2 and 3 toggle the fit flag, some effect codes jump to
 * VillageActivity or ExpelResidentListActivity, and effects 48 and 49 raise satisfaction and may
 * grant a random item. Every branch that changes the user database rebuilds itemList and
 * invalidates the list views so the adapter reads the new list. The goTo extra decides whether the
 * main menu button returns to HarvestActivity or VillageActivity.
 */
package net.obdefen.myojiBakumatsu;

import android.app.Activity;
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
 * Item screen built on TemplateGameMainActivity; the menu listeners other than menuMainListener
 * are not declared here and so are inherited from that base type.
 */
public class ItemOwnActivity extends TemplateGameMainActivity {

    // データベースオブジェクト
    SQLiteDatabase myojiBakumatsuDataDb;
    /**
     * Read-side game data helper; on this screen it is used to look up the reward item by id in
     * the satisfaction branch.
     */
    MyojiBakumatsuData myojiBakumatsuData;
    SQLiteDatabase myojiBakumatsuUserDataDb;
    /**
     * Source of every list row and target of every change made here: item use, fit flags, reward
     * items and village history entries.
     */
    MyojiBakumatsuUserData myojiBakumatsuUserData;

    /**
     * Raw list of Map rows, owned items first and constructions after; it is replaced by a fresh
     * list after each change, and the adapter and handlers read this field at call time, so they
     * see the replacement.
     */
    List itemList;
    /**
     * Sound effect played after a gift in the satisfaction branch; released and nulled in
     * onDestroy.
     */
    MediaPlayer shortSound2;

    /**
     * Non-null default, so the equals check in menuMainListener has a value when the intent
     * carries no goTo extra.
     */
    String goTo = "";

    /** 作成時に呼び出されます。 */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_own);

        // goTo is read from the launching intent, which is kept when the screen is recreated.
        if(getIntent().getExtras() != null && getIntent().getExtras().get("goTo") != null ){
            goTo = getIntent().getExtras().getString("goTo");
        }

        // データベース準備
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        // データベース・オブジェクト取得
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        // データベース準備
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
        // データベース・オブジェクト取得
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        // MediaPlayer.create returns null when the resource cannot be prepared, which is why
        // playback below checks shortSound2 for null first.
        shortSound2 = MediaPlayer.create(this, R.raw.jump09);

        // アイテムの一覧を取得
        itemList = myojiBakumatsuUserData.getItems();
        // Constructions are appended to the list returned by getItems, so positions run items
        // first, then constructions; the same two-step load is repeated after each change.
        itemList.addAll(myojiBakumatsuUserData.getConstruction());

        // 設定ファイルを取得
        Activity activity = this;
        // settings and editor are final so the nested click handlers can read the music flag and
        // read and write satisfactionLevel.
        final SharedPreferences settings = activity.getSharedPreferences(this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        ListView listView = (ListView)findViewById(R.id.listView);
        final LayoutInflater layoutInflater =
                (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The anonymous adapter has no copy of its own; reassigning itemList and calling
        // invalidateViews is enough to show new contents, and each item id is simply its position.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return itemList.size();
            }

            @Override
            public Object getItem(int position) {
                return itemList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the ListView supplies one, inflating item_list only
                // when none is available.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_list, null);
                }
                // レイアウトの取得
                ImageView itemImageView = (ImageView) convertView.findViewById(R.id.itemImageView);
                // The name line gets the count appended when item_count is present, e.g. a count
                // of 1500 shows as the name followed by x1,500 after NumberFormat grouping in the
                // default locale.
                TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);

                // Values are read with toString, so item_name, item_kind and item_text must be
                // present in every row or this call throws.
                Map item = (Map)itemList.get(position);

                // 名前
                if (item.get("item_count") == null) {
                    // 個数がなければ
                    nameTextView.setText(item.get("item_name").toString());
                } else {
                    // 個数があれば
                    nameTextView.setText(item.get("item_name").toString() + " x" + NumberFormat.getNumberInstance().format(Integer.parseInt(item.get("item_count").toString())));
                }

                // For kinds 2 and 3 the description gets a marker from item_fit: "0" appends 未装備,
                // any other value appends 装備中.
                if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                    // 装備
                    if(item.get("item_fit").toString().equals("0")){
                        descriptionTextView.setText(item.get("item_text").toString() + " (未装備)");
                    } else {
                        descriptionTextView.setText(item.get("item_text").toString() + " (装備中)");
                    }
                } else {
                    // 装備以外は説明文
                    descriptionTextView.setText(item.get("item_text").toString());
                }

                // Any exception while opening or decoding the image is caught and ignored, so a
                // missing asset leaves the row without a new image instead of stopping getView.
                try{
                    // 画像を表示
                    InputStream inps;
                    // Kinds 2 and 3 share the item/2/ folder; a kind outside 1 to 5 keeps the
                    // empty prefix, so item_image is opened from the asset root.
                    String itemImagePath = "";
                    if (item.get("item_kind").toString().equals("1")) { // 消耗品
                        itemImagePath = "item/1/";
                    } else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) { // 防具、武器
                        itemImagePath = "item/2/";
                    } else if (item.get("item_kind").toString().equals("4")) { // 建物
                        itemImagePath = "item/4/";
                    } else if (item.get("item_kind").toString().equals("5")) {
                        itemImagePath = "item/5/";
                    }

                    inps = getResources().getAssets().open(itemImagePath + item.get("item_image").toString());
                    Bitmap bmp = BitmapFactory.decodeStream(inps);
                    // bmp still holds the bitmap strongly, so the soft reference's get returns it
                    // here.
                    SoftReference<Bitmap> reference = new SoftReference<Bitmap>(bmp);
                    itemImageView.setImageBitmap(reference.get());
                    inps.close();
                } catch(Exception ignore){
                }
                return convertView;
            }
        });

        // Tap handler; each branch either opens a confirmation dialog or leaves for another
        // screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Called on every tap before any branch is chosen.
                IneCrypt.getInePoints(ItemOwnActivity.this);
                // Typed as HashMap so the building branch can hand the row straight to putExtra as
                // a Serializable; final so the nested dialog handlers can use it.
                final HashMap selected = (HashMap)itemList.get(position);
                // Branch order matters: kind 1 and kinds 2 or 3 are tested before any effect code,
                // so effects 42, 43, 45, 48 and 49 only route rows of other kinds, and kind 4 is
                // tested after effects 42 and 43.
                if (selected.get("item_kind").toString().equals("1")) {
                    // 消耗品
                    final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
                    dialog.setContentView(R.layout.item_dialog);
                    dialog.setTitle(selected.get("item_name").toString());
                    // 数値入力
                    TextView message = (TextView) dialog.findViewById(R.id.messageTextView);
                    // The prompt shows item_count as the maximum; the OK handler enforces the same
                    // limit.
                    message.setText("アイテムを使いますか？\n数量を入力してください(最大" + selected.get("item_count").toString() + ")\n※一度にたくさん使用すると、効果が実感しにくいことがあります");

                    dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText numText = (EditText) dialog.findViewById(R.id.numText);
                            String numStr = numText.getText().toString();
                            // Rejects input that StringUtil.isNumber refuses or that is empty; the
                            // warning opens while the entry dialog is still dismissed below, so
                            // the player must tap the item again.
                            if (!StringUtil.isNumber(numStr) || numStr.length() == 0) {
                                new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme)).setTitle("お知らせ").setMessage("数値を入力してください").setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);
                            } else if(Integer.parseInt(selected.get("item_count").toString()) < Integer.parseInt(numStr)){
                                // Reached when the amount exceeds the stock, e.g. item_count 3
                                // with input 5; nothing is used.
                                new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme)).setTitle(selected.get("item_name").toString()).setMessage("持っている個数を超えています").setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);
                            } else {
                                // One insertUsedItem and one useItem per unit, so entering 3
                                // records three uses in sequence; an input of 0 that passes the
                                // checks runs the loop zero times but still reloads the list.
                                for (int i = 0; i < Integer.parseInt(numStr); i++) {
                                    myojiBakumatsuUserData.insertUsedItem(selected);
                                    myojiBakumatsuUserData.useItem(selected);
                                }
                                // Reload in the same items-then-constructions order as onCreate;
                                // invalidateViews then makes the visible rows call getView against
                                // the new list.
                                itemList = myojiBakumatsuUserData.getItems();
                                itemList.addAll(myojiBakumatsuUserData.getConstruction());
                                ListView listView = (ListView) findViewById(R.id.listView);
                                listView.invalidateViews();
                            }
                            // Runs after every outcome, including both warnings, so OK always
                            // closes the entry dialog.
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    return;
                } else if(selected.get("item_kind").toString().equals("2") || selected.get("item_kind").toString().equals("3")) {
                    // 防具、武器
                    if(selected.get("item_fit").toString().equals("0")){
                        // 未装備ならば、装備する
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme)).setTitle(selected.get("item_name").toString()).setMessage("アイテムを装備しますか？").setNegativeButton("キャンセル", null).setPositiveButton("装備", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sets the fit flag to "1" for this item_id; after the reload the
                                // row shows 装備中.
                                myojiBakumatsuUserData.fitItem(Integer.parseInt(selected.get("item_id").toString()), "1");
                                itemList = myojiBakumatsuUserData.getItems();
                                itemList.addAll(myojiBakumatsuUserData.getConstruction());
                                ListView listView = (ListView) findViewById(R.id.listView);
                                listView.invalidateViews();
                            }
                        }).show().setCanceledOnTouchOutside(false);
                        return;
                    } else {
                        // 装備中ならば、装備解除
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme)).setTitle(selected.get("item_name").toString()).setMessage("装備を外しますか？").setNegativeButton("キャンセル", null).setPositiveButton("外す", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sets the fit flag back to "0", which getView renders as 未装備.
                                myojiBakumatsuUserData.fitItem(Integer.parseInt(selected.get("item_id").toString()), "0");

                                itemList = myojiBakumatsuUserData.getItems();
                                itemList.addAll(myojiBakumatsuUserData.getConstruction());

                                ListView listView = (ListView) findViewById(R.id.listView);
                                listView.invalidateViews();
                            }
                        }).show().setCanceledOnTouchOutside(false);
                        return;
                    }
                } else if(selected.get("item_effect").toString().equals("42")){
                    // Effect 42 opens VillageActivity with the boolean extra moving and finishes
                    // this screen, so Back does not return here.
                    Intent nIntent = new Intent(ItemOwnActivity.this, VillageActivity.class);
                    nIntent.putExtra("moving", true);
                    startActivity(nIntent);
                    finish();
                    return;
                } else if(selected.get("item_effect").toString().equals("43")){
                    // Same hand-off as effect 42, but with the breaking extra.
                    Intent nIntent = new Intent(ItemOwnActivity.this, VillageActivity.class);
                    nIntent.putExtra("breaking", true);
                    startActivity(nIntent);
                    finish();
                    return;
                } else if(selected.get("item_kind").toString().equals("4")){
                    // 村の建物

                    // 色のついたAlertDialogを作成
                    new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme)).setTitle(selected.get("item_name").toString()).setMessage("建物を建てますか").setNegativeButton("キャンセル", null).setPositiveButton("建てる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 村に戻る
                            Intent nIntent = new Intent(ItemOwnActivity.this, VillageActivity.class);
                            // The whole row map travels as the purchaseBuilding extra; nothing is
                            // written to the database here before leaving.
                            nIntent.putExtra("purchaseBuilding", selected);
                            startActivity(nIntent);
                            finish();
                        }
                    }).show().setCanceledOnTouchOutside(false);
                } else if(selected.get("item_effect").toString().equals("45")){
                    // 追放する村人の選択画面へ
                    Intent nIntent = new Intent(ItemOwnActivity.this, ExpelResidentListActivity.class);
                    // Effect 45 opens ExpelResidentListActivity without extras and closes this
                    // screen.
                    startActivity(nIntent);
                    finish();
                    return;
                } else if(selected.get("item_effect").toString().equals("48") || selected.get("item_effect").toString().equals("49")){
                    // 色のついたAlertDialogを作成
                    new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme)).setTitle(selected.get("item_name").toString()).setMessage("伴侶にあげますか？").setNegativeButton("キャンセル", null).setPositiveButton("あげる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Satisfaction is the sum of the building and item scores, sampled
                            // before and after the gift so a level change can be detected.
                            int oldSat = myojiBakumatsuUserData.getSatisfactionBuildings() + 0 + myojiBakumatsuUserData.getSatisfactionItem();

                            // アイテムを実際に使う
                            myojiBakumatsuUserData.insertUsedItem(selected);
                            // Exactly one unit is used per gift, whatever item_count is.
                            myojiBakumatsuUserData.useItem(selected);

                            int newSat = myojiBakumatsuUserData.getSatisfactionBuildings() + 0 + myojiBakumatsuUserData.getSatisfactionItem();

                            // Levels are hundreds of satisfaction by integer division: e.g. 290 is
                            // level 2 and 305 is level 3, so that gift crosses a level, while 305
                            // then 310 stays at level 3 and only the plain message shows.
                            int oldSatLevel = oldSat / 100;
                            int newSatLevel = newSat / 100;
                            if(oldSatLevel == newSatLevel){
                                // 上がらなかった場合
                                new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme)).setTitle(selected.get("item_name").toString()).setMessage("伴侶はとても嬉しそうです。村人の満足度が上がりました！").setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);
                            } else {
                                // 上がった場合

                                // 満足度が上がっても3の倍数以外はアイテムをもらえない
                                if(newSatLevel % 3 == 0 && newSatLevel > settings.getInt("satisfactionLevel", 0)){

                                    // 満足度が上がったアイテムを取得
                                    Map map = myojiBakumatsuData.getItem((int)(Math.random() * 35) + 569);
                                    // Runs only when the new level is a multiple of 3 and above
                                    // the stored satisfactionLevel; the reward id is
                                    // (int)(Math.random() * 35) + 569, so it falls between 569 and
                                    // 603 inclusive.
                                    myojiBakumatsuUserData.insertItem(map);

                                    final Dialog resultDialog = new Dialog(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
                                    resultDialog.setContentView(R.layout.result_dialog);
                                    resultDialog.setTitle(selected.get("item_name").toString());
                                    TextView title = (TextView) resultDialog.findViewById(R.id.titleTextView);
                                    title.setText("");
                                    TextView message = (TextView) resultDialog.findViewById(R.id.messageTextView);
                                    // The message names the reward map's item, while the dialog
                                    // title keeps the gifted item's name.
                                    message.setText("伴侶はとても嬉しそうです。村人の満足度レベルが" + newSatLevel + "に上がり、" + map.get("item_name") + "を手に入れました！");

                                    // Same folder choice as in getView, applied to the reward
                                    // item, with the same catch that ignores any exception.
                                    try{
                                        // 画像を表示
                                        InputStream inps;
                                        String itemImagePath = "";
                                        if (map.get("item_kind").toString().equals("1")) { // 消耗品
                                            itemImagePath = "item/1/";
                                        } else if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) { // 防具、武器
                                            itemImagePath = "item/2/";
                                        } else if (map.get("item_kind").toString().equals("4")) { // 建物
                                            itemImagePath = "item/4/";
                                        } else if (map.get("item_kind").toString().equals("5")) {
                                            itemImagePath = "item/5/";
                                        }

                                        inps = getResources().getAssets().open(itemImagePath + map.get("item_image").toString());
                                        Bitmap bmp = BitmapFactory.decodeStream(inps);
                                        SoftReference<Bitmap> reference = new SoftReference<Bitmap>(bmp);
                                        ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
                                        imageView.setImageBitmap(reference.get());
                                        inps.close();
                                    } catch(Exception ignore){
                                    }

                                    resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resultDialog.dismiss();
                                        }
                                    });

                                    // Shown without setCanceledOnTouchOutside, unlike the
                                    // AlertDialogs; the OK button only dismisses it.
                                    resultDialog.show();

                                    // 満足度
                                    editor.putInt("satisfactionLevel", newSatLevel);
                                    // commit writes the preference synchronously, so the stored
                                    // level is saved before the history row is added.
                                    editor.commit();

                                    // 履歴
                                    myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + newSatLevel + "に上がり、" + map.get("item_name") + "を手に入れました！", "20");
                                } else {
                                    // 色のついたAlertDialogを作成
                                    new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme)).setTitle(selected.get("item_name").toString()).setMessage("伴侶はとても嬉しそうです。村人の満足度レベルが" + newSatLevel + "に上がりました！").setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

                                    // 満足度
                                    editor.putInt("satisfactionLevel", newSatLevel);
                                    // The stored level is overwritten on every level change, even
                                    // when no reward is given, so the next multiple-of-3
                                    // comparison is made against this value.
                                    editor.commit();

                                    // 履歴
                                    myojiBakumatsuUserData.insertVillageHistory("村人の満足度レベルが" + newSatLevel + "に上がりました！", "20");
                                }
                            }

                            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                            int ringermode = am.getRingerMode();

                            // Plays only when the player loaded and the music preference is "1",
                            // which is also the default when the key is absent; any other stored
                            // value keeps it silent.
                            if(shortSound2 != null && settings.getString("music", "1").equals("1")){

                                // 効果音を再生
                                shortSound2.start();

                                shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                    }
                                });
                            }

                            // Reload after the gift so the reduced count, and any reward item,
                            // appear in the list.
                            itemList = myojiBakumatsuUserData.getItems();
                            itemList.addAll(myojiBakumatsuUserData.getConstruction());
                            ListView listView = (ListView) findViewById(R.id.listView);
                            listView.invalidateViews();
                        }
                    }).show().setCanceledOnTouchOutside(false);
                }
            }
        });


        ((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
        // Opens a chooser of three charm screens.
        findViewById(R.id.omamoriButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions 0, 1 and 2 of this array are the which values mapped below to
                // SengokuOmamoriActivity, MyojiOmamoriActivity and KamonOmamoriActivity.
                final CharSequence items[] = {"幕末志士御守", "名字御守", "家紋御守"};
                // 色のついたAlertDialogを作成
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
                builder.setTitle("御守")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 選択した御守の画面を開く
                                if (which == 0) {
                                    // These screens are started without finish, so Back returns to
                                    // this list.
                                    Intent nIntent = new Intent(ItemOwnActivity.this, SengokuOmamoriActivity.class);
                                    startActivity(nIntent);
                                } else if (which == 1) {
                                    Intent nIntent = new Intent(ItemOwnActivity.this, MyojiOmamoriActivity.class);
                                    startActivity(nIntent);
                                } else if (which == 2) {
                                    Intent nIntent = new Intent(ItemOwnActivity.this, KamonOmamoriActivity.class);
                                    startActivity(nIntent);
                                }
                            }
                        })
                        .setCancelable(true);

                builder.create().show();
            }
        });
    }

    /** 開始時に呼び出されます。 */
    @Override
    public void onStart() {
        super.onStart();
    }

    /** 停止時に呼び出されます。 */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Nulled after release, so the null check before playback skips the freed player.
        if (shortSound2 != null) {
            shortSound2.release();
            shortSound2 = null;
        }
        super.onDestroy();
    }

    /**
     * This field initializer runs before onCreate, but goTo is read only when the button is
     * tapped, after onCreate has set it from the intent.
     */
    View.OnClickListener menuMainListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The menu returns to HarvestActivity only when the screen was opened with goTo
            // "harvest"; any other case, including the empty default, goes to VillageActivity.
            if (goTo != null && goTo.equals("harvest")) {
                // 水田から来た場合
                Intent nIntent = new Intent(ItemOwnActivity.this, HarvestActivity.class);
                startActivity(nIntent);
                finish();
            } else {
                Intent nIntent = new Intent(ItemOwnActivity.this, VillageActivity.class);
                startActivity(nIntent);
                finish();
            }
        }
    };
}
