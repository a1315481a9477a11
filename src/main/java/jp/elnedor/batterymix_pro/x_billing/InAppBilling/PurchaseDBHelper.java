/*
 * Keeps billing records in a local SQLite file with three tables: purchase_state holds the current
 * row per product, purchase_log appends each verified purchase notification, and purchase_debug
 * appends tagged debug messages. Every static helper builds a throwaway PurchaseDBHelper, but
 * getWritableDatabase returns one connection kept in a static field, so all callers and
 * transactions share it. setPurchaseState reads the current state through getPurchaseState and
 * then inserts or updates. checkProductExpire scans purchased rows against catalog subscription
 * periods. The created and updated columns hold Unix seconds, while purchaseTime is read back as
 * milliseconds.
 */
package jp.elnedor.batterymix_pro.x_billing.InAppBilling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class PurchaseDBHelper extends SQLiteOpenHelper {
    // 課金情報をデータベース上で保存するためのクラスです。
    // データベースの接続は static に保持し、getWritableDatabase() を synchronized として共有します。
    private static SQLiteDatabase db = null;
    private static final String DB_NAME = "purchase.db";
    public static final int DB_VERSION = 1;

    public PurchaseDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist, on the first getWritableDatabase call,
     * and builds the version-1 schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(getClass().getName(), "create");
        v1(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every table gets an index on created, matching the created DESC ordering used by the queries
     * here and on the log screen. There are no keys, so one row per productId in purchase_state is
     * kept only by setPurchaseState choosing update over insert.
     */
    void v1(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE purchase_state (productId TEXT,purchaseTime INTEGER," +
                "purchaseState INTEGER,purchaseToken TEXT,updated INTEGER,created INTEGER)");
        db.execSQL("CREATE INDEX purchase_state_idx ON purchase_state(created)");

        db.execSQL("CREATE TABLE purchase_log (notificationId TEXT,orderId TEXT,productId TEXT,"
                + "developerPayload TEXT,purchaseTime INTEGER,purchaseState INTEGER,purchaseToken TEXT,created INTEGER)");
        db.execSQL("CREATE INDEX purchase_log_idx ON purchase_log(created)");

        db.execSQL("CREATE TABLE IF NOT EXISTS purchase_debug (tag TEXT,msg TEXT,created INTEGER)");
        db.execSQL("CREATE INDEX purchase_debug_idx ON purchase_debug(created)");
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#getWritableDatabase()
     * 課金情報の保持のためのデータベースアクセス機能です。
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The first call opens the file through the superclass, which triggers onCreate if needed;
        // later calls from any helper instance return the same connection.
        if (db == null) {
            db = super.getWritableDatabase();
        }
        return db;
    }

    /**
     * 課金処理全てのログを保存する(1)
     */
    public static void purchaseLog(Context cntx, Security.VerifiedPurchase vp) {
        SQLiteDatabase db = new PurchaseDBHelper(cntx).getWritableDatabase();

        // Seconds since the epoch, truncated to int: 1,700,000,000,123 ms becomes 1,700,000,000.
        int created = (int) (System.currentTimeMillis() / 1000);

        ContentValues values = new ContentValues();
        values.put("notificationId", vp.notificationId);
        values.put("orderId", vp.orderId);
        values.put("productId", vp.productId);
        values.put("developerPayload", vp.developerPayload);
        values.put("purchaseTime", vp.purchaseTime);
        values.put("purchaseState", vp.purchaseState);
        values.put("purchaseToken", vp.purchaseToken);
        values.put("created", created);
        db.insert("purchase_log", "", values);
    }

    /**
     * デバッグログを保存する
     */
    public static void purchaseDebug(Context cntx, String tag, String msg) {
        // Logcat gets the full tag, while the stored row gets the shortened one below.
        Log.d(tag, msg);

        // Shortens tags that contain the package prefix, e.g. "jp.elnedor.subscription.Foo" becomes
        // ".Foo".
        tag = tag.replace("jp.elnedor.subscription.", ".");

        SQLiteDatabase db = new PurchaseDBHelper(cntx).getWritableDatabase();

        int created = (int) (System.currentTimeMillis() / 1000);

        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("msg", msg);
        values.put("created", created);
        db.insert("purchase_debug", "", values);
    }

    /**
     * データベースから指定したproductIdの課金状態を取得する(1)(呼び出し用)
     */
    public static int getPurchaseState(Context cntx, String productId) {
        SQLiteDatabase db = new PurchaseDBHelper(cntx).getWritableDatabase();
        return getPurchaseState(db, productId);
    }

    /**
     * データベースから指定したproductIdの課金状態を取得する(2)(メイン処理)
     */
    public static int getPurchaseState(SQLiteDatabase db, String productId) {

        // -1 means there is no row for the product, and setPurchaseState uses it to choose insert
        // over update.
        int state = -1;
        String table = "purchase_state";
        String[] columns = {
                "productId",                        // 0
                "purchaseTime",                     // 1
                "purchaseState",                    // 2
                "purchaseToken",                    // 3
                "updated",                          // 4
                "created",                          // 5
        };
        String selection = "productId=?";
        String[] selectionArgs = {productId};
        String groupBy = null;
        String having = null;
        // Only the newest row by created is read, so with duplicate productIds the most recently
        // created one wins.
        String orderBy = "created DESC";
        String limit = "1";
        Cursor c = db.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        if (c.getCount() > 0) {
            c.moveToFirst();
            state = c.getInt(2);
        }
        c.close();

        return state;
    }

    /**
     * データベースに指定したproductIdの課金状態を保存する
     */
    public static void setPurchaseState(Context cntx, String productId, int state,
                                        long pt, String token) {
        SQLiteDatabase db = new PurchaseDBHelper(cntx).getWritableDatabase();
        // Because getPurchaseState reaches the same static connection, the lookup and the write
        // sit in one transaction. An exception skips setTransactionSuccessful, and endTransaction
        // then rolls both back.
        db.beginTransaction();
        try {
            int beforeState = getPurchaseState(cntx, productId);
            // Unix seconds; an insert sets created to the same value, while an update leaves
            // created as first written.
            int updated = (int) (System.currentTimeMillis() / 1000);
            if (beforeState == -1) {
                ContentValues values = new ContentValues();
                values.put("productId", productId);
                values.put("purchaseTime", pt);
                values.put("purchaseState", state);
                values.put("purchaseToken", token);
                values.put("updated", updated);
                values.put("created", updated);
                db.insert("purchase_state", "", values);
            } else {
                ContentValues vs = new ContentValues();
                vs.put("purchaseTime", pt);
                vs.put("purchaseState", state);
                vs.put("purchaseToken", token);
                vs.put("updated", updated);
                String whereClause = "productId=?";
                String[] whereArgs = {productId};
                db.update("purchase_state", vs, whereClause, whereArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 課金期間を過ぎた課金アイテムが存在するかチェックする
     */
    public static boolean checkProductExpire(Context cntx) {

        // Returns true at the first row with purchaseState 0 whose catalog product has passed its
        // period. Products missing from Consts.CATALOG are skipped, and no matching rows yields
        // false.
        boolean expire = false;

        // データベースから購入済みの課金情報を取得する
        SQLiteDatabase db = new PurchaseDBHelper(cntx).getWritableDatabase();
        String table = "purchase_state";
        String[] columns = {
                "productId",                        // 0
                "purchaseTime",                     // 1
                "purchaseState",                    // 2
                "purchaseToken",                    // 3
                "updated",                          // 4
                "created",                          // 5
        };
        String selection = "purchaseState=0";
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "created DESC";
        String limit = null;
        Cursor c = db.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        c.moveToFirst();

        // 購入済みの課金情報を展開して有効期限を調べる
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            String productId = c.getString(0);
            Long pTime = c.getLong(1);
            CatalogEntry e = Consts.CATALOG.get(productId);
            if (e != null) {
                // カタログから取得した課金アイテム情報
                CatalogEntry.SubsType type = e.subsType;

                // 現在の日時を取得する
                Date now = Calendar.getInstance().getTime();

                // 期限切れ日時を取得する
                Calendar limitCal = Calendar.getInstance();
                // purchaseTime is read as milliseconds here, unlike the second-based created and
                // updated columns.
                limitCal.setTimeInMillis(pTime);
                // Calendar.add clamps to the month end, so a purchase on day 31 of a month
                // followed by a 30-day month expires on day 30. For any other type nothing is
                // added, so the limit is the purchase time itself and any past purchase counts as
                // expired.
                if (type == CatalogEntry.SubsType.SUBS_MONTH) {
                    // 一月
                    limitCal.add(Calendar.MONTH, 1);
                } else if (type == CatalogEntry.SubsType.SUBS_YEAR) {
                    // 一年
                    limitCal.add(Calendar.YEAR, 1);
                }
                Date limitDate = limitCal.getTime();

                // 期限切れチェック
                if (limitDate.getTime() < now.getTime()) {
                    // 期限切れ
                    expire = true;
                    break;
                }
            }
        }
        c.close();

        return expire;
    }
}
