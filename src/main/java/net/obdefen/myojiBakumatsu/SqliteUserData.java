/*
 * A single shared SQLite helper for a local database file "sqliteUser.db" at schema version 1,
 * holding one table of charm history rows. onCreate builds the table the first time the file is
 * opened. getOmamoriHistory reads back up to 100 of the newest rows as maps keyed by camel-case
 * names, and insertOmamoriHistory writes one row inside a transaction. Callers reach the helper
 * only through getInstance, so they all share one object.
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

public class SqliteUserData extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call; later calls return this object and ignore the
     * arguments they pass.
     */
    private static SqliteUserData instance = null;

    AssetManager assetManager;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private SqliteUserData(Context context, AssetManager assetManager) {
        super(context, "sqliteUser.db", null, 1);
        this.assetManager = assetManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "";

        // 履歴データ
        sql = "";
        // Each piece ends with a space so the tokens stay apart once joined, and IF NOT EXISTS
        // keeps the statement from failing when the table is already there.
        sql = sql + "CREATE TABLE IF NOT EXISTS ";
        sql = sql + "omamoriHistory (";
        // SQLite assigns HISTORYID on insert, which is why insertOmamoriHistory does not supply
        // it.
        sql = sql + "HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT, ";
        sql = sql + "NAMAE TEXT, ";
        sql = sql + "OMAMORIID INTEGER, ";
        sql = sql + "PRODUCTID TEXT, ";
        sql = sql + "IMAGENAME TEXT, ";
        // Holds the long passed to insertOmamoriHistory and is the sort key of getOmamoriHistory.
        sql = sql + "CREATEDDATE INTEGER ";
        sql = sql + "); ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * synchronized, so two threads calling at the same moment cannot each create a helper.
     */
    public synchronized static SqliteUserData getInstance(Context context, AssetManager assetManager) {
        if (instance == null) {
            // 初回のみインスタンスを作成
            instance = new SqliteUserData(context, assetManager);
        }
        return instance;
    }

    // 履歴を取得
    public List getOmamoriHistory() {
        List list = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        // Newest first by CREATEDDATE, capped at 100 rows; the column order here fixes the indexes
        // 0 to 5 read below.
        Cursor c = db.rawQuery("SELECT HISTORYID,NAMAE,OMAMORIID,PRODUCTID,IMAGENAME,CREATEDDATE FROM omamoriHistory order by CREATEDDATE DESC LIMIT 100", new String[]{});
        while (c.moveToNext()) {
            Map rec = new HashMap();
            rec.put("historyId", c.getInt(0));
            rec.put("namae", c.getString(1));
            rec.put("omamoriId", c.getInt(2));
            rec.put("productId", c.getString(3));
            rec.put("imageName", c.getString(4));
            rec.put("createdDate", c.getLong(5));
            list.add(rec);
        }
        // Closes the helper's open database after the read; the next getReadableDatabase or
        // getWritableDatabase call reopens it.
        this.close();
        return list;
    }

    // 履歴を追加
    public boolean insertOmamoriHistory(String namae,
                                        int omamoriId,
                                        String productId,
                                        String imageName,
                                        long createdDate
    ) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The single insert runs inside a transaction that commits only because
        // setTransactionSuccessful is called before endTransaction.
        db.beginTransaction();
        ContentValues val = new ContentValues();
        val.put("NAMAE", namae);
        val.put("OMAMORIID", omamoriId);
        val.put("PRODUCTID", productId);
        val.put("IMAGENAME", imageName);
        val.put("CREATEDDATE", createdDate);
        db.insert("omamoriHistory", null, val);
        db.setTransactionSuccessful();
        db.endTransaction();
        return false;
    }
}
