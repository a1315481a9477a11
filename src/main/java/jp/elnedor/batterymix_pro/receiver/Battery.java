/*
 * Tracks the device battery from ACTION_BATTERY_CHANGED broadcasts, keeps the latest reading in
 * public fields, and saves snapshots to the SQLite "battery" table. The constructor restores the
 * newest saved row and rebuilds drain and charge rate history from the last 48 hours of rows.
 * onReceive then normalises each broadcast and feeds every level step into HistoryKeeper. It also
 * writes rows and running totals, refreshes the ongoing notification, widget and bar, and checks
 * up to three level alarms. Rates are whole hundredths of a percent per hour, as made by
 * getStatisticsInt; the remaining-time getters divide the level by them.
 */
package jp.elnedor.batterymix_pro.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedList;

import jp.elnedor.batterymix_pro.BatteryBar;
import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.BatteryMixService;
import jp.elnedor.batterymix_pro.DBHelper;
import jp.elnedor.batterymix_pro.R;
import jp.elnedor.batterymix_pro.view.BiconListView;

/**
 * One instance holds both the last known reading and the state that links consecutive broadcasts.
 * Fields such as lastStatus, lastLevel and calcStartLevel are only meaningful across repeated
 * onReceive calls on the same object.
 */
@SuppressLint("NewApi")
public class Battery extends BroadcastReceiver {

    // 充電結果なし
    public static final int BATTERY_RESULT_USING = 1;
    // 充電結果AC
    public static final int BATTERY_RESULT_AC = 2;
    // 充電結果USB
    public static final int BATTERY_RESULT_USB = 3;
    // 充電結果満充電
    public static final int BATTERY_RESULT_FULL = 4;

    // バッテリー情報
    public int status;
    public int health;
    public int level;
    public int plugged;
    public int voltage;
    public int temperature;
    public String technology;
    /**
     * Timestamp of the reading in whole seconds since the epoch, either from the stored row or
     * from System.currentTimeMillis() / 1000 in onReceive.
     */
    public long created;

    /**
     * False only when the constructor found no stored row and no broadcast has arrived since; most
     * display getters then return placeholder text instead of the zero-valued fields.
     */
    public boolean existBatteryData;

    // 直近のバッテリー情報
    int lastStatus;
    /**
     * -1 is a sentinel meaning no broadcast has been handled yet, so the first broadcast always
     * counts as a status and level change.
     */
    int lastLevel;
    /**
     * Seconds of the last saved snapshot; -1 until the first save, which keeps the totals code
     * from measuring an interval against nothing.
     */
    long lastUpdate;

    // 連続したステータスの最初バッテリー情報
    long sequentialLastUpdate;
    /**
     * Level and time when the current unbroken status began; getBatterySequentialTerm and
     * getBatterySequentialAmount measure from here.
     */
    int sequentialLastLevel;

    // 使用総量
    int totalUseAmount;
    // 使用総時間
    int totalUseTerm;
    // 充電総量
    int totalChargeAmount;
    // 充電総時間
    int totalChargeTerm;
    // 充電総回数
    int totalChargeCount;

    // 履歴管理
    HistoryKeeper hKeeper;

    // 計算開始
    int calcStartLevel;
    /**
     * Start of the current rate segment; -1 means no segment is open and the next suitable
     * broadcast will open one.
     */
    long calcStartDatetime;

    // 充電計算結果
    public int calcUseScore;
    /**
     * Both scores are hundredths of a percent per hour from the 6-hour window; use scores are
     * negative, charge scores positive, and 0 means unknown.
     */
    public int calcChargeScore;

    // 通知アイコン管理
    Notification notification = null;

    /**
     * Loads state synchronously from the database and preferences, so it does disk I/O on the
     * calling thread.
     */
    public Battery(Context context) {
        // 初期化
        DBHelper dbHelper = new DBHelper(context);
        // Newest row only (ordered by created DESC, limit 1); when the table is empty every
        // reading field stays at its Java default.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // バッテリー情報
        Cursor c = db.query("battery", new String[] { "status", "health", "level", "plugged", "voltage", "temperature", "technology", "created" }, "", null, null, null, "created DESC", "1" );
        if(c.getCount() > 0){
            c.moveToFirst();
            this.status = c.getInt(0);
            this.health = c.getInt(1);
            this.level = c.getInt(2);
            this.plugged = c.getInt(3);
            this.voltage = c.getInt(4);
            this.temperature = c.getInt(5);
            this.technology = c.getString(6);
            this.created = c.getLong(7);
            this.existBatteryData = true;
        }else{
            this.existBatteryData = false;
        }
        c.close();

        // 直近のバッテリー情報
        this.lastStatus = -1;
        this.lastLevel = -1;
        this.lastUpdate = -1L;

        // With no stored row these become 0, so sequential durations count from the epoch until
        // the first status change resets them.
        this.sequentialLastUpdate = this.created;
        this.sequentialLastLevel = this.level;

        // 使用総量
        this.totalUseAmount = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_use_amount", 0);
        // 使用総時間
        this.totalUseTerm = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_use_term", 0);
        // 充電総量
        this.totalChargeAmount = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_charge_amount", 0);
        // 充電総時間
        this.totalChargeTerm = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_charge_term", 0);
        // 充電総回数
        this.totalChargeCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("total_charge_count", 0);

        // 履歴管理
        this.hKeeper = new HistoryKeeper();
        // The selection string is built by concatenation, giving a condition "created later than
        // now minus 48 hours"; rows come oldest first so segments are replayed in time order.
        c = db.query("battery", new String[] { "status", "level", "created" }, System.currentTimeMillis() / 1000L - 48 * 60 * 60 + "<created", null, null, null, "created ASC" );
        c.moveToFirst();
        int lastRowStatus = -1;
        int startLevel = -1;
        long startCreated = -1L;
        for(int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            int rowStatus = c.getInt(0);
            int rowLevel = c.getInt(1);
            long rowCreated = c.getLong(2);
            // Mirrors the segmenting rule in onReceive. The first row of a status run only sets
            // lastRowStatus, and the segment start is taken from the second row. For example,
            // CHARGING rows at 50% (t=1000), 50% (t=1300) and 52% (t=1900) add one entry of +2
            // over 600 seconds.
            if (lastRowStatus != rowStatus || rowLevel < 1 || 99 < rowLevel) {
                // ステータスが切り替わった　または　レベルが1～99じゃなければリセット
                startLevel = -1;
                startCreated = -1L;
            } else if (startLevel == -1) {
                startLevel = rowLevel;
                startCreated = rowCreated;
            } else if (rowLevel != startLevel) {
                // 履歴に保存
                int ca = rowLevel - startLevel;
                int ct = (int) (rowCreated - startCreated);
                hKeeper.add(ca, ct);
                startLevel = rowLevel;
                startCreated = rowCreated;
            }
            // Updated for every row, including rows that reset the segment, so a level outside 1
            // to 99 still marks the status as seen.
            lastRowStatus = rowStatus;
        }
        c.close();

        // 計算開始
        this.calcStartLevel = -1;
        this.calcStartDatetime = -1L;

        // 充電計算結果
        this.calcUseScore = hKeeper.getUseScore();
        this.calcChargeScore = hKeeper.getChargeScore();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast is ignored entirely unless both arguments are present.
        if (context == null) return;
        if (intent == null) return;

        String action = intent.getAction();
        if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
            // 更新
            this.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            this.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            this.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            this.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            this.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            this.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            this.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            // The broadcast carries no time of its own, so the reading is stamped with the receive
            // time in seconds.
            this.created = System.currentTimeMillis() / 1000L;
            this.existBatteryData = true;

            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int icon_small = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

            // レベル算出
            if(scale != 100){
                this.level = this.level * 100 / scale;
            }
            if(this.level < 0){
                this.level = 0;
            }else if(this.level > 100) {
                this.level = 100;
            }
            // A FULL status at 98% or 99% is shown as 100%, which also lets the charging-to-full
            // alarm below fire at 100.
            if(this.status == BatteryManager.BATTERY_STATUS_FULL){
                if(this.level >= 98){
                    this.level = 100;
                }
            }
            String statusString = Battery.getStatusString(this.status);
            String healthString = Battery.getHealthString(this.health);
            String pluggedString = Battery.getPluggedString(this.plugged);

            DBHelper.log(context, this.getClass().getName(), "onReceive("+statusString+","+this.level+","+(this.temperature/10.0)+","+this.plugged+")");

            // ログ
            Log.v("status", statusString);
            Log.v("health", healthString);
            Log.v("present", String.valueOf(present));
            Log.v("level", String.valueOf(this.level));
            Log.v("scale", String.valueOf(scale));
            Log.v("icon_small", String.valueOf(icon_small));
            Log.v("plugged", pluggedString);
            Log.v("voltage", String.valueOf(this.voltage));
            Log.v("temperature", String.valueOf(this.temperature));
            Log.v("technology", this.technology);


            // 履歴管理
            if(this.lastStatus != this.status || this.level < 1 || 99 < this.level){
                // ステータスが切り替わったか　または　レベルが1～99じゃなければリセット
                this.calcStartLevel = -1;
                this.calcStartDatetime = -1L;
            }else if(this.calcStartLevel == -1){
                this.calcStartLevel = this.level;
                this.calcStartDatetime = this.created;
            }else if(this.level != this.calcStartLevel){
                // 履歴に保存
                int ca = this.level - this.calcStartLevel;
                int ct = (int)(this.created - this.calcStartDatetime);
                hKeeper.add(ca, ct);
                // 統計データ
                ContentValues values = new ContentValues();
                values.put("score", getStatisticsInt(ca, ct));
                values.put("created", this.created);
                new DBHelper(context).getWritableDatabase().insert("statistics_data", "", values);

                // 充電計算更新
                if(ca < 0){
                    this.calcUseScore = hKeeper.getUseScore();
                }else if(ca > 0){
                    this.calcChargeScore = hKeeper.getChargeScore();
                }

                // The end of this step becomes the start of the next, so consecutive steps never
                // overlap in time.
                this.calcStartLevel = this.level;
                this.calcStartDatetime = this.created;
            }

            // 変化があったら・・・
            if(this.lastStatus != this.status) {
                this.sequentialLastUpdate = this.created;
                this.sequentialLastLevel = this.level;
            }
            // A snapshot is written on any status or level change, or at least every 1200 seconds
            // (20 minutes) while both stay the same. The first broadcast after construction always
            // qualifies because lastStatus is -1.
            if(this.lastStatus != this.status || this.lastLevel != this.level || this.created - this.lastUpdate > 1200){
                // バッテリー情報をDBに保存
                this.saveBatteryData(context);

                // 充電総回数
                if(this.lastStatus != BatteryManager.BATTERY_STATUS_CHARGING && this.status == BatteryManager.BATTERY_STATUS_CHARGING){
                    // 充電回数カウント
                    if(this.lastLevel < 100){
                        this.totalChargeCount += 1;
                        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        ed.putInt("total_charge_count", this.totalChargeCount);
                        ed.commit();
                    }
                }

                // 充電統計
                if(this.lastUpdate > 0L){
                    // 前回の更新と今回の更新の差分
                    int ca = this.level - this.lastLevel;
                    int ct = (int)(this.created - lastUpdate);

                    // The use amount accumulates negative points, for example 80% to 77% over 900
                    // seconds adds -3 and 900. Intervals with no level change add their time by
                    // the previous status: nothing when FULL, charge time when CHARGING, and use
                    // time otherwise.
                    if(ca < 0){
                        // 使用量取得
                        this.totalUseAmount += ca;
                        this.totalUseTerm += ct;
                    }else if(ca > 0){
                        // 充電量取得
                        this.totalChargeAmount += ca;
                        this.totalChargeTerm += ct;
                    }else{
                        // 休止量取得
                        if(this.lastStatus == BatteryManager.BATTERY_STATUS_FULL){
                            // 満充電中は加算しない
                        }else if(this.lastStatus == BatteryManager.BATTERY_STATUS_CHARGING){
                            this.totalChargeTerm += ct;
                        }else{
                            this.totalUseTerm += ct;
                        }
                    }
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    ed.putInt("total_use_amount", this.totalUseAmount);
                    ed.putInt("total_use_term", this.totalUseTerm);
                    ed.putInt("total_charge_amount", this.totalChargeAmount);
                    ed.putInt("total_charge_term", this.totalChargeTerm);
                    ed.commit();
                }

                // Set only when a snapshot is saved, so the 1200-second test measures from the
                // last write, not the last broadcast.
                this.lastUpdate = this.created;
            }

            // ステータスとレベルに変化があったら・・・
            if(this.lastStatus != this.status || this.lastLevel != this.level){
                // 通知
                if(BatteryMixService.battery == null) {
                    BatteryMixService.battery = new Battery(context);
                }
                BatteryMixService.battery.notification(context);

                // ウィジェット更新
                BatteryMix.updateWidget(context);

                // 細バーリを更新
                BatteryBar.updateBatteryBar(context);
            }

            // アラーム
            if((this.lastLevel != this.level && this.lastLevel >= 0) ||
                    (this.level == 100 && this.lastStatus == BatteryManager.BATTERY_STATUS_CHARGING && this.status == BatteryManager.BATTERY_STATUS_FULL)){
                // Three fixed alarm slots read from preferences stored as strings; parseInt throws
                // NumberFormatException if a stored value is not numeric.
                for(int i = 1; i <= 3; i++){
                    if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerm"+i+"_enable", false)){
                        int eStatus = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm"+i+"_status", "-1"));
                        int eLevel = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm"+i+"_level", "-1"));
                        boolean isUsing = false;
                        // Slot status 1 matches any non-charging, non-full state, 2 matches
                        // CHARGING and 3 matches FULL; -1 (unset) matches nothing.
                        if(eStatus == 1 && this.isUsing()) isUsing = true;
                        boolean isCharging = false;
                        if(eStatus == 2 && this.isCharging()) isCharging = true;
                        boolean isFull = false;
                        if(eStatus == 3 && this.isFull()) isFull = true;

                        // The level must match exactly, so a jump over the configured level does
                        // not fire.
                        if(eLevel == this.level && ( isUsing || isCharging || isFull)){
                            alermNotification(context, i, this.status, this.level);
                        }
                    }
                }
            }

            // Updated last, so every comparison above sees the previous broadcast's values.
            this.lastStatus = this.status;
            this.lastLevel = this.level;
        }
    }

    /**
     * The caller supplies amountSum, which should be the sum of his. With more than five entries
     * one minimum and one maximum are dropped. For example, {1,2,3,4,5,10} with sum 25 gives
     * (25-1-10)/4 = 3 using integer division. An empty collection gives 0.
     */
    public static int getAverage(Collection<Integer> his, int amountSum){
        int ave;
        if(his.size() == 0){
            // 履歴なし
            ave = 0;
        }else if(his.size() > 5){
            // 履歴6件以上の場合は最大、最少を除いたレベル
            int minValue = Integer.MAX_VALUE;
            int maxValue = Integer.MIN_VALUE;
            for (int i : his) {
                if(i < minValue){
                    minValue = i;
                }
                if(maxValue < i){
                    maxValue = i;
                }
            }
            ave = (amountSum - minValue - maxValue) / (his.size() - 2);
        }else{
            ave = amountSum / his.size();
        }
        return ave;
    }

    /**
     * Joins values with ", " and returns an empty string for an empty collection.
     */
    public static String getCollectionList(Collection<Integer> his){
        String s = "";
        for (int i : his) {
            if(s.length() > 0) s += ", ";
            s += i;
        }
        return s;
    }

    /**
     * Recording defaults to on when the preference has never been set.
     */
    void saveBatteryData(Context context) {
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recording_battery", true)){
            // 履歴保存
            DBHelper dbHelper = new DBHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", this.status);
            values.put("health", this.health);
            values.put("level", this.level);
            values.put("plugged", this.plugged);
            values.put("voltage", this.voltage);
            values.put("temperature", this.temperature);
            values.put("technology", this.technology);
            values.put("created", this.created);
            db.insert("battery", "", values);
        }
    }

    /**
     * Shows the ongoing icon unless the user turned the status_icon preference off; it defaults to
     * on.
     */
    public void notification(Context context) {
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("status_icon", true)){
            setNotification(context);
        }
    }

    @SuppressLint("NewApi")
    public void setNotification(Context context) {
        // The notification is posted when the build is not pro, when billing cannot be checked, or
        // when the purchase is recorded.
        if(!BatteryMix.isPro(context) || !BatteryMix.isBillingChackable(context) || BatteryMix.isPurchase_v3(context)) {

            // In this mode nothing is posted until the monitor check reports completion.
            if (BatteryMix.isRM(context)) {
                if (!BatteryMix.isResearchMonitorCompleted(context)) return;
                BatteryMix.startResearchMonitor(context);
            }

            // 通知領域にアイコンを表示
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // 通知タップ後の処理
            Intent intent = new Intent(context, BatteryMix.class);
            // Opens the main activity with request code 0 and no flags.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // 通知(バッテリー)
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setColor(Color.argb(1, 150, 150, 150));
            // The small icon id is derived from the current level, so the icon itself shows the
            // percentage.
            notificationBuilder.setSmallIcon(this.getBatteryIcon(context));
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setContentTitle(context.getString(R.string.app_name));
            notificationBuilder.setContentText(this.getBatteryLevel() + " : " + this.getBatteryResult(context) + " [ " + this.getBatteryTemperature(context) + " ]");
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            // Ongoing and not auto-cancel, so it stays until cancelNotification removes it.
            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);
            this.notification = notificationBuilder.build();
            // The app_name resource id doubles as the notification id; cancelNotification cancels
            // the same id.
            notificationManager.notify(R.string.app_name, this.notification);
        }
    }

    /**
     * Cancels only when this instance holds the notification it built, so calling it on another
     * instance does nothing.
     */
    public void cancelNotification(Context context) {
        if(this.notification != null){
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.string.app_name);
            this.notification = null;
        }
    }

    /**
     * Slot numbers 1 to 3 are used directly as notification ids, and clearing all three first
     * means only one alarm is ever shown.
     */
    public static void alermNotification(Context context, int id, int status, int level){
        // アラームの通知をとりあえずクリア
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for(int i = 1; i <= 3; i++){
            notificationManager.cancel(i);
        }
        String titleText = context.getString(R.string.alarm_name) + " "+id;
        String contentText = level + "% : ";
        if(status == BatteryManager.BATTERY_STATUS_CHARGING){
            contentText += context.getString(R.string.battery_result_string_charging);
        }else if(status == BatteryManager.BATTERY_STATUS_FULL){
            contentText += context.getString(R.string.battery_result_string_full);
        }else{
            contentText += context.getString(R.string.battery_result_string_using);
        }
        String tickerText = titleText + " > " + contentText;
        int sound = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm"+id+"_sound", "0"));
        int vibration = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm"+id+"_vibration", "0"));
        int lights = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("alerm"+id+"_lights", "0"));

        // 通知タップ後の処理
        Intent intent = new Intent(context, BatteryMix.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // 通知領域にアイコンを表示
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setColor(Color.argb(1, 150, 150, 150));
        builder.setSmallIcon(R.drawable.alerm);
        builder.setTicker(tickerText);
        builder.setContentTitle(titleText);
        builder.setContentText(contentText);
        builder.setContentIntent(contentIntent);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        int notificationDefaults = 0;
        // 通知音
        if(sound > 0){
            notificationDefaults |= Notification.DEFAULT_SOUND;
        }
        // 振動
        if(vibration == 1){
            notificationDefaults |= Notification.DEFAULT_VIBRATE;
        }else if(vibration == 2){
            long[] vPattern = {0, 500, 200, 500};
            builder.setVibrate(vPattern);
        }else if(vibration == 3){
            long[] vPattern = {0, 300, 300, 300, 300, 300};
            builder.setVibrate(vPattern);
        }
        // ランプ
        if(lights > 0){
            builder.setLights(0xFF00FF00, 300, 1000);
            notificationDefaults |= Notification.DEFAULT_LIGHTS;
        }
        // Defaults are applied only when at least one flag was set, so an all-off alarm stays
        // silent.
        if(notificationDefaults > 0){
            builder.setDefaults(notificationDefaults);
        }
        Notification notification = builder.build();
        notificationManager.notify(id, notification);
    }

    public boolean isExistBatteryData(){
        return this.existBatteryData;
    }

    /**
     * Offsets the chosen design's base resource id by the level, 0 to 100, or by 101 when there is
     * no data.
     */
    public int getBatteryIcon(Context context){
        return this.existBatteryData ? (BiconListView.getIconDesign(context) + this.level) : (BiconListView.getIconDesign(context) + 101);
    }

    // 充電結果
    public int getResult() {
        // Returns USING when there is no data, instead of deriving a result from zero-valued
        // fields.
        return this.existBatteryData ? getResultInt(this.status, this.plugged) : BATTERY_RESULT_USING;
    }

    public String getBatteryResult(Context context) {
        return this.existBatteryData ? getResultString(context, getResultInt(this.status, this.plugged)) : "No Data";
    }

    /**
     * Unlike the getters, this ignores existBatteryData. Any status other than FULL or CHARGING,
     * such as DISCHARGING or NOT_CHARGING, counts as using.
     */
    public boolean isUsing(){
        return getResultInt(this.status, this.plugged) == BATTERY_RESULT_USING;
    }

    public boolean isCharging(){
        return this.status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public boolean isFull(){
        return this.status == BatteryManager.BATTERY_STATUS_FULL;
    }

    // レベル
    public String getBatteryLevel() {
        return this.existBatteryData ? (this.level + "%") : "??%";
    }

    // ヘルス
    public String getBatteryHealth() {
        return this.existBatteryData ? getHealthString(this.health) : "No Data";
    }

    // 電圧
    public String getBatteryVoltage() {
        return this.existBatteryData ? getVoltageString(this.voltage) : "??V";
    }

    // 温度
    public String getBatteryTemperature(Context context) {
        return this.existBatteryData ? getTemperatureString(context, this.temperature) : getNoTemperatureString(context);
    }

    // 温度
    public String getBatteryTwolineTemperature(Context context) {
        return this.existBatteryData ? getTemperatureTwolineString(context, this.temperature) : getNoTemperatureString(context);
    }

    // 種類
    public String getBatteryTechnology() {
        return this.existBatteryData ? this.technology : "No Data";
    }

    // 日付
    public String getBatteryDate(Context context) {
        return this.existBatteryData ? BatteryMix.convertMediumDate(context, this.created) : "No Data";
    }

    // 使用スコア
    public String getBatteryUseScore() {
        return getCalcString(this.calcUseScore);
    }

    // 充電スコア
    public String getBatteryChargeScore() {
        return getCalcString(this.calcChargeScore);
    }

    // 使用残り時間
    public String getBatteryUseRemaining(Context context) {
        // The use score is negative, so it is negated into a positive drain rate. For example,
        // -500 gives 5.0 percent per hour, and at 50% that is 50 / 5 × 60 = 600 minutes. A score
        // of 0 yields the "??" placeholder instead of dividing by zero.
        String returnText;
        if(this.calcUseScore != 0){
            double score = -this.calcUseScore / 100.0;
            int remain_m = (int)((this.level / score) * 60);
            returnText = BatteryMix.minuteConvert(context, remain_m);
        }else{
            returnText = "??" + context.getString(R.string.minute);
        }
        return returnText;
    }

    // 充電残り時間
    public String getBatteryChargeRemaining(Context context) {
        // For example, a charge score of 2000 is 20 percent per hour, and at 60% that gives (100 -
        // 60) / 20 × 60 = 120 minutes to full.
        String returnText;
        if(this.calcChargeScore != 0){
            double score = this.calcChargeScore / 100.0;
            int remain_m = (int)(((100 - this.level) / score) * 60);
            returnText = BatteryMix.minuteConvert(context, remain_m);
        }else{
            returnText = "??" + context.getString(R.string.minute);
        }
        return returnText;
    }

    // 連続ステータス
    public String getBatterySequentialTerm(Context context) {
        String returnText;
        if(this.existBatteryData){
            // The cast applies to the whole seconds difference, which is then divided by 60,
            // truncating to whole minutes since the status last changed.
            int remain_m = (int)(System.currentTimeMillis() / 1000L - this.sequentialLastUpdate) / 60;
            returnText = BatteryMix.minuteConvert(context, remain_m);
        }else{
            returnText = "??" + context.getString(R.string.minute);
        }
        return returnText;
    }

    // 連続ステータス
    public String getBatterySequentialAmount(Context context) {
        String returnText;
        if(this.existBatteryData){
            // Points gained (positive) or lost (negative) since the current status began, for
            // example 45 now after starting at 60 gives "-15 P".
            int ca = this.level - this.sequentialLastLevel;
            returnText = ca + " P";
        }else{
            returnText = "?? P";
        }
        return returnText;
    }

    // 充電ステータスを文字列に変換
    public static String getStatusString(int status) {
        String returnString;
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                returnString = "CHARGING";
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                returnString = "DISCHARGING";
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                returnString = "FULL";
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                returnString = "NOT CHARGING";
                break;

            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                returnString = "UNKNOWN";
                break;

            default:
                returnString = "";
        }
        return returnString;
    }

    // 健康状態を文字列に変換
    public static String getHealthString(int health) {
        String returnString;
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                returnString = "DEAD";
                break;

            case BatteryManager.BATTERY_HEALTH_GOOD:
                returnString = "GOOD";
                break;

            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                returnString = "OVERHEAT";
                break;

            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                returnString = "OVER VOLTAGE";
                break;

            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                returnString = "UNKNOWN";
                break;

            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                returnString = "UNSPECIFIED FAILURE";
                break;

            default:
                returnString = "";
        }
        return returnString;
    }

    // プラグを文字列に変換
    public static String getPluggedString(int plugged) {
        String returnString;
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                returnString = "AC";
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                returnString = "USB";
                break;

            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                returnString = "qi";
                break;

            default:
                returnString = "";
        }
        return returnString;
    }

    // 充電状態算出
    public static int getResultInt(int status, int plugged) {
        int returnInt;
        if (status == BatteryManager.BATTERY_STATUS_FULL) {
            // 満充電
            returnInt = Battery.BATTERY_RESULT_FULL;
        } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            // 充電中
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_USB:
                    // USB
                    returnInt = Battery.BATTERY_RESULT_USB;
                    break;

                default:
                    // AC
                    returnInt = Battery.BATTERY_RESULT_AC;
            }
        } else {
            // 使用中
            returnInt = Battery.BATTERY_RESULT_USING;
        }
        return returnInt;
    }

    /**
     * Narrows the long time to int and applies the same formula.
     */
    public static int getStatisticsInt(int capacity, long time) {
        return getStatisticsInt(capacity, (int)time);
    }

    /**
     * Returns a rate in hundredths of a percent per hour, truncated toward zero. For example, 3
     * points over 900 seconds is 0.25 hours, so 12 percent per hour becomes 1200. A zero capacity
     * or time gives 0, which callers treat as unknown.
     */
    public static int getStatisticsInt(int capacity, int time) {
        if(capacity == 0 || time == 0){
            return 0;
        }else {
            double hour = time / (3600.0);
            double t = capacity / hour;
            return (int) (t * 100);
        }
    }

    /**
     * Divides by 100 and shows one decimal, for example 1234 becomes "+12.3" and -400 becomes
     * "-4.0"; 0 becomes the "??" placeholder, and the plus sign is added by hand since the format
     * shows only minus.
     */
    public static String getCalcString(int value){
        String ret;
        if(value == 0){
            ret = "?? В ЧАС";
        }else if(value > 0){
            ret = "+"+new DecimalFormat("###0.0").format(value / 100.0) + " В ЧАС";
        }else{
            ret = new DecimalFormat("###0.0").format(value / 100.0) + " В ЧАС";
        }
        return ret;
    }

    /**
     * Returns the summary of all six history windows with their scores and entry counts.
     */
    public String getCalcLog(){
        return this.hKeeper.getLog();
    }

    // バッテリー充電結果（ステータスを文字列に変換）
    public static String getResultString(int result) {
        String returnString;
        switch (result) {
            case BATTERY_RESULT_USING:
                returnString = "USING";
                break;
            case BATTERY_RESULT_AC:
                returnString = "CHARGING(AC)";
                break;

            case BATTERY_RESULT_USB:
                returnString = "CHARGING(USB)";
                break;

            case BATTERY_RESULT_FULL:
                returnString = "FULL";
                break;

            default:
                returnString = "";
        }
        return returnString;
    }

    // バッテリー充電結果
    public static String getResultString(Context context, int result) {
        String returnString;
        switch (result) {
            case Battery.BATTERY_RESULT_AC:
                returnString = context.getString(R.string.battery_result_string_charging_ac);
                break;

            case Battery.BATTERY_RESULT_USB:
                returnString = context.getString(R.string.battery_result_string_charging_usb);
                break;

            case BATTERY_RESULT_FULL:
                returnString = context.getString(R.string.battery_result_string_full);
                break;

            case BATTERY_RESULT_USING:
                returnString = context.getString(R.string.battery_result_string_using);
                break;

            default:
                returnString = "";
        }
        return returnString;
    }

    // 電圧（ステータスを文字列に変換）
    public static String getVoltageString(int voltage) {
        // Voltage arrives in millivolts, so for example 3850 becomes "3.85V".
        return new DecimalFormat("#0.00").format(voltage / 1000.0) + "V";
    }

    public static String getVoltageNoUnitString(int voltage) {
        return new DecimalFormat("#0.00").format(voltage / 1000.0);
    }

    /**
     * Any stored value other than "f", including the default "c", means Celsius.
     */
    public static boolean isCelsius(Context context){
        String unitMode = PreferenceManager.getDefaultSharedPreferences(context).getString("temperature", "c");
        return !unitMode.equals("f");
    }

    /**
     * The input is in tenths of a degree Celsius. For example, 315 gives 31 in Celsius or 31.5 × 9
     * / 5 + 32 = 88.7, truncated to 88, in Fahrenheit.
     */
    public static int getTemperatureInteger(Context context, int temperature) {
        if(isCelsius(context)){
            // Celsius
            return (int)(temperature / 10.0);
        }else{
            // Fahrenheit
            return (int)((temperature / 10.0) * 9 / 5 + 32);
        }
    }

    // 温度（ステータスを文字列に変換）
    public static String getTemperatureString(Context context, int temperature) {
        if(isCelsius(context)){
            // Celsius
            return new DecimalFormat("##0.0").format(temperature / 10.0) + "℃";
        }else{
            // Fahrenheit
            return new DecimalFormat("##0.0").format((temperature / 10.0) * 9 / 5 + 32) + "℉";
        }
    }

    // 温度（ステータスを文字列に変換）
    public static String getTemperatureRoughString(Context context, int temperature) {
        // Unlike its siblings, this takes whole degrees Celsius and converts with integer
        // arithmetic. For example, 31 gives 31 × 9 = 279, / 5 = 55, + 32 = 87, shown as 87℉.
        if(isCelsius(context)){
            // Celsius
            return temperature + "℃";
        }else{
            // Fahrenheit
            return new DecimalFormat("##0").format(temperature * 9 / 5 + 32) + "℉";
        }
    }

    // 温度２行（ステータスを文字列に変換）
    public static String getTemperatureTwolineString(Context context, int temperature) {
        if(isCelsius(context)){
            // Celsius
            return new DecimalFormat("##0.0").format(temperature / 10.0) + "\n℃";
        }else{
            // Fahrenheit
            return new DecimalFormat("##0.0").format((temperature / 10.0) * 9 / 5 + 32) + "\n℉";
        }
    }

    // 温度数値（ステータスを文字列に変換）
    public static String getTemperatureNoUnitString(Context context, int temperature) {
        if(isCelsius(context)){
            // Celsius
            return new DecimalFormat("##0.0").format(temperature / 10.0);
        }else{
            // Fahrenheit
            return new DecimalFormat("##0.0").format((temperature / 10.0) * 9 / 5 + 32);
        }
    }

    // 温度単位（ステータスを文字列に変換）
    public static String getTemperatureUnitString(Context context) {
        if(isCelsius(context)){
            // Celsius
            return "℃";
        }else{
            // Fahrenheit
            return "℉";
        }
    }

    // 温度単位（ステータスを文字列に変換）
    public static String getTemperatureUnitRoughString(Context context) {
        if(isCelsius(context)){
            // Celsius
            return "C";
        }else{
            // Fahrenheit
            return "F";
        }
    }

    /**
     * Keeps the unit symbol even when no reading exists.
     */
    public static String getNoTemperatureString(Context context) {
        return "??" + getTemperatureUnitString(context);
    }

    // 履歴
    private class HistoryKeeper {
        HistoryRecord hkUseShort;
        HistoryRecord hkUseMiddle;
        HistoryRecord hkUseLong;
        HistoryRecord hkChargeShort;
        HistoryRecord hkChargeMiddle;
        HistoryRecord hkChargeLong;

        HistoryKeeper(){
            this.hkUseShort = new HistoryRecord(1 * 60 * 60);
            this.hkUseMiddle = new HistoryRecord(6 * 60 * 60);
            this.hkUseLong = new HistoryRecord(24 * 60 * 60);

            this.hkChargeShort = new HistoryRecord(1 * 60 * 60);
            this.hkChargeMiddle = new HistoryRecord(6 * 60 * 60);
            this.hkChargeLong = new HistoryRecord(24 * 60 * 60);
        }

        /**
         * Zero-amount or non-positive-time steps are ignored. The sieve then rejects rates below
         * 20 (0.2 percent per hour) or above 50000 (500 percent per hour). For example, 1 point in
         * 6 hours scores 16 and is dropped, and 1 point in 7 seconds scores about 51428 and is
         * dropped too.
         */
        void add(int amount, int term){
            if(amount != 0 && term > 0){
                // 履歴作成
                History his = new History(amount, term);

                // ふるい
                if(Math.abs(his.score) < 20.0 || 50000.0 < Math.abs(his.score)){
                    return;
                }

                if(amount < 0){
                    this.hkUseShort.add(his);
                    this.hkUseMiddle.add(his);
                    this.hkUseLong.add(his);
                }else if(amount > 0){
                    this.hkChargeShort.add(his);
                    this.hkChargeMiddle.add(his);
                    this.hkChargeLong.add(his);
                }
            }
        }

        /**
         * Scores come from the middle window only, here and in getChargeScore below.
         */
        public int getUseScore(){
            return this.hkUseMiddle.getScore();
        }

        public int getChargeScore(){
            return this.hkChargeMiddle.getScore();
        }

        /**
         * Each window appears as its formatted score and, in parentheses, its entry count.
         */
        public String getLog(){
            String ret = "";
            ret += "UseShort:"+getCalcString(this.hkUseShort.getScore())+"("+this.hkUseShort.size()+"),";
            ret += "UseMiddle:"+getCalcString(this.hkUseMiddle.getScore())+"("+this.hkUseMiddle.size()+"),";
            ret += "UseLong:"+getCalcString(this.hkUseLong.getScore())+"("+this.hkUseLong.size()+"),";
            ret += "ChargeShort:"+getCalcString(this.hkChargeShort.getScore())+"("+this.hkChargeShort.size()+"),";
            ret += "ChargeMiddle:"+getCalcString(this.hkChargeMiddle.getScore())+"("+this.hkChargeMiddle.size()+"),";
            ret += "ChargeLong:"+getCalcString(this.hkChargeLong.getScore())+"("+this.hkChargeLong.size()+"),";
            return ret;
        }

        /**
         * The score is computed once at creation and used only by the sieve in add; window scores
         * are recomputed from the sums.
         */
        private class History {
            int amount;
            int term;
            int score;

            History(int amount, int term){
                this.amount = amount;
                this.term = term;
                this.score = getStatisticsInt(amount, term);
            }
        }

        // 履歴管理
        private class HistoryRecord {
            int maxTerm;
            LinkedList<History> his;
            int amountSum;
            int termSum;

            HistoryRecord(int maxTerm){
                this.maxTerm = maxTerm;
                this.his = new LinkedList<History>();
                this.amountSum = 0;
                this.termSum = 0;
            }

            void add(History h){
                this.his.add(h);
                this.amountSum += h.amount;
                this.termSum += h.term;
                // Oldest entries are dropped while the summed time exceeds maxTerm, but never
                // below two entries. Two long segments can therefore stay even when together they
                // exceed the window.
                while (his.size() >= 3 && termSum > maxTerm){
                    History out = his.remove();
                    amountSum -= out.amount;
                    termSum -= out.term;
                }
            }

            /**
             * A pooled rate of total amount over total time, not an average of entry scores. For
             * example, -2 over 1800 seconds plus -1 over 1800 seconds gives -3 points per hour,
             * which is -300.
             */
            int getScore(){
                return getStatisticsInt(this.amountSum, this.termSum);
            }

            int size(){
                return his.size();
            }
        }
    }
}
