/*
 * Shows the player's resident families 100 rows per page and lets the player expel one of them.
 * onCreate loads the family list once into itemList and builds an adapter that reads itemList
 * through the shared page field. The next and previous listeners only change page and tell the
 * adapter to redraw, so the row range always follows page. Tapping a row either refuses (the
 * player's own family) or asks for confirmation. Confirming deletes the family, uses an item,
 * records a history entry, and the result dialog then returns to the village screen.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

/**
 * 村人一覧画面
 */
public class ExpelResidentListActivity extends TemplateGameMainActivity {

    /**
     * 1-based page number, 100 families per page. The adapter, item click handler and page buttons
     * all map a visible row to an itemList index as position + 100 * (page - 1).
     */
    int page=1;
    /**
     * Family rows from getResident, each a Map read by the keys own_flg, myoji and population. It
     * is loaded once in onCreate and not reloaded after an expulsion, because confirming leaves
     * this screen.
     */
    List itemList=null;
    MyojiBakumatsuData myojiBakumatsuData;
    SQLiteDatabase myojiBakumatsuDataDb;
    MyojiBakumatsuUserData myojiBakumatsuUserData;
    SQLiteDatabase myojiBakumatsuUserDataDb;

    /**
     * Moves forward one page. The button state is derived from the new page: with 250 families,
     * going from page 2 to page 3 tests 250 <= 300 and disables next, while going from page 1 to
     * page 2 tests 250 <= 200 and leaves next enabled.
     */
    View.OnClickListener nextListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            Button nextButton = (Button)findViewById(R.id.nextButton);
            Button previousButton = (Button)findViewById(R.id.previousButton);
            page++;
            // 最終ページに達したら次へボタンを無効にする
            if (itemList.size() <= page * 100) {
                nextButton.setEnabled(false);
            }
            // Any page reached by moving forward has a page before it.
            previousButton.setEnabled(true);
            ListView listView = (ListView)findViewById(R.id.listView);
            BaseAdapter baseAdapter = (BaseAdapter)listView.getAdapter();
            // The adapter keeps no row data of its own, so notifying it makes getCount and getView
            // read the new page value.
            baseAdapter.notifyDataSetChanged();
            listView.scrollTo(0,0);
            TextView pageTextView = (TextView)findViewById(R.id.titleTextView);
            pageTextView.setText("村人一覧(P."+page+") どの家を追放しますか？");
        }
    };

    /**
     * Moves back one page. The early return keeps page from dropping below 1 if this is triggered
     * on the first page.
     */
    View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Button nextButton = (Button)findViewById(R.id.nextButton);
            final Button previousButton = (Button)findViewById(R.id.previousButton);
            if (page == 1) {
                return;
            }
            page--;
            if (page == 1) {
                previousButton.setEnabled(false);
            }
            // Having just moved back, there is always at least one later page.
            nextButton.setEnabled(true);
            ListView listView = (ListView) findViewById(R.id.listView);
            BaseAdapter baseAdapter = (BaseAdapter) listView.getAdapter();
            baseAdapter.notifyDataSetChanged();
            listView.scrollTo(0, 0);
            TextView pageTextView = (TextView)findViewById(R.id.titleTextView);
            pageTextView.setText("村人一覧(P."+page+") どの家を追放しますか？");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expel_resident_list);

        // Reference data used for the rarity rank and the item spent on expulsion. The user data
        // supplies the family list, population and history.
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this,getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
        itemList = myojiBakumatsuUserData.getResident();
        Button nextButton = (Button)findViewById(R.id.nextButton);
        // With exactly 100 families everything fits on page 1, so next starts disabled. With 101
        // or more it starts enabled.
        if (itemList.size()<=100){
            nextButton.setEnabled(false);
        }else{
            nextButton.setEnabled(true);
        }

        // Read in getView for the "sex" setting, which picks the player's own icon.
        final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);

        ListView listView = (ListView)findViewById(R.id.listView);
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BaseAdapter baseAdapter = new BaseAdapter(){
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                View view = layoutInflater.inflate(R.layout.resident_list_list, null);
                ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
                ImageView rareImageView = (ImageView)view.findViewById(R.id.rareImageView);
                // Turns the on-page position into an itemList index. For example, position 5 on
                // page 3 gives 5 + 200 = 205.
                Map itemMap = (Map) itemList.get(position + 100 * (page - 1));
                try{
                    // The player's own family (own_flg 1) gets a man or woman icon, where "0" in
                    // the sex preference means man and any other value, including a missing one,
                    // means woman. Every other family gets the same bitmap decoded from assets.
                    if(Integer.parseInt(itemMap.get("own_flg").toString())==1) {
                        if (settings.getString("sex", "").equals("0")) {
                            imageView.setImageResource(R.drawable.man50);
                        } else {
                            imageView.setImageResource(R.drawable.woman50);
                        }
                    } else {
                        InputStream istr = getResources().getAssets().open("item/4/" + "300.png");
                        Bitmap bmp = BitmapFactory.decodeStream(istr);
                        SoftReference softRef = new SoftReference(bmp);
                        imageView.setImageBitmap((Bitmap)softRef.get());
                        istr.close();
                    }
                    nameTextView.setText(itemMap.get("myoji").toString() + "家");
                    // Shows the population with locale digit grouping. For example, 1234 becomes
                    // "1,234人" in a locale that groups with commas.
                    descriptionTextView.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("population").toString())) + "人");

                    // A rank of 0 or above 5000 marks the surname as rare, and the marker is shown
                    // only in those cases.
                    int rank = myojiBakumatsuData.getMyojiByKanji(itemMap.get("myoji").toString());
                    if (rank==0||rank>5000){
                        rareImageView.setImageResource(R.drawable.item319);
                        rareImageView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e){
                }
                return view;
            }
            @Override
            public long getItemId(int position){
                // The id is the absolute itemList index, not the on-page position.
                return position + 100 * (page - 1);
            }
            @Override
            public Object getItem(int position){
                return itemList.get(position + 100 * (page - 1));
            }
            @Override
            public int getCount(){
                if (itemList.size() / 100 == page - 1) {
                    return itemList.size() % 100;
                } else {
                    return 100;
                }
            }
        };

        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Converts the tapped position to an absolute index in the same way the adapter
                // does.
                position = position + 100 * (page - 1);
                final Map itemMap = (Map) itemList.get(position);
                // Here own_flg is compared as the string "1", while getView parses it as an
                // integer. Both treat a stored 1 as the player's own family.
                if(itemMap.get("own_flg").toString().equals("1")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
                    AlertDialog alert = alertDialog.setTitle(itemMap.get("myoji").toString()+"家")
                                                   .setMessage("自分自身は追放できません")
                                                   .setNegativeButton("OK", null)
                                                   .show();
                    // Keeps the dialog open when the user taps outside it, so it closes only
                    // through its button. The same setting is applied to the other dialogs in this
                    // handler.
                    alert.setCanceledOnTouchOutside(false);
                }else{
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
                    AlertDialog alert = alertDialog.setTitle(itemMap.get("myoji").toString()+"家")
                                                   .setMessage(itemMap.get("myoji").toString()+"家を追放しますか？")
                                                   .setNegativeButton("キャンセル", null)
                                                   .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int which){
                                                           // Removes the family by surname, then spends item
                                                           // 534 from the reference data.
                                                           myojiBakumatsuUserData.deleteMyoji(itemMap.get("myoji").toString());
                                                           myojiBakumatsuUserData.useItem(myojiBakumatsuData.getItem(534));
                                                           AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
                                                           AlertDialog alert = alertDialog.setTitle("一家の追放")
                                                                .setMessage(itemMap.get("myoji").toString()+"家を追放しました。悲しそうな顔で舟に乗せられていきました。")
                                                                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
                                                                    public void onClick(DialogInterface dialog, int which){
                                                                        // Leaves for the village screen and finishes this
                                                                        // activity, so Back does not return to the stale
                                                                        // list.
                                                                        Intent intent = new Intent(ExpelResidentListActivity.this, VillageActivity.class);
                                                                        startActivity(intent);
                                                                        finish();
                                                                    }
                                                                })
                                                                .show();
                                                           alert.setCanceledOnTouchOutside(false);
                                                           // show() does not block, so this history entry is
                                                           // written as soon as the result dialog appears,
                                                           // before the user presses OK.
                                                           myojiBakumatsuUserData.insertVillageHistory(itemMap.get("myoji").toString()+"家を追放しました","19");
                                                       }
                                                   })
                                                   .show();
                    alert.setCanceledOnTouchOutside(false);
                }
            }
        });

        // Resets to the first page on every creation, so the initial title and button states match
        // page 1.
        page=1;
        TextView pageTextView = (TextView)findViewById(R.id.titleTextView);
        pageTextView.setText("村人一覧(P."+page+") どの家を追放しますか？");

        TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
        int population = myojiBakumatsuUserData.getPopulation();
        // Shows the total population from the user data alongside the number of distinct families
        // in itemList.
        populationTextView.setText("人口:"+population+"人 家の種類:"+itemList.size());

        nextButton.setOnClickListener(nextListener);

        Button previousButton = (Button)findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousListener);

        ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
        // The four bottom-menu listeners are inherited from TemplateGameMainActivity.
        menuMainImageButton.setOnClickListener(menuMainListener);

        ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);

        ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);

        ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
    }


    @Override
    public void onStart(){
        super.onStart();
    }


    @Override
    public void onStop(){
        super.onStop();
    }


    /**
     * Asks whether to open the store listing for net.obdefen.myojiAndroid. Yes sends an
     * ACTION_VIEW intent with a market: URI, and No just closes the dialog. The five methods that
     * follow build the same dialog for other package IDs.
     */
    private void confirmMarketMyojiAndroid(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
        alertDialog.setTitle(R.string.myoji_android_not_installed);
        alertDialog.setMessage(R.string.myoji_android_confirm_goto_market);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
                Intent intent = new Intent(Intent.ACTION_VIEW , uri);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.create().show();
    }


    /**
     * Same flow as confirmMarketMyojiAndroid, for net.obdefen.myojiOmikuji.
     */
    private void confirmMarketMyojiOmikuji(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
        alertDialog.setTitle(R.string.myoji_omikuji_not_installed);
        alertDialog.setMessage(R.string.myoji_omikuji_confirm_goto_market);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiOmikuji");
                Intent intent = new Intent(Intent.ACTION_VIEW , uri);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.create().show();
    }


    /**
     * Same flow as confirmMarketMyojiAndroid, for net.obdefen.myojiChemistry.
     */
    private void confirmMarketMyojiChemistry(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
        alertDialog.setTitle(R.string.myoji_chemistry_not_installed);
        alertDialog.setMessage(R.string.myoji_chemistry_confirm_goto_market);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiChemistry");
                Intent intent = new Intent(Intent.ACTION_VIEW , uri);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.create().show();
    }


    /**
     * Same flow as confirmMarketMyojiAndroid, for net.obdefen.myojiSeat.
     */
    private void confirmMarketMyojiSeat(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
        alertDialog.setTitle(R.string.myoji_seat_not_installed);
        alertDialog.setMessage(R.string.myoji_seat_confirm_goto_market);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiSeat");
                Intent intent = new Intent(Intent.ACTION_VIEW , uri);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.create().show();
    }


    /**
     * Same flow as confirmMarketMyojiAndroid, for net.obdefen.myojiFamilyTree.
     */
    private void confirmMarketMyojiFamilyTree(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
        alertDialog.setTitle(R.string.myoji_family_tree_not_installed);
        alertDialog.setMessage(R.string.myoji_family_tree_confirm_goto_market);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiFamilyTree");
                Intent intent = new Intent(Intent.ACTION_VIEW , uri);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.create().show();
    }


    /**
     * Same flow as confirmMarketMyojiAndroid, for net.obdefen.myojiCelebrity.
     */
    private void confirmMarketMyojiCelebrity(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
        alertDialog.setTitle(R.string.myoji_celebrity_not_installed);
        alertDialog.setMessage(R.string.myoji_celebrity_confirm_goto_market);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                Uri uri = Uri.parse("market://details?id=net.obdefen.myojiCelebrity");
                Intent intent = new Intent(Intent.ACTION_VIEW , uri);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.create().show();
    }
}
