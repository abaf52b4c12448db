/*
 * Shows the user's changeable items as a list and lets the user sell 100 of an item for 5000 ine
 * points. onCreate loads the rows from the user database into itemList, and a BaseAdapter draws
 * each row's name, count, equip state and asset image from it. Tapping a row with 100 or more
 * items opens a confirm dialog. Its OK button adds the points, deletes the item or calls
 * changeItem, logs the sale, then reloads itemList and redraws the list. The main-menu button
 * leaves for HarvestActivity or VillageActivity depending on the goTo intent extra.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

public class ItemChangeActivity extends TemplateGameMainActivity {
    /**
     * Game data helper and its readable database, both fetched in onCreate from the asset manager
     * through getInstance.
     */
    MyojiBakumatsuData myojiBakumatsuData;
    SQLiteDatabase myojiBakumatsuDataDb;
    /**
     * User data helper, which later calls use to load the item rows, delete or change items and
     * write the point history.
     */
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuUserDataDb;

    /**
     * Rows from getChangeItems, each a Map read by the keys item_id, item_name, item_count,
     * item_kind, item_fit, item_text and item_image. The adapter and the click listener both index
     * it by list position, and the click listener casts each row to HashMap.
     */
    List itemList;

    /**
     * Empty by default, so with no extra the main-menu button goes to VillageActivity.
     */
    String goTo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_change);

        // goTo is read from the intent, which is kept when the screen is recreated.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("goTo") != null)
            goTo = getIntent().getExtras().getString("goTo");

        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this,
                getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();

        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,
                getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        // Loaded once here and replaced after each sale; every adapter method reads this field
        // when it is called, so a replaced list is picked up on the next redraw.
        itemList = myojiBakumatsuUserData.getChangeItems();

        //設定値読み込み
        SharedPreferences prefs = this.getSharedPreferences(
                getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        Editor editor = prefs.edit();

        ListView listView = (ListView) findViewById(R.id.listView);
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Row positions map straight onto itemList, so getCount, getItem and getView must all read
        // the same list.
        listView.setAdapter(new BaseAdapter() {

            //getView()に渡される引数であるpositionは、表示するリストの位置をあらわす。リストの最も上が0で、下にいくほど値が増す。
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // Recycled rows are reused; both text views are set on every call, so values left
                // from an earlier row are overwritten.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_list, null);
                }

                ImageView itemImageView = (ImageView) convertView.findViewById(R.id.itemImageView);
                TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);

                Map item = (Map) itemList.get(position);

                // The count is parsed and formatted with the default locale's grouping, e.g.
                // "1500" becomes " x1,500" in an English locale; a count that is not an integer
                // throws here.
                nameTextView.setText(item.get("item_name").toString()
                        + " x" + NumberFormat.getNumberInstance().format(Integer.parseInt(item.get("item_count").toString())));

                // Only kinds 2, 3 and 4 show an equip marker: item_fit "0" appends the
                // not-equipped text, and any other value appends the equipped text.
                if (item.get("item_kind").toString().equals("2") ||
                        item.get("item_kind").toString().equals("3") ||
                        item.get("item_kind").toString().equals("4")) {
                    if (item.get("item_fit").toString().equals("0")) {
                        descriptionTextView.setText(item.get("item_text").toString() + " (未装備)");
                    } else {
                        descriptionTextView.setText(item.get("item_text").toString() + " (装備中)");
                    }
                } else {
                    descriptionTextView.setText(item.get("item_text").toString());
                }

                try {
                    // Kind picks the asset folder: 1 maps to item/1/, 2 and 3 share item/2/, and
                    // 4, 5 and 6 have their own folders. Any other kind keeps the empty folder, so
                    // the image name is opened from the asset root; e.g. kind "3" with image
                    // "a.png" opens "item/2/a.png".
                    String folder = "";
                    if (item.get("item_kind").toString().equals("1")) {
                        folder = "item/1/";
                    } else {
                        if (item.get("item_kind").toString().equals("2") ||
                                item.get("item_kind").toString().equals("3")) {
                            folder = "item/2/";
                        } else {
                            if (item.get("item_kind").toString().equals("4")) {
                                folder = "item/4/";
                            } else if (item.get("item_kind").toString().equals("5")) {
                                folder = "item/5/";
                            } else if (item.get("item_kind").toString().equals("6")) {
                                folder = "item/6/";
                            }
                        }
                    }
                    // An exception from opening or decoding lands in the catch below, so the row
                    // is still returned with its texts set.
                    InputStream is = getResources().getAssets().open(
                            folder + item.get("item_image").toString());
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    itemImageView.setImageBitmap(new SoftReference<Bitmap>(bitmap).get());
                    is.close();
                } catch (Exception e) {
                }

                return convertView;
            }

            // Ids are just positions, since rows are only ever looked up by index.
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return itemList.get(position);
            }

            @Override
            public int getCount() {
                return itemList.size();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                // Points are read once at tap time and captured, so the OK handler computes the
                // new total from this value, not from a fresh read.
                final int ine = IneCrypt.getInePoints(ItemChangeActivity.this);
                final HashMap item = (HashMap) itemList.get(position);

                // Exactly 100 is the threshold: a count of 99 gets the info dialog and returns,
                // while 100 or more gets the sell dialog.
                if (Integer.parseInt(item.get("item_count").toString()) < 100) {
                    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(
                            ItemChangeActivity.this, R.style.MyDialogTheme))
                            .setTitle(item.get("item_name").toString())
                            .setMessage("100個集めると交換できるようになります")
                            .setNegativeButton("OK", null)
                            .show();
                    // Called after show, so tapping outside cannot close the dialog; the user has
                    // to press a button.
                    dialog.setCanceledOnTouchOutside(false);
                    return;
                } else {
                    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(
                            ItemChangeActivity.this, R.style.MyDialogTheme))
                            .setTitle(item.get("item_name").toString())
                            .setMessage("100個を5000稲で売りますか？")
                            .setNegativeButton("キャンセル", null)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // E.g. with 1200 points stored at tap time, this
                                            // stores 6200, and 6200 is also the total written to
                                            // the history below.
                                            IneCrypt.setInePoints(ItemChangeActivity.this, ine + 5000);
                                            // A count of exactly 100 deletes the item row; a
                                            // larger count, e.g. 250, calls changeItem with the id
                                            // and 100 instead, so the row stays.
                                            if (Integer.parseInt(item.get("item_count").toString()) == 100) {
                                                myojiBakumatsuUserData.deleteItem(Integer.parseInt(item.get("item_id").toString()));
                                            } else {
                                                myojiBakumatsuUserData.changeItem(Integer.parseInt(item.get("item_id").toString()), 100);
                                            }
                                            // Logs history type "11" with the item name plus a
                                            // sold suffix, the item's kind and image, the 5000
                                            // gained and the new total.
                                            myojiBakumatsuUserData.insertIneUseHistory("11", item.get("item_name") + "売却",
                                                    item.get("item_kind").toString(), item.get("item_image").toString(), 5000, ine + 5000);
                                            // Re-reads the rows so counts and deleted items show;
                                            // invalidateViews then redraws the visible rows, and
                                            // getCount reads the new list's size.
                                            itemList = myojiBakumatsuUserData.getChangeItems();
                                            ListView listView = (ListView) findViewById(R.id.listView);
                                            listView.invalidateViews();
                                        }
                                    })// End of setPositiveButton
                            .show();
                    dialog.setCanceledOnTouchOutside(false);
                }
            }
        });

        // Each bottom-menu button is wired to a listener field; only the main-menu one depends on
        // goTo.
        ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
        menuMainImageButton.setOnClickListener(menuMainListener);

        ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);

        ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);

        ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);

        ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);

        ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);
    }

    /**
     * Created when the activity is built, but goTo is read at click time, so the value set in
     * onCreate is the one used.
     */
    View.OnClickListener menuMainListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent;
            // A goTo of "harvest" sends the main menu button back to HarvestActivity, and any other
            // value sends it to VillageActivity. Both paths finish this activity, so it is not
            // left on the back stack.
            if (goTo != null && goTo.equals("harvest")) {
                intent = new Intent(ItemChangeActivity.this, HarvestActivity.class);
                startActivity(intent);
                finish();
            } else {
                intent = new Intent(ItemChangeActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Only calls the superclass; this activity does no extra work on start or stop.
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
