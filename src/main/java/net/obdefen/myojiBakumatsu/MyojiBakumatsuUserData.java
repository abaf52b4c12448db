/*
 * Keeps the game's per-user progress in one SQLite file through a single shared helper: placed
 * buildings, owned items, a log of item uses with timed effects, resident records, country states,
 * several history logs, a key/value settings table and a log of button accesses. Callers get the
 * helper from getInstance and then call methods that each open a readable or writable database,
 * run one query or one short transaction, and return plain values, Maps or Lists of Maps keyed by
 * column name. Write methods wrap their change in beginTransaction, setTransactionSuccessful and
 * endTransaction. Read methods copy each cursor row into a new HashMap by column index and close
 * the cursor before returning. The summing helpers fold building, item and used-item rows into
 * single numbers, grouped by item_effect code.
 */
package net.obdefen.myojiBakumatsu;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  DBヘルパークラス。
 *  データベースに関する処理をここで行う。
 */
public class MyojiBakumatsuUserData extends SQLiteOpenHelper {

	/**
	 * Set once in the constructor from the AssetManager passed to the first getInstance call; it
	 * changes with no later call.
	 */
	AssetManager assetManager;
	/**
	 * The one helper shared by all callers, created lazily by getInstance and never replaced after
	 * that.
	 */
	private static MyojiBakumatsuUserData instance = null;

	/**
	 * Private so that instances come only from getInstance, which keeps one helper and so one
	 * cached SQLiteDatabase for the process.
	 */
	private MyojiBakumatsuUserData(Context context,AssetManager am) {
		// The file name and schema version 3 go to SQLiteOpenHelper. It calls onCreate when the
		// file does not exist yet and onUpgrade when the stored version is lower. With a null
		// factory, rawQuery returns the default cursor type.
		super(context, "myojiBakumatsuUser.db", null, 3);
		this.assetManager = am;
	}

	/**
	 * Runs each time the helper opens the database, after any create or upgrade step. Turning
	 * write-ahead logging off here keeps the rollback journal for the connection behind both
	 * getReadableDatabase and getWritableDatabase.
	 */
	@Override
	public void onOpen(SQLiteDatabase sdb) {
		super.onOpen(sdb);
		sdb.disableWriteAheadLogging();
	}

	/**
	 * Builds the schema of a new file as eleven tables. Most tables have no primary key, so equal
	 * rows can repeat. Building rows are told apart only by position_x and position_y, item rows
	 * by item_id (insertItem keeps one row per id), and resident gets one row per insertResident
	 * call. ineHistory and defaults declare a text primary key, which insertIneHistory and
	 * insertDefaults use to detect an existing key. IF NOT EXISTS lets each statement run against
	 * a file that already holds that table without failing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db){
		/* 建物に関するテーブル */
		db.execSQL("CREATE TABLE IF NOT EXISTS building ("
				+ "item_id INTEGER, "
				+ "item_name TEXT, "
				+ "item_kind TEXT, "
				+ "item_text TEXT, "
				+ "item_image TEXT, "
				+ "item_effect TEXT,"
				+ "item_effect_percent REAL, "
				+ "item_rare TEXT, "
				+ "position_x INTEGER, "
				+ "position_y INTEGER); "
		);

		/* アイテムに関するテーブル*/
		db.execSQL("CREATE TABLE IF NOT EXISTS item ("
				+ "item_id INTEGER, "
				+ "item_name TEXT, "
				+ "item_count INTEGER, "
				+ "item_kind TEXT, "//アイテムの種類
				+ "item_text TEXT, "
				+ "item_image TEXT, "
				+ "item_effect TEXT, "
				+ "item_effect_text TEXT, "
				+ "item_effect_time INTEGER, "//効果時間
				+ "item_effect_percent INTEGER, "//増加率
				+ "item_fit TEXT, "//装備の有無
				+ "item_rare TEXT); "			//レア度
		);
		/* アイテムの使用履歴に関するテーブル*/
		db.execSQL("CREATE TABLE IF NOT EXISTS used_item ("
				+ "item_id INTEGER, "
				+ "item_name TEXT, "
				+ "item_kind TEXT, "//アイテムの種類
				+ "item_text TEXT, "
				+ "item_image TEXT, "
				+ "item_effect TEXT, "
				+ "item_effect_time INTEGER, "//効果時間
				+ "item_effect_percent INTEGER, "//増加率
				+ "item_from INTEGER); "//使用日時
		);
		/* 住人に関するテーブル*/
		db.execSQL("CREATE TABLE IF NOT EXISTS resident ("
				+ "myoji TEXT, "//苗字
				+ "population INTEGER, "//人口
				+ "comming_kind TEXT, "//移住か出生か
				+ "resident_kind TEXT, "//身分
				+ "own_flg TEXT, "//支配の有無
				+ "comming_date INTEGER); "//発見日
		);
		/* 勢力の情報に関するテーブル*/
		db.execSQL("CREATE TABLE IF NOT EXISTS country ("
				+ "country_id INTEGER, "
				+ "country_name TEXT, "
				+ "kind TEXT,"
				+ "area INTEGER); "
		);
		/* 村の履歴に関するテーブル */
		db.execSQL("CREATE TABLE IF NOT EXISTS villageHistory ("
				+ "message TEXT, "
				+ "history_kind TEXT, "		//履歴のカテゴリ
				+ "history_time INTEGER); "		//履歴の日時
		);
		/* 累計獲得いね数 */
		db.execSQL("CREATE TABLE IF NOT EXISTS ineHistory ("
				+ "ine_kind TEXT PRIMARY KEY, "		//いねの種類
				+ "ine_count INTEGER); "		//いねの累計数字
		);
		/* 歴代征夷大将軍に関するテーブル */
		db.execSQL("CREATE TABLE IF NOT EXISTS officeRankHistory ("
				+ "office_rank_name TEXT,"
				+ "office_rank INTEGER,"
				+ "office_rank_date INTEGER); "
		);
		/* いね消費に関する履歴のテーブル */
		db.execSQL("CREATE TABLE IF NOT EXISTS ineUseHistory ("
				+ "ine_use_kind TEXT,"
				+ "item_name TEXT,"
				+ "item_kind TEXT,"
				+ "item_image TEXT,"
				+ "ine INTEGER,"
				+ "current_ine INTEGER,"
				+ "ine_use_date INTEGER); "
		);
		/* 汎用的な値設定のテーブル */
		db.execSQL("CREATE TABLE IF NOT EXISTS defaults ("
				+ "key_name TEXT PRIMARY KEY, "
				+ "val TEXT); "
		);
		// This log table alone gets an AUTOINCREMENT key, so each inserted row receives an _id
		// larger than any used before, even after deletions. buttonLinkAccessTemp orders by that
		// id to list the newest row first, and deleteButtonLinkAccessTemp picks rows by it.
		String createLogTable = "CREATE TABLE IF NOT EXISTS " +
				"buttonLinkAccessTemp (" +
				"_id integer PRIMARY KEY AUTOINCREMENT , " +
				"buttonName text , " +
				"year integer , " +
				"month integer , " +
				"day integer " +
				"); ";
		db.execSQL(createLogTable);
	}

	/**
	 * Called by SQLiteOpenHelper when an existing file carries a version below 3. With an empty
	 * body, the stored tables and rows stay as they are, and onCreate is not run for a file that
	 * already exists.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}
	
	/**
	 * Synchronized so that two threads making the first call together cannot each build a helper.
	 * After the first call, the context and assetManager arguments of later calls are ignored.
	 */
	public static synchronized MyojiBakumatsuUserData getInstance(Context context, AssetManager assetManager) {				
		if (instance == null) {		
			instance = new MyojiBakumatsuUserData(context, assetManager);
		}		
		return instance;
	}

	/*　ここから下が建物テーブルを操作する */
	/*　insert文を使用して挿入する　*/
	public void insertBuilding(Map map, int x, int y){
		// All eight map keys must be present with non-null values, because toString is called on
		// each. The values go in as text, and SQLite column affinity stores numeric strings as
		// INTEGER or REAL in the numeric columns. The grid position comes from x and y, not from
		// the map. No check is made for an existing building at that spot, so a second insert at
		// the same x and y adds another row.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("item_id", map.get("item_id").toString());
		values.put("item_name", map.get("item_name").toString());
		values.put("item_kind", map.get("item_kind").toString());
		values.put("item_text", map.get("item_text").toString());
		values.put("item_image", map.get("item_image").toString());
		values.put("item_effect", map.get("item_effect").toString());
		values.put("item_effect_percent", map.get("item_effect_percent").toString());
		values.put("item_rare", map.get("item_rare").toString());
		values.put("position_x", x);
		values.put("position_y", y);
		db.insert("building", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/* 所有建物の人口上限を取得する */
	public int getMaxPopulation(){
		// Sums item_effect_percent over building rows whose item_effect text equals the bound
		// code. With no matching row, SUM yields NULL and COALESCE replaces it with 10. So 10 is
		// the result only when no such building exists: none gives 10, and two buildings with 5
		// and 8 give 13, not 23.
		SQLiteDatabase db = getReadableDatabase();
		int maxCount = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent),10) AS max_population FROM building WHERE item_effect=?";
		String column = Integer.toString(6);//家の効果:6
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			// getInt turns the summed REAL into an int and drops the fraction, so 5.5 plus 2.0
			// comes back as 7.
			maxCount = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return maxCount;
	}

	//所有建物のいね上限を取得する
	public int getMaxIne() {
		// Same sum with effect code 7, but the fallback is 0. With no matching building the result
		// is 0, not the 10 that getMaxPopulation uses, and fractions are cut by getInt.
		SQLiteDatabase db = getReadableDatabase();
		int maxIne = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent),0) AS max_ine FROM building WHERE item_effect = ?";
		String column = Integer.toString(7);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			maxIne = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return maxIne;
	}

	/* 訪問の減少率を取得 */
	public double getDecreaseVisit(){
		// Sums item_effect_percent for effect code 9 and reads it as a double, so fractions
		// survive. Rows of 1.5 and 2.5 give 4.0, and no rows give 0.0 through COALESCE.
		SQLiteDatabase db = getReadableDatabase();
		double visit = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent),0) AS visit FROM building WHERE item_effect=? ";
		String column = Integer.toString(9);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			visit = cursor.getDouble(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return visit;
	}

	/* 帝都に関する減少率を取得 */
	public double getDecreaseImperial(){
		// Same double sum for effect code 13, 0.0 when no building carries it.
		SQLiteDatabase db = getReadableDatabase();
		double government = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent),0) AS government FROM building WHERE item_effect=? ";
		String column = Integer.toString(13);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			government = cursor.getDouble(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return government;
	}

	/* 神に関する減少率を取得 */
	public double getDecreaseGod(){
		// Same double sum for effect code 8, 0.0 when no building carries it.
		SQLiteDatabase db = getReadableDatabase();
		double god = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent),0) AS god FROM building WHERE item_effect=? ";
		String column = Integer.toString(8);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			god = cursor.getDouble(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return god;
	}

	//建物全件を取得する
	public List getBuilding(){
		// Returns one Map per building row with ten keys, or an empty list for an empty table.
		// Values are read by position, so the getter indexes must stay in the order of the SELECT
		// list. item_effect comes back as a String such as "6", matching the string codes bound in
		// the WHERE clauses elsewhere. item_effect_percent comes back as a double.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent,item_rare, position_x, position_y FROM building";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_text", cursor.getString(3));
			map.put("item_image", cursor.getString(4));
			map.put("item_effect", cursor.getString(5));
			map.put("item_effect_percent", cursor.getDouble(6));
			map.put("item_rare", cursor.getString(7));
			map.put("position_x", cursor.getInt(8));
			map.put("position_y", cursor.getInt(9));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//住居(item_effect=6)のみを取得する
	public List getHouse(){
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// Same ten keys as getBuilding, limited to rows whose item_effect text is "6", the same
		// code getMaxPopulation sums.
		String sql = "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent, item_rare, position_x, position_y FROM building WHERE item_effect=?";
		String column = "6";
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_text", cursor.getString(3));
			map.put("item_image", cursor.getString(4));
			map.put("item_effect", cursor.getString(5));
			map.put("item_effect_percent", cursor.getDouble(6));
			map.put("item_rare", cursor.getString(7));
			map.put("position_x", cursor.getInt(8));
			map.put("position_y", cursor.getInt(9));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//教会(item_id=174)のみを取得する
	public List getChurch(){
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// Filters on item_id 174 instead of an effect code. Its SELECT has no item_rare column, so
		// each map has nine keys and position_x and position_y sit at indexes 7 and 8.
		String sql = "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent, position_x, position_y FROM building WHERE item_id=?";
		String column = Integer.toString(174);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_text", cursor.getString(3));
			map.put("item_image", cursor.getString(4));
			map.put("item_effect", cursor.getString(5));
			map.put("item_effect_percent", cursor.getDouble(6));
			map.put("position_x", cursor.getInt(7));
			map.put("position_y", cursor.getInt(8));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//レア建物を取得する
	public List getRareBuildings(){
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// item_rare is compared with the text '1'. Like getChurch, it leaves item_rare out of the
		// SELECT, so each row becomes a nine-key map.
		String sql = "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent, position_x, position_y FROM building WHERE item_rare='1'";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_text", cursor.getString(3));
			map.put("item_image", cursor.getString(4));
			map.put("item_effect", cursor.getString(5));
			map.put("item_effect_percent", cursor.getDouble(6));
			map.put("position_x", cursor.getInt(7));
			map.put("position_y", cursor.getInt(8));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//壊れる対象の建物をランダムに1件取得する
	public Map getBreakBuilding(){
		// Returns one Map instead of a list. It picks at most one building at random among rows
		// with item_kind "4" whose item_id is not in the fixed exclusion list. If no row
		// qualifies, the Map comes back empty, so callers must check for that before reading keys.
		Map result = new HashMap();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent, position_x, position_y FROM building WHERE item_kind = ? "
				+ "AND item_id not in (" +
				"88,89,91,92,93,94,95,96,97,98," +
				"102,103,104,105,106,107,110,111,112,113,114,120,121,122,123,124,125,126,127,128,129,130,131,132,134,135,136,137," +
				"141,142,143,144,145,153,174,176,177,188,189,194,195,197,210,211,212,213,214,215,216)"
				+ " ORDER BY RANDOM() LIMIT 1 ";
		String column = "4";
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		// With LIMIT 1 this loop runs at most once, so result is filled at most one time.
		while(cursor.moveToNext()){
			result.put("item_id", cursor.getInt(0));
			result.put("item_name", cursor.getString(1));
			result.put("item_kind", cursor.getString(2));
			result.put("item_text", cursor.getString(3));
			result.put("item_image", cursor.getString(4));
			result.put("item_effect", cursor.getString(5));
			result.put("item_effect_percent", cursor.getDouble(6));
			result.put("position_x", cursor.getInt(7));
			result.put("position_y", cursor.getInt(8));
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	public List getConstruction(){
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// Returns buildings whose item_id is 177 or 178, with all ten keys including item_rare.
		// Holding both gives two maps, in no fixed order since there is no ORDER BY.
		String sql = "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent, item_rare, position_x, position_y FROM building WHERE item_id in (177,178)";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_text", cursor.getString(3));
			map.put("item_image", cursor.getString(4));
			map.put("item_effect", cursor.getString(5));
			map.put("item_effect_percent", cursor.getDouble(6));
			map.put("item_rare", cursor.getString(7));
			map.put("position_x", cursor.getInt(8));
			map.put("position_y", cursor.getInt(9));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//建造物を所持しているかどうか
	public boolean isOwnedBuilding(int item_id){
		// True when at least one building row has this item_id. moveToNext is checked once, so
		// three copies give the same answer as one.
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id FROM building WHERE item_id=? ";
		String column = Integer.toString(item_id);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		boolean result = cursor.moveToNext();
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//民を満足させる建物の個数
	public int getSatisfactionBuildings(){
		// Counts building rows whose item_effect text is one of the listed string codes. Each
		// placed building counts once, whatever its item_effect_percent, so two buildings with the
		// same code give 2. COUNT always yields one row, so the result is 0 when nothing matches.
		SQLiteDatabase db = getReadableDatabase();
		int result = 0;
		String sql = "SELECT COUNT(*) AS satisfaction FROM building WHERE item_effect in ('5','10','11','12','13','17','18','19','20','21','22','23','24','26','27','28','29','30','31','32','33','34','35','36') ";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			result = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Sums item_effect_percent for code 9, the same code getDecreaseVisit sums, but reads it
	 * through getInt, so the fraction of the total is cut: 1.5 and 2.5 give 4, while 1.5 and 1.2
	 * give 2. There is no COALESCE here, so with no matching row the single result row holds NULL.
	 */
	public int getIneBuildings(){
		SQLiteDatabase db = getReadableDatabase();
		int result = 0;
		String sql = "SELECT SUM(item_effect_percent) AS satisfaction FROM building WHERE item_effect=? ";
		String column = "9";
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			result = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//防衛関係の建造物の効果を精算する
	public double getBuildingDefense(){
		// Double sum of item_effect_percent for effect code 5, 0.0 when none. Rows of 10.0 and 2.5
		// give 12.5.
		SQLiteDatabase db = getReadableDatabase();
		double result = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent),0) AS fit_effect FROM building WHERE item_effect=? ";
		String column = "5";
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			result = cursor.getDouble(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//攻撃関係の建造物の効果を精算する
	public double getBuildingOffense(){
		// Double sum for effect code 4, tested on item_effect and not on item_kind as
		// getBreakBuilding does; 0.0 when no row matches.
		SQLiteDatabase db = getReadableDatabase();
		double result = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent),0) AS fit_effect FROM building WHERE item_effect=? ";
		String column = "4";
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			result = cursor.getDouble(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	public double getBuildingElection(){
		// Double sum of item_effect_percent for rows whose item_effect is "5", with COALESCE
		// giving 0.0 for no rows.
		SQLiteDatabase db = getReadableDatabase();
		double result = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent),0) AS fit_effect FROM building WHERE item_effect=? ";
		String column = "5";
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			result = cursor.getDouble(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//指定したIDの建造物の所持数を返す
	public int getBuildingCount(int item_id){
		// COUNT of building rows with this item_id. The table allows several rows with one id at
		// different positions, so three placed copies give 3. An id that is not present gives 0.
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT COUNT(*) AS buildings FROM building WHERE item_id=? ";
		String column = Integer.toString(item_id);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		int buildingCount = 0;
		while(cursor.moveToNext()){
			buildingCount = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return buildingCount;
	}

	/*　指定した位置の建物を削除する */
	public void deleteBuilding(int x, int y){
		// x and y are ints concatenated into the where clause. Every row at that position is
		// removed, so if two rows share a spot, both go.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		db.delete("building", "position_x="+x+" AND position_y="+y, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	/* 建物全件削除 */
	public void deleteAllBuilding(){
		// An empty where clause makes SQLiteDatabase.delete remove every row of building; the
		// table itself stays.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		db.delete("building", "", null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/*　ここから下がアイテムテーブルを操作する */
	//insert文を使用して挿入する。既に所持しているアイテムは、そのidに対応するitem_countを1増加させる。
	public void insertItem(Map map){
		// Reads the current count first and branches on it. When a row with this item_id exists,
		// only item_count changes (3 becomes 4) and the other map values are ignored, so only
		// item_id is needed. Otherwise every listed key must be present and non-null, because
		// toString is called on each. The new row starts with count 1 and item_fit "0".
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT item_count FROM item WHERE item_id = ? ";
		String column = map.get("item_id").toString();
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()) {
			//既にアイテムを所持しているのでアイテム個数をインクリメント
			db.beginTransaction();
			ContentValues values = new ContentValues();
			int item_count = cursor.getInt(0);
			item_count++;
			values.put("item_count", item_count);
			// The where clause is the item_id text concatenated in. It would match every row with
			// that id, but this branch is taken whenever one exists, so insertItem never creates a
			// second row.
			db.update("item", values, "item_id=" + map.get("item_id").toString(), null);
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			//アイテム新規所持
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("item_id", map.get("item_id").toString());
			values.put("item_name", map.get("item_name").toString());
			values.put("item_count", 1);
			values.put("item_kind", map.get("item_kind").toString());
			values.put("item_text", map.get("item_text").toString());
			values.put("item_image", map.get("item_image").toString());
			values.put("item_effect", map.get("item_effect").toString());
			values.put("item_effect_time", map.get("item_effect_time").toString());
			values.put("item_effect_percent", map.get("item_effect_percent").toString());
			values.put("item_fit", "0");
			values.put("item_rare", map.get("item_rare").toString());
			db.insert("item", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		// The lookup cursor stays open through the write and is closed only after the transaction
		// has ended.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Same flow as insertItem(Map), but adds num instead of 1. An owned count of 3 with num 2
	 * becomes 5. A new item starts at num, so num 0 creates a row with count 0 that isOwnedItem
	 * still reports as owned.
	 */
	public void insertItem(Map map, int num){
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT item_count FROM item WHERE item_id = ? ";
		String column = map.get("item_id").toString();
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()) {
			//アイテムを所持しているのでアイテム個数を増加
			db.beginTransaction();
			ContentValues values = new ContentValues();
			int item_count = cursor.getInt(0);
			item_count = item_count + num;
			values.put("item_count", item_count);
			db.update("item", values, "item_id=" + map.get("item_id").toString(), null);
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			//アイテム新規所持
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("item_id", map.get("item_id").toString());
			values.put("item_name", map.get("item_name").toString());
			values.put("item_count",num);
			values.put("item_kind", map.get("item_kind").toString());
			values.put("item_text", map.get("item_text").toString());
			values.put("item_image", map.get("item_image").toString());
			values.put("item_effect", map.get("item_effect").toString());
			values.put("item_effect_time", map.get("item_effect_time").toString());
			values.put("item_effect_percent", map.get("item_effect_percent").toString());
			values.put("item_fit", "0");
			values.put("item_rare", map.get("item_rare").toString());
			db.insert("item", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Spends one unit. A stored count above 1 is lowered by one (3 becomes 2). A count of 1 or
	 * less deletes the row, so the item leaves getItems instead of staying at 0. If no row exists
	 * for the id, nothing is written.
	 */
	public void useItem(Map map){
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT item_count FROM item WHERE item_id = ? ";
		String column = map.get("item_id").toString();
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()) {
			//アイテム使用
			int item_count = cursor.getInt(0);
			if(item_count > 1){//アイテム減算
				db.beginTransaction();
				ContentValues values = new ContentValues();
				item_count--;
				values.put("item_count", item_count);
				db.update("item", values, "item_id=" + map.get("item_id").toString(), null);
				db.setTransactionSuccessful();
				db.endTransaction();
			}else{//アイテム削除
				db.beginTransaction();
				db.delete("item", "item_id="+ map.get("item_id").toString(), null);
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/* アイテムをID順に全件取得する */
	public List getItems() {
		// Lists items in ascending item_id and skips rows with a NULL item_name.
		// item_effect_percent is read as a double and item_fit as its stored text, which is "0"
		// for rows created by insertItem until fitItem changes it.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit " +
				"FROM item " +
				"WHERE item_name IS NOT NULL " +
				"order by item_id";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_count", cursor.getInt(2));
			map.put("item_kind", cursor.getString(3));
			map.put("item_text", cursor.getString(4));
			map.put("item_image", cursor.getString(5));
			map.put("item_effect", cursor.getString(6));
			map.put("item_effect_time", cursor.getInt(7));
			map.put("item_effect_percent", cursor.getDouble(8));
			map.put("item_rare", cursor.getString(9));
			map.put("item_fit", cursor.getString(10));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Same eleven keys as getItems, but only for item_id 2 and 6 and without the NULL-name filter.
	 * Since insertItem keeps one row per id, there is at most one map for each.
	 */
	public List getChangeItems() {
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit " +
				"FROM item " +
				"WHERE item_id in(2,6) " +
				"order by item_id";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_count", cursor.getInt(2));
			map.put("item_kind", cursor.getString(3));
			map.put("item_text", cursor.getString(4));
			map.put("item_image", cursor.getString(5));
			map.put("item_effect", cursor.getString(6));
			map.put("item_effect_time", cursor.getInt(7));
			map.put("item_effect_percent", cursor.getDouble(8));
			map.put("item_rare", cursor.getString(9));
			map.put("item_fit", cursor.getString(10));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/* 装備しているアイテムのみ抜き出すメソッド */
	public List getFitItems(){
		// Returns items whose item_fit is "1", whose item_kind is "2" or "3" and whose name is not
		// NULL, largest item_effect_percent first. An item that fitItem sets to any other text
		// drops out.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit " +
				"FROM item " +
				"where item_fit = ? " +
				"AND item_kind IN ('2','3') " +
				"AND item_name IS NOT NULL " +
				"order by item_effect_percent DESC";
		String column = "1";
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_count", cursor.getInt(2));
			map.put("item_kind", cursor.getString(3));
			map.put("item_text", cursor.getString(4));
			map.put("item_image", cursor.getString(5));
			map.put("item_effect", cursor.getString(6));
			map.put("item_effect_time", cursor.getInt(7));
			map.put("item_effect_percent", cursor.getDouble(8));
			map.put("item_rare", cursor.getString(9));
			map.put("item_fit", cursor.getString(10));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/* 指定した数分のItemの所持数を減らす */
	public void changeItem(int item_id, int item_num){
		// Subtracts item_num from the stored count with no lower bound and no delete. A count of 2
		// minus 5 is stored as -3 and the row stays, whereas useItem deletes the row at 1. An item
		// with no row is left alone.
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT item_count FROM item WHERE item_id = ? ";
		String column = Integer.toString(item_id);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()) {
			//アイテムを所持しているのでアイテム個数を減少
			db.beginTransaction();
			ContentValues values = new ContentValues();
			int item_count = cursor.getInt(0);
			item_count = item_count - item_num;
			values.put("item_count", item_count);
			db.update("item", values, "item_id=" + item_id, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/* アイテムの装備状況を変更する */
	public void fitItem(int item_id, String fit){
		// Writes fit into item_fit for every row with this item_id, with no check that the row
		// exists. getFitItems, getFitEffectOffense and getFitEffectDefense treat only the text "1"
		// as fitted, so any other string counts as not fitted.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("item_fit", fit);
		db.update("item", values, "item_id=" + item_id, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/* 装備アイテムの攻撃効果を合計する */
	public double getFitEffectOffense(){
		// Multiplies each fitted item's item_effect_percent by its item_count before summing, so
		// stacked copies add up. Percent 5 with count 3 plus percent 2 with count 1 gives 17.0,
		// and no fitted rows give 0.0.
		SQLiteDatabase db = getReadableDatabase();
		double result = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent*item_count),0) AS fit_effect FROM item WHERE item_effect=? AND item_fit='1' ";
		String column = Integer.toString(4);//攻撃は4番
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			result = cursor.getDouble(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}
	/* 装備アイテムの防御効果を合計する */
	public double getFitEffectDefense(){
		// Same weighted sum over fitted rows of effect code 5. One item of 10 with count 2 gives
		// 20.0.
		SQLiteDatabase db = getReadableDatabase();
		double result = 0;
		String sql = "SELECT COALESCE(SUM(item_effect_percent*item_count),0) AS fit_effect FROM item WHERE item_effect=? AND item_fit='1' ";
		String column = Integer.toString(5);//防御は5番
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			result = cursor.getDouble(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/* アイテムを種類から検索して出力する */
	public List getItemsByKind(String item_kind){
		// item_kind is bound as given, so it must match the stored text, for example "2". Unlike
		// getItems, rows with a NULL name are not filtered out.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit " +
				"FROM item " +
				"WHERE item_kind=?";
		String column = item_kind;
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_count", cursor.getInt(2));
			map.put("item_kind", cursor.getString(3));
			map.put("item_text", cursor.getString(4));
			map.put("item_image", cursor.getString(5));
			map.put("item_effect", cursor.getString(6));
			map.put("item_effect_time", cursor.getInt(7));
			map.put("item_effect_percent", cursor.getDouble(8));
			map.put("item_rare", cursor.getString(9));
			map.put("item_fit", cursor.getString(10));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/* レアアイテムのみを取得する */
	public List getRareItems() {
		// Returns items whose item_rare text is '1', in no fixed order and including rows with a
		// NULL name.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit " +
				"FROM item " +
				"WHERE item_rare='1'";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_count", cursor.getInt(2));
			map.put("item_kind", cursor.getString(3));
			map.put("item_text", cursor.getString(4));
			map.put("item_image", cursor.getString(5));
			map.put("item_effect", cursor.getString(6));
			map.put("item_effect_time", cursor.getInt(7));
			map.put("item_effect_percent", cursor.getDouble(8));
			map.put("item_rare", cursor.getString(9));
			map.put("item_fit", cursor.getString(10));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//アイテムを所持しているかどうか
	public boolean isOwnedItem(int item_id){
		// True while a row exists for the id. useItem deletes at count 1, but changeItem can leave
		// a row at 0 or below, and that row still reports true.
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id FROM item WHERE item_id=? ";
		String column = Integer.toString(item_id);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		boolean result = cursor.moveToNext();
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//アイテム所持数
	public int getItemCount(int item_id){
		// Returns 0 both for an item with no row and for a row whose count is 0; below-zero counts
		// left by changeItem come back as they are.
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_count FROM item WHERE item_id=? ";
		String column = Integer.toString(item_id);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		int itemCount = 0;
		while(cursor.moveToNext()){
			itemCount = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return itemCount;
	}

	/*　アイテムテーブルの内容を削除する */
	//execsqlを使用して削除する
	public void deleteItem(int item_id){
		// Removes the row whatever its count; item_id is concatenated into the statement as an
		// int.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		String sql = "DELETE FROM item WHERE item_id= "+item_id;
		db.execSQL(sql);		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/*　アイテムの使用履歴テーブルへの　insertメソッド */
	public void insertUsedItem(Map map){
		// Adds one log row per use. item_id and item_effect_time must parse as int, and
		// item_effect_percent as double, or a NumberFormatException is thrown. item_from is the
		// current time in milliseconds, while item_effect_time is stored in the caller's unit,
		// which the active-use queries treat as seconds.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("item_id", Integer.parseInt(map.get("item_id").toString()));
		values.put("item_name", map.get("item_name").toString());
		values.put("item_kind", map.get("item_kind").toString());
		values.put("item_text", map.get("item_text").toString());
		values.put("item_image", map.get("item_image").toString());
		values.put("item_effect", map.get("item_effect").toString());
		values.put("item_effect_time", Integer.parseInt(map.get("item_effect_time").toString()));
		values.put("item_effect_percent", Double.parseDouble(map.get("item_effect_percent").toString()));
		values.put("item_from", System.currentTimeMillis());
		db.insert("used_item", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/*　アイテムの使用履歴テーブルからの　selectメソッド */
	public List getUsedItems(){
		// Returns only uses whose effect is still running: item_from in milliseconds plus
		// item_effect_time times 1000 must exceed now. strftime('%s','now') gives whole seconds,
		// which are scaled to milliseconds. A use at 1,000,000 ms with a 60-second effect stays
		// listed until the clock passes 1,060,000 ms. Expired rows remain in the table but are not
		// returned.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id,item_name,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_from " +
				"FROM used_item " +
				"WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_text", cursor.getString(3));
			map.put("item_image", cursor.getString(4));
			map.put("item_effect", cursor.getString(5));
			map.put("item_effect_time", cursor.getInt(6));
			map.put("item_effect_percent", cursor.getDouble(7));
			map.put("item_from", cursor.getDouble(8));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}
	/*　人口増加率を上げるアイテムの使用履歴テーブルからの　selectメソッド */
	public List getIncreaseItems(){
		// Same expiry test, limited to active uses with item_effect "1", "2" or "30".
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id,item_name,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_from " +
				"FROM used_item " +
				"WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 " +
				"AND item_effect in (?,?,?) ";
		String column1 = "1";
		String column2 = "2";
		String column3 = "30";
		String[] bind = new String[] {column1, column2, column3};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_text", cursor.getString(3));
			map.put("item_image", cursor.getString(4));
			map.put("item_effect", cursor.getString(5));
			map.put("item_effect_time", cursor.getInt(6));
			map.put("item_effect_percent", cursor.getDouble(7));
			map.put("item_from", cursor.getDouble(8));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}
	/*　人口増加率を上げるアイテムの使用履歴テーブルからの　selectメソッド(ダイアログ表示用) */
	public List getIncreaseItemsForDialog() {
		// The same as getIncreaseItems, plus code "3". An active use with code 3 appears here and
		// in getSecondHarvest, but not in getIncreaseItems.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id,item_name,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_from " +
				"FROM used_item " +
				"WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 " +
				"AND item_effect IN (?,?,?,?) ";
		String column1 = "1";
		String column2 = "2";
		String column3 = "3";
		String column4 = "30";
		String[] bind = new String[] {column1, column2, column3, column4};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_text", cursor.getString(3));
			map.put("item_image", cursor.getString(4));
			map.put("item_effect", cursor.getString(5));
			map.put("item_effect_time", cursor.getInt(6));
			map.put("item_effect_percent", cursor.getDouble(7));
			map.put("item_from", cursor.getDouble(8));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/*　農作物２次収穫の使用履歴テーブルからの　selectメソッド */
	public List getSecondHarvest(){
		// Same expiry test, limited to active uses with item_effect "3"; an empty list means none
		// is running.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT item_id,item_name,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_from " +
				"FROM used_item " +
				"WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 " +
				"AND item_effect=? ";
		String column = "3";
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("item_id", cursor.getInt(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_text", cursor.getString(3));
			map.put("item_image", cursor.getString(4));
			map.put("item_effect", cursor.getString(5));
			map.put("item_effect_time", cursor.getInt(6));
			map.put("item_effect_percent", cursor.getDouble(7));
			map.put("item_from", cursor.getDouble(8));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}
	/*　民を満足させるアイテムの使用履歴テーブルからの　selectメソッド */
	public int getSatisfactionItem(){
		// Unlike the other used_item queries, this has no expiry condition, so every logged use of
		// code "48" or "49" counts, however old. Two uses with 5.0 and 3.0 give 8, and getInt
		// drops any fraction. There is no COALESCE, so with no such use the single row holds NULL.
		SQLiteDatabase db = getReadableDatabase();
		int result = 0;
		String sql = "SELECT SUM(item_effect_percent) AS satisfaction FROM used_item WHERE item_effect in ('48','49') ";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			result = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/* ここから.住人処理 */

	//insert文を使用して挿入する
	public void insertResident(String myoji, int population, String comming, String resident_kind, String own){
		// Always adds a new row instead of updating one. Each arrival is its own record with its
		// own population and time, and per-myoji totals come from SUM in the read methods. If rows
		// for this myoji already exist, resident_kind and own_flg are taken from the first row the
		// query returns, so later arrivals join the earlier kind and flag. Those stored values
		// must be non-null, because equals is called on them.
		SQLiteDatabase db = getWritableDatabase();

		String sql = "SELECT myoji, population, comming_kind, resident_kind, own_flg, comming_date FROM resident WHERE myoji = ? ";
		String[] bind = new String[] { myoji };
		Cursor cursor = db.rawQuery(sql, bind);
		//既に同じ苗字がいれば、その身分と支配の有無を引き継ぐ
		if (cursor.moveToNext()) {
			// The comparison only decides whether to overwrite. Either way, the stored value is
			// what gets written: passing "0" when "2" is stored records "2".
			if(!cursor.getString(3).equals(resident_kind)) resident_kind = cursor.getString(3);
			if(!cursor.getString(4).equals(own)) own = cursor.getString(4);
		}
		if (cursor != null) {
			cursor.close();
		}
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("myoji", myoji);
		values.put("population", population);
		values.put("comming_kind", comming);
		values.put("resident_kind", resident_kind);
		values.put("own_flg", own);
		// comming_date is in milliseconds; getResident(String) orders the arrivals of one myoji by
		// it.
		values.put("comming_date", System.currentTimeMillis());
		db.insert("resident", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	//在住人口全合計を取得するメソッド
	public int getPopulation() {
		// Adds up population over all rows that have a myoji. There is no COALESCE, so an empty
		// table yields a NULL sum in the single result row.
		SQLiteDatabase db = getReadableDatabase();
		int population = 0;
		String sql = "SELECT SUM(population) AS population FROM resident WHERE myoji IS NOT NULL";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			population = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return population;
	}

	//苗字、身分、支配の有無ごとの人口
	public List getResident(){
		// Groups rows by myoji, resident_kind and own_flg, so one myoji appears twice if its rows
		// differ in kind or flag; insertResident copies the stored pair to keep them in one group.
		// own_flg is text, so DESC puts "1" ahead of "0", and inside each flag larger totals come
		// first. With one flag, rows A 3, A 4 and B 5 give A 7 before B 5.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT myoji, SUM(population) as population, resident_kind, own_flg " +
				"FROM resident " +
				"WHERE myoji IS NOT NULL " +
				"GROUP BY myoji, resident_kind, own_flg " +
				"ORDER BY own_flg DESC, population DESC ";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("myoji", cursor.getString(0));
			map.put("population", cursor.getInt(1));
			map.put("resident_kind", cursor.getString(2));
			map.put("own_flg", cursor.getString(3));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//人口2以上の記録のみを対象にした苗字ごとの人口
	public List getResident2() {
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// The population >= 2 filter applies to each row before grouping, so arrivals of size 1
		// are left out of the total. Rows of 1, 3 and 4 for one myoji give 7, not 8. The raw
		// population column at index 2 is selected but not copied into the map.
		String sql = "SELECT myoji, SUM(population) as population, population, resident_kind, own_flg " +
				"FROM resident where population >= 2 " +
				"AND myoji IS NOT NULL " +
				"GROUP BY myoji, resident_kind, own_flg " +
				"ORDER BY population DESC ";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("myoji", cursor.getString(0));
			map.put("population", cursor.getInt(1));
			map.put("resident_kind", cursor.getString(3));
			map.put("own_flg", cursor.getString(4));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/* 身分を持ち人口が5を超える苗字をランダムに1件取得する */
	public String getRevolutionResident() {
		// The inner query sums population per myoji, kind and flag. The outer population>5 test
		// then applies to those sums, so rows of 3 and 4 make 7 and qualify, while a lone row of 5
		// does not. One qualifying myoji is chosen at random; the empty string means none
		// qualified.
		SQLiteDatabase db = getReadableDatabase();
		String result = "";
		//該当レコードを抽出する
		String sql = "SELECT myoji, population, resident_kind, own_flg FROM (SELECT myoji, SUM(population) as population, resident_kind, own_flg " +
				"FROM resident " +
				"GROUP BY myoji, resident_kind, own_flg) " +
				"WHERE resident_kind<>0 " +
				"AND population>5 " +
				"AND myoji IS NOT NULL " +
				"ORDER BY RANDOM() LIMIT 1";
		String[] bind = new String[]{};
		Cursor cursor = db.rawQuery(sql, bind);
		if (cursor.moveToNext()) {
			result = cursor.getString(0);
		}

		if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	/* 支配下にない村人をランダムに取得するメソッド */
	public Map getAwayResident(){
		// Picks one random group whose own_flg is not "1". A NULL own_flg makes the <> test NULL,
		// so such rows are not picked. An empty Map comes back when nothing qualifies, so callers
		// must check before reading keys.
		SQLiteDatabase db = getReadableDatabase();
		Map map = new HashMap();
		String sql = "SELECT myoji, SUM(population) as population, resident_kind, own_flg " +
				"FROM resident " +
				"WHERE own_flg<>? " +
				"AND myoji IS NOT NULL " +
				"GROUP BY myoji, resident_kind, own_flg " +
				"ORDER BY RANDOM() LIMIT 1";
		String column = "1";
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if (cursor.moveToNext()) {
			map.put("myoji", cursor.getString(0));
			map.put("population", cursor.getInt(1));
			map.put("resident_kind", cursor.getString(2));
			map.put("own_flg", cursor.getString(3));
		}
		if (cursor != null) {
			cursor.close();
		}
		return map;
	}

	//苗字から人数を取得する。
	public int getMyojiPopulation(String myoji){
		SQLiteDatabase db = getReadableDatabase();
		// GROUP BY myoji yields no row for an unknown myoji, so the result stays 0. Otherwise it
		// is the total across every kind and flag: rows of 2 and 6 give 8.
		String sql = "SELECT SUM(population) as population FROM resident WHERE myoji=? GROUP BY myoji";
		String[] bind = new String[]{myoji};
		Cursor cursor = db.rawQuery(sql, bind);
		int pop = 0;
		if (cursor.moveToNext()) {
			pop = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return pop;
	}

	//住人データを全て削除する。
	public void deleteAllRegident(){
		// Removes every resident row, which brings getPopulation's sum back to NULL; the table
		// itself stays.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		db.execSQL("DELETE FROM resident");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	//住人データを苗字ごとに削除する。
	public void deleteMyoji(String myoji){
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		// myoji is bound, so the text is matched literally. All arrivals of that myoji go at once,
		// and getMyojiPopulation then returns 0 for it.
		db.execSQL("DELETE FROM resident WHERE myoji= ?", new Object[] {myoji});
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	//苗字ごとの住人全件取得メソッド
	public List getResident(String myoji){
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		// Returns each arrival of one myoji as its own map, oldest first by comming_date, which is
		// read back as a double.
		String sql = "SELECT myoji, population, comming_kind, resident_kind, own_flg, comming_date FROM resident WHERE myoji = ? ORDER BY comming_date ";
		String[] bind = new String[] {myoji};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("myoji", cursor.getString(0));
			map.put("population", cursor.getInt(1));
			map.put("comming_kind", cursor.getString(2));
			map.put("resident_kind", cursor.getString(3));
			map.put("own_flg", cursor.getString(4));
			map.put("comming_date", cursor.getDouble(5));
			result.add(map);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/* 現在の支配状況を更新する countryテーブル */
	//id別のcountry取得
	public Map getCountry(int country_id){
		// Returns an empty Map when the id is unknown; otherwise area comes back as an int and
		// kind as text.
		SQLiteDatabase db = getReadableDatabase();
		Map result = new HashMap();
		String sql = "SELECT country_id,country_name,kind,area FROM country WHERE country_id=?";
		String column = Integer.toString(country_id);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			result.put("country_id", cursor.getInt(0));
			result.put("country_name", cursor.getString(1));
			result.put("kind", cursor.getString(2));
			result.put("area", cursor.getInt(3));
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//従属させた属国を数える
	public int getUnderControllCountry(){
		SQLiteDatabase db = getReadableDatabase();
		int countries = 0;
		// Counts rows with kind "2" but leaves out country_id 1, so that row never counts even
		// when its kind is "2".
		String sql = "SELECT COUNT(*) AS countries FROM country WHERE kind='2' AND country_id<>1";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			countries = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return countries;
	}

	//同盟国を数える
	public int getAllianceCountry(){
		SQLiteDatabase db = getReadableDatabase();
		int countries = 0;
		// Counts rows with kind "3", again leaving out country_id 1.
		String sql = "SELECT COUNT(*) AS countries FROM country WHERE kind='3' AND country_id<>1";
		String[] bind = new String[] {};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			countries = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return countries;
	}

	//従属させた属国を数える(エリア)
	public int getUnderControllCountry(int area){
		SQLiteDatabase db = getReadableDatabase();
		int countries = 0;
		// Adds an area filter. The area is bound as text, and the INTEGER affinity of the column
		// makes "3" match the stored 3.
		String sql = "SELECT COUNT(*) AS countries FROM country WHERE kind='2' AND area=? AND country_id<>1 ";
		String column = Integer.toString(area);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			countries = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return countries;
	}

	//同盟国を数える(エリア)
	public int getAllianceCountry(int area){
		SQLiteDatabase db = getReadableDatabase();
		int countries = 0;
		// Kind "3" count within one area, with the same text binding of area and the same
		// exclusion of country_id 1.
		String sql = "SELECT COUNT(*) AS countries FROM country WHERE kind='3' AND area=? AND country_id<>1 ";
		String column = Integer.toString(area);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if(cursor.moveToNext()){
			countries = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return countries;
	}

	public void insertCountry(int country_id, String country_name, String kind, int area) {
		// Acts as an upsert keyed by country_id. An existing row only gets its kind changed and
		// keeps its first name and area. An unknown id gets a full row. The id and area are passed
		// as strings and stored as integers through INTEGER affinity.
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT * FROM country WHERE country_id = ? ";
		String column = Integer.toString(country_id);
		String[] bind = new String[] {column};
		Cursor cursor = db.rawQuery(sql, bind);
		if (cursor.moveToNext()) {
			//既にその国に関するデータが存在している
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("kind", kind);
			db.update("country", values, "country_id=?", new String[] {Integer.toString(country_id)});
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			//新規の国データ
			db.beginTransaction();
			//insert文を使用して挿入する
			ContentValues values = new ContentValues();
			values.put("country_id", Integer.toString(country_id));
			values.put("country_name", country_name);
			values.put("kind", kind);
			values.put("area", Integer.toString(area));
			db.insert("country", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		if (cursor != null) {
			cursor.close();
		}

	}

	/* 以下からは履歴に関するメソッドを設定する */
	//村の履歴テーブルをDBから全て取得
	public List getVillageHistory() {
		// Returns every village history row, newest history_time first.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT message,history_kind,history_time FROM villageHistory ORDER BY history_time DESC ";
		String[] bind = new String[]{};
		Cursor cursor = db.rawQuery(sql, bind);
		while (cursor.moveToNext()) {
			Map map = new HashMap();
			map.put("message", cursor.getString(0));
			map.put("history_kind", cursor.getString(1));
			map.put("history_time", cursor.getLong(2));
			result.add(map);
		}
		if(cursor != null) cursor.close();
		return result;
	}

	//村の履歴テーブルをDBから条件指定して取得
	public List getVillageHistory(String history_kind) {
		// Returns only rows of one history_kind, and in ascending time, oldest first, which is the
		// opposite order from the unfiltered version.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT message,history_kind,history_time FROM villageHistory WHERE history_kind=? ORDER BY history_time ";
		String[] bind = new String[]{history_kind};
		Cursor cursor = db.rawQuery(sql, bind);
		while (cursor.moveToNext()) {
			Map map = new HashMap();
			map.put("message", cursor.getString(0));
			map.put("history_kind", cursor.getString(1));
			map.put("history_time", cursor.getLong(2));
			result.add(map);
		}
		if(cursor != null) cursor.close();
		return result;
	}

	//村の履歴テーブルへinsert
	public void insertVillageHistory(String message, String history_kind) {
		// history_time is the current time in milliseconds, the value both getVillageHistory
		// variants sort by.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("message", message);
		values.put("history_kind", history_kind);
		values.put("history_time", System.currentTimeMillis());
		db.insert("villageHistory", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/* 累計いね数履歴を取得する */
	public List getIneHistory(){
		// One row per ine_kind, ordered by the kind's text, with ine_count read as a long.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT ine_kind,ine_count FROM ineHistory ORDER BY ine_kind ";
		String[] bind = new String[]{};
		Cursor cursor = db.rawQuery(sql, bind);
		while (cursor.moveToNext()) {
			Map map = new HashMap();
			map.put("ine_kind", cursor.getString(0));
			map.put("ine_count", cursor.getLong(1));
			result.add(map);
		}
		if(cursor != null) cursor.close();
		return result;
	}
	public void insertIneHistory(String ineKind) {
		// Counts one more occurrence of ineKind. The insert with count 1 succeeds only the first
		// time, because ine_kind is the primary key. On later calls the constraint fails,
		// SQLiteDatabase.insert returns -1 instead of throwing, and the UPDATE adds 1. Three calls
		// with "a" leave count 3. Both steps run inside one transaction.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		//既に取得済みのいね種ならアップデート
		ContentValues values = new ContentValues();
		values.put("ine_kind", ineKind);
		values.put("ine_count", 1);
		// A successful insert returns a row id of 1 or more, so any lower value is taken to mean
		// that the kind is already present.
		if(db.insert("ineHistory", null, values) < 1) {//取得済みのいねは新規insertが出来ないのでupdateにする
			db.execSQL("UPDATE ineHistory SET ine_count = ine_count+1 WHERE ine_kind = ?", new Object[] {ineKind});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	//歴代征夷大将軍
	public List getOfficeRankHistory() {
		// Returns all rows, newest office_rank_date first, with the date read as a double.
		// getOfficeRankHistory(int) reads it as a long, so the two maps hold different number
		// types.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT office_rank_name,office_rank,office_rank_date FROM officeRankHistory ORDER BY office_rank_date DESC ";
		String[] bind = new String[]{};
		Cursor cursor = db.rawQuery(sql, bind);
		while (cursor.moveToNext()) {
			Map map = new HashMap();
			map.put("office_rank_name", cursor.getString(0));
			map.put("office_rank", cursor.getInt(1));
			map.put("office_rank_date", cursor.getDouble(2));
			result.add(map);
		}
		if(cursor != null) cursor.close();
		return result;
	}
	//歴代征夷大将軍(1個取得)
	public Map getOfficeRankHistory(int officeRank) {
		// If several rows share the rank, the loop overwrites the map each time and the last row
		// read wins; with no ORDER BY, which row that is isn't fixed. An empty Map means the rank
		// has no row.
		Map result = new HashMap();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT office_rank_name,office_rank,office_rank_date FROM officeRankHistory WHERE office_rank=? ";
		String column = Integer.toString(officeRank);
		String[] bind = new String[]{ column };
		Cursor cursor = db.rawQuery(sql, bind);
		while (cursor.moveToNext()) {
			result.put("office_rank_name", cursor.getString(0));
			result.put("office_rank", cursor.getInt(1));
			result.put("office_rank_date", cursor.getLong(2));
		}
		if(cursor != null) cursor.close();
		return result;
	}
	//将軍履歴インサート
	public void insertOfficeRankHistory(String gensyoName, int headCount) {
		// Stores gensyoName in office_rank_name and headCount in office_rank, the column
		// getOfficeRankHistory(int) filters on. Each call adds a new row, even for a rank that
		// already has one.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("office_rank_name", gensyoName);
		values.put("office_rank", headCount);
		values.put("office_rank_date", System.currentTimeMillis());
		db.insert("officeRankHistory", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/* いねの消費理由のテーブルに関するメソッド */
	//新しい順に最大1000件select
	public List getIneUseHistory(){
		// Returns at most the 1000 newest rows that have an item_name. Older rows stay in the
		// table but are not listed. The date is read as a double.
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT ine_use_kind,item_name,item_kind,item_image,ine,current_ine,ine_use_date FROM ineUseHistory WHERE item_name IS NOT NULL ORDER BY ine_use_date DESC LIMIT 1000 ";
		String[] bind = new String[]{};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
			map.put("ine_use_kind", cursor.getString(0));
			map.put("item_name", cursor.getString(1));
			map.put("item_kind", cursor.getString(2));
			map.put("item_image", cursor.getString(3));
			map.put("ine", cursor.getInt(4));
			map.put("current_ine", cursor.getInt(5));
			map.put("ine_use_date", cursor.getDouble(6));
			result.add(map);
		}
		if(cursor != null) cursor.close();
		return result;
	}

	//いね使用時にInsertする。
	public void insertIneUseHistory(String kind, String item_name, String item_kind, String item_image, int ine, int current_ine){
		// Stores the given amounts unchanged with the current time in milliseconds, which
		// getIneUseHistory sorts by. A row inserted with a null item_name is never returned by
		// getIneUseHistory.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("ine_use_kind", kind);
		values.put("item_name", item_name);
		values.put("item_kind", item_kind);
		values.put("item_image", item_image);
		values.put("ine", ine);
		values.put("current_ine", current_ine);
		values.put("ine_use_date", System.currentTimeMillis());
		db.insert("ineUseHistory", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	//汎用的な一つのDB値を取得する
	public String getDefaults(String key){
		// Returns null when the key has no row. Since key_name is the primary key, the loop sees
		// at most one row.
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT val FROM defaults WHERE key_name = ? ";
		String[] bind = new String[]{ key };
		Cursor cursor = db.rawQuery(sql, bind);
		String result = null;
		while(cursor.moveToNext()){
			result = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	//汎用的な一つのDB値をset(INSERT or UPDATE)
	public void insertDefaults(String key, String val){
		// CONFLICT_REPLACE deletes any existing row with the same key_name and inserts the new
		// one. Setting "k" to "a" and then to "b" leaves one row holding "b".
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("key_name", key);
		values.put("val", val);
		db.insertWithOnConflict("defaults" ,null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Lists all rows newest first by _id. year, month and day are stored as integers but read with
	 * getString, so the map holds text such as "12". _id is a Long, the id that
	 * deleteButtonLinkAccessTemp takes as an int.
	 */
	public List buttonLinkAccessTemp(){
		List result = new ArrayList();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT " +
                        "_id, " +
                        "buttonName, " +
                        "year, " +
                        "month, " +
                        "day " +
                        "FROM buttonLinkAccessTemp " +
                        "ORDER BY _id " +
                        "DESC";
		String[] bind = new String[]{};
		Cursor cursor = db.rawQuery(sql, bind);
		while(cursor.moveToNext()){
			Map map = new HashMap();
            map.put("_id", cursor.getLong(0));
            map.put("buttonName", cursor.getString(1));
			map.put("year", cursor.getString(2));
            map.put("month", cursor.getString(3));
            map.put("day", cursor.getString(4));
			result.add(map);
		}
		if(cursor != null) cursor.close();
		return result;
	}

	/**
	 * Adds one row with the given date parts; SQLite assigns the next AUTOINCREMENT _id.
	 */
	public boolean insertButtonLinkAccessTemp(String buttonName, int year, int month, int day) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("buttonName", buttonName);
		values.put("year", year);
        values.put("month", month);
        values.put("day", day);
		db.insert("buttonLinkAccessTemp", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
		return true;
    }

	/**
	 * Deletes the row with this _id, concatenated into the where clause as an int; an unknown id
	 * deletes nothing.
	 */
	public boolean deleteButtonLinkAccessTemp(int id) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		String whereClause = "_id=" + id;
		db.delete("buttonLinkAccessTemp", whereClause, null);
		db.setTransactionSuccessful();
		db.endTransaction();

		return false;

	}
}
