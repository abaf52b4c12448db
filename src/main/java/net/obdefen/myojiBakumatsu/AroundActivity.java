/*
 * Displays one area's map with a flag for each country, lets the player tap a country to select
 * it, and then attack it or send an alliance envoy for a fixed price in ine points, or switch to
 * another area. onCreate loads the area's country rows and works out once which country ids may be
 * attacked. The nested AroundView writes the tapped country into selectedCountryId and draws from
 * it. The button listeners read that same field to build the confirmation dialog and the extra
 * passed to the next activity. Each path that moves on to another activity starts it and then
 * calls finish().
 */
package net.obdefen.myojiBakumatsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

public class AroundActivity extends TemplateGameMainActivity{
	AroundView worldView = null;
	/**
	 * Area number; it selects the background map and the country rows. It defaults to 1 when
	 * neither the intent nor saved state supplies one.
	 */
	int area = 1;
	/**
	 * Id of the country last tapped in AroundView. It stays 0 until the first tap hits a country,
	 * and the attack and alliance dialogs look up whatever id is stored here.
	 */
	int selectedCountryId = 0;
	List<Map> aroundCountryList = null;
	/**
	 * Country ids that enable the attack and alliance buttons when tapped. It is filled once in
	 * onCreate and not recomputed while the activity lives, so it may hold duplicates.
	 */
	List<Integer> attackCountries = null;
    MyojiBakumatsuData myojiBakumatsuData = null;
    MyojiBakumatsuUserData myojiBakumatsuUserData = null;
    SQLiteDatabase myojiBakumatsuDataDb = null;
    SQLiteDatabase myojiBakumatsuUserDataDb = null;
	/**
	 * Work runs in this order: area, database helpers, the area's country rows, the title, the map
	 * view, the attackable ids, then the listeners. Later steps query through the helpers obtained
	 * first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around);
		// The area is taken from the intent only on a fresh start. When state is restored, area
		// is read back from the saved state.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			if (getIntent().getExtras() != null && getIntent().getExtras().get("area") != null) {
				// インテントからエリアを取得する
				area = getIntent().getExtras().getInt("area");
			}
		} else {
			area = savedInstanceState.getInt("area", area);
		}
        myojiBakumatsuData = MyojiBakumatsuData.getInstance(this, getResources().getAssets());
        myojiBakumatsuDataDb = myojiBakumatsuData.getReadableDatabase();
        myojiBakumatsuUserData = MyojiBakumatsuUserData.getInstance(this, getResources().getAssets());
        myojiBakumatsuUserDataDb = myojiBakumatsuUserData.getReadableDatabase();
		// 共通設定読み込み
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// エリアの各国マップ取得
		aroundCountryList = myojiBakumatsuData.getCountries(area);
		// 制圧数取得
		int controllCount = myojiBakumatsuUserData.getUnderControllCountry(area);
		
		// タイトルバー
		TextView title = (TextView) findViewById(R.id.titleTextView);
		// The title joins the stored surname with the controlled-country count for this area. An
		// unset surname yields just the suffix and the count.
		title.setText(prefs.getString("myoji", "") + "家 制圧数" + controllCount);
		// 地図表示領域
		worldView = new AroundView(this);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout);
		// The map view fills the linear layout, so its touch coordinates share the layout's origin
		// with the background map image.
		ll.addView(worldView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// 地図表示
		if (area == 1) {
			// Only areas 1 to 9 get a map here; any other value leaves the layout's own background
			// in place.
			ll.setBackgroundResource(R.drawable.map1);
		} else if (area == 2) {
			ll.setBackgroundResource(R.drawable.map2);
		} else if (area == 3) {
			ll.setBackgroundResource(R.drawable.map3);
		} else if (area == 4) {
			ll.setBackgroundResource(R.drawable.map4);
		} else if (area == 5) {
			ll.setBackgroundResource(R.drawable.map5);
		} else if (area == 6) {
			ll.setBackgroundResource(R.drawable.map6);
		} else if (area == 7) {
			ll.setBackgroundResource(R.drawable.map7);
		} else if (area == 8) {
			ll.setBackgroundResource(R.drawable.map8);
		} else if (area == 9) {
			ll.setBackgroundResource(R.drawable.map9);
		}
		// 攻撃できる国を取得
		attackCountries = new ArrayList<Integer>();
		// The no-argument getCountries is used, so the scan covers every area's countries, not
		// just aroundCountryList; neighbours in other areas can therefore become attackable.
		List<Map> countries = myojiBakumatsuData.getCountries();
		for (int i = 0; i < countries.size(); i++) {
			Map country = countries.get(i);
			int countryId = Integer.parseInt(country.get("country_id").toString());
			Map control_country = myojiBakumatsuUserData.getCountry(countryId);
			// A country counts as a base when its data row has kind "1", or when the player's
			// record for it has kind "2" or "3". These are the same kinds onDraw marks with flag1,
			// flag2 and flag3.
			if (country.get("kind").toString().equals("1") ||
					(control_country != null && control_country.size() != 0 && (control_country.get("kind").toString().equals("2") || control_country.get("kind").toString().equals("3")))) {
				// kind が 1 の国、または支配・同盟中の国の攻撃先を調べる
				String[] attackCountryId = country.get("attack_country_id").toString().split(",");
				// attack_country_id is a comma-separated list. For example "4,7,12" splits into
				// three ids that are each parsed and checked.
				for(int j=0; j < attackCountryId.length; j++){
					int attackCountry = Integer.parseInt(attackCountryId[j]);
					Map control_country2 = myojiBakumatsuUserData.getCountry(attackCountry);
					// A target is kept only when the player has no record for it and it is not
					// country 1. A target shared by two bases is added twice, which contains()
					// tolerates.
					if ((control_country2 == null || control_country2.size() == 0) && attackCountry != 1) {
						// 未制圧の攻撃先をリストに追加
						attackCountries.add(attackCountry);
					}
				}
			}
		}
		// When no base yields a free target, countries 4 and 7 are made attackable so a new player
		// has somewhere to start.
		if (attackCountries.size() == 0) {
			// 初めての場合
			attackCountries.add(4);
			attackCountries.add(7);
		}
		// ボタン追加
		Button areaButton = (Button) findViewById(R.id.areaButton);
		// Each listener reads selectedCountryId at click time, not at the time it is wired.
		areaButton.setOnClickListener(areaListener);
		Button allianceButton = (Button) findViewById(R.id.allianceButton);
		allianceButton.setOnClickListener(allianceListener);
		Button attackButton = (Button) findViewById(R.id.attackButton);
		attackButton.setOnClickListener(attackListener);
		
		// メニュー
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

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only area is saved. After recreation selectedCountryId starts again at 0 and
		// attackCountries is rebuilt in onCreate.
		outState.putInt("area", area);
	}
	/**
	 * Map view that draws the flags and turns taps into a country selection. It works in the dp
	 * coordinates stored in the country rows.
	 */
	public class AroundView extends View  {
		private Context context;
        private int width, height, adHeight;
        private SurfaceHolder holder = null;
        Paint paint;
        private float scaledDensity;
        private float pointx;
        private float pointy;
		public AroundView(Context context) {
			super(context);
			this.context = context;
			
			// The view takes focus so it is the view that receives input when the activity starts.
			setFocusable(true);
			requestFocus();
			setDrawingCacheEnabled(true);
			
			// ペイントオブジェクト
            paint = new Paint();
            paint.setAntiAlias(true);
            
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            // The display density converts between the stored dp coordinates and pixels. For
            // example, 2.0 draws a flag stored at (100,50) at pixel (200,100).
            scaledDensity = dm.density;
		}
	    /**
	     * For each country in the area, at most one bitmap is drawn at its flag position. The
	     * selected country gets the check mark in place of its flag; otherwise the choice follows
	     * the data kind first and then the player's record.
	     */
	    @Override
	    protected void onDraw(Canvas canvas)  {
	        try  {
	        	// 各国の旗を描画する
				for (Map country : aroundCountryList) {
					int controlCountryId = Integer.parseInt(country.get("country_id").toString());
					Map control_country = myojiBakumatsuUserData.getCountry(controlCountryId);
					// The selection test comes first, so a selected country shows only the check
					// mark even when it also has a flag.
					if (selectedCountryId == controlCountryId) {
						int flagX = Integer.parseInt(country.get("flag_x").toString());
						int flagY = Integer.parseInt(country.get("flag_y").toString());
						canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.check_map), flagX * scaledDensity, flagY * scaledDensity, paint);
					} else {
						// Kind "1" in the data row is tested before the player's record. A country
						// matching none of the three cases gets no bitmap.
						if (country.get("kind").toString().equals("1")) {
							int flagX = Integer.parseInt(country.get("flag_x").toString());
							int flagY = Integer.parseInt(country.get("flag_y").toString());
							canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.flag1), flagX * scaledDensity, flagY * scaledDensity, paint);
						} else if (control_country != null && control_country.size() != 0 && control_country.get("kind").toString().equals("2")) {
							// 支配
							int flagX = Integer.parseInt(country.get("flag_x").toString());
							int flagY = Integer.parseInt(country.get("flag_y").toString());
							canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.flag2), flagX * scaledDensity, flagY * scaledDensity, paint);
						} else if (control_country != null && control_country.size() != 0 && control_country.get("kind").toString().equals("3")) {
							// 同盟
							int flagX = Integer.parseInt(country.get("flag_x").toString());
							int flagY = Integer.parseInt(country.get("flag_y").toString());
							canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.flag3), flagX * scaledDensity, flagY * scaledDensity, paint);
						}
					}
				}
			}
	        catch  (Exception e)  {
	        	// Any exception, such as a missing key or an unparsable number, ends the whole
	        	// loop, so the remaining flags are skipped in that pass.
	        	e.printStackTrace();
	        }
	    }
	    /**
	     * Only ACTION_UP is handled. Returning true for every event, including ACTION_DOWN, is
	     * what makes Android deliver the later UP event to this view.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event){
	    	if (event.getAction() == MotionEvent.ACTION_UP) {
	    		// タップ時
	    		pointx = event.getX() / scaledDensity;
	    		pointy = event.getY() / scaledDensity;
	    		// 共通設定読み込み
	    		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    		for (int i = 0; i < aroundCountryList.size(); i++) {
	    			Map country = aroundCountryList.get(i);
	    			// Corners are listed in the order top-left, top-right, bottom-right,
	    			// bottom-left, so consecutive entries form the quadrilateral's edges.
	    			final List<List<Integer>> corners = Arrays.asList(
		    				Arrays.asList(Integer.parseInt(country.get("top_left_x").toString()), Integer.parseInt(country.get("top_left_y").toString())),
		    				Arrays.asList(Integer.parseInt(country.get("top_right_x").toString()), Integer.parseInt(country.get("top_right_y").toString())),
		    				Arrays.asList(Integer.parseInt(country.get("bottom_right_x").toString()), Integer.parseInt(country.get("bottom_right_y").toString())),
		    				Arrays.asList(Integer.parseInt(country.get("bottom_left_x").toString()), Integer.parseInt(country.get("bottom_left_y").toString()))
		    				);
		    		// The first country whose quadrilateral contains the tap wins and the loop
		    		// breaks. Where shapes overlap, the earlier row in the list is chosen.
		    		if(isTapped(corners, (int)pointx, (int)pointy)) {
		    			// 選択国選択時
	        			selectedCountryId = Integer.parseInt(country.get("country_id").toString());
	        			TextView selectedCountryTextView = (TextView) AroundActivity.this.findViewById(R.id.selectedCountryTextView);
	        			selectedCountryTextView.setText(country.get("country_name").toString());
	        			// ロックコントロール（圧/攻）
	        			Button attackButton = (Button) AroundActivity.this.findViewById(R.id.attackButton);
	        		    Button allianceButton = (Button) AroundActivity.this.findViewById(R.id.allianceButton);
	        			// Both buttons are enabled or disabled together, depending only on whether
	        			// the tapped id is in the precomputed attackable list.
	        			if (attackCountries.contains(selectedCountryId)) {
	        				// 攻めれる場合
	        				attackButton.setEnabled(true);
	        				allianceButton.setEnabled(true);
	        			} else {
	        				// 攻められない場合
	        				attackButton.setEnabled(false);
	        				allianceButton.setEnabled(false);
	        			}
	        			// エリア8以降では同盟できない
	        			if (AroundActivity.this.area >= 8) {
	        				// This runs after the attackable check, so in area 8 and above the
	        				// alliance button stays disabled even for an attackable country.
	        				allianceButton.setEnabled(false);
	        			}
	        			// invalidate triggers onDraw again so the check mark moves to the new
	        			// selection.
	        			invalidate();
	        			break;
	    			}
	    		}
	        }
	        return true;
	    }
	    // 多角形の内外判定（右方向へ伸ばした半直線と辺の交差数で判定）
	    boolean isTapped(List<List<Integer>> p, int x, int y){
	        // Example with the square (0,0),(10,0),(10,10),(0,10) and the tap (5,5). The edge
	        // (10,0) to (10,10) gives xx=10, which is at least 5 and lies within y 0..10, so flag
	        // flips to true. The edge (0,10) to (0,0) gives xx=0, which is less than 5, so no
	        // flip. The two horizontal edges are skipped, and the result is true.
	        boolean flag = false;
	        // Ray-casting test: each edge joins corner l to corner m, wrapping the last corner
	        // back to the first, so the four corners are treated as a closed polygon in list order
	        // (top-left, top-right, bottom-right, bottom-left), that is, in clockwise order.
	        for(int l = 0, m = 1; m < p.size() + 1; l++, m++){
	            // m runs up to p.size(), so m % mod wraps the last edge back to corner 0. listX
	            // holds the edge's start corner and listY its end corner.
	            int mod = p.size();
	            List<Integer>listX = p.get(l % mod);
	            List<Integer>listY = p.get(m % mod);
	            // Horizontal edges are skipped; they cannot cross a horizontal ray, and their zero
	            // height would otherwise be a divisor.
	            if(listY.get(1).intValue() != listX.get(1).intValue()){
	                // xx is the x where the edge's line meets the horizontal line through y,
	                // computed in integer arithmetic, so the fraction is truncated.
	                int xx = ((listY.get(0) - listX.get(0)) * y - (listX.get(1) * listY.get(0) - listX.get(0) * listY.get(1))) / (listY.get(1) - listX.get(1));
	                // The crossing counts only if it lies at or to the right of the tap and
	                // strictly between the edge's endpoints. Vertical edges are checked on y and
	                // others on xx, and a strictly negative product excludes the endpoints
	                // themselves.
	                if((xx >= x) &&
	                        (listX.get(0).intValue() == listY.get(0).intValue() ? ((y - listX.get(1)) * (y - listY.get(1)) < 0) : ((xx - listX.get(0)) * (xx - listY.get(0)) < 0))) {
	                	flag = !flag;
	                }
	            }
	        }
	        if (flag) return true;
	        return false;
	    }
	}
	
	/**
	 * Attack flow: confirm the cost, then either offer a charge when the balance is short, or
	 * deduct 8,000, record the spend and open the battle screen for the selected country.
	 */
	View.OnClickListener attackListener = new View.OnClickListener() {
		// 攻める時
		@Override
		public void onClick(View v) {
			final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd"); 
			// 共通設定読み込み
	    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    	// 国情報
			final Map country = myojiBakumatsuData.getCountry(selectedCountryId);
			// The copy is a HashMap, so the cast in putExtra passes it as a Serializable extra.
			final Map arround_country = new HashMap(country);
			new AlertDialog.Builder(new ContextThemeWrapper(AroundActivity.this, R.style.MyDialogTheme)).setTitle(arround_country.get("country_name").toString() + "を攻める")
			.setMessage("戦いには8,000稲必要です。よろしいですか？")
			.setNegativeButton("キャンセル", null)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 共通設定読み込み
					SharedPreferences.Editor prefs_e = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).edit();
					// The balance is read when OK is pressed, not when the dialog opens, so the
					// check uses the current value.
					int inePoints = IneCrypt.getInePoints(AroundActivity.this);
					if (inePoints < 8000) {
						// 稲ポイントが足りない場合
						new AlertDialog.Builder(new ContextThemeWrapper(AroundActivity.this, R.style.MyDialogTheme))
						.setTitle("お知らせ")
						.setMessage("稲が足りません。次回のために稲チャージしますか？")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("稲チャージする", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(AroundActivity.this, ChargeActivity.class);
								startActivity(intent);
								// ここで終了
								finish();
							}
						}).show().setCanceledOnTouchOutside(false);
					} else {
						// 実行日を保存しておく
						prefs_e.putString("aroundDate", sdf1.format(new Date()));
						// 稲ポイントを更新する
						int newInePoints = inePoints - 8000;
						// The new balance and the date are written before the history rows and
						// before the battle starts. Backing out of the battle therefore does not
						// restore the points.
						IneCrypt.setInePoints(AroundActivity.this, newInePoints);
						prefs_e.commit();
						
						// 稲の使用履歴を記録
						pointRecordsInsert(newInePoints, -8000, "20", 0);
						// The spend is logged twice, once through pointRecordsInsert and once in
						// the user database. Each entry carries the same negative amount and the
						// resulting balance.
						myojiBakumatsuUserData.insertIneUseHistory("9", "制圧", "", "ine0.png", -8000, newInePoints);
						
						Intent intent = new Intent(AroundActivity.this, AroundBattleActivity.class);
						// The battle screen receives the copied country row under the "countryMap"
						// key.
						intent.putExtra("countryMap", (HashMap) arround_country);
						startActivity(intent);
						// ここで終了
						finish();
					}
				}
			}).show().setCanceledOnTouchOutside(false);
		}
    };
    
	/**
	 * Same flow as the attack listener, with a cost of 5,000, different history codes, and
	 * AroundAllianceActivity as the target.
	 */
	View.OnClickListener allianceListener = new View.OnClickListener() {
		// 同盟
		@Override
		public void onClick(View v) {
			final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd"); 
			// 共通設定読み込み
	    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    	// 国情報
			final Map country = myojiBakumatsuData.getCountry(selectedCountryId);
			final Map arround_country = new HashMap(country);
			new AlertDialog.Builder(new ContextThemeWrapper(AroundActivity.this, R.style.MyDialogTheme)).setTitle(arround_country.get("country_name").toString() + "と同盟する")
			.setMessage("同盟の使者を送るには5,000稲必要です。よろしいですか？")
			.setNegativeButton("キャンセル", null)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 共通設定読み込み
					SharedPreferences.Editor prefs_e = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).edit();
					int inePoints = IneCrypt.getInePoints(AroundActivity.this);
					// The threshold here must match the amount subtracted below, or the balance
					// could go negative.
					if (inePoints < 5000) {
						// 稲ポイントが足りない場合
						new AlertDialog.Builder(new ContextThemeWrapper(AroundActivity.this, R.style.MyDialogTheme))
						.setTitle("お知らせ")
						.setMessage("稲が足りません。次回のために稲チャージしますか？")
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("稲チャージする", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(AroundActivity.this, ChargeActivity.class);
								startActivity(intent);
								// ここで終了
								finish();
							}
						}).show().setCanceledOnTouchOutside(false);
					} else {
						// 実行日を保存しておく
						prefs_e.putString("aroundDate", sdf1.format(new Date()));
						// 稲ポイントを更新する
						int newInePoints = inePoints - 5000;
						IneCrypt.setInePoints(AroundActivity.this, newInePoints);
						prefs_e.commit();
						
						// 稲の使用履歴を記録
						pointRecordsInsert(newInePoints, -5000, "21", 0);
						myojiBakumatsuUserData.insertIneUseHistory("10", "同盟", "", "ine0.png", -5000, newInePoints);
						
						Intent intent = new Intent(AroundActivity.this, AroundAllianceActivity.class);
						intent.putExtra("countryMap", (HashMap) arround_country);
						startActivity(intent);
						// ここで終了
						finish();
					}
				}
			}).show().setCanceledOnTouchOutside(false);
		}
    };
    
	/**
	 * Builds the list of unlocked areas and reopens this activity on the chosen one.
	 */
	View.OnClickListener areaListener = new View.OnClickListener() {
		// 該当エリアへ
		@Override
		public void onClick(View v) {
			// リストを作成
			List<String> areaList = new ArrayList<String>();

			// 官位と前の地域の制圧・同盟数で次の地域を開放する
			areaList.add("中国・四国");
			// Each gate checks officeRank against a rising minimum and the controlled plus allied
			// count of the preceding area. A rank that is not stored counts as 0, so only the
			// first entry is offered.
			int concertRank = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getInt("officeRank", 0);
			int chugokuControllCount = myojiBakumatsuUserData.getUnderControllCountry(1);
			int chugokuAllianceCount = myojiBakumatsuUserData.getAllianceCountry(1);
			// For example, rank 5 with 6 controlled and 4 allied countries in area 1 reaches the
			// total of 10, so the second entry is added.
			if (concertRank >= 5 && (chugokuControllCount + chugokuAllianceCount >= 10)) {
				areaList.add("九州");
			}
			
			int kyushuControllCount = myojiBakumatsuUserData.getUnderControllCountry(2);
			int kyushuAllianceCount = myojiBakumatsuUserData.getAllianceCountry(2);
			if (concertRank >= 67 && (kyushuControllCount + kyushuAllianceCount >= 8)) {
				areaList.add("琉球");
			}
			int ryukyuControllCount = myojiBakumatsuUserData.getUnderControllCountry(3);
			int ryukyuAllianceCount = myojiBakumatsuUserData.getAllianceCountry(3);
			if (concertRank >= 157 && (ryukyuControllCount + ryukyuAllianceCount >= 1)) {
				areaList.add("近畿");
			}
			int kinkiControllCount = myojiBakumatsuUserData.getUnderControllCountry(4);
			int kinkiAllianceCount = myojiBakumatsuUserData.getAllianceCountry(4);
			if (concertRank >= 260 && (kinkiControllCount + kinkiAllianceCount >= 6)) {
				areaList.add("中部");
			}
			int chubuControllCount = myojiBakumatsuUserData.getUnderControllCountry(5);
			int chubuAllianceCount = myojiBakumatsuUserData.getAllianceCountry(5);
			if (concertRank >= 286 && (chubuControllCount + chubuAllianceCount >= 10)) {
				areaList.add("関東");
			}
			int kantoControllCount = myojiBakumatsuUserData.getUnderControllCountry(6);
			int kantoAllianceCount = myojiBakumatsuUserData.getAllianceCountry(6);
			if (concertRank >= 294 && (kantoControllCount + kantoAllianceCount >= 9)) {
				areaList.add("東北・蝦夷");
			}
			// From here the gates check only the previous area's counts and not the rank.
			if (myojiBakumatsuUserData.getUnderControllCountry(7) + myojiBakumatsuUserData.getAllianceCountry(7) >= 8) {
				areaList.add("朝鮮");
			}
			// The last entry also requires owning all three items.
			boolean ownsAllItems = myojiBakumatsuUserData.isOwnedItem(531) && myojiBakumatsuUserData.isOwnedItem(532) && myojiBakumatsuUserData.isOwnedItem(533);
			if (myojiBakumatsuUserData.getUnderControllCountry(8) + myojiBakumatsuUserData.getAllianceCountry(8) >= 9 && ownsAllItems) {
				areaList.add("台湾・清");
			}
			// ダイアログを作成
			CharSequence[] item_array = new CharSequence[areaList.size()];
			ListIterator it = areaList.listIterator();
	    	while(it.hasNext()) {
	    		String area = (String) it.next();
	    		// After next(), nextIndex() is one past the element just returned, so subtracting
	    		// 1 gives that element's position in areaList.
	    		item_array[it.nextIndex() - 1] = area;
	    	}
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(AroundActivity.this);
	    	dialog.setTitle("地域を選択").setItems(item_array, new DialogInterface.OnClickListener() {
	    		@Override
	            public void onClick(DialogInterface dialog, int which) {
	    			Intent intent = new Intent(AroundActivity.this, AroundActivity.class);
	    			// The chosen list position is turned into an area number by adding 1. For
	    			// example, the third entry opens area 3.
	    			intent.putExtra("area", which + 1);
	    			startActivity(intent);
	    			// ここで終了
	    			finish();
	    		}
	    	}).setCancelable(true);
	    	// The dialog can be cancelled, which leaves the current area on screen.
	    	dialog.create().show();
	    }
    };
    
}
