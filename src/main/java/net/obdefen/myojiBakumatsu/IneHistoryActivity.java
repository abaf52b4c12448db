/*
 * Shows the player's history of rice (稲) spending as a scrolling list and links to the game's
 * other screens. onCreate loads the history rows once from the user data store into itemList. An
 * anonymous adapter reads itemList by position to build each row's image, name with cost, and date
 * with remaining rice. It also wires the common menu buttons and a charm (御守) chooser dialog that
 * opens one of three activities. The main button leaves either for the harvest screen or for the
 * village, depending on the goTo extra the screen was started with.
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obdefen.util.widget.FontFitTextView;

public class IneHistoryActivity extends TemplateGameMainActivity {
	
	SQLiteDatabase myojiBakumatsuDataDb;
	MyojiBakumatsuData myojiBakumatsuData;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	
	/**
	 * Empty unless the launching intent carries a "goTo" extra; the value "mine" sends the main
	 * button to the harvest screen.
	 */
	String goTo = "";
	
	// 一覧
	List itemList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ine_history);

        goTo = "";
    	// 遷移元
        if(getIntent().getExtras()!=null&&getIntent().getExtras().get("goTo")!=null){
        	// Bundle.getString returns null when the extra is not a String, which is why the main
        	// listener checks goTo for null.
        	goTo = getIntent().getExtras().getString("goTo");
        }

    	// DB
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

        // Each entry is a map read in getView under item_image, item_kind, item_name, ine,
        // ine_use_date and current_ine; the list is loaded once and does not refresh while the
        // screen stays open.
        itemList = myojiBakumatsuUserData.getIneUseHistory();

        // Preference
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// 履歴一覧
		ListView listView = (ListView) findViewById(R.id.listView);
		// アイテム
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView.setAdapter(new BaseAdapter(){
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
        		// The row id is simply its position in itemList.
        		return position;
        	}
 
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		
        		// A new row is inflated on every call, and convertView is not reused.
        		View view = layoutInflater.inflate(R.layout.item_list, null);
        		
				ImageView itemImageView = (ImageView)view.findViewById(R.id.itemImageView);
        		FontFitTextView nameTextView = (FontFitTextView)view.findViewById(R.id.nameTextView);
        		FontFitTextView descriptionTextView = (FontFitTextView)view.findViewById(R.id.descriptionTextView);

        		final Map<String, Object> map = (Map<String, Object>)itemList.get(position);

				// 画像
				String imageFileName =  map.get("item_image").toString();
    	    	Resources r1 = getResources();
    	    	// getIdentifier returns 0 when no drawable matches the file name without ".png",
    	    	// so such rows take the asset branch; for example "foo.png" looks up drawable
    	    	// "foo".
    	    	int imageId = r1.getIdentifier(imageFileName.replace(".png", ""), "drawable", getPackageName());

    	    	// 画像
    	    	if(imageId<1000){

    	    		try{

    	    			String fileName = "";
    	    			// item_kind picks the asset folder: 1 uses item/1/, 2 or 3 use item/2/, 4
    	    			// uses item/4/ and 5 uses item/5/; any other kind keeps an empty prefix
    	    			// and opens from the asset root.
    	    			if(map.get("item_kind").toString().equals("1"))fileName = "item/1/";
    	            	else if(map.get("item_kind").toString().equals("2")||map.get("item_kind").toString().equals("3"))fileName = "item/2/";
    	            	else if(map.get("item_kind").toString().equals("4"))fileName = "item/4/";
    	            	else if(map.get("item_kind").toString().equals("5"))fileName = "item/5/";
    	    			
						// Any failure here, such as a missing file or a null field, is swallowed,
						// and the image view keeps whatever the layout gave it.
						InputStream is = getResources().getAssets().open(fileName+map.get("item_image").toString());

						Bitmap bmp = BitmapFactory.decodeStream(is);
						SoftReference<Bitmap> soft_bmp = new SoftReference<Bitmap>(bmp);
						
						itemImageView.setImageBitmap(soft_bmp.get());
						is.close();

    	    		}catch(Exception e){}

    	    	}else{
    	    		itemImageView.setImageResource(imageId);
    	    	}

        		// Shows the name followed by the amount spent, for example "name(30稲)".
        		nameTextView.setText(map.get("item_name").toString()+"("+map.get("ine").toString()+"稲)");
        		// ine_use_date is parsed as a double and then truncated to whole milliseconds, so
        		// text with a decimal part still formats; the date is followed by the rice
        		// remaining after that use.
        		descriptionTextView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date((long) Double.parseDouble(map.get("ine_use_date").toString())))+" "+map.get("current_ine").toString()+"稲");

        		return view;
        	}

        });
        
        // 共通
        ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
        menuMainImageButton.setOnClickListener(menuMainListener);
        ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);
        ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);
        ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);
        ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
        ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);

        // 御守り
        View omamoriButton = findViewById(R.id.omamoriButton);
        // Opens a cancelable list dialog offering three charm screens.
        omamoriButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
                // 選択肢
		    	final CharSequence[] choice = new CharSequence[]{"幕末志士御守","名字御守","家紋御守"};
		    	
		    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(
		    			new ContextThemeWrapper(IneHistoryActivity.this,R.style.MyDialogTheme));
		        
		    	//タイトルの設定
		    	alertDialog.setTitle("御守");

		        //選択肢の設定
		    	alertDialog.setItems(choice, new DialogInterface.OnClickListener(){

                    //リスト選択時　which = 選択された要素のインデックス　（０から始まる）
	    			@Override
					public void onClick(DialogInterface dialog, int which) {
                        // which follows the order of choice: 0 opens the 幕末志士 charm, 1 the surname
                        // charm and 2 the family crest charm; this screen is not finished, so Back
                        // returns here.
                        if(which==0){
            		        Intent intent = new Intent(IneHistoryActivity.this, net.obdefen.myojiBakumatsu.SengokuOmamoriActivity.class);
            		        startActivity(intent);
                        }else if(which==1){
            		        Intent intent = new Intent(IneHistoryActivity.this, net.obdefen.myojiBakumatsu.MyojiOmamoriActivity.class);
            		        startActivity(intent);
                        }else if(which==2){
            		        Intent intent = new Intent(IneHistoryActivity.this, net.obdefen.myojiBakumatsu.KamonOmamoriActivity.class);
            		        startActivity(intent);
                        }
					}
		        });
		    	
		    	//キャンセルできるか
		        alertDialog.setCancelable(true);
		        // create() builds the dialog from the settings above, and show() displays it.
		        alertDialog.create().show();

				
			}
		});

	}

	@Override
	public void onStart() {
        super.onStart();
	}

	@Override
	public void onStop() {
        super.onStop();
	}
	
	// メインボタン
    View.OnClickListener menuMainListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Any value other than "mine", including empty or null, returns to the village; both
    		// paths finish this screen so it leaves the back stack.
    		if(goTo!=null&&goTo.equals("mine")){
    	        Intent intent = new Intent(IneHistoryActivity.this, net.obdefen.myojiBakumatsu.HarvestActivity.class);
    			startActivity(intent);
    			finish();
    		}else{
    			// 村へ戻る
    	        Intent intent = new Intent(IneHistoryActivity.this, net.obdefen.myojiBakumatsu.VillageActivity.class);
    			startActivity(intent);
    			finish();
    		}

    	}
    };

}
