/*
 * Serves as a debug screen for the billing code: six buttons either dump one of the three billing
 * tables into a ListView, newest first, or send a billing request through a BillingService tied to
 * this activity. Replies come back through a SubscriptionPurchaseObserver, which is registered
 * with ResponseHandler on creation and unregistered on destruction; each callback records a debug
 * row and shows a toast. The options menu wipes all three tables and resets stored billing
 * preferences. Second-based timestamps are formatted by dateConvert(long), while millisecond
 * purchaseTime values go through a Calendar and dateConvert(Date).
 */
package jp.elnedor.batterymix_pro.x_billing.InAppBilling;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.elnedor.batterymix_pro.R;

public class PurchaseLogActivity extends Activity implements View.OnClickListener {
    private BillingService mBillingService;
    private SubscriptionPurchaseObserver mSubscriptionPurchaseObserver;

    // ログを表示するためのActivityです。

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_log);

        // The service gets this activity as its context and is unbound in onDestroy.
        mBillingService = new BillingService();
        mBillingService.setContext(PurchaseLogActivity.this);

        mSubscriptionPurchaseObserver = new SubscriptionPurchaseObserver();
        // ResponseHandler keeps one observer, so this replaces any other screen's observer until
        // onDestroy clears it.
        ResponseHandler.register(mSubscriptionPurchaseObserver);

        // All six buttons share this activity as listener, and onClick tells them apart by view
        // id.
        Button state = (Button) findViewById(R.id.log_btn_state);
        state.setOnClickListener(this);
        Button log = (Button) findViewById(R.id.log_btn_log);
        log.setOnClickListener(this);
        Button debug = (Button) findViewById(R.id.log_btn_debug);
        debug.setOnClickListener(this);
        Button cbs = (Button) findViewById(R.id.log_btn_cbs);
        cbs.setOnClickListener(this);
        Button rt = (Button) findViewById(R.id.log_btn_rt);
        rt.setOnClickListener(this);
        Button rp = (Button) findViewById(R.id.log_btn_rp);
        rp.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Unbinding and unregistering here stop callbacks from reaching this destroyed screen;
        // unregister empties the handler's slot even if another screen has registered since.
        super.onDestroy();

        if (mBillingService != null) {
            mBillingService.unbind();
        }

        ResponseHandler.unregister(mSubscriptionPurchaseObserver);
    }

    @Override
    public void onClick(View v) {
        // Every click builds a fresh adapter that replaces the list at the end, so the three
        // billing buttons, which add no rows, leave the list empty.
        SQLiteDatabase db = new PurchaseDBHelper(PurchaseLogActivity.this).getWritableDatabase();
        ListView list = (ListView) findViewById(R.id.loglist);
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
                PurchaseLogActivity.this,
                android.R.layout.test_list_item);
        String table;
        String[] columns;
        String selection;
        String[] selectionArgs;
        String groupBy;
        String having;
        String orderBy;
        String limit;
        Cursor c;
        // Each branch sets every query argument before db.query, and only table and columns differ
        // between the three dumps.
        if (v.getId() == R.id.log_btn_state) {
            table = "purchase_state";
            columns = new String[]{
                    "productId",                        // 0
                    "purchaseTime",                     // 1
                    "purchaseState",                    // 2
                    "purchaseToken",                    // 3
                    "updated",                          // 4
                    "created",                          // 5
            };
            selection = null;
            selectionArgs = null;
            groupBy = null;
            having = null;
            orderBy = "created DESC";
            limit = null;
            c = db.query(table, columns, selection, selectionArgs,
                    groupBy, having, orderBy, limit);
            // The first entry is the row count, so the list holds count + 1 entries, and an empty
            // table shows only "count : 0".
            listAdapter.add("count : " + c.getCount());
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                // purchaseTime is in milliseconds and is formatted through a Calendar, while
                // updated and created are in seconds and go through dateConvert(long), which shows
                // zero as blank.
                Calendar limitCal = Calendar.getInstance();
                limitCal.setTimeInMillis(c.getLong(1));
                listAdapter.add("productId=" + c.getString(0) + "\n" +
                        "purchaseTime=" + dateConvert(limitCal.getTime()) + "\n" +
                        "purchaseState=" + c.getInt(2) + "\n" +
                        "purchaseToken=" + c.getString(3) + "\n" +
                        "updated=" + dateConvert(c.getLong(4)) + "\n" +
                        "created=" + dateConvert(c.getLong(5)) + "\n");
            }
            c.close();
        } else if (v.getId() == R.id.log_btn_log) {
            table = "purchase_log";
            // Column indexes differ from the state dump: the extra text columns sit at 4 to 6, so
            // created moves to 7.
            columns = new String[]{
                    "productId",                        // 0
                    "purchaseTime",                     // 1
                    "purchaseState",                    // 2
                    "purchaseToken",                    // 3
                    "orderId",                          // 4
                    "notificationId",                   // 5
                    "developerPayload",                 // 6
                    "created",                          // 7
            };
            selection = null;
            selectionArgs = null;
            groupBy = null;
            having = null;
            orderBy = "created DESC";
            limit = null;
            c = db.query(table, columns, selection, selectionArgs,
                    groupBy, having, orderBy, limit);
            listAdapter.add("count : " + c.getCount());
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                Calendar limitCal = Calendar.getInstance();
                limitCal.setTimeInMillis(c.getLong(1));
                listAdapter.add("productId=" + c.getString(0) + "\n" +
                        "purchaseTime=" + dateConvert(limitCal.getTime()) + "\n" +
                        "purchaseState=" + c.getInt(2) + "\n" +
                        "purchaseToken=" + c.getString(3) + "\n" +
                        "orderId=" + c.getString(4) + "\n" +
                        "notificationId=" + c.getString(5) + "\n" +
                        "developerPayload=" + c.getString(6) + "\n" +
                        "created=" + dateConvert(c.getLong(7)) + "\n");
            }
            c.close();
        } else if (v.getId() == R.id.log_btn_debug) {
            table = "purchase_debug";
            columns = new String[]{
                    "tag",                      // 0
                    "msg",                      // 1
                    "created",                  // 2
            };
            selection = null;
            selectionArgs = null;
            groupBy = null;
            having = null;
            orderBy = "created DESC";
            limit = null;
            c = db.query(table, columns, selection, selectionArgs,
                    groupBy, having, orderBy, limit);
            listAdapter.add("count : " + c.getCount());
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                Calendar limitCal = Calendar.getInstance();
                limitCal.setTimeInMillis(c.getLong(1));
                // Each entry is the tag, the message and the creation time on separate lines,
                // newest first.
                listAdapter.add(c.getString(0) + "\n" + c.getString(1) + "\n" +
                        "created=" + dateConvert(c.getLong(2)) + "\n");
            }
            c.close();
        } else if (v.getId() == R.id.log_btn_cbs) {
            // The answer arrives later through the observer's onBillingSupported, not as a return
            // value.
            mBillingService.checkBillingSupported();
        } else if (v.getId() == R.id.log_btn_rt) {
            // The reply comes later through onRestoreTransactionsResponse.
            mBillingService.restoreTransactions();
        } else if (v.getId() == R.id.log_btn_rp) {
            // Requests a fixed product with payload subs; the reply comes through
            // onRequestPurchaseResponse.
            String productId = "jp.elnedor.batterymix_pro.item1";
            String payload = "subs";
            mBillingService.requestPurchase(productId, payload);
        }
        list.setAdapter(listAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds a single item with id 0, which onOptionsItemSelected treats as delete-all.
        MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE,
                "delete");
        item.setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses the shared connection held by PurchaseDBHelper, as onClick does.
        SQLiteDatabase db = new PurchaseDBHelper(PurchaseLogActivity.this).getWritableDatabase();
        int itemId = item.getItemId();
        switch (itemId) {
            case 0:
                // Empties all three tables, then resets the stored flags to false, false and 0;
                // commit writes them before returning.
                db.delete("purchase_state", "", null);
                db.delete("purchase_log", "", null);
                db.delete("purchase_debug", "", null);
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(PurchaseLogActivity.this)
                        .edit();
                e.putBoolean("purchase_db_initialized", false);
                e.putBoolean("billing_supported", false);
                e.putLong("expire_check_time", 0);
                e.commit();
                ListView list = (ListView) findViewById(R.id.loglist);
                ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
                        PurchaseLogActivity.this,
                        android.R.layout.test_list_item);
                // An empty adapter clears the rows the list was showing.
                list.setAdapter(listAdapter);
                break;
        }
        // Returns true for every item, so the event counts as handled even for ids other than 0.
        return true;
    }

    /**
     * Each callback records a purchase_debug row and shows a short toast naming the callback.
     */
    private class SubscriptionPurchaseObserver extends PurchaseObserver {

        @Override
        public void onBillingSupported(boolean supported) {
            String message = "onBillingSupported()";
            // getClass().getName() here names the inner observer class, so its rows carry that
            // tag.
            PurchaseDBHelper.purchaseDebug(PurchaseLogActivity.this,
                    getClass().getName(), message);
            Toast.makeText(PurchaseLogActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRestoreTransactionsResponse(Consts.ResponseCode response) {
            String message = "onRestoreTransactionsResponse()";
            PurchaseDBHelper.purchaseDebug(PurchaseLogActivity.this,
                    getClass().getName(), message);
            Toast.makeText(PurchaseLogActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPurchaseComplete() {
            String message = "onPurchaseComplete()";
            PurchaseDBHelper.purchaseDebug(PurchaseLogActivity.this,
                    getClass().getName(), message);
            Toast.makeText(PurchaseLogActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestPurchaseResponse(Consts.ResponseCode response) {
            String message = "onRequestPurchaseResponse()";
            PurchaseDBHelper.purchaseDebug(PurchaseLogActivity.this,
                    getClass().getName(), message);
            Toast.makeText(PurchaseLogActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * long を変換して出力
     */
    public static String dateConvert(long date) {
        // Takes Unix seconds: 1,700,000,000 becomes 1,700,000,000,000 ms and is formatted as
        // yyyy/MM/dd HH:mm:ss in the default time zone. Zero or negative input returns an empty
        // string, so unset columns show blank.
        String rtc = "";
        if (date <= 0) {
            rtc = "";
        } else {
            long calcDate = date * 1000;
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            rtc = format.format(new Date(calcDate));
        }
        return rtc;
    }

    /**
     * Date を変換して出力
     */
    public static String dateConvert(Date date) {
        // Has no zero check, unlike the long overload, so a purchaseTime of 0 prints the epoch
        // instant rather than a blank.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(date);
    }
}
