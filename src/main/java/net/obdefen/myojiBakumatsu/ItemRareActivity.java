/*
 * Shows the player's rare items followed by their rare buildings in a scrolling list, and wires
 * the shared menu bar buttons. onCreate loads both lists from MyojiBakumatsuUserData into one
 * itemList, which an anonymous BaseAdapter then reads by position. Each row is built from a map of
 * string-convertible fields: item_kind decides the name format, whether equip status is shown, and
 * which asset folder supplies the image. Tapping a row does nothing.
 */
package net.obdefen.myojiBakumatsu;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import java.util.List;
import java.util.Map;

public class ItemRareActivity extends TemplateGameMainActivity {
	//クラス
	MyojiBakumatsuData myojiBakumatsuData;
	MyojiBakumatsuUserData myojiBakumatsuUserData;
	//データベース
	SQLiteDatabase myojiBakumatsuDataDb;
	SQLiteDatabase myojiBakumatsuUserDataDb;
	//リスト
	List itemList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//レイアウト設定
		setContentView(R.layout.item_rare);

		//初期処理
		//クラスのインスタンス取得
		myojiBakumatsuData = MyojiBakumatsuData.getInstance(this,getResources().getAssets());
		myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
		myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this,getResources().getAssets());
		myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();

		
	
		//リスト取得
		itemList = myojiBakumatsuUserData.getRareItems();		//レアアイテム一覧
		// Buildings are appended after items, so every rare item row comes before every rare
		// building row. The adapter indexes this combined list directly.
		itemList.addAll(myojiBakumatsuUserData.getRareBuildings());	//レア建物一覧
		
		//プリファレンス取得
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		ListView listview = (ListView) findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// The adapter reports itemList.size() as its count and uses each position as its id. It
		// reads itemList on every call, so the list must stay populated for the lifetime of the
		// view.
		listview.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused as is; every field below is overwritten, except the
				// image when loading fails.
				if(convertView == null){
					convertView = layoutInflater.inflate(R.layout.item_list,null);
				}
				
				//コントロール取得
				ImageView itemImageView = (ImageView) convertView.findViewById(R.id.itemImageView);		//画像
				TextView  nameTextView = (TextView) convertView.findViewById(R.id.nameTextView); 		//名前
				TextView  descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView); 		//解説
			
				
				//アイテム設定
				Map data = (Map) itemList.get(position);
				
				//アイテム名表示
				if(data.get("item_kind").toString().equals("4")){	//建物
					// Kind "4" (building) rows show only the name, with no count.
					nameTextView.setText(data.get("item_name").toString());
				}else{
					// The count is grouped by the default locale. For example, item_name "Sword"
					// with item_count "1200" shows "Sword x1,200" in an English locale. A count
					// that is not an integer throws NumberFormatException here.
					nameTextView.setText(data.get("item_name").toString() + " x" + NumberFormat.getNumberInstance().format(Integer.parseInt(data.get("item_count").toString())));
				}
				
				//アイテム解説表示
				if(data.get("item_kind").toString().equals("2") || data.get("item_kind").toString().equals("3")){
					// Only kinds "2" and "3" get an equip suffix: item_fit "0" appends " (未装備)",
					// and any other value appends " (装備中)".
					if(data.get("item_fit").toString().equals("0")){
						descriptionTextView.setText(data.get("item_text").toString() + " (未装備)");
					}else{
						descriptionTextView.setText(data.get("item_text").toString() + " (装備中)");
					}
				}else{
					descriptionTextView.setText(data.get("item_text").toString());
				}
				
				//アイテム画像表示
		    	try{
					//イメージ取得
		    		String pathname = "";
		    		
		    		// The asset folder depends on kind: "1" uses item/1/, "2" and "3" share
		    		// item/2/, "4" uses item/4/, and "5" uses item/5/.
		    		if(data.get("item_kind").toString().equals("1")){
		    			pathname = "item/1/";
		    		}else if(data.get("item_kind").toString().equals("2") || data.get("item_kind").toString().equals("3")){
		    			pathname = "item/2/";
		    		}else if(data.get("item_kind").toString().equals("4")){
		    			pathname = "item/4/";	//建物画像
		    		}else if(data.get("item_kind").toString().equals("5")){
		    			pathname = "item/5/";
		    		}
		    		
		    		// For example, kind "5" with item_image "a.png" opens the asset
		    		// "item/5/a.png". If the open or decode throws, the empty catch below swallows
		    		// the exception and the row keeps whatever image it had.
		    		InputStream is = getResources().getAssets().open(pathname + data.get("item_image").toString());
		    		Bitmap bmp = BitmapFactory.decodeStream(is);
			    	//SoftReferenceを使ったリサイクル
			        SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bmp);
			        
		    		// get() is called while bmp still holds a strong reference, so it returns the
		    		// decoded bitmap.
		    		itemImageView.setImageBitmap(softRef.get());		//イメージセット
		    		// The stream is closed only after decodeStream has fully read it.
		    		is.close();
		    		
		    	}catch(Exception e){
		    		
		    	}
		    	
				return convertView;
			}
			@Override
			public Object getItem(int position) {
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
		
		// A listener is registered, but its body is empty, so taps have no effect.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//一覧をタップした際の処理（何もしない）
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			}
			
		});
		
		//--------------------------------------------------------
		//メニューボタン設定
		//--------------------------------------------------------
		ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);				//ホームボタン取得
		// These listener fields are not declared in this class, so they are inherited from
		// TemplateGameMainActivity. Each button gets its own listener.
		menuMainImageButton.setOnClickListener(menuMainListener);                       //ホームボタンへリスナ登録

		ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);			//村へボタン取得
		menuVillageImageButton.setOnClickListener(menuVillageListener);               	//村へボタンへリスナ登録

		ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);			//ランキングボタン取得
		menuRankingImageButton.setOnClickListener(menuRankingListener);               	//ランキングボタンへリスナ登録

		ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);			//課金ボタン取得
		menuChargeImageButton.setOnClickListener(menuChargeListener);               	//課金ボタンへリスナ登録

		ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);			//あそびかたボタン取得
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);	               	//あそびかたボタンへリスナ登録

		ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);			//掲示板ボタン取得
		menuBbsImageButton.setOnClickListener(menuBbsListener);	               	//掲示板ボタンへリスナ登録
	}
	/* 動作時の処理 */
	@Override
	public void onStart() {
	    super.onStart();
	    
	}
	    
	/* スリープ時の処理 */
	@Override
	public void onStop() {
	    // Only delegates to the parent; nothing is released here.
	    super.onStop(); 
	    
	}
}
