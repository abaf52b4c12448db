/*
 * Keeps one SQLite database of game reference data that is filled from CSV files bundled as
 * assets, and offers lookups that hand rows back as maps keyed by column name. onCreate builds six
 * tables and loads each one from its own asset, while onUpgrade empties and reloads some of them
 * depending on the version found on the device. Callers get the one shared helper from
 * getInstance, and the asset manager passed there is what both loaders read from. Each query opens
 * the readable database, copies cursor rows into HashMaps, closes the cursor and then closes the
 * helper, so the next query reopens the database. A lookup that finds nothing returns 0, an empty
 * string, an empty map, an empty list or false rather than null.
 */
package net.obdefen.myojiBakumatsu;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single helper both creates and upgrades the database and serves every read. All the query
 * methods share the one instance held in the static field, and each of them closes it when it is
 * done.
 */
public class MyojiBakumatsuData extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as oldVer.
	 * The version bounds checked there (4, 8 and 17) all lie below this value, so each of them is
	 * reachable.
	 */
	public static final int DATABASE_VERSION = 18;
	private static final String DATABASE_NAME = "myojiBakumatsu.db";

	/**
	 * Set once by getInstance and never cleared, so every caller after the first shares the same
	 * helper.
	 */
	private static MyojiBakumatsuData instance = null;
	
	/**
	 * The loaders in onCreate and onUpgrade read the CSV files through this field. If it were
	 * null, assets.open would throw inside the try block, which is caught, and the table would be
	 * created but left empty.
	 */
	AssetManager assets = null;
	
	/**
	 * This constructor is private, so instances come only from getInstance. The database file is
	 * not opened here; it is opened on the first getReadableDatabase call.
	 */
	private MyojiBakumatsuData( Context context , AssetManager assets) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.assets = assets;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet, on the first
	 * open. Each CREATE TABLE is followed straight away by the load of that table, and a failure
	 * while loading one table does not stop the tables after it from being created and loaded.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// rank is the primary key. A CSV line that repeats a rank makes db.insert fail for that
		// row, and insert reports this by returning -1 instead of throwing, so the loop carries on
		// with the next line.
		db.execSQL(
				"CREATE TABLE "
						+"officeRank (" 
						+ "color text , "
						+ "name text , "
						+ "rank integer PRIMARY KEY "
						+ "); "
		);
		
		InputStream in_r = null;
		BufferedReader reader = null;
		
		try {
			// A missing asset throws an IOException here. It is caught by the empty catch below,
			// so the table exists but has no rows.
			in_r = assets.open("officeRank.csv");
			reader = new BufferedReader(new InputStreamReader(in_r));
			
			String line = "";
			
			// Batching the inserts in one transaction keeps the load fast. If an exception escapes
			// the loop, the rows read before it are still committed and the transaction is ended.
			db.beginTransaction();
			try {
			
			 while( (line = reader.readLine()) != null){
				 // A plain split means no field may contain a comma. String.split also drops
				 // trailing empty fields: "red,Name," gives ["red","Name"], so tokens[2] throws
				 // ArrayIndexOutOfBoundsException and the rest of the file is not read.
				 String[] tokens = line.split(",");
				 
				  ContentValues values = new ContentValues();
				  values.put("color" , tokens[0]);
				  values.put("name" , tokens[1]);
				  // Every value is put as a String. The integer affinity of rank makes SQLite
				  // store numeric text such as "3" as the integer 3, which is what lets the later
				  // lookups that bind the rank as text match these rows.
				  values.put("rank" , tokens[2]);
				  db.insert("officeRank" ,null,values);
			 }
			
			} finally {
			 db.setTransactionSuccessful();
			 db.endTransaction();
			}
			
		} catch (Exception e) {
			
		} finally {
			
			if (reader != null) {
				try {
					in_r.close();
					reader.close();
				} catch (IOException e) {}
			}
		}		
		
		// The rare column is text. getMessageNormal and getMessageRare select from it with the
		// strings "0" and "1", so the CSV must use exactly those values.
		db.execSQL(
				"CREATE TABLE "
						+"message (" 
						+ "id integer PRIMARY KEY , "
						+ "message text , "
						+ "rare text "
						+ "); "
		);
		
		InputStream in_r_m = null;
		BufferedReader reader_m = null;
		
		try {
			
			in_r_m = assets.open("message.csv");
			reader_m = new BufferedReader(new InputStreamReader(in_r_m));
			
			String line = "";
			
			db.beginTransaction();
			try {
			
			 while( (line = reader_m.readLine()) != null){
				 // Three fields per line, in the order id, message, rare. A message whose text
				 // contains a comma is cut at that comma, and only its first part is stored.
				 String[] tokens = line.split(",");
				 
				  ContentValues values = new ContentValues();
				  values.put("id" , tokens[0]);
				  values.put("message" , tokens[1]);
				  values.put("rare" , tokens[2]);
				  db.insert("message" ,null,values);
			 }
			
			} finally {
			 db.setTransactionSuccessful();
			 db.endTransaction();
			}
			
		} catch (Exception e) {
			
		} finally {
			
			if (reader_m != null) {
				try {
					in_r_m.close();
					reader_m.close();
				} catch (IOException e) {}
			}
		}		
				
		
		// Only rank is unique here; myoji_kanji is not. If two rows share a kanji, getMyojiByKanji
		// returns the rank of whichever row the cursor gives first.
		db.execSQL(
				"CREATE TABLE "
						+"myoji (" 
						+ "count numeric , "
						+ "myoji_kanji text , "
						+ "rank integer PRIMARY KEY "
						+ "); "
		);
		
		InputStream in_r_myoji = null;
		BufferedReader reader_myoji = null;
		
		try {
			
			in_r_myoji = assets.open("myoji.csv");
			reader_myoji = new BufferedReader(new InputStreamReader(in_r_myoji));
			
			String line = "";
			
			db.beginTransaction();
			try {
			
			 while( (line = reader_myoji.readLine()) != null){
				 String[] tokens = line.split(",");
				 
				  ContentValues values = new ContentValues();
				  values.put("count" , tokens[0]);
				  values.put("myoji_kanji" , tokens[1]);
				  values.put("rank" , tokens[2]);
				  db.insert("myoji" ,null,values);
			 }
			
			} finally {
			 db.setTransactionSuccessful();
			 db.endTransaction();
			}
			
		} catch (Exception e) {
			
		} finally {
			
			if (reader_myoji != null) {
				try {
					in_r_myoji.close();
					reader_myoji.close();
				} catch (IOException e) {}
			}
		}		
		
		
		// item_id is the primary key. item_kind and item_seller are text columns, and the shop
		// queries compare them with string values, so "2" in the CSV matches while "02" would not.
		// sort_order is used only for ordering.
		db.execSQL(
				"CREATE TABLE " 
		+ "item ("
		+ "sort_order numeric , "
		+ "item_id integer PRIMARY KEY, "
		+ "item_name text , "
		+ "item_price numeric , "
		+ "item_kind text , "
		+ "item_text text , "
		+ "item_image text , "
		+ "item_effect text , "
		+ "item_effect_time numeric , "
		+ "item_effect_percent numeric , "
		+ "item_seller text , "
		+ "item_grade text , "
		+ "item_need numeric,  "
		+ "item_rare text  "
		+ "); " 
		);
		
		InputStream in_r_item = null;
		BufferedReader reader_item = null;
		
		try {
			
			in_r_item = assets.open("item.csv");
			reader_item = new BufferedReader(new InputStreamReader(in_r_item));
			
			String line = "";
			
			db.beginTransaction();
			try {
			
			 while( (line = reader_item.readLine()) != null){
				 // Each line needs 14 comma-separated fields, in the same order as the columns in
				 // the CREATE statement. sort_order is tokens[0], which comes before item_id.
				 String[] tokens = line.split(",");
				 
				  ContentValues values = new ContentValues();
				  values.put("sort_order" , tokens[0]);
				  values.put("item_id" , tokens[1]);
				  values.put("item_name" , tokens[2]);
				  values.put("item_price" , tokens[3]);
				  values.put("item_kind" , tokens[4]);
				  values.put("item_text" , tokens[5]);				  
				  values.put("item_image" , tokens[6]);
				  values.put("item_effect" , tokens[7]);
				  values.put("item_effect_time" , tokens[8]);
				  values.put("item_effect_percent" , tokens[9]);
				  values.put("item_seller" , tokens[10]);
				  values.put("item_grade" , tokens[11]);				  
				  values.put("item_need" , tokens[12]);
				  values.put("item_rare" , tokens[13]);				  
				  db.insert("item" ,null,values);
			 }
			
			} finally {
			 db.setTransactionSuccessful();
			 db.endTransaction();
			}
			
		} catch (Exception e) {			
		} finally {			
			if (reader_item != null) {
				try {
					in_r_item.close();
					reader_item.close();
				} catch (IOException e) {}
			}
		}		
		
		// attack_country_id is text, while the other descriptive columns are numeric. The country
		// readers get it with getString and get the other fields with getInt.
		db.execSQL(
				"CREATE TABLE "
		+ "country ("
		+ "country_id integer PRIMARY KEY, "
		+ "head_name text , "
		+ "country_name text , "
		+ "attack_country_id text , "
		+ "compatibility numeric , "
		+ "treasure_item_id numeric , "
		+ "power numeric , "
		+ "top_left_x numeric , "
		+ "top_left_y numeric , "
		+ "top_right_x numeric , "
		+ "top_right_y numeric , "
		+ "bottom_left_x numeric , "
		+ "bottom_left_y numeric , "
		+ "bottom_right_x numeric , "
		+ "bottom_right_y numeric , "
		+ "flag_x numeric , "
		+ "flag_y numeric , "
		+ "kind numeric,  "
		+ "area numeric  "
		+ "); "
		);
		
		InputStream in_r_country = null;
		BufferedReader reader_country = null;

		try {
			
			in_r_country = assets.open("country.csv");
			reader_country = new BufferedReader(new InputStreamReader(in_r_country));
			
			String line = "";
			
			db.beginTransaction();
			try {
			
			 // country.csv is tab separated
			 while( (line = reader_country.readLine()) != null){
				 String[] tokens = line.split("\t");
				 
				  ContentValues values = new ContentValues();
				  // There are 19 tab-separated fields per line, and tokens[i] matches the i-th
				  // column of the CREATE statement. The eight corner fields and the two flag
				  // fields follow the order top-left, top-right, bottom-left, bottom-right, then
				  // flag.
				  values.put("country_id" , tokens[0]);
				  values.put("head_name" , tokens[1]);
				  values.put("country_name" , tokens[2]);
				  values.put("attack_country_id" , tokens[3]);
				  values.put("compatibility" , tokens[4]);
				  values.put("treasure_item_id" , tokens[5]);				  
				  values.put("power" , tokens[6]);
				  values.put("top_left_x" , tokens[7]);
				  values.put("top_left_y" , tokens[8]);
				  values.put("top_right_x" , tokens[9]);
				  values.put("top_right_y" , tokens[10]);
				  values.put("bottom_left_x" , tokens[11]);				  
				  values.put("bottom_left_y" , tokens[12]);
				  values.put("bottom_right_x" , tokens[13]);
				  values.put("bottom_right_y" , tokens[14]);
				  values.put("flag_x" , tokens[15]);
				  values.put("flag_y" , tokens[16]);
				  values.put("kind" , tokens[17]);				  
				  values.put("area" , tokens[18]);
				  db.insert("country" ,null,values);
			 }
			
			} finally {
			 db.setTransactionSuccessful();
			 db.endTransaction();
			}
			
		} catch (Exception e) {			
		} finally {			
			if (reader_country != null) {
				try {
					in_r_country.close();
					reader_country.close();
				} catch (IOException e) {}
			}
		}		
		

		// id is the primary key. isFamous and getComeFamousExist select rows with id less than or
		// equal to a given value, so the ids in the CSV set the order in which entries count.
		db.execSQL(
				"CREATE TABLE "
		+ "comeFamous ("
		+ "id integer PRIMARY KEY, "
		+ "myoji text , "
		+ "namae text, "
		+ "image text "
		+ "); "
		);
		
		InputStream in_r_comeFamous = null;
		BufferedReader reader_comeFamous = null;
		
		try {
			
			in_r_comeFamous = assets.open("comeFamous.csv");
			reader_comeFamous = new BufferedReader(new InputStreamReader(in_r_comeFamous));
			
			String line = "";
			
			db.beginTransaction();
			try {
			
			while( (line = reader_comeFamous.readLine()) != null){
				// Four comma-separated fields are needed, in the order id, myoji, namae, image.
				String[] tokens = line.split(",");
				
				ContentValues values = new ContentValues();
				values.put("id" , tokens[0]);
				values.put("myoji" , tokens[1]);
				values.put("namae" , tokens[2]);
				values.put("image" , tokens[3]);
				db.insert("comeFamous" ,null,values);
			}
			
			} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
			}
			
		} catch (Exception e) {			
		} finally {			
			if (reader_comeFamous != null) {
				try {
					in_r_comeFamous.close();
					reader_comeFamous.close();
				} catch (IOException e) {}
			}
		}	

		
		
	}

	/**
	 * The checks are separate ifs, not else-ifs, so every block whose bound is at least oldVer
	 * runs. From version 3 all three blocks run and item is reloaded three times; from version 10
	 * only the last block runs. Only rows are replaced here, so a column added to a CREATE in
	 * onCreate never reaches an upgraded database. The myoji and comeFamous tables are never
	 * reloaded here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		
		// master tables are emptied and reloaded from the bundled assets
		if (oldVer <= 4) {
			
			// The table is emptied first, so the reload cannot clash with old primary keys.
			db.execSQL("DELETE FROM officeRank ");
			
			InputStream in_r = null;
			BufferedReader reader = null;
			
			try {
				in_r = assets.open("officeRank.csv");
				reader = new BufferedReader(new InputStreamReader(in_r));
				
				String line = "";
				
				db.beginTransaction();
				try {
				
				 while( (line = reader.readLine()) != null){
					 String[] tokens = line.split(",");
					 
					  ContentValues values = new ContentValues();
					  values.put("color" , tokens[0]);
					  values.put("name" , tokens[1]);
					  values.put("rank" , tokens[2]);
					  db.insert("officeRank" ,null,values);
				 }
				
				} finally {
				 db.setTransactionSuccessful();
				 db.endTransaction();
				}
				
			} catch (Exception e) {
				
			} finally {
				
				if (reader != null) {
					try {
						in_r.close();
						reader.close();
					} catch (IOException e) {}
				}
			}			
			
			
			// The DELETE runs outside the load transaction. If the reload then fails, the table
			// keeps only the rows read before the failure, not its old rows.
			db.execSQL("DELETE FROM item ");
			
			InputStream in_r_item = null;
			BufferedReader reader_item = null;
			
			try {
				
				// This is the same 14-field item load as in onCreate. Because the DELETE comes
				// first, a CSV that has dropped an item also drops it from the table.
				in_r_item = assets.open("item.csv");
				reader_item = new BufferedReader(new InputStreamReader(in_r_item));
				
				String line = "";
				
				db.beginTransaction();
				try {
				
				 while( (line = reader_item.readLine()) != null){
					 String[] tokens = line.split(",");
					 
					  ContentValues values = new ContentValues();
					  values.put("sort_order" , tokens[0]);
					  values.put("item_id" , tokens[1]);
					  values.put("item_name" , tokens[2]);
					  values.put("item_price" , tokens[3]);
					  values.put("item_kind" , tokens[4]);
					  values.put("item_text" , tokens[5]);				  
					  values.put("item_image" , tokens[6]);
					  values.put("item_effect" , tokens[7]);
					  values.put("item_effect_time" , tokens[8]);
					  values.put("item_effect_percent" , tokens[9]);
					  values.put("item_seller" , tokens[10]);
					  values.put("item_grade" , tokens[11]);				  
					  values.put("item_need" , tokens[12]);
					  values.put("item_rare" , tokens[13]);				  
					  db.insert("item" ,null,values);
				 }
				
				} finally {
				 db.setTransactionSuccessful();
				 db.endTransaction();
				}
				
			} catch (Exception e) {			
			} finally {			
				if (reader_item != null) {
					try {
						in_r_item.close();
						reader_item.close();
					} catch (IOException e) {}
				}
			}

			
			// The country reload splits on tabs, the same as in onCreate. The comma-separated
			// parsing used for the other tables would not work for this file.
			db.execSQL("DELETE FROM country ");
			
			InputStream in_r_country = null;
			BufferedReader reader_country = null;
			
			try {
				
				in_r_country = assets.open("country.csv");
				reader_country = new BufferedReader(new InputStreamReader(in_r_country));
				
				String line = "";
				
				db.beginTransaction();
				try {
				
				while( (line = reader_country.readLine()) != null){
					String[] tokens = line.split("\t");
					
					ContentValues values = new ContentValues();
					values.put("country_id" , tokens[0]);
					values.put("head_name" , tokens[1]);
					values.put("country_name" , tokens[2]);
					values.put("attack_country_id" , tokens[3]);
					values.put("compatibility" , tokens[4]);
					values.put("treasure_item_id" , tokens[5]);				  
					values.put("power" , tokens[6]);
					values.put("top_left_x" , tokens[7]);
					values.put("top_left_y" , tokens[8]);
					values.put("top_right_x" , tokens[9]);
					values.put("top_right_y" , tokens[10]);
					values.put("bottom_left_x" , tokens[11]);				  
					values.put("bottom_left_y" , tokens[12]);
					values.put("bottom_right_x" , tokens[13]);
					values.put("bottom_right_y" , tokens[14]);
					values.put("flag_x" , tokens[15]);
					values.put("flag_y" , tokens[16]);
					values.put("kind" , tokens[17]);				  
					values.put("area" , tokens[18]);
					db.insert("country" ,null,values);
				}
				} finally {
				db.setTransactionSuccessful();
				db.endTransaction();
				}
				
			} catch (Exception e) {			
			} finally {			
				if (reader_country != null) {
					try {
						in_r_country.close();
						reader_country.close();
					} catch (IOException e) {}
				}
			}			

		}
		

		
		
		// Upgrades from versions 5 to 8 reach the item reload through this block only. Upgrades
		// from version 4 or lower have already reloaded item in the block above and reload it
		// again here.
		if (oldVer <= 8) {
			
			db.execSQL("DELETE FROM item ");
			
			InputStream in_r_item = null;
			BufferedReader reader_item = null;
			
			try {
				
				in_r_item = assets.open("item.csv");
				reader_item = new BufferedReader(new InputStreamReader(in_r_item));
				
				String line = "";
				
				db.beginTransaction();
				try {
				
				 while( (line = reader_item.readLine()) != null){
					 String[] tokens = line.split(",");
					 
					  ContentValues values = new ContentValues();
					  values.put("sort_order" , tokens[0]);
					  values.put("item_id" , tokens[1]);
					  values.put("item_name" , tokens[2]);
					  values.put("item_price" , tokens[3]);
					  values.put("item_kind" , tokens[4]);
					  values.put("item_text" , tokens[5]);				  
					  values.put("item_image" , tokens[6]);
					  values.put("item_effect" , tokens[7]);
					  values.put("item_effect_time" , tokens[8]);
					  values.put("item_effect_percent" , tokens[9]);
					  values.put("item_seller" , tokens[10]);
					  values.put("item_grade" , tokens[11]);				  
					  values.put("item_need" , tokens[12]);
					  values.put("item_rare" , tokens[13]);				  
					  db.insert("item" ,null,values);
				 }
				
				} finally {
				 db.setTransactionSuccessful();
				 db.endTransaction();
				}
				
			} catch (Exception e) {			
			} finally {			
				if (reader_item != null) {
					try {
						in_r_item.close();
						reader_item.close();
					} catch (IOException e) {}
				}
			}
			
		}
		
		
		// onUpgrade runs only when the stored version is below 18, so oldVer is at most 17 and
		// this block runs on every upgrade.
		if (oldVer <= 17) {
			
			db.execSQL("DELETE FROM item ");
			
			InputStream in_r_item = null;
			BufferedReader reader_item = null;
			
			try {
				
				in_r_item = assets.open("item.csv");
				reader_item = new BufferedReader(new InputStreamReader(in_r_item));
				
				String line = "";
				
				db.beginTransaction();
				try {
				
				while( (line = reader_item.readLine()) != null){
					String[] tokens = line.split(",");
					
					ContentValues values = new ContentValues();
					values.put("sort_order" , tokens[0]);
					values.put("item_id" , tokens[1]);
					values.put("item_name" , tokens[2]);
					values.put("item_price" , tokens[3]);
					values.put("item_kind" , tokens[4]);
					values.put("item_text" , tokens[5]);				  
					values.put("item_image" , tokens[6]);
					values.put("item_effect" , tokens[7]);
					values.put("item_effect_time" , tokens[8]);
					values.put("item_effect_percent" , tokens[9]);
					values.put("item_seller" , tokens[10]);
					values.put("item_grade" , tokens[11]);				  
					values.put("item_need" , tokens[12]);
					values.put("item_rare" , tokens[13]);				  
					db.insert("item" ,null,values);
				}
				
				} finally {
				db.setTransactionSuccessful();
				db.endTransaction();
				}
				
			} catch (Exception e) {			
			} finally {			
				if (reader_item != null) {
					try {
						in_r_item.close();
						reader_item.close();
					} catch (IOException e) {}
				}
			}
			
			
			// message is reloaded only in this block, so the message table on a database upgraded
			// from any version now matches the bundled asset.
			db.execSQL("DELETE FROM message ");
			
			InputStream in_r_m = null;
			BufferedReader reader_m = null;
			
			try {
				
				in_r_m = assets.open("message.csv");
				reader_m = new BufferedReader(new InputStreamReader(in_r_m));
				
				String line = "";
				
				db.beginTransaction();
				try {
				
				 while( (line = reader_m.readLine()) != null){
					 String[] tokens = line.split(",");
					 
					  ContentValues values = new ContentValues();
					  values.put("id" , tokens[0]);
					  values.put("message" , tokens[1]);
					  values.put("rare" , tokens[2]);
					  db.insert("message" ,null,values);
				 }
				
				} finally {
				 db.setTransactionSuccessful();
				 db.endTransaction();
				}
				
			} catch (Exception e) {
				
			} finally {
				
				if (reader_m != null) {
					try {
						in_r_m.close();
						reader_m.close();
					} catch (IOException e) {}
				}
			}
			
			
			// officeRank is reloaded here a second time for upgrades from version 4 or lower. That
			// is harmless, because the DELETE in front of the reload clears the table again before
			// it is filled.
			db.execSQL("DELETE FROM officeRank ");
			
			InputStream in_r = null;
			BufferedReader reader = null;
			
			try {
				in_r = assets.open("officeRank.csv");
				reader = new BufferedReader(new InputStreamReader(in_r));
				
				String line = "";
				
				db.beginTransaction();
				try {
				
				while( (line = reader.readLine()) != null){
					String[] tokens = line.split(",");
					
					ContentValues values = new ContentValues();
					values.put("color" , tokens[0]);
					values.put("name" , tokens[1]);
					values.put("rank" , tokens[2]);
					db.insert("officeRank" ,null,values);
				}
				
				} finally {
				db.setTransactionSuccessful();
				db.endTransaction();
				}
				
			} catch (Exception e) {
				
			} finally {
				
				if (reader != null) {
					try {
						in_r.close();
						reader.close();
					} catch (IOException e) {}
				}
			}
			

			
		}
		
	}
	

	/**
	 * synchronized keeps two threads from building two helpers at the same moment. Only the first
	 * call's context and assets are kept; the arguments of later calls are ignored.
	 */
	public static synchronized MyojiBakumatsuData getInstance( Context context , AssetManager assets) {
		
		if (instance == null) {
            instance = new MyojiBakumatsuData( context , assets);			
		}
		return instance;
	}

	
	/**
	 * Returns the rank of the first row whose kanji matches exactly, or 0 when there is none. The
	 * result cannot tell "not found" apart from a row stored with rank 0.
	 */
	public int getMyojiByKanji(String kanji) {
		int rank = 0;
		SQLiteDatabase rdb = getReadableDatabase();
		
		String sql = "SELECT rank FROM myoji WHERE myoji_kanji=?";
		String[] selectionArgs = new String[]{ kanji };
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		// A new cursor sits before the first row, so one moveToNext reads the first match.
		if (cursor.moveToNext()) {
			rank = cursor.getInt(  0 );
		}
		
		if (cursor != null) {
			cursor.close();
		}
		// This closes the shared helper's database, not just this query's cursor. The next call's
		// getReadableDatabase reopens it.
		close();
		return rank;
			
	}
	
	/**
	 * The inverse lookup. rank is the primary key, so at most one row matches, and an unknown rank
	 * gives "".
	 */
	public String getMyojiByRank(int rank) {
		String kanji = "";
		SQLiteDatabase rdb = getReadableDatabase();
		
		String sql = "SELECT myoji_kanji FROM myoji WHERE rank=?";
		// The rank is bound as text. Because the column has integer affinity, SQLite turns "5"
		// into 5 before comparing.
		String[] selectionArgs = new String[]{ Integer.toString(rank) };
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		if (cursor.moveToNext()) {
			kanji = cursor.getString(  0 );
		}
		
		if (cursor != null) {
			cursor.close();
		}
		close();
		return kanji;
			
	}
	
	/**
	 * Returns count, myoji_kanji and rank of the row with the given rank, or an empty map. The
	 * loop stops after one row because of the break.
	 */
	public Map getMyoji(int rank) {
		Map myoji = new HashMap();
		SQLiteDatabase rdb = getReadableDatabase();
		
		String sql = "SELECT count,myoji_kanji,rank FROM myoji WHERE rank=?";
		String[] selectionArgs = new String[]{ Integer.toString(rank) };
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		while (cursor.moveToNext()) {
			myoji.put("count", cursor.getInt(  0 ));
			myoji.put("myoji_kanji", cursor.getString(  1 ));
			myoji.put("rank", cursor.getInt(  2 ));
			break;
		}
		
		if (cursor != null) {
			cursor.close();
		}
		close();
		return myoji;
			
	}
	

	/**
	 * Reads 13 columns of the item with this id, leaving out sort_order. item_effect_percent is
	 * read as a double so that fractions survive; the other numeric columns are read as int. An
	 * unknown id gives an empty map.
	 */
	public Map getItem(int itemId) {
		
		Map item = new HashMap();
		SQLiteDatabase rdb = getReadableDatabase();
	
		String sql = 
			"SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare "
		+ "FROM item "
		+ "WHERE item_id=?";
		
		String[] selectionArgs = new String[] { Integer.toString(itemId) };
		
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);

		if( cursor.moveToNext() ){
			item.put("item_id" , cursor.getInt(0));
			item.put("item_name" , cursor.getString(1));
			item.put("item_price" , cursor.getInt(2));
			item.put("item_kind" , cursor.getString(3));
			item.put("item_text" , cursor.getString(4));
			item.put("item_image" , cursor.getString(5));
			item.put("item_effect" , cursor.getString(6));
			item.put("item_effect_time" , cursor.getInt(7));
			item.put("item_effect_percent" , cursor.getDouble(8));
			item.put("item_seller" , cursor.getString(9));
			item.put("item_grade" , cursor.getString(10));
			item.put("item_need" , cursor.getInt(11));
			item.put("item_rare" , cursor.getString(12));

		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();

		return item;
	}
	
	/**
	 * Lists items whose kind is 2, 3, 4 or 5 and whose seller is not '9', ordered by sort_order
	 * and then by kind. Each row gets its own map.
	 */
	public List getVillageItem() {
		
		List itemAll = new ArrayList();
		SQLiteDatabase rdb = getReadableDatabase();
	
		String sql = 
			"SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare "
		+ "FROM item "
		+ "WHERE item_kind in (?,?,?,?) and item_seller <> '9' ORDER BY sort_order,item_kind";
		
		// The kinds are bound as strings because item_kind is a text column; binding the numbers
		// would compare in the same way as text only after conversion.
		String[] selectionArgs = new String[] { "2","3","4","5" };
		
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		
		while( cursor.moveToNext() ){
			Map item = new HashMap();

			item.put("item_id" , cursor.getInt(0));
			item.put("item_name" , cursor.getString(1));
			item.put("item_price" , cursor.getInt(2));
			item.put("item_kind" , cursor.getString(3));
			item.put("item_text" , cursor.getString(4));
			item.put("item_image" , cursor.getString(5));
			item.put("item_effect" , cursor.getString(6));
			item.put("item_effect_time" , cursor.getInt(7));
			item.put("item_effect_percent" , cursor.getDouble(8));
			item.put("item_seller" , cursor.getString(9));
			item.put("item_grade" , cursor.getString(10));
			item.put("item_need" , cursor.getInt(11));
			item.put("item_rare" , cursor.getString(12));
			
			itemAll.add(item);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();

		return itemAll;
	}
	

	/**
	 * The same query shape as getVillageItem, narrowed to kind "1", again leaving out seller '9'.
	 */
	public List getHarvestItem() {
		
		List itemAll = new ArrayList();
		SQLiteDatabase rdb = getReadableDatabase();
	
		String sql = 
			"SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare "
		+ "FROM item "
		+ "WHERE item_kind =? and item_seller <> '9' ORDER BY sort_order,item_kind ";
		
		String[] selectionArgs = new String[] { "1" };
		
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		
		while( cursor.moveToNext() ){
			Map item = new HashMap();

			item.put("item_id" , cursor.getInt(0));
			item.put("item_name" , cursor.getString(1));
			item.put("item_price" , cursor.getInt(2));
			item.put("item_kind" , cursor.getString(3));
			item.put("item_text" , cursor.getString(4));
			item.put("item_image" , cursor.getString(5));
			item.put("item_effect" , cursor.getString(6));
			item.put("item_effect_time" , cursor.getInt(7));
			item.put("item_effect_percent" , cursor.getDouble(8));
			item.put("item_seller" , cursor.getString(9));
			item.put("item_grade" , cursor.getString(10));
			item.put("item_need" , cursor.getInt(11));
			item.put("item_rare" , cursor.getString(12));
			
			itemAll.add(item);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();

		return itemAll;
	}
	

	/**
	 * Every kind "4" item, ordered by sort_order. Unlike the village list, this query has no
	 * seller filter, so items with seller '9' are included.
	 */
	public List getBuildingItem() {
		List itemAll = new ArrayList();
		SQLiteDatabase rdb = getReadableDatabase();
	
		String sql = 
			"SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare "
		+ "FROM item "
		+ "WHERE item_kind = ? ORDER BY sort_order,item_kind";
		
		String[] selectionArgs = new String[] { "4" };
		
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		
		while( cursor.moveToNext() ){
			Map item = new HashMap();

			item.put("item_id" , cursor.getInt(0));
			item.put("item_name" , cursor.getString(1));
			item.put("item_price" , cursor.getInt(2));
			item.put("item_kind" , cursor.getString(3));
			item.put("item_text" , cursor.getString(4));
			item.put("item_image" , cursor.getString(5));
			item.put("item_effect" , cursor.getString(6));
			item.put("item_effect_time" , cursor.getInt(7));
			item.put("item_effect_percent" , cursor.getDouble(8));
			item.put("item_seller" , cursor.getString(9));
			item.put("item_grade" , cursor.getString(10));
			item.put("item_need" , cursor.getInt(11));
			item.put("item_rare" , cursor.getString(12));
			
			itemAll.add(item);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();

		return itemAll;
	}
	
	/**
	 * Narrows kind "4" items to the ids in itemList. With ids 10 and 12, the clause built is " and
	 * item_id in ( ?,?) " and the arguments are ["4","10","12"]. A null or empty list adds no
	 * clause, so the result is the same as getBuildingItem().
	 */
	public List getBuildingItem(List<Map> itemList) {
		List itemAll = new ArrayList();
		
		StringBuilder builder = new StringBuilder();
		List<String> argList = new ArrayList<>();
		// "4" must come first because the item_kind placeholder comes before the id placeholders
		// in the SQL.
		argList.add("4");
		
		if (itemList != null && ! itemList.isEmpty()) {
			builder.append(" and ");
			builder.append("item_id in ( "  );
		}

		if (itemList != null) {
			// item ids are bound as parameters
			for (Map setItem : itemList ) {
				builder.append("?");
				// A map with no item_id entry becomes the string "null" through String.valueOf,
				// which matches no row.
				argList.add(String.valueOf(setItem.get("item_id")));
				builder.append(",");
			}
		}
		
		if (itemList != null && ! itemList.isEmpty()) {
			// At least one "?," was appended on this path, so lastIndexOf always finds a comma
			// here. Only the trailing comma is removed.
			builder.deleteCharAt(builder.lastIndexOf(","));    
			builder.append(") ");
		}
		
		SQLiteDatabase rdb = getReadableDatabase();
	
		String sql = 
			"SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need,item_rare "
		+ "FROM item "
		+ "WHERE item_kind = ? " + builder.toString()
		+ " ORDER BY sort_order,item_kind";
		
		// The length of the array equals the number of "?" in the SQL: one for the kind and one
		// for each map in the list.
		String[] selectionArgs = argList.toArray(new String[0]);
		
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);				
		
		while( cursor.moveToNext() ){
			Map item = new HashMap();

			item.put("item_id" , cursor.getInt(0));
			item.put("item_name" , cursor.getString(1));
			item.put("item_price" , cursor.getInt(2));
			item.put("item_kind" , cursor.getString(3));
			item.put("item_text" , cursor.getString(4));
			item.put("item_image" , cursor.getString(5));
			item.put("item_effect" , cursor.getString(6));
			item.put("item_effect_time" , cursor.getInt(7));
			item.put("item_effect_percent" , cursor.getDouble(8));
			item.put("item_seller" , cursor.getString(9));
			item.put("item_grade" , cursor.getString(10));
			item.put("item_need" , cursor.getInt(11));
			item.put("item_rare" , cursor.getString(12));
			
			itemAll.add(item);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();


		return itemAll;
	}
	
	/**
	 * Picks one random message with rare "0". LIMIT 1 means the loop runs at most once, and the
	 * result is "" when no such message exists.
	 */
	public String getMessageNormal() {
		String message = "";
		SQLiteDatabase rdb = getReadableDatabase();
		
		String sql = "SELECT message FROM message where rare=? ORDER BY RANDOM() LIMIT 1";
		String[] selectionArgs = new String[]{ "0" };
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		while (cursor.moveToNext()) {
			message = cursor.getString(  0 );
		}
		
		if (cursor != null) {
			cursor.close();
		}
		close();
		return message;
			
	}		
	
	/**
	 * This is the same random pick as getMessageNormal, but from the rows whose rare value is "1".
	 */
	public String getMessageRare() {
		String message = "";
		SQLiteDatabase rdb = getReadableDatabase();
		
		String sql = "SELECT message FROM message where rare=? ORDER BY RANDOM() LIMIT 1";
		String[] selectionArgs = new String[]{ "1" };
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		while (cursor.moveToNext()) {
			message = cursor.getString(  0 );
		}
		
		if (cursor != null) {
			cursor.close();
		}
		close();
		return message;
			
	}	
	
	/**
	 * Returns the office rank name for a rank number, or "" when no row has that rank.
	 */
	public String  getByRank(int rank) {
		SQLiteDatabase rdb = getReadableDatabase();
		String name ="";
		
		String sql = "SELECT name FROM officeRank WHERE rank=?";
		String[] selectionArgs = new String[]{ Integer.toString(rank) };
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		if (cursor.moveToNext()) {
			name = cursor.getString(  0 );
		}
		
		if (cursor != null) {
			cursor.close();
		}
		close();
		return name;
			
	}
	
	/**
	 * Returns name and color for a rank in one map. rank is the primary key, so the loop fills the
	 * map at most once, and an unknown rank gives an empty map.
	 */
	public Map getByRankInfo(int rank) {
		SQLiteDatabase rdb = getReadableDatabase();
		
		Map map_rank = new HashMap();
			
		String sql = "SELECT name,color FROM officeRank WHERE rank=? ";
		String[] selectionArgs = new String[]{ Integer.toString(rank) };
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
			
		while (cursor.moveToNext()) {
		
			map_rank.put("name", cursor.getString(  0 ));
			map_rank.put("color", cursor.getString(  1 ));				
		}
		
		if (cursor != null) {
			cursor.close();
		}
		close();
		
		return map_rank;		
	}
	
	/**
	 * Lists every office rank in ascending rank order, each row as a map of rank, name and color.
	 * The selection array is empty because the SQL has no placeholders.
	 */
	public List getAllOfficeRank() {
		
		List AllOfficeRank = new ArrayList();
		SQLiteDatabase rdb = getReadableDatabase();
		
		
		String sql = "SELECT rank,name,color FROM officeRank ORDER BY rank";			
		String[] selectionArgs = new String[]{};
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		while (cursor.moveToNext()) {

			Map map_rank = new HashMap();

			map_rank.put("rank", cursor.getInt(  0 ));
			map_rank.put("name", cursor.getString(  1 ));
			map_rank.put("color", cursor.getString(  2 ));
			

			AllOfficeRank.add(map_rank);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		close();
		return AllOfficeRank;
			
	}
	
	/**
	 * Lists every country in country_id order, one map per row. attack_country_id stays a String,
	 * and the other 18 fields are read as int.
	 */
	public List getCountries() {
		
		List countries = new ArrayList();
		SQLiteDatabase rdb = getReadableDatabase();
		
		
		String sql = "SELECT "
				+ "country_id,head_name,country_name,attack_country_id,compatibility,treasure_item_id,power,"
				+ "top_left_x,top_left_y,top_right_x,top_right_y,bottom_left_x,"
				+ "bottom_left_y,bottom_right_x,bottom_right_y,flag_x,flag_y,kind,area "
				+ "FROM country ORDER BY country_id ";			
		String[] selectionArgs = new String[]{};
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		while (cursor.moveToNext()) {

			Map country = new HashMap();

			country.put("country_id", cursor.getInt(0));
			country.put("head_name", cursor.getString(1));
			country.put("country_name", cursor.getString(2));
			country.put("attack_country_id", cursor.getString(3));
			country.put("compatibility", cursor.getInt(4));
			country.put("treasure_item_id", cursor.getInt(5));
			country.put("power", cursor.getInt(6));

			country.put("top_left_x", cursor.getInt(7));
			country.put("top_left_y", cursor.getInt(8));
			country.put("top_right_x", cursor.getInt(9));
			country.put("top_right_y", cursor.getInt(10));
			country.put("bottom_left_x", cursor.getInt(11));
			country.put("bottom_left_y", cursor.getInt(12));
			country.put("bottom_right_x", cursor.getInt(13));
			country.put("bottom_right_y", cursor.getInt(14));
			country.put("flag_x", cursor.getInt(15));
			country.put("flag_y", cursor.getInt(16));
			country.put("kind", cursor.getInt(17));
			country.put("area", cursor.getInt(18));
			
			countries.add(country);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();
		
		return countries;
			
	}
	
	/**
	 * This returns the same maps as getCountries(), but only for rows whose area equals the
	 * argument.
	 */
	public List getCountries(int area) {
		
		List countries = new ArrayList();
		SQLiteDatabase rdb = getReadableDatabase();
		
		
		String sql = "SELECT "
				+ "country_id,head_name,country_name,attack_country_id,compatibility,treasure_item_id,power,"
				+ "top_left_x,top_left_y,top_right_x,top_right_y,bottom_left_x,"
				+ "bottom_left_y,bottom_right_x,bottom_right_y,flag_x,flag_y,kind,area "
				+ "FROM country WHERE area=? ORDER BY country_id ";			
		String[] selectionArgs = new String[]{ Integer.toString(area) };
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		while (cursor.moveToNext()) {

			Map country = new HashMap();

			country.put("country_id", cursor.getInt(0));
			country.put("head_name", cursor.getString(1));
			country.put("country_name", cursor.getString(2));
			country.put("attack_country_id", cursor.getString(3));
			country.put("compatibility", cursor.getInt(4));
			country.put("treasure_item_id", cursor.getInt(5));
			country.put("power", cursor.getInt(6));

			country.put("top_left_x", cursor.getInt(7));
			country.put("top_left_y", cursor.getInt(8));
			country.put("top_right_x", cursor.getInt(9));
			country.put("top_right_y", cursor.getInt(10));
			country.put("bottom_left_x", cursor.getInt(11));
			country.put("bottom_left_y", cursor.getInt(12));
			country.put("bottom_right_x", cursor.getInt(13));
			country.put("bottom_right_y", cursor.getInt(14));
			country.put("flag_x", cursor.getInt(15));
			country.put("flag_y", cursor.getInt(16));
			country.put("kind", cursor.getInt(17));
			country.put("area", cursor.getInt(18));
			
			countries.add(country);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();
		
		return countries;
			
	}
	
	/**
	 * Looks up one country by its primary key and returns the same keys as getCountries, or an
	 * empty map when the id is unknown.
	 */
	public Map getCountry(int countryId) {

		Map country = new HashMap();
		SQLiteDatabase rdb = getReadableDatabase();
		
		
		String sql = "SELECT "
				+ "country_id,head_name,country_name,attack_country_id,compatibility,treasure_item_id,power,"
				+ "top_left_x,top_left_y,top_right_x,top_right_y,bottom_left_x,"
				+ "bottom_left_y,bottom_right_x,bottom_right_y,flag_x,flag_y,kind,area "
				+ "FROM country WHERE country_id=? ";
		String[] selectionArgs = new String[]{ Integer.toString(countryId) };
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);

		while (cursor.moveToNext()) {

			country.put("country_id", cursor.getInt(0));
			country.put("head_name", cursor.getString(1));
			country.put("country_name", cursor.getString(2));
			country.put("attack_country_id", cursor.getString(3));
			country.put("compatibility", cursor.getInt(4));
			country.put("treasure_item_id", cursor.getInt(5));
			country.put("power", cursor.getInt(6));

			country.put("top_left_x", cursor.getInt(7));
			country.put("top_left_y", cursor.getInt(8));
			country.put("top_right_x", cursor.getInt(9));
			country.put("top_right_y", cursor.getInt(10));
			country.put("bottom_left_x", cursor.getInt(11));
			country.put("bottom_left_y", cursor.getInt(12));
			country.put("bottom_right_x", cursor.getInt(13));
			country.put("bottom_right_y", cursor.getInt(14));
			country.put("flag_x", cursor.getInt(15));
			country.put("flag_y", cursor.getInt(16));
			country.put("kind", cursor.getInt(17));
			country.put("area", cursor.getInt(18));
		}

		if (cursor != null) {
			cursor.close();
		}		
		close();

		return country;

	}
	
	/**
	 * Returns id, myoji, namae and image for one id, or an empty map when there is no row with
	 * that id.
	 */
	public Map getComeFamous(int id) {
		Map oneComeFamous = new HashMap();
		SQLiteDatabase rdb = getReadableDatabase();
		
		
		String sql = "SELECT "
				+ "id,myoji,namae,image "
				+ "FROM comeFamous WHERE id=?  ";			
		String[] selectionArgs = new String[]{ Integer.toString(id) };
		
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		while (cursor.moveToNext()) {

			oneComeFamous.put("id", cursor.getInt(0));
			oneComeFamous.put("myoji", cursor.getString(1));
			oneComeFamous.put("namae", cursor.getString(2));
			oneComeFamous.put("image", cursor.getString(3));
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();
		
		return oneComeFamous;
		
	}
	
	/**
	 * Returns every row with id up to and including the argument. An argument of 3 gives rows 1 to
	 * 3 where they exist, and 0 or less gives an empty list. The SQL has no ORDER BY, so the order
	 * of the list is whatever SQLite returns.
	 */
	public List getComeFamousExist(int id) {
		List comeFamous = new ArrayList();
		SQLiteDatabase rdb = getReadableDatabase();
		
		
		String sql = "SELECT "
				+ "id,myoji,namae,image "
				+ "FROM comeFamous WHERE id<=? ";			
		String[] selectionArgs = new String[]{ Integer.toString(id) };
		
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		while (cursor.moveToNext()) {
			
			Map oneComeFamous = new HashMap();
			
			oneComeFamous.put("id", cursor.getInt(0));
			oneComeFamous.put("myoji", cursor.getString(1));
			oneComeFamous.put("namae", cursor.getString(2));
			oneComeFamous.put("image", cursor.getString(3));
			
			comeFamous.add(oneComeFamous);
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();
		
		return comeFamous;
		
	}
	
	/**
	 * True when some row has exactly this myoji and an id no greater than the given one. If that
	 * myoji is stored at id 5, calls with 4 return false and calls with 5 or more return true.
	 */
	public boolean isFamous(String myoji,int id) {
		boolean result = false;
		SQLiteDatabase rdb = getReadableDatabase();
		
		String sql = "SELECT "
				+ "id,myoji,namae,image "
				+ "FROM comeFamous WHERE myoji=? and id<=?  ";			
		String[] selectionArgs = new String[]{ myoji,Integer.toString(id) };
		
		Cursor cursor = rdb.rawQuery(sql, selectionArgs);
		
		if (cursor.moveToNext()) {
			result = true;
		}
		
		if (cursor != null) {
			cursor.close();
		}
		
		close();
		
		return result;
		
	}
	
	
}
