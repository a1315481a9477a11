/*
 * Shows recorded battery history as a scrollable time graph. init reads the battery, cpu, display,
 * device and running tables into point lists. drawGraph then maps each point to pixels for the
 * window end - term to end and paints grids, lines, bands and legends. Touch handlers move or
 * resize that window by dragging, pinching or double-tapping, redraw on every step, and keep it
 * between limitEnd and seven days before it. A long press caches the full graph in a bitmap and
 * enters a cursor mode, where drawPointer overlays the nearest battery sample's details on the
 * cache; the inner point classes read the view's shared fields such as temprStart, temprTerm and
 * the margins, and init must run before the surface is created, as must onLongPress before
 * drawPointer.
 */
package jp.elnedor.batterymix_pro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.BatteryMixService;
import jp.elnedor.batterymix_pro.DBHelper;
import jp.elnedor.batterymix_pro.receiver.Battery;
import jp.elnedor.batterymix_pro.receiver.DisplayReceiver;
import jp.elnedor.batterymix_pro.task.DeviceWatchTask;

/**
 * The constructor registers this object as its own surface callback and as both gesture listeners.
 * Surface creation therefore triggers the first draw, and GestureDetector routes long press and
 * double tap back into this class.
 */
public class BatteryGraphView extends SurfaceView implements SurfaceHolder.Callback, Runnable, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
    private GestureDetector gestureDetector;
    SurfaceHolder holder;

    Thread thread;
    Context context;

    /**
     * Colors shared by drawGraph, drawPointer and BatteryPoint.setPaintColor; the AC, USB, FULL
     * and USING colors also color the legend samples along the top edge.
     */
    final public static int COLOR_DATEGRID = Color.rgb(0, 200, 255);
    final public static int COLOR_GRID = Color.rgb(200, 200, 200);
    final public static int COLOR_LIGHTGRID = Color.rgb(70, 70, 70);
    final public static int COLOR_ALERMGRID = Color.rgb(200, 200, 0);

    final public static int COLOR_STRING = Color.rgb(255, 255, 255);
    final public static int COLOR_FULL = Color.rgb(0, 255, 0);
    final public static int COLOR_AC = Color.rgb(255, 0, 0);
    final public static int COLOR_USB = Color.rgb(255, 100, 0);
    final public static int COLOR_CHARGE = Color.rgb(255, 50, 0);
    final public static int COLOR_USING = Color.rgb(80, 150, 255);
    final public static int COLOR_DEVICE = Color.rgb(60, 160, 60);
    /**
     * COLOR_OFF is the only translucent color here (alpha 160), so shading intervals where the app
     * was not running darkens the lines already drawn underneath instead of hiding them.
     */
    final public static int COLOR_OFF = Color.argb(160, 60, 60, 60);
    /**
     * Four grades each for the CPU bars and the temperature line; the graph_view_cpu and
     * graph_view_temperature preferences pick one with 1 to 3, and any other number takes the
     * brightest.
     */
    final public static int COLOR_CPU_S = Color.rgb(30, 30, 30);
    final public static int COLOR_CPU_M = Color.rgb(60, 60, 60);
    final public static int COLOR_CPU_L = Color.rgb(90, 90, 90);
    final public static int COLOR_CPU_LL = Color.rgb(128, 128, 128);
    final public static int COLOR_TEMPR_S = Color.rgb(50, 50, 20);
    final public static int COLOR_TEMPR_M = Color.rgb(80, 80, 40);
    final public static int COLOR_TEMPR_L = Color.rgb(120, 120, 60);
    final public static int COLOR_TEMPR_LL = Color.rgb(200, 200, 100);
    final public static int COLOR_TEMPRSTR = Color.rgb(150, 150, 90);

    /**
     * Text size in pixels; updateFontSize overwrites it at the start of every draw, so this
     * initial 16 is never used for painting.
     */
    int fSize = 16;
    /**
     * fW is the width of a "0" and fH the font ascent, both measured by updateMargin; the four
     * margins derived from them frame the plot area of gW by gH in which every point's x and y are
     * measured.
     */
    int fW;
    int fH;
    int mLeft;
    int mRight;
    int mTop;
    int mBottom;
    /**
     * Width of the visible window in seconds, the window running from end - term to end. Pinch
     * zoom clamps it to 6 hours through 7 days, and both zoom paths store it as
     * graph_saveterm_battery.
     */
    long term;
    long moveInterval = 50;            // 線描画のWaitタイム（ミリ秒）
    long end;                        // 表示範囲の終端（UTC）
    long now;                        // 現在（UTC）
    /**
     * All three are epoch seconds. limitEnd is set once by init and bounds scrolling on both
     * sides: end may not pass it, and end - term may not go below limitEnd minus 7 days.
     */
    long limitEnd;                    // スクロール可能範囲の終端（UTC）

    /**
     * Layer switches read from preferences in init; tempr and device also widen the right and
     * bottom margins in updateMargin.
     */
    boolean cpu = true;
    boolean device = true;
    boolean tempr = true;
    /**
     * Temperature axis: the bottom grid line is temprStart and each of the four 25% steps adds
     * temprTerm. Both are derived from the loaded samples in init and read by
     * TemperaturePoint.makePoint.
     */
    int temprStart = 0;
    int temprTerm = 10;
    boolean celsius = true;

    /**
     * pointerX is the cursor x in view pixels while isPointerMode is on. isTouch marks a drag,
     * pinch or zoom animation in progress; while it is set and realtimeDrawing is off, drawGraph
     * skips every point layer and paints only grids and legends.
     */
    int pointerX;
    boolean isPointerMode;
    boolean isTouch;
    /**
     * Drag anchor: the finger x and the window end when the drag began, so each move computes end
     * from the total offset rather than by adding up small deltas.
     */
    int touchStartX;
    long touchStartEnd;
    /**
     * Finger distance at the previous two-finger event; -1, or the initial 0, means there is no
     * earlier sample, so the next pinch event only records a distance.
     */
    int doubletouchLastDistance;
    boolean realtimeDrawing = false;

    /**
     * Each list is filled in ascending created order by init; the drawing loops rely on that order
     * to find the last sample before the window and to stop after the first one past it.
     */
    ArrayList<BatteryPoint> bPoints;
    ArrayList<TemperaturePoint> tPoints;
    ArrayList<CpuPoint> cPoints;
    ArrayList<ScreenPoint> sPoints;
    ArrayList<LinePoint> dPoints;
    ArrayList<RunningPoint> rPoints;

    /**
     * Full graph rendered by onLongPress; drawPointer paints it as its background, so it has to
     * exist before drawPointer runs.
     */
    Bitmap cacheBitmap = null;

    public BatteryGraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Log.d(getClass().getName(), "BatteryGraphView(" + getWidth() + " x " + getHeight() + ")");

        setFocusable(true);
        requestFocus();

        this.context = context;

        gestureDetector = new GestureDetector(this);
        gestureDetector.setOnDoubleTapListener(this);

        // The callback makes surfaceCreated draw the graph, which iterates the point lists, so
        // init has to be called before the surface appears.
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Rebuilds all view state from preferences and the database: window position and width,
     * enabled layers, drawing mode and the six point lists. The battery, temperature, screen,
     * device and running lists also get a closing sample stamped now when they hold data, so their
     * lines and bands reach the present.
     */
    public void init()
    {
        Log.d(getClass().getName(), "init()");

        // Clears isPointerMode and isTouch, so a repeated init starts again in normal drawing.
        endPointerMode();

        // Pro版で高速設定が有効なら描画間隔を短くする
        boolean pro_highspeed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro_highspeed", true);
        if (BatteryMix.isPro(context) && pro_highspeed)
            moveInterval = 10;
        else
            moveInterval = 50;

        // 表示範囲の終端を3時間区切りに切り上げ
        Calendar calendar = Calendar.getInstance();
        // (24 - hour) % 3 counts the hours to the next multiple of 3, and 0 becomes 3, so end is
        // always later than the current hour. At 14:40 it adds 1 and, with minutes and seconds
        // zeroed, gives 15:00; at 15:10 it adds 3, giving 18:00.
        int addHour = (24 - calendar.get(Calendar.HOUR_OF_DAY)) % 3;
        if (addHour == 0)
            addHour = 3;
        calendar.add(Calendar.HOUR_OF_DAY, addHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // グラフのスケール(表示範囲)を取得
        term = 1 * 24 * 60 * 60;        // 既定は1日
        // With graph_saveterm on, the last zoom width is restored, defaulting to one day when none
        // has been stored.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("graph_saveterm", true))
            term = PreferenceManager.getDefaultSharedPreferences(context).getInt("graph_saveterm_battery", 24 * 60 * 60);

        now = System.currentTimeMillis() / 1000;
        // end and limitEnd start equal, so the first view shows the period ending at that
        // rounded-up hour and scrolling can never move beyond it.
        limitEnd = end = calendar.getTimeInMillis() / 1000;

        cpu = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("monitoring_cpurun", false);
        device = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("monitoring_device", true);
        tempr = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("graph_temperature", true);

        // プロセス監視が有効の場合、リアルタイム描画はしない
        realtimeDrawing = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("realtime_drawing", true);
        // realtimeDrawing decides whether drawGraph repaints the point layers while isTouch is
        // set; with it off, drags and the double-tap animation draw only the grids until the
        // gesture ends.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("monitoring_process", true))
            realtimeDrawing = false;
        // API 21より新しい端末では常にリアルタイム描画
        if (Build.VERSION.SDK_INT > 21)
            realtimeDrawing = true;

        // ポイント登録
        bPoints = new ArrayList<BatteryPoint>();
        tPoints = new ArrayList<TemperaturePoint>();
        cPoints = new ArrayList<CpuPoint>();
        sPoints = new ArrayList<ScreenPoint>();
        dPoints = new ArrayList<LinePoint>();
        rPoints = new ArrayList<RunningPoint>();

        // The same database handle serves each table below, and every query reads its table
        // ordered by created ascending.
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();

        // バッテリーポイント
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;

        celsius = Battery.isCelsius(context);

        Cursor c = db.query("battery", new String[] {
                "status",                // 0
                "plugged",        // 1
                "level",            // 2
                "created",        // 3
                "temperature",    // 4
        }, "", null, null, null, "created ASC");
        c.moveToFirst();
        // Rows are read by position; on an empty result getCount is 0 and the loop body never
        // runs.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);

            BatteryPoint bp = new BatteryPoint(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3));
            bPoints.add(bp);

            int temperature = c.getInt(4);
            if (celsius) {
                // The stored value is divided by 10 and truncated: 315 gives 31 in Celsius, or 315
                // / 10 * 9 / 5 + 32 = 88.7, truncated to 88, when Battery.isCelsius is false.
                temperature = (int)(temperature / 10.0);
            }
            else {
                temperature = (int)((temperature / 10.0 * 9 / 5) + 32.0);
            }
            if (max < temperature)
                max = temperature;
            if (temperature < min)
                min = temperature;
            TemperaturePoint tp = new TemperaturePoint(temperature, c.getLong(3));
            tPoints.add(tp);
        }
        c.close();

        if (min == Integer.MAX_VALUE) {
            min = 0;
            max = min;
        }

        // Rounds min down to a multiple of 10. Java division truncates toward zero, so negative
        // values need the extra -10: min -3 gives 0 and then -10, while min 27 gives 20.
        temprStart = min / 10 * 10;
        if (min < 0)
            temprStart -= 10;

        // Picks the smallest step whose four grid steps cover max - temprStart. With temprStart 20
        // and max 45 the span is 25, so the step is 10 and the axis runs 20 to 60; a span of 50
        // picks 15, giving 20 to 80.
        if (max - temprStart < 40)
            temprTerm = 10;    // 0℃～40℃
        else if (max - temprStart < 60)
            temprTerm = 15;    // 0℃～60℃
        else if (max - temprStart < 80)
            temprTerm = 20;    // 0℃～80℃
        else if (max - temprStart < 120)
            temprTerm = 30;    // 0℃～120℃
        else if (max - temprStart < 160)
            temprTerm = 40;    // 0℃～160℃
        else
            temprTerm = 50;    // 0℃～200℃

        // The newest sample, copied and restamped now, extends the battery and temperature lines
        // flat to the present. This copy has no battery row of its own, which drawPointer allows
        // for by stepping back from the last point.
        if (bPoints.size() > 0 && tPoints.size() > 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recording_battery", true)) {
            BatteryPoint bp = new BatteryPoint(bPoints.get(bPoints.size() - 1));
            bp.created = now;
            bPoints.add(bp);

            TemperaturePoint tp = new TemperaturePoint(tPoints.get(tPoints.size() - 1));
            tp.created = now;
            tPoints.add(tp);
        }

        // CPUポイント
        c = db.query("cpu", new String[]{
                "level",    // 0
                "created",    // 1
        }, "", null, null, null, "created ASC");
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);

            CpuPoint cp = new CpuPoint(c.getInt(0), c.getLong(1));
            cPoints.add(cp);
        }
        c.close();

        // スクリーンポイント
        c = db.query("display", new String[]{
                "screen",    // 0
                "created",    // 1
        }, "", null, null, null, "created ASC");
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);

            ScreenPoint sp = new ScreenPoint(c.getInt(0), c.getLong(1));
            sPoints.add(sp);
        }
        c.close();

        // The screen sample at now takes the current state from the receiver in
        // BatteryMixService.display, creating one when that static field is null.
        if (sPoints.size() > 0 && device) {
            if (BatteryMixService.display == null)
                BatteryMixService.display = new DisplayReceiver(context);
            // 現在の値にあわせてセット
            ScreenPoint sp = new ScreenPoint(BatteryMixService.display.screen, now);
            sPoints.add(sp);
        }

        // デバイスポイント
        c = db.query("device", new String[]{
                "wifi",            // 0
                "bluetooth",    // 1
                "gps",            // 2
                "created",        // 3
        }, "", null, null, null, "created ASC");
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);

            LinePoint lp = new LinePoint(c.getInt(0), c.getInt(1), c.getInt(2), c.getLong(3));
            dPoints.add(lp);
        }
        c.close();

        // Likewise, the device sample at now takes the current wifi, bluetooth and gps values from
        // BatteryMixService.dTask, creating the task when that field is null.
        if (dPoints.size() > 0 && device) {
            if (BatteryMixService.dTask == null)
                BatteryMixService.dTask = new DeviceWatchTask();
            // 現在の値にあわせてセット
            LinePoint lp = new LinePoint(BatteryMixService.dTask.wifi, BatteryMixService.dTask.bluetooth, BatteryMixService.dTask.gps, now);
            dPoints.add(lp);
        }

        // 稼働ポイント
        c = db.query("running", new String[]{
                "status",    // 0
                "created",    // 1
        }, "", null, null, null, "created ASC");
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);

            RunningPoint rp = new RunningPoint(c.getInt(0), c.getLong(1));
            rPoints.add(rp);
        }
        c.close();

        // A status 1 sample at now closes the last stored interval, so a trailing status 0 row is
        // shaded only up to the present.
        if (rPoints.size() > 0) {
            RunningPoint rp = new RunningPoint(1, now);
            rPoints.add(rp);
        }
    }

    // SurfaceViewを初期化イベント
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("surfaceCreated()", getWidth() + " x " + getHeight());
        // Pins the surface buffer to the view's current size; the flags are reset so this first
        // draw paints every layer.
        holder.setFixedSize(getWidth(), getHeight());

        isTouch = false;
        isPointerMode = false;
        drawGraph();
    }

    // SurfaceViewの後始末
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    // ポインター用のカーソルを描写
    void drawPointer()
    {
        // lockCanvas returns null while the surface cannot be drawn on, and then nothing is drawn.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            drawPointer(canvas);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * 引数のCanvasにポインター用のカーソルを書き込む
     *
     * @param canvas
     */
    void drawPointer(Canvas canvas)
    {
        // Repaints the cached graph and then finds the battery sample nearest pointerX. It draws a
        // cursor line, a dot, and a three-line box with that sample's status, level, temperature,
        // voltage and time, read fresh from the battery table.
        Log.d(getClass().getName(), "drawPointer()");

        // 画面の基本サイズそのほか定義！
        Paint p = new Paint();
        p.setAntiAlias(true);

        updateFontSize();
        p.setTextSize(fSize);

        int w = getWidth();
        int h = getHeight();

        updateMargin(p);

        // グラフとして描写可能そうなWidth
        int gW = w - (mLeft + mRight);
        // グラフとして描写可能そうなHeight
        int gH = h - (mTop + mBottom);

        // 最古の表示範囲
        long start = end - term;

        // 壁紙の書き込み
        canvas.drawBitmap(cacheBitmap, 0, 0, p);

        // 境界線の描写
        p.setStrokeWidth(fSize / 4);

        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawLine(mLeft, mTop, mLeft, mTop + gH, p);
        canvas.drawLine(mLeft + gW, mTop, mLeft + gW, mTop + gH, p);

        // At least two points are needed because a hit on the last point is replaced by its
        // predecessor below.
        if (bPoints.size() >= 2) {
            float min = Float.MAX_VALUE;
            BatteryPoint hitPoint = bPoints.get(0);
            // Walks forward while the distance to pointerX does not grow and stops at the first
            // increase, which works because x grows with created. Edge points are measured but
            // skipped, so clamped samples are never picked; if every point is an edge, the first
            // point stays selected. On a tie, the later point wins.
            for (BatteryPoint i : bPoints) {
                float mm = Math.abs(pointerX - (mLeft + i.x));
                if (i.edge == true)
                    continue;
                if (mm <= min) {
                    hitPoint = i;
                    min = mm;
                } else {
                    break;
                }
            }

            // ひとつ前のポイントに
            if (hitPoint == bPoints.get(bPoints.size() - 1))
                hitPoint = bPoints.get(bPoints.size() - 2);

            int status = -1;
            int level = 0;
            int plugged = 0;
            int voltage = 0;
            int temperature = 0;

            SQLiteDatabase db = new DBHelper(context).getWritableDatabase();

            // The row is matched by the point's created value. An empty result leaves status at
            // -1, and the method returns with only the background and borders drawn, showing no
            // cursor.
            Cursor c = db.query("battery", new String[] {
           "status", "health", "level", "plugged", "voltage", "temperature"
            }, "created="+hitPoint.created, null, null, null, "created DESC", "1");
            if (c.getCount() > 0) {
                c.moveToFirst();
                status = c.getInt(0);
                level = c.getInt(2);
                plugged = c.getInt(3);
                voltage = c.getInt(4);
                temperature = c.getInt(5);
            }
            c.close();

            // タップしたところに結果がないとき
            if (status == -1)
                return;

            int result = Battery.getResultInt(status, plugged);

            // 線のポインタ
            p.setStrokeWidth(fSize / 4);
            p.setColor(Color.WHITE);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawLine(mLeft + hitPoint.x, mTop, mLeft + hitPoint.x, mTop + gH, p);
            p.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mLeft + hitPoint.x, mTop + hitPoint.y, fSize / 3 + 1, p);

            String status_txt = Battery.getResultString(context, result);
            String detail_txt = level + "%, " + Battery.getTemperatureString(context, temperature) + ", " +
                    Battery.getVoltageString(voltage);
            String day_txt = BatteryMix.convertShortMediumDate(context, hitPoint.created);

            // テキストを表示する左上の位置
            int sx = 10;
            int sy = mTop + 10;
            // When the cursor is in the left half, the box moves to the right side so it does not
            // cover the point. Its x is measured with the base font, before the text size grows by
            // a factor of 1.2.
            if (mLeft + hitPoint.x < w / 2) {
                sx = w - (int)p.measureText(detail_txt) - fSize * 3;
            }
            p.setTextSize((int)(fSize * 1.2));

            // 黒く抜く
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.FILL);
            // The box height fits three text rows spaced 1.4 fH apart plus one fH of padding; it
            // is filled black and then outlined in white.
            canvas.drawRect(
                    sx,
                    sy,
                    sx + 15 + (int)p.measureText(detail_txt),
                    sy + fH + (int)(fH * 1.4) * 3,
                    p
            );
            p.setColor(Color.WHITE);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(
                    sx,
                    sy,
                    sx + 15 + (int)p.measureText(detail_txt),
                    sy + fH + (int)(fH * 1.4) * 3,
                    p
            );
            p.setStyle(Paint.Style.FILL);

            // 文字を書き込む
            p.setStrokeWidth(fSize / 12);

            // The status row takes the color of the sample's charge state from setPaintColor; the
            // detail and date rows follow in white.
            hitPoint.setPaintColor(p);
            canvas.drawText(status_txt, sx + 6, sy + 10 + fH + (int)(fH * 1.4) * 0, p);
            p.setColor(Color.WHITE);
            canvas.drawText(detail_txt, sx + 6, sy + 10 + fH + (int)(fH * 1.4) * 1, p);
            canvas.drawText(day_txt, sx + 6, sy + 10 + fH + (int)(fH * 1.4) * 2, p);
        }
    }

    public void drawGraph()
    {
        // The drag, pinch and double-tap handlers call this on every step, so each step is a
        // complete repaint of the surface.
        if (holder != null) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                drawGraph(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 引数のCanvasにグラフ全描写
     *
     * @param canvas
     */
    void drawGraph(Canvas canvas)
    {
        // Paints back to front: background, CPU bars, horizontal grid and axis labels, alarm
        // lines, device row frames, time grid, temperature line, battery line, screen and device
        // bands, not-running shading, then legends. Later layers cover earlier ones, so moving a
        // block changes what shows through.
        Log.d(getClass().getName(), "drawGraph()");

        // 画面の基本サイズそのほか定義！
        Paint p = new Paint();
        p.setAntiAlias(true);

        updateFontSize();
        p.setTextSize(fSize);

        int w = getWidth();
        int h = getHeight();

        updateMargin(p);

        // グラフとして描写可能そうなWidth
        int gW = w - (mLeft + mRight);
        // グラフとして描写可能そうなHeight
        int gH = h - (mTop + mBottom);

        // 最古の表示範囲
        long start = end - term;

        // 背景の塗りつぶし
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, w, h, p);

        p.setColor(COLOR_STRING);
        p.setStyle(Paint.Style.STROKE);

        // バッテリーマップ線をちょっと計算
        if (isTouch == false || realtimeDrawing == true) {
            for (BatteryPoint i : bPoints)
                i.makePoint(gW, gH, start, end);
            if (tempr) {
                for (TemperaturePoint i : tPoints)
                    i.makePoint(gW, gH, start, end);
            }
            if (cpu) {
                for (CpuPoint i : cPoints)
                    i.makePoint(gW, gH, start, end);
            }
            if (device) {
                for (ScreenPoint i : sPoints)
                    i.makePoint(gW, start, end);
                for (LinePoint i : dPoints)
                    i.makePoint(gW, start, end);
            }
            for (RunningPoint i : rPoints)
                i.makePoint(gW, start, end);
        }

        // CPUを簡易描写
        if ((isTouch == false || realtimeDrawing == true) && cpu) {
            // 設定を見て色分け
            int view_cpu = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("graph_view_cpu", "1"));
            if (view_cpu == 1) {
                p.setColor(COLOR_CPU_S);
            }
            else if (view_cpu == 2) {
                p.setColor(COLOR_CPU_M);
            }
            else if (view_cpu == 3) {
                p.setColor(COLOR_CPU_L);
            }
            else {
                p.setColor(COLOR_CPU_LL);
            }

            // 縦線で描写
            p.setStrokeWidth(fSize / 3);

            // Each CPU sample inside the window becomes a vertical bar from its level height down
            // to the plot bottom. Samples outside are skipped rather than clamped, so no bars pile
            // up at the borders.
            for (int i = 0; i < cPoints.size(); i++) {
                CpuPoint c = cPoints.get(i);

                if (start <= c.created && c.created <= end) {
                    canvas.drawLine(
                            mLeft + c.x,
                            mTop + c.y,
                            mLeft + c.x,
                            mTop + gH,
                            p);
                }
            }
        }

        // グリッド作成
        p.setColor(COLOR_GRID);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(fSize / 12);
        // Lines every 25% at y = mTop + (100 - level) * gH / 100; with gH 400, level 75 lands 100
        // pixels below mTop.
        for (int levelno = 0; levelno <= 100; levelno += 25)
            canvas.drawLine(mLeft, mTop + (100 - levelno) * gH / 100, w - mRight, mTop + (100 - levelno) * gH / 100, p);
        p.setColor(COLOR_STRING);
        canvas.drawText("(％)", 1, mTop - fH / 2, p);
        // The left labels are indented by zero, one or two digit widths, so 100, the two-digit
        // values and 0 end near the same column.
        canvas.drawText("100", fW * 0 + 1, mTop + 5 + (gH * 0 / 100) + fH / 2, p);
        canvas.drawText("75", fW * 1 + 1, mTop + 5 + gH * 25 / 100, p);
        canvas.drawText("50", fW * 1 + 1, mTop + 5 + gH * 50 / 100, p);
        canvas.drawText("25", fW * 1 + 1, mTop + 5 + gH * 75 / 100, p);
        canvas.drawText("0", fW * 2 + 1, mTop + 5 + (gH * 100 / 100) - fH / 2, p);

        if (tempr) {
            p.setColor(COLOR_TEMPRSTR);
            if (celsius) {
                canvas.drawText("(℃)", mLeft + 1 + gW, mTop - fH / 2, p);
            } else {
                canvas.drawText("(℉)", mLeft + 1 + gW, mTop - fH / 2, p);
            }
            // The right axis reuses the same five grid lines: with temprStart 20 and temprTerm 10,
            // the labels read 60, 50, 40, 30 and 20 from top to bottom.
            canvas.drawText("" + (temprStart + temprTerm * 4), mLeft + 3 + gW, mTop + 5 + (gH * 0 / 100) + fH / 2, p);
            canvas.drawText("" + (temprStart + temprTerm * 3), mLeft + 3 + gW, mTop + 5 + gH * 25 / 100, p);
            canvas.drawText("" + (temprStart + temprTerm * 2), mLeft + 3 + gW, mTop + 5 + gH * 50 / 100, p);
            canvas.drawText("" + (temprStart + temprTerm * 1), mLeft + 3 + gW, mTop + 5 + gH * 75 / 100, p);
            canvas.drawText("" + (temprStart + temprTerm * 0), mLeft + 3 + gW, mTop + 5 + (gH * 100 / 100) - fH / 2, p);
        }

        // アラーム設定されている場合のグリッド作成
        p.setColor(COLOR_ALERMGRID);
        // Up to three alarms; each enabled one whose status and level strings parse to
        // non-negative numbers adds a line at that battery level, while the -1 defaults keep unset
        // alarms from drawing.
        for (int alermNo = 1; alermNo <= 3; alermNo++) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerm" +
                    alermNo + "_enable", false) == true) {
                int status = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(
                        context).getString("alerm" + alermNo + "_status", "-1"));
                int level = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(
                        context).getString("alerm" + alermNo + "_level", "-1"));
                if (status >= 0 && level >= 0)
                    canvas.drawLine(mLeft, mTop + (100 - level) * gH / 100, w - mRight,
                            mTop + (100 - level) * gH / 100, p);
            }
        }

        // ライン作成
        if (device) {
            // Four outlined rows below the plot, each fH / 2 tall and fH apart, hold the display,
            // WIFI, BLUETOOTH and GPS bands from top to bottom. The same y formulas recur in the
            // band, grid, shading and legend code below and have to change together.
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.DKGRAY);
            canvas.drawRect(mLeft, h - fH / 4 - 1 - (fH / 2) - (fH * 3), w - mRight, h - fH / 4 - 1 - (fH * 3), p);
            canvas.drawRect(mLeft, h - fH / 4 - 1 - (fH / 2) - (fH * 2), w - mRight, h - fH / 4 - 1 - (fH * 2), p);
            canvas.drawRect(mLeft, h - fH / 4 - 1 - (fH / 2) - (fH * 1), w - mRight, h - fH / 4 - 1 - (fH * 1), p);
            canvas.drawRect(mLeft, h - fH / 4 - 1 - (fH / 2) - (fH * 0), w - mRight, h - fH / 4 - 1 - (fH * 0), p);
        }

        // タテ線作成
        p.setStyle(Paint.Style.FILL);

        long gridTerm;
        long gridStart = start;
        long gridEnd = end;
        Date startDate = new Date(start * 1000);
        Date endDate = new Date(end * 1000);

        // The grid step grows with the window so the number of vertical lines stays small.
        // gridStart is moved to a step boundary near start and gridEnd down to the last boundary
        // at or before end, in local time as Date reports it.
        if (term <= 18 * 60 * 60) {        // 18時間以下の場合は1時間ごと表示
            gridTerm = 1 * 60 * 60;
            // Hourly: a start of 10:23:15 gains (60 - 23) % 60 = 37 minutes and then loses its 15
            // seconds below, giving 11:00:00.
            gridStart += ((60 - startDate.getMinutes()) % 60) * 60;
            gridEnd -= endDate.getMinutes() * 60;
        } else if (term <= 30 * 60 * 60) {    // 30時間以下の場合は6時間ごと表示
            gridTerm = 6 * 60 * 60;
            // Six-hourly: a start of 10:23 gains (24 - 10) % 6 = 2 hours and loses 23 minutes,
            // giving 12:00. At 12:23 the gain is 0 and the result is 12:00, before start; the x
            // range check in the loop then skips such lines.
            gridStart += ((24 - startDate.getHours()) % 6) * 60 * 60;
            gridStart -= startDate.getMinutes() * 60;
            gridEnd -= (endDate.getHours() % 6) * 60 * 60;
            gridEnd -= endDate.getMinutes() * 60;
        } else if (term <= 72 * 60 * 60) {    // 72時間以下の場合は12時間ごと表示
            gridTerm = 12 * 60 * 60;
            gridStart += ((24 - startDate.getHours()) % 12) * 60 * 60;
            gridStart -= startDate.getMinutes() * 60;
            gridEnd -= (endDate.getHours() % 12) * 60 * 60;
            gridEnd -= endDate.getMinutes() * 60;
        } else {                    // 72時間を超える場合は24時間ごと表示
            gridTerm = 24 * 60 * 60;
            gridStart += ((24 - startDate.getHours()) % 24) * 60 * 60;
            gridStart -= startDate.getMinutes() * 60;
            gridEnd -= (endDate.getHours() % 24) * 60 * 60;
            gridEnd -= endDate.getMinutes() * 60;
        }
        gridStart -= startDate.getSeconds();
        gridEnd -= endDate.getSeconds();

        for (long i = gridStart; i <= gridEnd; i += gridTerm) {
            // Long integer division: x is truncated to a whole pixel before it becomes a float.
            float x = gW * (i - start) / (end - start);

            if (x < 0 || gW < x)
                continue;

            Date date = new Date(i * 1000);
            int dh = date.getHours();
            String timeStr;

            // Midnight lines carry the date in the date color, and other lines the time, drawn
            // brighter at multiples of 6 hours. The line itself reuses the label's color.
            if (dh == 0) {
                timeStr = BatteryMix.getShortDate(context, date);
                p.setColor(COLOR_DATEGRID);
            } else {
                timeStr = BatteryMix.getShortTime(context, date);

                if (dh % 6 == 0)
                    p.setColor(COLOR_GRID);
                else
                    p.setColor(COLOR_LIGHTGRID);
            }

            // 間隔が狭いときは奇数時のラベルを省略
            if ((gW / (term / gridTerm) >= fW * 6) || (dh % 2 != 1)) {
                canvas.drawText(
                        timeStr,
                        (-1 * p.measureText(timeStr) / 2) + mLeft + x,
                        mTop + gH + fH + 3,
                        p
                );
            }

            canvas.drawLine(mLeft + x, mTop, mLeft + x, h - mBottom, p);

            if (device)
                canvas.drawLine(mLeft + x, h - fH / 4 - 1 - (fH / 2) - (fH * 3), mLeft + x, h - fH / 4 - 1, p);
        }

        // 温度を簡易描写
        if ((isTouch == false || realtimeDrawing == true) && tempr) {
            // 設定を見て色分け
            int view_tmp = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("graph_view_temperature", "1"));
            if (view_tmp == 1) {
                p.setStrokeWidth(fSize / 6);
                p.setColor(COLOR_TEMPR_S);
            } else if (view_tmp == 2) {
                p.setStrokeWidth(fSize / 6);
                p.setColor(COLOR_TEMPR_M);
            } else if (view_tmp == 3) {
                p.setStrokeWidth(fSize / 4);
                p.setColor(COLOR_TEMPR_L);
            } else {
                p.setStrokeWidth(fSize / 3);
                p.setColor(COLOR_TEMPR_LL);
            }

            // いまから進もうとするTemperaturePoint
            TemperaturePoint lastPoint = null;
            // 画面外（Edge）を作らないようにするためのポイント処理
            for (int i = 0; i < tPoints.size(); i++) {
                TemperaturePoint cmdPoint = tPoints.get(i);

                // Samples before start only advance lastPoint, so the first segment drawn starts
                // from the newest sample before the window and gets clipped at the left edge. The
                // very first sample always becomes lastPoint, even when it lies inside the window.
                if (cmdPoint.created < start || lastPoint == null) {
                    lastPoint = cmdPoint;
                    continue;
                }

                // The first sample past end is the last one needed: its segment is cut at the
                // right border and the loop ends.
                if (end < cmdPoint.created) {
                    float trueX = gW * (cmdPoint.created - start) / (end - start);
                    if (trueX > lastPoint.x) {
                        // Past the window's end, cmdPoint.x is clamped to gW while trueX is its
                        // true x, so edgeY is the y where the segment crosses the right edge. For
                        // example, lastPoint at (500, 100), true end (700, 300) and gW 600 give
                        // edgeY = 200 * 100 / 200 + 100 = 200.
                        float edgeY = (cmdPoint.y - lastPoint.y) * (cmdPoint.x - lastPoint.x) / (trueX - lastPoint.x) + lastPoint.y;
                        canvas.drawLine(
                                mLeft + lastPoint.x,
                                mTop + lastPoint.y,
                                mLeft + cmdPoint.x,
                                mTop + edgeY,
                                p);
                    }
                    break;
                }

                if (lastPoint.created < start) {
                    float trueX = gW * (lastPoint.created - start) / (end - start);
                    // This guard keeps cmdPoint.x - trueX above zero before dividing. Skipping here
                    // leaves lastPoint unchanged, so the next sample is still measured from the
                    // same off-screen start.
                    if (!(cmdPoint.x > trueX))
                        continue;
                    // Here lastPoint.x is clamped to 0 while trueX is its true negative x, so edgeY
                    // is the y where the segment crosses the left edge. For example, a true start of
                    // (-100, 50) and cmdPoint (100, 150) give edgeY = 100 * 100 / 200 + 50 = 100.
                    float edgeY = (cmdPoint.y - lastPoint.y) * (lastPoint.x - trueX) / (cmdPoint.x - trueX) + lastPoint.y;
                    canvas.drawLine(
                            mLeft + lastPoint.x,
                            mTop + edgeY,
                            mLeft + cmdPoint.x,
                            mTop + cmdPoint.y,
                            p);
                } else {
                    canvas.drawLine(
                            mLeft + lastPoint.x,
                            mTop + lastPoint.y,
                            mLeft + cmdPoint.x,
                            mTop + cmdPoint.y,
                            p);
                }
                lastPoint = cmdPoint;
            }
        }

        // バッテリーマップ線を描写
        if (isTouch == false || realtimeDrawing == true) {
            // いまから進もうとするBatteryPoint
            BatteryPoint lastPoint = null;
            // 画面外（Edge）を作らないようにするためのポイント処理
            p.setStrokeWidth(fSize / 4);
            for (int i = 0; i < bPoints.size(); i++) {
                BatteryPoint cmdPoint = bPoints.get(i);

                if (cmdPoint.created < start || lastPoint == null) {
                    lastPoint = cmdPoint;
                    continue;
                }

                lastPoint.setPaintColor(p);

                // 以降のポイントは画面外のため、これにて処理おわり
                if (end < cmdPoint.created) {
                    float trueX = gW * (cmdPoint.created - start) / (end - start);
                    if (trueX > lastPoint.x) {
                        // This mirrors the temperature clipping: edgeY is the line's height at x =
                        // gW, so the colored line stops at the right border.
                        float edgeY = (cmdPoint.y - lastPoint.y) * (cmdPoint.x - lastPoint.x) / (trueX - lastPoint.x) + lastPoint.y;
                        canvas.drawLine(
                                mLeft + lastPoint.x,
                                mTop + lastPoint.y,
                                mLeft + cmdPoint.x,
                                mTop + edgeY,
                                p);
                    }
                    break;
                }

                // マイナスの点については計算して適切な場所に書き込み
                if (lastPoint.created < start) {
                    float trueX = gW * (lastPoint.created - start) / (end - start);
                    if (!(cmdPoint.x > trueX))
                        continue;
                    // This mirrors the temperature clipping: edgeY is the line's height at x = 0,
                    // interpolated from lastPoint's unclamped x.
                    float edgeY = (cmdPoint.y - lastPoint.y) * (lastPoint.x - trueX) / (cmdPoint.x - trueX) + lastPoint.y;
                    canvas.drawLine(
                            mLeft + lastPoint.x,
                            mTop + edgeY,
                            mLeft + cmdPoint.x,
                            mTop + cmdPoint.y,
                            p);
                } else {
                    canvas.drawLine(
                            mLeft + lastPoint.x,
                            mTop + lastPoint.y,
                            mLeft + cmdPoint.x,
                            mTop + cmdPoint.y,
                            p);
                }
                lastPoint = cmdPoint;
            }
        }

        // スクリーンデータを描写
        if ((isTouch == false || realtimeDrawing == true) && device) {
            p.setColor(BatteryGraphView.COLOR_DEVICE);
            p.setStyle(Paint.Style.FILL);

            ScreenPoint lastSPoint = null;
            // A screen band runs from a sample with screen 1 to the next sample. When both land on
            // the same pixel the rectangle is widened by one, so brief on-periods stay visible.
            // The first sample past end closes the last band at the clamped right edge and stops
            // the loop.
            for (int i = 0; i < sPoints.size(); i++) {
                ScreenPoint scmdPoint = sPoints.get(i);

                if (scmdPoint.created < start || lastSPoint == null) {
                    lastSPoint = scmdPoint;
                    continue;
                }
                if (start <= scmdPoint.created && lastSPoint.created <= end) {
                    if (lastSPoint.screen == 1) {
                        if (lastSPoint.x == scmdPoint.x) {
                            canvas.drawRect(
                                    mLeft + lastSPoint.x,
                                    h - fH / 4 - 1 - (fH / 2) - (fH * 3),
                                    mLeft + scmdPoint.x + 1,
                                    h - fH / 4 - 1 - (fH * 3),
                                    p);
                        } else {
                            canvas.drawRect(
                                    mLeft + lastSPoint.x,
                                    h - fH / 4 - 1 - (fH / 2) - (fH * 3),
                                    mLeft + scmdPoint.x,
                                    h - fH / 4 - 1 - (fH * 3),
                                    p);
                        }
                    }
                    if (end < scmdPoint.created)
                        break;
                    lastSPoint = scmdPoint;
                }
            }

            // デバイスデータを描写
            LinePoint lastDPoint = null;
            // Device bands work the same way for each radio: wifi, bluetooth or gps equal to 1 in
            // the earlier sample fills its own row up to the next sample.
            for (int i = 0; i < dPoints.size(); i++) {
                LinePoint dcmdPoint = dPoints.get(i);

                if (dcmdPoint.created < start || lastDPoint == null) {
                    lastDPoint = dcmdPoint;
                    continue;
                }

                if (start <= dcmdPoint.created && lastDPoint.created <= end) {
                    if (lastDPoint.wifi == 1) {
                        canvas.drawRect(
                                mLeft + lastDPoint.x,
                                h - fH / 4 - 1 - (fH / 2) - (fH * 2),
                                mLeft + dcmdPoint.x,
                                h - fH / 4 - 1 - (fH * 2),
                                p);
                    }

                    if (lastDPoint.bluetooth == 1) {
                        canvas.drawRect(
                                mLeft + lastDPoint.x,
                                h - fH / 4 - 1 - (fH / 2) - (fH * 1),
                                mLeft + dcmdPoint.x,
                                h - fH / 4 - 1 - (fH * 1),
                                p);
                    }

                    if (lastDPoint.gps == 1) {
                        canvas.drawRect(
                                mLeft + lastDPoint.x,
                                h - fH / 4 - 1 - (fH / 2) - (fH * 0),
                                mLeft + dcmdPoint.x,
                                h - fH / 4 - 1 - (fH * 0),
                                p);
                    }

                    if (end < dcmdPoint.created)
                        break;
                    lastDPoint = dcmdPoint;
                }
            }
        }

        // 稼働ポイントデータを描写
        if (isTouch == false || realtimeDrawing == true) {
            // Intervals whose starting sample has status 0 are shaded over both the plot and the
            // device rows; spans under 3 pixels are left unshaded.
            RunningPoint lastRPoint = null;

            p.setColor(COLOR_OFF);
            for (int i = 0; i < rPoints.size(); i++) {
                RunningPoint rcmdPoint = rPoints.get(i);

                if (rcmdPoint.created < start || lastRPoint == null) {
                    lastRPoint = rcmdPoint;
                    continue;
                }

                if (start <= rcmdPoint.created && rcmdPoint.created <= end) {
                    // 停止していた区間を暗くする
                    if (rcmdPoint.x - lastRPoint.x >= 3 && lastRPoint.status == 0) {
                        canvas.drawRect(
                                mLeft + lastRPoint.x,
                                mTop - 1,
                                mLeft + rcmdPoint.x,
                                h - mBottom + 1,
                                p);
                        canvas.drawRect(
                                mLeft + lastRPoint.x,
                                h - fH / 4 - 1 - (fH / 2) - (fH * 3),
                                mLeft + rcmdPoint.x,
                                h - fH / 4 - 1,
                                p);
                    }

                    if (end < rcmdPoint.created)
                        break;

                    lastRPoint = rcmdPoint;
                } else if (rcmdPoint.created > end) {
                    if (rcmdPoint.x - lastRPoint.x >= 3 && lastRPoint.status == 0) {
                        canvas.drawRect(
                                mLeft + lastRPoint.x,
                                mTop - 1,
                                mLeft + gW + 1,
                                h - mBottom + 1,
                                p);
                        canvas.drawRect(
                                mLeft + lastRPoint.x,
                                h - fH / 4 - 1 - (fH / 2) - (fH * 3),
                                mLeft + gW + 1,
                                h - fH / 4 - 1,
                                p);
                    }
                    break;
                }
            }
        }

        // 凡例を書き込む
        p.setStyle(Paint.Style.FILL);

        // The top legend lays out four color samples from left to right, advancing line_x by each
        // label's width, the sample length and one digit width.
        int line_w = (int)(fW * 1.2);
        int line_x = mLeft + 2;

        p.setColor(COLOR_AC);
        p.setStrokeWidth(fSize / 4);
        canvas.drawLine(line_x, fH / 2 + 3, line_x + line_w, fH / 2 + 3, p);
        p.setStrokeWidth(fSize / 12);
        canvas.drawText("AC", line_x + line_w + 2, fH + 2, p);
        line_x += p.measureText("AC") + line_w + fW;

        p.setColor(COLOR_USB);
        p.setStrokeWidth(fSize / 4);
        canvas.drawLine(line_x, fH / 2 + 3, line_x + line_w, fH / 2 + 3, p);
        p.setStrokeWidth(fSize / 12);
        canvas.drawText("USB", line_x + line_w + 2, fH + 2, p);
        line_x += p.measureText("USB") + line_w + fW;

        p.setColor(COLOR_FULL);
        p.setStrokeWidth(fSize / 4);
        canvas.drawLine(line_x, fH / 2 + 3, line_x + line_w, fH / 2 + 3, p);
        p.setStrokeWidth(fSize / 12);
        canvas.drawText("FULL", line_x + line_w + 2, fH + 2, p);
        line_x += p.measureText("FULL") + line_w + fW;

        p.setColor(COLOR_USING);
        p.setStrokeWidth(fSize / 4);
        canvas.drawLine(line_x, fH / 2 + 3, line_x + line_w, fH / 2 + 3, p);
        p.setStrokeWidth(fSize / 12);
        canvas.drawText("IN USE", line_x + line_w + 2, fH + 2, p);

        // 凡例　CPU
        if (cpu) {
            // The CPU tag sits on a black box in the plot's bottom-left corner so it stays
            // readable over the bars.
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(
                    mLeft + 4,
                    mTop + gH - 8 - fH,
                    mLeft + p.measureText("CPU") + 7,
                    mTop + gH - 4,
                    p
            );

            p.setColor(Color.GRAY);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(
                    mLeft + 4,
                    mTop + gH - 7 - fH,
                    mLeft + p.measureText("CPU") + 7,
                    mTop + gH - 4,
                    p
            );
            p.setStyle(Paint.Style.FILL);

            canvas.drawText("CPU", mLeft + 6, mTop + gH - 7, p);
        }

        // 凡例　デバイス
        if (device) {
            // Row labels sit in the left margin on black backing, one per device row, in the same
            // top-to-bottom order as the bands.
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(
                    3,
                    h - 2 - fH - (fH * 3),
                    3 + p.measureText("DISPLAY") + 2,
                    h - 2 - (fH * 3),
                    p
            );
            canvas.drawRect(
                    3,
                    h - 2 - fH - (fH * 2),
                    3 + p.measureText("WIFI") + 2,
                    h - 2 - (fH * 2),
                    p
            );
            canvas.drawRect(
                    3,
                    h - 2 - fH - (fH * 1),
                    3 + p.measureText("BLUETOOTH") + 2,
                    h - 2 - (fH * 1),
                    p
            );
            canvas.drawRect(
                    3,
                    h - 2 - fH - (fH * 0),
                    3 + p.measureText("GPS") + 2,
                    h - 2 - (fH * 0),
                    p
            );

            p.setColor(COLOR_DEVICE);
            p.setStyle(Paint.Style.FILL);
            canvas.drawText("DISPLAY", 3, h - 2 - (fH * 3), p);
            canvas.drawText("WIFI", 3, h - 2 - (fH * 2), p);
            canvas.drawText("BLUETOOTH", 3, h - 2 - (fH * 1), p);
            canvas.drawText("GPS", 3, h - 2 - (fH * 0), p);
        }
    }

    public void run()
    {
    }

    // 画面をタッチ
    public boolean onTouchEvent(MotionEvent event)
    {
        // In pointer mode every event only moves the cursor, and the gesture detector is bypassed,
        // so drags do not scroll. Otherwise the detector sees the event first, and only events it
        // reports as unhandled reach the drag and pinch code. The sleep after each redraw paces
        // redraws by moveInterval.
        if (isPointerMode) {
            pointerX = (int) event.getX();

            drawPointer();
            drawSleep();
        } else if (gestureDetector.onTouchEvent(event) == false) {
            int pointerCount = event.getPointerCount();
            if (pointerCount == 1) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                Log.d("onTouchEvent", x + "," + y);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("onTouchEvent", "DOWN");

                    // The window end and finger x at touch down anchor the drag.
                    touchStartEnd = end;
                    touchStartX = x;

                    isTouch = true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    Log.d("onTouchEvent", "MOVE");

                    // グラフとして描写可能そうなWidth
                    int w = getWidth();
                    int gW = w - (mLeft + mRight);

                    // スクロールの処理もっすよ
                    end = touchStartEnd + (touchStartX - x) * term / gW;

                    // At either limit the anchor is reset to the current finger, so reversing
                    // direction moves the window at once instead of first undoing the overshoot.
                    if (limitEnd < end) {
                        end = limitEnd;
                        touchStartEnd = limitEnd;
                        touchStartX = (int) event.getX();
                    } else if (end - term < limitEnd - 7 * 24 * 60 * 60) {
                        end = (limitEnd - 7 * 24 * 60 * 60) + term;
                        touchStartEnd = end;
                        touchStartX = (int) event.getX();
                    }

                    isTouch = true;
                    drawGraph();
                    drawSleep();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("onTouchEvent", "UP");

                    // Releasing clears isTouch, so this redraw paints every layer at the final
                    // position.
                    isTouch = false;
                    drawGraph();
                }

                // Any one-finger event resets the pinch distance, so a later pinch starts from a
                // fresh measurement.
                doubletouchLastDistance = -1;
            } else if (pointerCount >= 2) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("onTouchEvent", "MULTI_DOWN");

                    isTouch = true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    Log.d("onTouchEvent", "MULTI_MOVE");

                    isTouch = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("onTouchEvent", "MULTI_UP");
                }

                // Distance in pixels between the first two pointers, truncated to an int.
                int distance = (int) Math.sqrt(
                        (event.getX(1) - event.getX(0)) * (event.getX(1) - event.getX(0)) +
                                (event.getY(1) - event.getY(0)) * (event.getY(1) - event.getY(0))
                );

                if (distance > 0) {
                    if (doubletouchLastDistance > 0 && distance > 0) {
                        long oldTerm = term;

                        // term is divided by the change in finger distance. Spreading from 200 to
                        // 300 pixels turns a 24-hour window into 16 hours, a zoom in; pinching
                        // together does the opposite. The result is then clamped to 6 hours
                        // through 7 days.
                        term = (long) ((float) (term) / ((float) distance / (float) doubletouchLastDistance));
                        if (term < 6 * 60 * 60)
                            term = 6 * 60 * 60;    // 最低表示幅6時間
                        else if (term > 7 * 24 * 60 * 60)
                            term = 7 * 24 * 60 * 60;    // 最大表示幅7日

                        // The window keeps its end when pinned to limitEnd, keeps its start when
                        // pinned to the oldest allowed start, and otherwise grows or shrinks
                        // evenly around its middle. The clamp afterwards pulls it back inside the
                        // seven-day range.
                        if (end == limitEnd) {
                            end = end + 0;
                        } else if (end - oldTerm == limitEnd - 7 * 24 * 60 * 60) {
                            end = end + (term - oldTerm);
                        } else {
                            end = end + (term - oldTerm) / 2;
                        }

                        if (limitEnd < end) {
                            end = limitEnd;
                            touchStartEnd = limitEnd;
                        } else if (end - term < limitEnd - 7 * 24 * 60 * 60) {
                            end = (limitEnd - 7 * 24 * 60 * 60) + term;
                            touchStartEnd = end;
                        }

                        drawGraph();
                        drawSleep();

                        // Saved on every pinch step, so init restores this width when
                        // graph_saveterm is on.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putInt("graph_saveterm_battery", (int) term);
                        editor.commit();
                    }

                    doubletouchLastDistance = distance;
                } else {
                    doubletouchLastDistance = -1;
                }
            }
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // onDown, onFling, onScroll and onSingleTapUp return false, so the detector reports those
        // events as unhandled and onTouchEvent runs its own drag and pinch code for them.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
        Log.d("onLongPress", "onLongPress");

        // Enters pointer mode and renders the full graph into a bitmap the size of the view.
        // isTouch is cleared first so the cache holds every layer. Later cursor moves copy this
        // bitmap instead of redrawing the graph.
        isPointerMode = true;
        int x = (int) event.getX();
        isTouch = false;

        // グラフ描写してキャッシュ
        int w = getWidth();
        int h = getHeight();
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cacheCanvas = new Canvas(cacheBitmap);
        drawGraph(cacheCanvas);

        pointerX = x;
        drawPointer();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        Log.d("onDoubleTap", "onDoubleTap");

        // Double tap does nothing in pointer mode, and returning false leaves the event
        // unconsumed.
        if (isPointerMode) {
            return false;
        }

        // 書き込み幅の変更
        long oldTerm = term;
        long oldEnd = end;

        // Each double tap steps to the next narrower width (96, 48, 24, 12, 6 hours) and wraps
        // from 6 hours back to 7 days. A saved width between steps goes to the step below it; for
        // example, 30 hours becomes 24.
        if (term <= 6 * 60 * 60)
            term = 7 * 24 * 60 * 60;        // 6時間幅↓の場合、7日幅へ
        else if (term <= 12 * 60 * 60)
            term = 6 * 60 * 60;            // 12時間幅↓の場合、6時間幅へ
        else if (term <= 24 * 60 * 60)
            term = 12 * 60 * 60;                // 24時間幅↓の場合、12時間幅へ
        else if (term <= 48 * 60 * 60)
            term = 24 * 60 * 60;                // 48時間幅↓の場合、24時間幅へ
        else if (term <= 96 * 60 * 60)
            term = 48 * 60 * 60;                // 96時間幅↓の場合、48時間幅へ
        else
            term = 96 * 60 * 60;                // 上記以外なら96時間幅へ

        // The same anchoring and clamping as the pinch code, so both gestures keep a window pinned
        // at limitEnd or at the oldest allowed start in the same way.
        if (end == limitEnd) {
            end = end + 0;
        } else if (end - oldTerm == limitEnd - 7 * 24 * 60 * 60) {
            end = end + (term - oldTerm);
        } else {
            end = end + (term - oldTerm) / 2;
        }

        if (limitEnd < end) {
            end = limitEnd;
        } else if (end - term < limitEnd - 7 * 24 * 60 * 60) {
            end = (limitEnd - 7 * 24 * 60 * 60) + term;
        }

        // 1コマあたりの最低描画間隔（ミリ秒）
        long allImagingInterval = 30;

        // 新しい幅まで段階的にアニメーション描画
        {
            long t = System.currentTimeMillis();

            long terminalTerm = term;
            long terminalEnd = end;

            // The target is set aside and the old window restored, so the animation starts from
            // what is on screen.
            term = oldTerm;
            end = oldEnd;

            isTouch = true;

            // Seven frames each move term and end halfway to the target, leaving 1/128 of the gap,
            // which the final draw closes. isTouch stays set during the frames, so without
            // realtimeDrawing they show only grids. Each frame waits in 10 ms sleeps until 30 ms
            // have passed since the previous frame.
            for (int i = 1; i <= 7; i++) {
                term = term + (terminalTerm - term) / 2;
                end = end + (terminalEnd - end) / 2;

                drawGraph();

                while (System.currentTimeMillis() < t + allImagingInterval)
                    drawSleep(10);
                t = System.currentTimeMillis();
            }

            isTouch = false;
            term = terminalTerm;
            end = terminalEnd;

            drawGraph();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("graph_saveterm_battery", (int) term);
            editor.commit();
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

    public boolean onBackButton()
    {
        // Returns false when the back press was used to leave pointer mode and redraw, and true
        // when it was not handled here.
        boolean isReturn = true;

        if (isPointerMode) {
            endPointerMode();
            drawGraph();

            isReturn = false;
        }

        return isReturn;
    }

    public void endPointerMode()
    {
        // Along with the mode flags, resets the drag anchor to the current window end and cursor
        // x.
        isPointerMode = false;
        touchStartEnd = end;
        touchStartX = pointerX;
        isTouch = false;
    }

    // ViewのonMeasureイベント
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("onMeasure()", widthMeasureSpec + " x " + heightMeasureSpec);
    }

    private void drawSleep()
    {
        // Sleeps the calling thread for moveInterval milliseconds, which init sets to 10 or 50.
        drawSleep(moveInterval);
    }

    private void drawSleep(long time)
    {
        // An interrupt is printed and swallowed, so the caller carries on with the sleep cut
        // short.
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void updateFontSize()
    {
        // フォントサイズの変更
        int fontsize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("graph_fontsize", "0"));
        // graph_fontsize 0 selects an automatic size of 12 pixels per density unit, clamped to
        // 10..32: density 2.0 gives 24, and 3.5 gives 42, cut to 32. Any other stored number is
        // used as it is, without the clamp.
        if (fontsize != 0)
            fSize = fontsize;
        else {
            float density = this.getContext().getResources().getDisplayMetrics().density;
            fSize = (int) (12 * density);
            Log.d("density", "density=" + density + ", fSize=" + fSize);
            if (fSize < 10)
                fSize = 10;
            if (fSize > 32)
                fSize = 32;
        }
    }

    void updateMargin(Paint p)
    {
        // MEMO: fSizeからフォントの描画サイズを予測
        fW = (int) p.measureText("0");
        fH = Math.abs((int) p.getFontMetrics().ascent);
        Log.d("updateMargin", "fW=" + fW + ", fH=" + fH + ", descent=" + p.getFontMetrics().descent + ", ascent=" + p.getFontMetrics().ascent);

        // Needs the paint's text size set first, since every margin comes from the measured
        // glyphs. With fW 10 and fH 20: mLeft 36; mRight 26, plus 10 for the temperature axis;
        // mTop 28; mBottom 28, plus 80 for the four device rows.
        mLeft = (int) (fW * 3.5) + 1;
        mRight = (int) (fW * 2.5) + 1;
        mTop = fH + 4 + 4;
        mBottom = fH + 4 + 4;

        if (tempr)
            mRight += fW;
        if (device)
            mBottom += fH * 4;
    }

    class GraphPoint
    {
        /**
         * A sample with created in epoch seconds and level on a 0..100 scale; makePoint turns them
         * into plot-relative pixels for the current window.
         */
        float x;    // X座標
        float y;    // Y座標
        int level;    // レベル値
        long created;    // 計測日時
        boolean edge;    // 最端の値かどうか

        GraphPoint(int level, long created)
        {
            this.level = level;
            this.created = created;
        }

        void makePoint(int gW, int gH, long start, long end)
        {
            // Samples outside the window are pinned to the nearest border and flagged edge, which
            // drawPointer uses to skip them. Inside, x = gW * (created - start) / (end - start) in
            // long arithmetic, so a sample a quarter into the window with gW 600 gets x 150. y
            // maps level 100 to 0 and level 0 to gH; level 80 with gH 400 gives 80.
            if (created < start) {
                x = 0;
                edge = true;
            } else if (end < created) {
                x = gW;
                edge = true;
            } else {
                x = gW * (created - start) / (end - start);
                edge = false;
            }

            y = (100 - level) * gH / 100;
        }
    }

    class BatteryPoint extends GraphPoint
    {
        /**
         * Set from Battery.getResultInt(status, plugged); it selects the segment and status-text
         * color.
         */
        int result;        // バッテリー結果

        BatteryPoint(int status, int plugged, int level, long created)
        {
            super(level, created);
            result = Battery.getResultInt(status, plugged);
        }

        BatteryPoint(BatteryPoint bp)
        {
            // Copies level, created and result; x and y are left for makePoint to set.
            super(bp.level, bp.created);
            result = bp.result;
        }

        /**
         * Colors by result: full, AC, USB, in use. Any other result leaves the paint color as it
         * was.
         */
        void setPaintColor(Paint p)
        {
            if (result == Battery.BATTERY_RESULT_FULL)
                p.setColor(BatteryGraphView.COLOR_FULL);
            else if (result == Battery.BATTERY_RESULT_AC)
                p.setColor(BatteryGraphView.COLOR_AC);
            else if (result == Battery.BATTERY_RESULT_USB)
                p.setColor(BatteryGraphView.COLOR_USB);
            else if (result == Battery.BATTERY_RESULT_USING)
                p.setColor(BatteryGraphView.COLOR_USING);
        }
    }

    class TemperaturePoint extends GraphPoint
    {
        TemperaturePoint(int level, long created)
        {
            super(level, created);
        }

        TemperaturePoint(TemperaturePoint tp)
        {
            super(tp.level, tp.created);
        }

        @Override
        void makePoint(int gW, int gH, long start, long end)
        {
            if (created < start) {
                x = 0;
            } else if (end < created) {
                x = gW;
            } else {
                x = gW * (created - start) / (end - start);
            }

            // Maps temprStart to gH and temprStart + 4 * temprTerm to 0, using the outer view's
            // fields, so init has to set them before the first call. With temprStart 20, temprTerm
            // 10, level 35 and gH 400: (40 - 15) * 400 / 40 = 250. Values beyond the axis are
            // clamped to the plot, and edge is never set here.
            y = ((temprTerm * 4) - (level - temprStart)) * gH / (temprTerm * 4);

            if (y < 0)
                y = 0;
            if (y > gH)
                y = gH;
        }
    }

    class CpuPoint extends GraphPoint
    {
        CpuPoint(int level, long created)
        {
            super(level, created);
        }
    }

    class ScreenPoint
    {
        int screen;
        float x;
        long created;

        ScreenPoint(int screen, long created)
        {
            this.screen = screen;
            this.created = created;
        }

        void makePoint(int gW, long start, long end)
        {
            // Band samples need only x, clamped the same way as in GraphPoint but with no edge
            // flag.
            if (created < start) {
                x = 0;
            } else if (end < created) {
                x = gW;
            } else {
                x = gW * (created - start) / (end - start);
            }
        }
    }

    class LinePoint
    {
        /**
         * Each radio counts as on only when its value equals 1.
         */
        int wifi;
        int bluetooth;
        int gps;
        float x;
        long created;

        LinePoint(int wifi, int bluetooth, int gps, long created)
        {
            this.wifi = wifi;
            this.bluetooth = bluetooth;
            this.gps = gps;
            this.created = created;
        }

        void makePoint(int gW, long start, long end)
        {
            if (created < start) {
                x = 0;
            } else if (end < created) {
                x = gW;
            } else {
                x = gW * (created - start) / (end - start);
            }
        }
    }

    class RunningPoint
    {
        /**
         * A status 0 sample starts an interval that drawGraph shades as not running, and init
         * appends a status 1 sample at now.
         */
        int status;
        float x;
        long created;

        RunningPoint(int status, long created)
        {
            this.status = status;
            this.created = created;
        }

        void makePoint(int gW, long start, long end)
        {
            if (created < start) {
                x = 0;
            } else if (end < created) {
                x = gW;
            } else {
                x = gW * (created - start) / (end - start);
            }
        }
    }
}
