/*
 * Runs the app's main tabbed screen. It starts and binds the background battery service, builds
 * three tabs (battery status with a graph, a process list, and a design list), and wires the
 * buttons to system settings, companion apps and preference screens. It refreshes the status each
 * time the screen resumes. Several methods lazily create the static, shared
 * BatteryMixService.battery before they use it. In pro builds an inner billing helper checks the
 * subscription and stores purchase and check times in the default shared preferences, and it may
 * finish the activity. Static helpers format Unix-second times and minute counts, read manifest
 * metadata flags, and store research-monitor answers in preferences.
 */
package jp.elnedor.batterymix_pro;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.elnedor.batterymix_pro.receiver.Battery;
import jp.elnedor.batterymix_pro.view.BatteryGraphView;
import jp.elnedor.batterymix_pro.view.BiconListView;
import jp.elnedor.batterymix_pro.view.ProcessListView;
import jp.elnedor.batterymix_pro.view.builder.DetailDialogViewBuilder;
import jp.elnedor.batterymix_pro.view.builder.ResearchMonitorViewBuilder;
import jp.elnedor.batterymix_pro.view.builder.TermDialogViewBuilder;
import jp.elnedor.batterymix_pro.x_inappbilling_v3.IabHelper;
import jp.elnedor.batterymix_pro.x_inappbilling_v3.IabResult;
import jp.elnedor.batterymix_pro.x_inappbilling_v3.Inventory;
import jp.elnedor.batterymix_pro.x_inappbilling_v3.Purchase;

/**
 * One object serves as the tab, click, checkbox and service-connection listener, so each callback
 * branches on the source view identity or on the tab id string.
 */
public class BatteryMix extends TabActivity implements TabHost.OnTabChangeListener,
		ServiceConnection, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private TabHost tabHost;
	private TextView termTextView;
	private ProcessListView processListView;
	private BiconListView biconListView;
	private BatteryGraphView graphView;
	/**
	 * Null in pro and research-monitor builds. onPause checks it before removing child views.
	 */
	private LinearLayout admob_area;
	private Button btnSettings;
	private Button btnMenu;
	private Button btnBatteryBar;
	private ImageButton btnMobileData;
	private ImageButton btnTaskKiller;
	private ImageButton btnProcessGraph;
	private ImageButton btnPowerUsage;
	private ImageButton btnManageApplications;

	private LinearLayout statusLayout;

	private CheckBox processCheckBox;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected. Binding completes
	 * asynchronously, so a list task started right after onCreate may still see null and skip the
	 * process watch.
	 */
	private BatteryMixService bCheckService;

	/**
	 * Set when the task killer returns. onResume then reloads the process list once if the Process
	 * tab is current, and any tab change clears it.
	 */
	private boolean wait_task_kill = false;

	/**
	 * Request codes checked in onActivityResult. SIMPLE_REQUEST only resets to the Battery tab,
	 * ANDROID_SETTING also rebuilds the icon list and may finish, and TASK_KILLER reloads the
	 * process list.
	 */
	static public final int SIMPLE_REQUEST = 999;
	static public final int TASK_KILLER = 997;
	static public final int ANDROID_SETTING = 998;

	/**
	 * Created only when isPro is true in onCreate, and onDestroy and onResume use it only under
	 * the same check.
	 */
	private BillingUtility_v3 billingUtility_v3;
	/**
	 * In non-pro builds, onResume raises the stored proinfo_version to this value whenever the
	 * stored value is lower.
	 */
	static public final int PROINFO_VERSION = 1;

	/**
	 * Kept so that onPause can close the research-monitor input dialog. It is null while no dialog
	 * is open.
	 */
	AlertDialog researchMonitorDialog = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		DBHelper.log(BatteryMix.this, getClass().getName(), "onCreate()");
		
		{
			// サービス起動
			Intent intent = new Intent(BatteryMix.this, BatteryMixService.class);
			// startService keeps the service running on its own, while bindService delivers
			// bCheckService later through onServiceConnected.
			startService(intent);
			bindService(intent, this, BIND_AUTO_CREATE);
		}

		// バッテリー
		if(BatteryMixService.battery==null){
			// Created here so the status and notification calls below find it. The field is static
			// and shared, so several other methods repeat the same null check.
			BatteryMixService.battery = new Battery(this);
		}
				
		{
			// メインタブ
			tabHost = getTabHost();
			TabHost.TabSpec spec0; // ResourceIdentifier型
			// The tab ids "Battery", "Process" and "Design" are compared as strings in
			// onTabChanged, so renaming one here means changing it there too.
			spec0 = tabHost.newTabSpec("Battery");
			spec0.setIndicator(getString(R.string.tab_battery), getResources()
					.getDrawable(R.drawable.tab1));
			spec0.setContent(R.id.tab_content1);
			tabHost.addTab(spec0);

			TabHost.TabSpec spec1; // ResourceIdentifier型
			spec1 = tabHost.newTabSpec("Process");
			spec1.setIndicator(getString(R.string.tab_process), getResources()
					.getDrawable(R.drawable.tab2));
			spec1.setContent(R.id.tab_content2);
			tabHost.addTab(spec1);

			TabHost.TabSpec spec2; // ResourceIdentifier型
			spec2 = tabHost.newTabSpec("Design");
			spec2.setIndicator(getString(R.string.tab_design), getResources()
					.getDrawable(R.drawable.tab3));
			spec2.setContent(R.id.tab_content3);
			tabHost.addTab(spec2);

			TabWidget tab_widget = tabHost.getTabWidget();
			final int tab_count = tab_widget.getChildCount();
			// Lets each tab indicator take the height of its content instead of the widget's
			// default height.
			for (int i = 0; i < tab_count; i++) {
				View tab_view = tab_widget.getChildTabViewAt(i);
				tab_view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			// The first tab is selected before the change listener is set, so no callback fires
			// for it, and lastTab is initialised directly below.
			tabHost.setCurrentTab(0);

			// 設定したタブを選択した時の挙動を記述
			tabHost.setOnTabChangedListener(this);

			lastTab = 0;
		}

		processListView = (ProcessListView) findViewById(R.id.ProcessListView);
		biconListView = (BiconListView) findViewById(R.id.BiconListView);

		// ボタン
		btnPowerUsage = (ImageButton) findViewById(R.id.BtnPowerUsage);
		btnPowerUsage.setOnClickListener(this);
		btnManageApplications = (ImageButton) findViewById(R.id.BtnManageApplications);
		btnManageApplications.setOnClickListener(this);
		btnProcessGraph = (ImageButton) findViewById(R.id.BtnProcessGraph);
		btnProcessGraph.setOnClickListener(this);
		btnTaskKiller = (ImageButton) findViewById(R.id.BtnTaskKiller);
		btnTaskKiller.setOnClickListener(this);
		btnMobileData = (ImageButton) findViewById(R.id.BtnMobileData);
		btnMobileData.setOnClickListener(this);
		btnBatteryBar = (Button) findViewById(R.id.BtnBatteryBar);
		btnBatteryBar.setOnClickListener(this);
		btnMenu = (Button) findViewById(R.id.BtnMenu);
		btnMenu.setOnClickListener(this);
		btnSettings = (Button) findViewById(R.id.BtnSetting);
		btnSettings.setOnClickListener(this);

		// チェックボックス
		processCheckBox = (CheckBox) findViewById(R.id.ProcessListCheckBox);
		processCheckBox.setOnCheckedChangeListener(this);

		// ステータスレイアウト
		statusLayout = (LinearLayout) findViewById(R.id.status_layout);
		// The whole status area is clickable, and onClick opens the detail dialog for it.
		statusLayout.setFocusable(true);
		statusLayout.setOnClickListener(this);

		graphView = (BatteryGraphView) findViewById(R.id.graph_view);

		// Pro and research-monitor builds hide and disable the advertising frame and leave
		// admob_area null. All other builds show the frame and keep a reference to its inner
		// container.
		if (isPro(this)) {
			FrameLayout adarea = (FrameLayout) findViewById(R.id.advertising_area);
			adarea.setVisibility(View.GONE);
			adarea.setEnabled(false);
			admob_area = null;
		} else if (isRM(this)) {
			FrameLayout adarea = (FrameLayout) findViewById(R.id.advertising_area);
			adarea.setVisibility(View.GONE);
			adarea.setEnabled(false);
			admob_area = null;
		} else {
			FrameLayout adarea = (FrameLayout) findViewById(R.id.advertising_area);
			adarea.setVisibility(View.VISIBLE);
			adarea.setEnabled(true);

			admob_area = (LinearLayout) findViewById(R.id.admob_area);
		}

		// 統計情報送信タスク
		new TrackerDispatchTask().execute();

		if (isPro(this)) {
			billingUtility_v3 = new BillingUtility_v3(this);
		}

		// On devices where the running-process list cannot be used, defaults are written only for
		// keys that are absent: process monitoring off and the "big" icon design. Values the user
		// already saved are left unchanged.
		if (isCannotUseRunningAppProcess(this)) {
			Map<String, ?> defaultPre = PreferenceManager
					.getDefaultSharedPreferences(this).getAll();
			if (defaultPre != null) {
				if (!defaultPre.containsKey("monitoring_process")) {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(this).edit();
					editor.putBoolean("monitoring_process", false);
					editor.commit();
				}
				if (!defaultPre.containsKey("icon_design")) {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(this).edit();
					editor.putString("icon_design", "big");
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sends one analytics event for each key in MainPreference.PREF_KEY, with the stored value as
	 * text or "NULL" when the key is unset. icon_design is sent a second time under a separate
	 * label. Then the charge and use totals are sent as numeric values.
	 */
	public void trackPreference() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		Map<String,?> map = sp.getAll();
		
		for(String key:MainPreference.PREF_KEY){
			if(map.containsKey(key)){
				MainApplication.sendEvent(this, "Preference", key, String.valueOf(map.get(key)), 0);
			}else{
				MainApplication.sendEvent(this, "Preference", key, "NULL", 0);
			}
			if(key.equals("icon_design")){
				if(map.containsKey(key)){
					MainApplication.sendEvent(this, "Preference", "icon_design5.3", String.valueOf(map.get(key)), 0);
				}else{
					MainApplication.sendEvent(this, "Preference", "icon_design5.3", "NULL", 0);
				}
			}
		}
		
		// Both statistics are derived by Battery.getStatisticsInt from an amount and a term, with
		// missing keys read as 0. Math.abs here and below means a negative stored value is
		// reported as positive.
		int s_charge = Math.abs(Battery.getStatisticsInt(sp.getInt("total_charge_amount", 0), sp.getInt("total_charge_term", 0)));
		int s_use = Math.abs(Battery.getStatisticsInt(sp.getInt("total_use_amount", 0), sp.getInt("total_use_term", 0)));

   		MainApplication.sendEvent(this, "Preference", "total_charge", "count", Math.abs(sp.getInt("total_charge_count", 0)));
    		MainApplication.sendEvent(this, "Preference", "total_charge", "amount", Math.abs(sp.getInt("total_charge_amount", 0)));
    		MainApplication.sendEvent(this, "Preference", "total_charge", "term", Math.abs(sp.getInt("total_charge_term", 0)));
    		MainApplication.sendEvent(this, "Preference", "total_charge", "statistics", s_charge);
    		MainApplication.sendEvent(this, "Preference", "total_use", "amount", Math.abs(sp.getInt("total_use_amount", 0)));
    		MainApplication.sendEvent(this, "Preference", "total_use", "term", Math.abs(sp.getInt("total_use_term", 0)));
    		MainApplication.sendEvent(this, "Preference", "total_use", "statistics", s_use);
	}
	
	// メインアクティビティ終了時
	@Override
	public void onDestroy() {
		super.onDestroy();
		DBHelper.log(BatteryMix.this, getClass().getName(), "onDestroy()");

		// バインドを解除します
		unbindService(this);
		
		// Same guard as in onCreate, because the billing helper exists only in pro builds.
		if (isPro(this)) {
			billingUtility_v3.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DBHelper.log(BatteryMix.this, getClass().getName(), "onResume()");

		MainApplication.sendScreenview(this, "/");
		if (admob_area != null) {
		}

		// The static battery may have been cleared while the activity was away, so it is recreated
		// before the notification and status code dereference it.
		if (BatteryMixService.battery == null) {
			BatteryMixService.battery = new Battery(this);
		}
		BatteryMixService.battery.notification(this);

		// Refreshes both home-screen widget providers whenever the main screen comes to the front.
		updateWidget(this);
		
		graphReDraw();
		// If the battery data file is not written yet, the status is built once after a 500 ms
		// delay on the main thread. It is not retried after that.
		if (BatteryMixService.battery.isExistBatteryData()) {
			// すでにバッテリー情報がファイルが存在する
			makeStatus();
		} else {
			// バッテリー情報の保存が未だ完了していない
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					makeStatus();
				}
			}, 500);
		}

		// Runs only after a return from the task killer while the Process tab is showing. Posting
		// the reload defers it until onResume has finished.
		if (wait_task_kill && lastTab == 1) {

			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					MakeListTask task = new MakeListTask();
					task.execute();
					Log.d("MakeListTask", "execute()");
				}
			});

		}
		
		// In pro builds, the subscription check starts 500 ms later, and only when
		// isBillingChackable allows it.
		if (isPro(this)) {
			if(isBillingChackable(this)){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						billingUtility_v3.start();
					}
				}, 500);
			}
		} else {
			// With PROINFO_VERSION 1, a first run reads the default 0 and stores 1, and later runs
			// skip the write.
			int proinfo_version = PreferenceManager.getDefaultSharedPreferences(
					this).getInt("proinfo_version", 0);
			if (proinfo_version < PROINFO_VERSION) {
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(BatteryMix.this).edit();
				editor.putInt("proinfo_version", PROINFO_VERSION);
				editor.commit();
			}
		}
		// Research-monitor builds start monitoring when consent, birth year and sex are all
		// stored. Otherwise they open the input dialog, which onPause cancels again.
		if (isRM(this)) {
			if (isResearchMonitorCompleted(this)) {
				DBHelper.log(BatteryMix.this, getClass().getName(),
						"startRM");
				startResearchMonitor(this);
			}else{
				DBHelper.log(BatteryMix.this, getClass().getName(),
						"inputRM");
				ResearchMonitorViewBuilder researchMonitorBuilder = new ResearchMonitorViewBuilder(BatteryMix.this);
				researchMonitorBuilder.setStart();
				researchMonitorDialog = researchMonitorBuilder.create();
				researchMonitorDialog.show();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		DBHelper.log(BatteryMix.this, getClass().getName(), "onPause()");

		// Drops the ad views when the screen leaves the foreground.
		if (admob_area != null) {
			admob_area.removeAllViews();
		}
		// Closing the dialog here keeps it from outliving the paused screen. onResume builds a new
		// one if the answers are still incomplete.
		if(researchMonitorDialog!=null){
			researchMonitorDialog.cancel();
			researchMonitorDialog.dismiss();
			researchMonitorDialog = null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back is offered to the graph first. Only when graphView.onBackButton returns true does
		// the default back handling run (which closes the activity). Otherwise that handling is
		// skipped and the screen stays.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean res = graphView.onBackButton();
			if (res) {
				ret = super.onKeyDown(keyCode, event);
			} else {
				ret = false;
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Branches on the identity of the clicked view. Each branch first sends an analytics event
	 * with the button name.
	 */
	public void onClick(View view) {
		if (view == btnTaskKiller) {

			MainApplication.sendEvent(this, "Button", "btnTaskKiller",
					"onClick", 1);
			try {
				// Launches a fixed activity in a companion package, passing a source tag and the
				// launch time in milliseconds. If launching throws (for example, when the package
				// is absent), it opens the package's store page through the market scheme, or
				// through the web URL when no app handles that scheme.
				ComponentName componentName = new ComponentName(
						"jp.elnedor.smarttaskkiller",
						"jp.elnedor.smarttaskkiller.view.QuickKillActivity");
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(componentName);

				intent.putExtra("source", "battery_mix");
				intent.putExtra("created", System.currentTimeMillis());
				intent.setAction("QuickKill");

				// Comes back as TASK_KILLER, which reloads the process list and arms
				// wait_task_kill.
				startActivityForResult(intent, TASK_KILLER);
			} catch (Exception err) {
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=jp.elnedor.smarttaskkiller&referrer=utm_source%3Dbatterymix%26utm_medium%3Dkiller")));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=jp.elnedor.smarttaskkiller&referrer=utm_source%3Dbatterymix%26utm_medium%3Dkiller")));
				}
			}

		} else if (view == btnMobileData) {

			MainApplication.sendEvent(this, "Button", "btnMobileData",
					"onClick", 1);

			try {
				// Same launch-or-store-page fallback as the task killer button, but opens the
				// companion app's launcher activity with no extras.
				ComponentName componentName = new ComponentName(
						"jp.elnedor.mobiledatachecker",
						"jp.elnedor.mobiledatachecker.MainActivity");
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(componentName);
				startActivityForResult(intent, SIMPLE_REQUEST);
			} catch (Exception err) {
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=jp.elnedor.mobiledatachecker&referrer=utm_source%3Dbatterymix%26utm_medium%3Dmobiledata")));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=jp.elnedor.mobiledatachecker&referrer=utm_source%3Dbatterymix%26utm_medium%3Dmobiledata")));
				}
			}

		} else if (view == btnManageApplications) {

			MainApplication.sendEvent(this, "Button", "btnManageApplications",
					"onClick", 1);

			try {
				// Targets the system settings application list by explicit class name. If no such
				// activity exists, the exception is caught and an "Error" toast is shown.
				ComponentName componentName = new ComponentName(
						"com.android.settings",
						"com.android.settings.ManageApplications");
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(componentName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, SIMPLE_REQUEST);
			} catch (Exception err) {
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
			}

		} else if (view == btnPowerUsage) {

			MainApplication.sendEvent(this, "Button", "btnPowerUsage",
					"onClick", 1);

			try {
				// Opens the system battery-usage summary by explicit class, with the same error
				// toast on failure.
				ComponentName componentName = new ComponentName(
						"com.android.settings",
						"com.android.settings.fuelgauge.PowerUsageSummary");
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(componentName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, SIMPLE_REQUEST);
			} catch (Exception err) {
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
			}

		} else if (view == btnProcessGraph) {

			MainApplication.sendEvent(this, "Button", "btnProcessGraph",
					"onClick", 1);

			// Opens the process graph with an empty "app" extra.
			Intent intent = new Intent(BatteryMix.this,
					ProcessGraphActivity.class);
			intent.putExtra("app", "");
			startActivityForResult(intent, SIMPLE_REQUEST);

		} else if (view == termTextView) {

			MainApplication.sendEvent(this, "Button", "termTextView",
					"onClick", 1);

			// Passes a fresh, unexecuted MakeListTask to the term dialog builder. An AsyncTask
			// instance can be executed only once, so a new one is created on every click.
			TermDialogViewBuilder builder = new TermDialogViewBuilder(this,new MakeListTask());
			builder.create().show();

		} else if (view == statusLayout) {

			MainApplication.sendEvent(this, "Button", "statusLayout",
					"onClick", 1);

			DetailDialogViewBuilder builder = new DetailDialogViewBuilder(this);
			builder.create().show();
		} else if (view == btnBatteryBar) {

			MainApplication.sendEvent(this, "Button", "btnBatteryBar",
					"onClick", 1);

			Intent intent = new Intent(BatteryMix.this,
					BatteryBarPreference.class);
			startActivityForResult(intent, SIMPLE_REQUEST);

		} else if (view == btnMenu) {

			MainApplication.sendEvent(this, "Button", "btnMenu", "onClick", 1);

			openOptionsMenu();

		} else if (view == btnSettings) {

			MainApplication.sendEvent(this, "Button", "btnSettings",
					"onClick", 1);

			Intent intent = new Intent(BatteryMix.this, MainPreference.class);
			startActivityForResult(intent, SIMPLE_REQUEST);

		}
	}

	// オプションメニューが最初に呼び出される時に1度だけ呼び出される
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 3 are the values onOptionsItemSelected compares against.
		super.onCreateOptionsMenu(menu);
		// メニューアイテムを追加
		menu.add(0, 0, 0, getString(R.string.menu_detail))
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 1, 0, getString(R.string.alarm))
				.setIcon(android.R.drawable.ic_popup_reminder);
		menu.add(0, 2, 0, getString(R.string.menu_setting))
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 3, 0, getString(R.string.menu_pro)).setIcon(
				android.R.drawable.ic_menu_add);
		return true;
	}

	// メニューアイテムが選択された時に呼び出される
	// 引数 item には選択されたメニューアイテムが渡されるので
	// 識別して分岐する
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Syncs the checkbox and returns to the Battery tab before opening the same detail dialog
		// as a tap on the status area.
		if (item.getItemId() == 0) {
			MainApplication.sendEvent(this, "Menu", "Detail", "clicked", 1);

			updateProcessCheckBox();
			tabHost.setCurrentTab(0);

			// 各種バッテリー
			DetailDialogViewBuilder builder = new DetailDialogViewBuilder(this);
			builder.create().show();
		} else if (item.getItemId() == 1) {
			MainApplication.sendEvent(this, "Menu", "Alerm", "clicked", 1);

			Intent intent = new Intent(BatteryMix.this, AlermPreference.class);
			startActivityForResult(intent, SIMPLE_REQUEST);
		} else if (item.getItemId() == 2) {
			MainApplication.sendEvent(this, "Menu", "MainPreference", "clicked",
					1);

			Intent intent = new Intent(BatteryMix.this, MainPreference.class);
			startActivityForResult(intent, SIMPLE_REQUEST);
		} else if (item.getItemId() == 3) {
			MainApplication.sendEvent(this, "Menu", "ProPreference", "clicked",
					1);

			// Uses ANDROID_SETTING, so a RESULT_OK returned from this screen finishes the main
			// activity.
			Intent intent = new Intent(BatteryMix.this, ProPreference.class);
			startActivityForResult(intent, ANDROID_SETTING);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int last_tab = lastTab;

		// Any return from a simple screen re-reads the monitoring preference into the checkbox and
		// shows the Battery tab.
		if (requestCode == SIMPLE_REQUEST) {
			updateProcessCheckBox();
			tabHost.setCurrentTab(0);
		} else if (requestCode == ANDROID_SETTING) {
			updateProcessCheckBox();
			tabHost.setCurrentTab(0);
			biconListView.makeList();
			// A RESULT_OK from the pro screen closes this activity after the list has been
			// rebuilt.
			if (resultCode == RESULT_OK) {
				BatteryMix.this.finish();
			}
		} else if (requestCode == TASK_KILLER) {
			// Reloads the list now and sets wait_task_kill, so the onResume that follows reloads
			// it again if the Process tab is still current.
			updateProcessCheckBox();
			MakeListTask task = new MakeListTask();
			task.execute();
			Log.d("MakeListTask", "execute()");
			wait_task_kill = true;
		} else if (requestCode == BillingUtility_v3.RC_REQUEST) {
			billingUtility_v3.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Holds 0, 1 or 2 for the Battery, Process and Design tabs. onResume reads it to decide on the
	 * post-task-killer reload.
	 */
	private int lastTab;

	/**
	 * Sends a screen view for the selected tab. The Battery tab redraws the status and graph, and
	 * the Process tab syncs the checkbox and starts a list reload.
	 */
	public void onTabChanged(String tabId) {
		Log.d("OnTabChangeListener", "onTabChanged(" + tabId + ")");
		if (tabId.equals("Battery")) {
			MainApplication.sendScreenview(this, "/");
			lastTab = 0;
			makeStatus();
			graphReDraw();
		} else if (tabId.equals("Process")) {
			MainApplication.sendScreenview(this, "/process");
			lastTab = 1;
			updateProcessCheckBox();
			MakeListTask task = new MakeListTask();
			task.execute();
		} else if (tabId.equals("Design")) {
			MainApplication.sendScreenview(this, "/design");
			lastTab = 2;
		}

		{
			// Any tab change cancels a pending post-task-killer reload.
			wait_task_kill = false;
		}
	}

	/**
	 * Saves the choice first, so the dialog check and the list task below read the new value.
	 * updateProcessCheckBox also ends up here whenever its setChecked call actually changes the
	 * state, which sends an event and reloads the list.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		MainApplication.sendEvent(this, "MainPreferenceCheckedChange",
				"monitoring_process", String.valueOf(isChecked), 1);

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(BatteryMix.this).edit();
		editor.putBoolean("monitoring_process", isChecked);
		editor.commit();
		// Turning monitoring on where the running-process list is unusable and usage stats return
		// nothing prompts the user to open the usage access settings. The list is rebuilt in every
		// case.
		if (isCannotUseRunningAppProcess(this) && isChecked
				&& !enableUsageAccess(this)) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.dialog_usageaccess_title);
			dlg.setMessage(R.string.dialog_usageaccess_message);
			dlg.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(
									Settings.ACTION_USAGE_ACCESS_SETTINGS));
						}
					});
			dlg.show();
		}

		MakeListTask task = new MakeListTask();
		task.execute();
	}

	// バッテリースレッドを開始したときに呼ぶ
	public void onServiceConnected(ComponentName className, IBinder service) {
		Log.d(getClass().getName(), "onServiceConnected()");
		// The cast expects the binder to be the service's own ServiceBinder, which holds when both
		// run in this process.
		bCheckService = ((BatteryMixService.ServiceBinder) service)
				.getService();
	}

	// バッテリースレッドの接続が切れたときに呼ぶ
	public void onServiceDisconnected(ComponentName className) {
		Log.d(getClass().getName(), "onServiceDisconnected()");
		bCheckService = null;
	}

	// バッテリースレッドからグラフィックを表示する
	public void graphReDraw() {
		// Marks the view dirty, reinitialises it and draws the graph. The null check covers calls
		// made before the view has been looked up.
		if (graphView != null) {
			graphView.invalidate();
			graphView.init();
			graphView.drawGraph();
		}
	}

	/**
	 * Fills the status panel from the shared battery object: icon, level, temperature, state,
	 * remaining times for use and charge, and the two scores.
	 */
	public void makeStatus() {
		if(BatteryMixService.battery==null){
			BatteryMixService.battery = new Battery(this);
		}
		
		{
			ImageView image = (ImageView) findViewById(R.id.status_bicon);
			image.setImageResource(BatteryMixService.battery.getBatteryIcon(this));
		}
		{
			TextView battery_level = (TextView) findViewById(R.id.battery_level);
			// -1 is the ARGB value 0xFFFFFFFF, which is opaque white.
			battery_level.setTextColor(-1);
			battery_level.setText(BatteryMixService.battery.getBatteryLevel());
		}
		{
			TextView battery_detail = (TextView) findViewById(R.id.battery_detail);
			battery_detail.setText(" [ "
					+ BatteryMixService.battery.getBatteryTemperature(this) + " ]");
		}
		{
			TextView battery_status = (TextView) findViewById(R.id.battery_status);
			// The status text colour follows the battery result code, using the same colours as
			// the graph. Any other code falls back to white.
			switch (BatteryMixService.battery.getResult()) {
			case Battery.BATTERY_RESULT_USING:
				battery_status.setTextColor(BatteryGraphView.COLOR_USING);
				break;
			case Battery.BATTERY_RESULT_AC:
				battery_status.setTextColor(BatteryGraphView.COLOR_AC);
				break;
			case Battery.BATTERY_RESULT_USB:
				battery_status.setTextColor(BatteryGraphView.COLOR_USB);
				break;
			case Battery.BATTERY_RESULT_FULL:
				battery_status.setTextColor(BatteryGraphView.COLOR_FULL);
				break;
			default:
				battery_status.setTextColor(-1);
				break;
			}
			battery_status.setText(BatteryMixService.battery.getBatteryResult(this));
		}
		{
			TextView battery_use_remaining = (TextView) findViewById(R.id.battery_use_remaining);
			battery_use_remaining.setTextColor(BatteryGraphView.COLOR_USING);
			battery_use_remaining.setText(BatteryMixService.battery
					.getBatteryUseRemaining(this));
		}
		{
			TextView battery_charge_remaining = (TextView) findViewById(R.id.battery_charge_remaining);
			battery_charge_remaining.setTextColor(BatteryGraphView.COLOR_CHARGE);
			battery_charge_remaining.setText(BatteryMixService.battery
					.getBatteryChargeRemaining(this));
		}

		// スコア
		{
			TextView battery_use_score = (TextView) findViewById(R.id.battery_use_score);
			battery_use_score.setText(" ( "
					+ BatteryMixService.battery.getBatteryUseScore() + " ) ");
		}
		{
			TextView battery_charge_score = (TextView) findViewById(R.id.battery_charge_score);
			battery_charge_score.setText(" ( "
					+ BatteryMixService.battery.getBatteryChargeScore() + " ) ");
		}
	}

	/**
	 * The preference defaults to true, so monitoring counts as on until it is stored as off.
	 */
	public void updateProcessCheckBox() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"monitoring_process", true)) {
			processCheckBox.setChecked(true);
		} else {
			processCheckBox.setChecked(false);
		}
	}

	/**
	 * When monitoring is off, clears the list title and makes it inert. Otherwise it shows the
	 * earliest and latest "created" times of the "app" rows within the selected term and makes the
	 * title open the term dialog.
	 */
	public void makeTitle(Context context) {

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"monitoring_process", true)) {
		} else {
			termTextView = (TextView) findViewById(R.id.ListTitle);
			termTextView.setText("");
			termTextView.setFocusable(false);
			termTextView.setOnClickListener(null);
			return;
		}

		// The start is select_term hours before now, in Unix seconds. For example, the default 24
		// gives start = now - 86400, and the filter keeps rows with created greater than that.
		int hour = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getInt(
						"select_term", 24);
		long now = System.currentTimeMillis() / 1000;
		long start = now - (60 * 60 * hour);
		String query_where = start + "<created";

		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();

		String title = "";
		Cursor c;
		// An aggregate query returns a row even when no rows match. dateShortConvert returns an
		// empty string for any value of 0 or less.
		c = db.query("app", new String[] { "MIN(created)" }, query_where, null,
				null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			title += dateShortConvert(context, c.getInt(0));
		}
		c.close();

		c = db.query("app", new String[] { "MAX(created)" }, query_where, null,
				null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			title += " - " + dateShortConvert(context, c.getInt(0));
		}
		c.close();

		termTextView = (TextView) findViewById(R.id.ListTitle);
		termTextView.setText(title);
		termTextView.setFocusable(true);
		termTextView.setOnClickListener(this);
	}

	/**
	 * onPreExecute shows the loading or stopped state on the UI thread. doInBackground runs at
	 * most one process watch through the bound service. onPostExecute rebuilds the title and,
	 * while monitoring is on, the list.
	 */
	private class MakeListTask extends AsyncTask<Object, Integer, Integer> {
		// 初期処理
		@Override
		protected void onPreExecute() {
			if (PreferenceManager.getDefaultSharedPreferences(BatteryMix.this)
					.getBoolean("monitoring_process", true)) {
				processListView.loading();
			} else {
				processListView.stopped();
			}
		}

		// バックグランド処理
		@Override
		protected Integer doInBackground(Object... params) {

			// The watch runs only when the service is bound and its getWatchCount value is at most
			// 1. Otherwise the task just returns 0.
			if (bCheckService != null && bCheckService.getWatchCount() <= 1) {
				bCheckService.runProcessWatch();
			}

			return 0;
		}

		// 終了処理
		@Override
		protected void onPostExecute(Integer result) {

			makeTitle(getApplicationContext());

			if (PreferenceManager.getDefaultSharedPreferences(BatteryMix.this)
					.getBoolean("monitoring_process", true)) {
				processListView.makeList(BatteryMix.this);
			}
		}
	}
	
	/**
	 * Runs off the UI thread at startup and throttles analytics dispatch using two timestamps, in
	 * seconds, kept in the default preferences.
	 */
	private class TrackerDispatchTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
    			boolean change = false;
    			long time = System.currentTimeMillis()/1000;
    			long dispatch_preference_lastdate = PreferenceManager.getDefaultSharedPreferences(BatteryMix.this).getLong("dispatch_preference_lastdate", 0);
    			long dispatch_tracker_lastdate = PreferenceManager.getDefaultSharedPreferences(BatteryMix.this).getLong("dispatch_tracker_lastdate", 0);
    			
    			// Acts at most once every 20 hours (72000 s). Preference tracking also needs 7
    			// days (604800 s) since the last tracking and an earlier dispatch. On a first run,
    			// both dates are 0: 0 + 72000 < now passes, but dispatch_tracker_lastdate > 0
    			// fails, so only the dispatch date is stored.
    			if(dispatch_tracker_lastdate + 20*60*60 < time){
				if(dispatch_preference_lastdate + 7*24*60*60 < time && dispatch_tracker_lastdate>0){
    					DBHelper.log(BatteryMix.this, getClass().getName(),"trackPreference()");
	    				// Sends preferences for about one run in ten in free builds (a random 0 to
	    				// 99 value below 10) and for every pro run. The preference date advances
	    				// either way, so a skipped run waits another 7 days.
	    				if((int)(Math.random()*100)<10 || isPro(BatteryMix.this)){
	    					trackPreference();
	    				}
	    				dispatch_preference_lastdate = time;
				}
    				DBHelper.log(BatteryMix.this, getClass().getName(),"dispatch()");
    				dispatch_tracker_lastdate = time;
    				change = true;
    				
			}
    			// Writes both dates together, and only when the 20-hour window has passed.
    			if(change){
    				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BatteryMix.this).edit();
    				editor.putLong("dispatch_preference_lastdate", dispatch_preference_lastdate);
    				editor.putLong("dispatch_tracker_lastdate", dispatch_tracker_lastdate);
    				editor.commit();
    			}
			
			return null;
		}
	}

	/**
	 * Uses a fixed pattern in the default locale and time zone, for log output.
	 */
	public static String dateDebugConvert(long created) {
		return dateConvert(created, "yyyy/MM/dd HH:mm:ss");
	}

	/**
	 * Takes created in Unix seconds and multiplies it by 1000 for Date. A value of 0 or less gives
	 * an empty string. The date and time parts follow the user's locale formats.
	 */
	public static String dateFullConvert(Context context, long created) {
		String ret_str = "";
		if (created <= 0) {
			ret_str = "";
		} else {
			Date d = new Date(created * 1000);
			DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(context);
			String d_str = dateFormat.format(d);
			DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(context);
			String t_str = timeFormat.format(d);
			ret_str = d_str + " " + t_str;
		}
		return ret_str;
	}

	/**
	 * Same as dateFullConvert but with the locale's medium date format, such as a month name
	 * instead of digits.
	 */
	public static String convertMediumDate(Context context, long created) {
		String ret_str = "";
		if (created <= 0) {
			ret_str = "";
		} else {
			Date d = new Date(created * 1000);
			DateFormat dateFormat = android.text.format.DateFormat
					.getMediumDateFormat(context);
			String d_str = dateFormat.format(d);
			DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(context);
			String t_str = timeFormat.format(d);
			ret_str = d_str + " " + t_str;
		}
		return ret_str;
	}

	/**
	 * Medium date with the year removed by getShortDate, followed by the locale time format.
	 */
	public static String convertShortMediumDate(Context context, long created) {
		String ret_str = "";
		if (created <= 0) {
			ret_str = "";
		} else {
			Date d = new Date(created * 1000);
			String d_str = getShortDate(context, d);
			DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(context);
			String t_str = timeFormat.format(d);
			ret_str = d_str + " " + t_str;
		}
		return ret_str;
	}

	/**
	 * Formats Unix seconds with the caller's SimpleDateFormat pattern in the default locale and
	 * time zone. A value of 0 or less gives an empty string.
	 */
	public static String dateConvert(long created, String date_pattern) {
		String ret_str = "";
		if (created <= 0) {
			ret_str = "";
		} else {
			long lt = created * 1000;
			SimpleDateFormat sdf = new SimpleDateFormat(date_pattern);
			ret_str = sdf.format(new Date(lt));
		}
		return ret_str;
	}

	/**
	 * Year-less medium date plus a 24-hour time. Used for the process list title range.
	 */
	public static String dateShortConvert(Context context, long created) {
		String ret_str = "";
		if (created <= 0) {
			ret_str = "";
		} else {
			Date d = new Date(created * 1000);
			String d_str = getShortDate(context, d);
			String t_str = getShortTime(context, d);
			ret_str = d_str + " " + t_str;
		}
		return ret_str;
	}

	/**
	 * Removes the first run of four digits along with the non-word characters around it. For
	 * example, "Mar 5, 2015" becomes "Mar 5". A format without a four-digit year is returned
	 * unchanged.
	 */
	public static String getShortDate(Context context, Date date) {
		DateFormat dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(context);
		String str = dateFormat.format(date);
		// 年の部分を取り除く
		return Pattern.compile("\\W*[0-9]{4}\\W*").matcher(str)
				.replaceFirst("");
	}

	/**
	 * Always 24-hour HH:mm in the default time zone, whatever the user's 12 or 24 hour setting.
	 */
	public static String getShortTime(Context context, Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		return simpleDateFormat.format(date);
	}

	/**
	 * Under 60 minutes shows minutes only. Otherwise it splits into hours and minutes: for
	 * example, 135 gives h = 2 and m = 15, joined with the localized unit strings.
	 */
	public static String minuteConvert(Context context, int minute) {
		String s;
		if (minute < 60) {
			s = minute + context.getString(R.string.minute);
		} else {
			int m = minute % 60;
			int h = minute / 60;
			s = h + context.getString(R.string.hour) + m
					+ context.getString(R.string.minute);
		}
		return s;
	}

	/**
	 * Matches minuteConvert below 48 hours (2880 minutes), and adds days from there on. For
	 * example, 3000 gives hh = 50, d = 2, h = 2, m = 0.
	 */
	public static String minuteLongConvert(Context context, int minute) {
		String s;
		if (minute < 60) {
			s = minute + context.getString(R.string.minute);
		} else if (minute < 60 * 48) {
			int m = minute % 60;
			int h = minute / 60;
			s = h + context.getString(R.string.hour) + m
					+ context.getString(R.string.minute);
		} else {
			int m = minute % 60;
			int hh = minute / 60;
			int h = hh % 24;
			int d = hh / 24;
			s = d + context.getString(R.string.day) + h
					+ context.getString(R.string.hour) + m
					+ context.getString(R.string.minute);
		}
		return s;
	}

	/**
	 * Joins the lines with "\n" and adds no trailing newline. On any exception it prints the stack
	 * trace and returns whatever was read so far, which may be empty.
	 */
	static public String getFileText(String path) {
		String result = "";
		try {
			FileReader in = new FileReader(path);
			BufferedReader br = new BufferedReader(in);

			String line = null;
			while ((line = br.readLine()) != null) {
				if (result.length() > 0) {
					result += "\n";
				}
				result += line;
			}
			br.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Midnight of the current local date, in Unix seconds. Calendar.set leaves the millisecond
	 * field unchanged, and the division by 1000 drops it.
	 */
	public static long getTodayStartTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0,
				0);
		return calendar.getTimeInMillis() / 1000;
	}

	public static void updateWidget(Context context) {
		{
			BatteryMixWidgetProvider.updateWidget(context);
		}
		{
			BatteryMixWidgetDetailProvider.updateWidget(context);
		}
	}

	/**
	 * Returns true only where isCannotUseRunningAppProcess holds and usage stats aggregated over
	 * the last 24 hours are non-empty. An empty or null map, or an exception, counts as no access.
	 */
	@SuppressLint("NewApi")
	public static boolean enableUsageAccess(Context context) {
		boolean result = false;

		if (isCannotUseRunningAppProcess(context)) {
			try {
				UsageStatsManager usageStatsManager = (UsageStatsManager) context
						.getSystemService(Context.USAGE_STATS_SERVICE);
				Map<String, UsageStats> appes = usageStatsManager
						.queryAndAggregateUsageStats(
								System.currentTimeMillis() - 1000 * 60 * 60
										* 24, System.currentTimeMillis());
				if (appes != null && appes.size() > 0) {
					result = true;
					Log.d("UsageStatsManager", "size:" + appes.size());
				} else if (appes != null) {
					Log.d("UsageStatsManager", "size:" + appes.size());
				} else {
					Log.d("UsageStatsManager", "null");
				}

			} catch (Exception err) {
				err.printStackTrace();
				Log.d("UsageStatsManager", "Exception");
			}
		}

		return result;
	}

	/**
	 * Returns true when the batterymix_force_api22 manifest flag is set. On API 21 it also returns
	 * true when the running-process list is null or has fewer than 3 entries. Otherwise the result
	 * is false up to API 21 and true above it: for example, API 21 with 10 processes gives false,
	 * and API 23 gives true. Exceptions in either lookup are ignored and fall through.
	 */
	public static boolean isCannotUseRunningAppProcess(Context context) {
		boolean result = true;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData.getBoolean("batterymix_force_api22")) {
				return result;
			}
		} catch (Exception e) {
		}
		try {
			if (Build.VERSION.SDK_INT == 21) {
				ActivityManager activityManager = (ActivityManager) context
						.getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> appes = activityManager
						.getRunningAppProcesses();
				if (appes == null) {
					return result;
				} else {
					if (appes.size() < 3) {
						return result;
					}
				}
			}
		} catch (Exception e) {
		}
		if (Build.VERSION.SDK_INT <= 21) {
			result = false;
		}
		return result;
	}

	/**
	 * Reads the research-monitor manifest flag. If that lookup throws, it falls back to testing
	 * the context's class name instead.
	 */
	public static boolean isRM(Context context) {
		boolean result;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			result = appInfo.metaData.getBoolean("batterymix_research_monitor");
		} catch (Exception e) {
			result = context
					.getClass()
					.getName()
					.replace("jp.elnedor_f.", "")
					.startsWith("batterymix_rm");
		}
		return result;
	}

	/**
	 * False unless the manifest metadata sets the debug flag. Lookup failures also give false.
	 */
	public static boolean isRMDebug(Context context) {
		boolean result = false;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			result = appInfo.metaData
					.getBoolean("batterymix_research_monitor_debug");
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Only enable = true does anything. It makes sure the shared battery exists and refreshes its
	 * notification.
	 */
	public static void enableRM(Context context, boolean enable) {
		if (enable) {
			if(BatteryMixService.battery==null){
				BatteryMixService.battery = new Battery(context);
			}
			BatteryMixService.battery.notification(context);
		}
	}

	public static void startResearchMonitor(Context context) {
	}

	/**
	 * All three answers are required: the consent flag, a birth year above 0, and a sex value
	 * other than USERSEX_UNKNOWN.
	 */
	public static synchronized boolean isResearchMonitorCompleted(Context context) {
		boolean auth = isResearchMonitorAuthorization(context);
		int year = getResearchMonitorBirthYear(context);
		int sex = getResearchMonitorSex(context);
		return auth && year > 0 && sex != USERSEX_UNKNOWN;
	}

	public static synchronized boolean isResearchMonitorAuthorization(
			Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("batterymix_researchmonitor_authorization", false);
	}

	public static synchronized void setResearchMonitorAuthorization(
			Context context, boolean authorization) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("batterymix_researchmonitor_authorization",
				authorization);
		editor.commit();
	}

	/**
	 * Stored as ints under the research-monitor sex key. Unknown is also the read default.
	 */
	public static final int USERSEX_UNKNOWN = 0;
	public static final int USERSEX_MALE = 1;
	public static final int USERSEX_FEMALE = 2;

	public static synchronized int getResearchMonitorBirthYear(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"batterymix_researchmonitor_birthyear", 0);
	}

	public static synchronized int getResearchMonitorSex(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"batterymix_researchmonitor_sex", USERSEX_UNKNOWN);
	}

	public static synchronized void setResearchMonitorBirthYearAndSex(
			Context context, int birthyear, int sex) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putInt("batterymix_researchmonitor_birthyear", birthyear);
		editor.putInt("batterymix_researchmonitor_sex", sex);
		editor.commit();
	}

	/**
	 * Reads the pro flag from the manifest metadata. If that lookup throws, it falls back to a
	 * class-name test.
	 */
	public static boolean isPro(Context context) {
		boolean result;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			result = appInfo.metaData.getBoolean("batterymix_promode");
		} catch (Exception e) {

			result = context
					.getClass()
					.getName().replace("jp.elnedor.", "")
					.startsWith("batterymix_pro");
		}
		return result;
	}

	/**
	 * Starts true and keeps true if the metadata lookup throws. Otherwise the manifest flag
	 * decides.
	 */
	public static boolean isBillingChackable(Context context) {
		boolean result = true;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			result = appInfo.metaData.getBoolean("batterymix_billing_chackable");
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Called by the billing listeners after a confirmed purchase. Only true has an effect: it
	 * ensures the shared battery exists and refreshes its notification.
	 */
	void enablePremium(boolean enable) {
		if (enable) {
			if(BatteryMixService.battery==null){
				BatteryMixService.battery = new Battery(this);
			}
			BatteryMixService.battery.notification(this);
		}
	}

	/**
	 * Time of the last successful subscription check, in Unix seconds. 0 means never checked, or
	 * reset after a failed check.
	 */
	public static synchronized long getExpireCheckTime_v3(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				"expire_check_time_v3", 0);
	}

	public static synchronized void setExpireCheckTime_v3(Context context,
			Long now) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putLong("expire_check_time_v3", now);
		editor.commit();
	}

	public static synchronized long getPurchaseTime_v3(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(
				"purchase_time_v3", 0);
	}

	public static synchronized void setPurchaseTime_v3(Context context,
			Long buy) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putLong("purchase_time_v3", buy);
		editor.commit();
	}

	/**
	 * Any stored purchase time above zero counts as purchased. The inventory listener writes 0
	 * when the subscription is not found.
	 */
	public static synchronized boolean isPurchase_v3(Context context) {
		Long buy = getPurchaseTime_v3(context);
		return buy > 0;
	}

	/**
	 * start runs the setup listener, which queries the inventory, whose listener either stores the
	 * times or calls forcedTermination to offer the subscription or the free app. onActivityResult
	 * forwards purchase results to the helper, and shutdown or stop dispose of it.
	 */
	private class BillingUtility_v3 {
		/**
		 * Null until the first check that is not skipped, and again after stop or shutdown.
		 */
		IabHelper iabHelper = null;
		BatteryMix activity;
		ProgressDialog progressDialog;

		private final String FREE_PACKAGE_NAME = "jp.elnedor.battery_mix";
		final static String PREMIUM_ITEM = "jp.elnedor.batterymix_pro.item1";
		/**
		 * The outer onActivityResult compares against this code to route purchase-flow results
		 * here.
		 */
		final static int RC_REQUEST = 10001;
		/**
		 * Non-null while a subscription dialog exists. This stops forcedTermination from stacking
		 * a second dialog, and every button or cancel path resets it.
		 */
		AlertDialog.Builder alertDialogBuilder = null;

		BillingUtility_v3(BatteryMix activity) {
			this.activity = activity;
		}

		void start() {

			// Skips the check for 3 days (259200 s) after the last stored check. For example, a
			// check stored at time t makes any start before t + 259200 only log "skip". A failed
			// lookup stores 0, so the next start checks again.
			long now = System.currentTimeMillis() / 1000;
			long buy = BatteryMix.getPurchaseTime_v3(activity);
			long check = BatteryMix.getExpireCheckTime_v3(activity);

			// 前回の確認から3日以内なら確認しない
			if (now < check + 3 * 24 * 60 * 60) {
				Log.d(getClass().getName(), "skip");
			} else {
				// The first check creates the helper and starts setup. Later checks reuse it and
				// query only once setup is done and no other async operation is running.
				if (iabHelper == null) {
					Log.d(getClass().getName(), "new IabHelper(activity);");
					iabHelper = new IabHelper(activity);
					iabHelper.enableDebugLogging(true);
					iabHelper.startSetup(mOnIabSetupFinishedListener);
				} else {
					if (iabHelper.isSetupDone() && !iabHelper.isAsyncInProgress()) {
							Log.d(getClass().getName(),"iabHelper.queryInventoryAsync");
							iabHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			}
		}

		/**
		 * Results not handled by the helper go to the activity's superclass implementation. When
		 * no helper exists, the result is dropped.
		 */
		void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (iabHelper == null)
				return;

			// Pass on the activity result to the helper for handling
			if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves
				BatteryMix.super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(getClass().getName(), "onActivityResult handled by IABUtil.");
			}
		}

		/**
		 * Called from onDestroy. It releases the helper's connection and clears the reference so
		 * start would build a new one.
		 */
		void stop() {
			if (iabHelper != null) {
				iabHelper.dispose();
				iabHelper = null;
			}
		}

		// Listener that's called when we finish querying the items and
		// subscriptions we own
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				Log.d(getClass().getName(), "Query inventory finished.");

				// Is it a failure?
				if (result.isFailure()) {
					Toast.makeText(BillingUtility_v3.this.activity,
							R.string.billing_error02_service_unavailable,
							Toast.LENGTH_SHORT).show();

					shutdown();
					return;
				}

				Log.d(getClass().getName(), "Query inventory was successful.");

				// Check for supported items

				Purchase premiumPurchase = inventory.getPurchase(PREMIUM_ITEM);
				boolean mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
				Log.d(getClass().getName(), "User " + (mIsPremium ? "HAS" : "DOES NOT HAVE")
						+ " subscription.");
				if (mIsPremium) {
					// Purchase time arrives in milliseconds and is stored in seconds, next to now,
					// so the next 3 days of starts skip the check.
					long now = System.currentTimeMillis() / 1000;
					long buy = premiumPurchase.getPurchaseTime() / 1000;
					BatteryMix.setExpireCheckTime_v3(activity, now);
					BatteryMix.setPurchaseTime_v3(activity, buy);
					enablePremium(true);
				} else {
					// ルートがおかしい
					long now = 0;
					BatteryMix.setExpireCheckTime_v3(activity, now);
					BatteryMix.setPurchaseTime_v3(activity, now);
					forcedTermination();
				}

			}
		};

		// Callback for when a purchase is finished
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			// A failed purchase reopens the subscription dialog. A rejected purchase shows a toast
			// and shuts down. Only the premium SKU stores the times and enables premium.
			public void onIabPurchaseFinished(IabResult result,
					Purchase purchase) {
				Log.d(getClass().getName(), "Purchase finished: " + result + ", purchase: "
						+ purchase);

				if (result.isFailure()) {
					Toast.makeText(BillingUtility_v3.this.activity,
							R.string.billing_error04_item_unavailable,
							Toast.LENGTH_SHORT).show();

					forcedTermination();
					return;
				}
				if (!verifyDeveloperPayload(purchase)) {
					Toast.makeText(BillingUtility_v3.this.activity,
							R.string.billing_error05_developer_error,
							Toast.LENGTH_SHORT).show();

					shutdown();
					return;
				}

				Log.d(getClass().getName(), "Purchase successful.");

				if (purchase.getSku().equals(PREMIUM_ITEM)) {
					long now = System.currentTimeMillis() / 1000;
					long buy = purchase.getPurchaseTime() / 1000;
					BatteryMix.setExpireCheckTime_v3(activity, now);
					BatteryMix.setPurchaseTime_v3(activity, buy);
					enablePremium(true);
				}
			}
		};

		/**
		 * Accepts a purchase exactly when its purchase state is 0.
		 */
		boolean verifyDeveloperPayload(Purchase p) {
			/*
			 * TODO: verify that the developer payload of the purchase is correct. It will be the
			 * same one that you sent when initiating the purchase.
			 * 
			 * WARNING: Locally generating a random string when starting a purchase and verifying it
			 * here might seem like a good approach, but this will fail in the case where the user
			 * purchases an item on one device and then uses your app on a different device, because
			 * on the other device you will not have access to the random string you originally
			 * generated.
			 * 
			 * So a good developer payload has these characteristics:
			 * 
			 * 1. If two different users purchase an item, the payload is different between them, so
			 * that one user's purchase can't be replayed to another user.
			 * 
			 * 2. The payload must be such that you can verify it even when the app wasn't the one
			 * who initiated the purchase flow (so that items purchased by the user on one device
			 * work on other devices owned by the user).
			 * 
			 * Using your own server to store and verify developer payloads across app installations
			 * is recommended.
			 */

			return p.getPurchaseState() == 0;
		}

		/**
		 * Posts the work to a Handler and builds the dialog only when none is pending. Subscribe
		 * launches the "subs" purchase flow with RC_REQUEST. The other button opens the free
		 * package's store page, falling back to the web URL. Cancelling finishes the activity and
		 * disposes of the helper.
		 */
		synchronized void forcedTermination() {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {

					if (alertDialogBuilder == null) {
						alertDialogBuilder = new AlertDialog.Builder(activity);
						alertDialogBuilder.setTitle(R.string.billing_dialog_title);
						alertDialogBuilder.setMessage(R.string.billing_dialog_message);
						alertDialogBuilder.setPositiveButton(
								R.string.billing_dialog_to,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										iabHelper
												.launchPurchaseFlow(
														activity,
														PREMIUM_ITEM,"subs", RC_REQUEST,
														mPurchaseFinishedListener, "");
										alertDialogBuilder = null;
									}
								});
						alertDialogBuilder.setNegativeButton(
								R.string.billing_dialog_free,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("market://details?id="
															+ FREE_PACKAGE_NAME)));
										} catch (ActivityNotFoundException e) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id="
															+ FREE_PACKAGE_NAME)));
										}

										alertDialogBuilder = null;
									}
								});
						alertDialogBuilder.setCancelable(true);
						alertDialogBuilder
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										alertDialogBuilder = null;
										BatteryMix.this.finish();
										shutdown();
									}

								});

						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
			});
		}

		/** ローディング表示 */
		private void showLoading() {
			// Shows at most one non-cancelable spinner, created on the handler's thread.
			// hideLoading dismisses it and clears the reference.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {

					if (progressDialog == null) {
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getText(R.string.billing_loading));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}
				}
			});
		}

		/** ローディング非表示 */
		private void hideLoading() {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}

		// Listener that's called when the billing setup finishes
		IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(getClass().getName(), "Setup finished.");

				// A setup failure shows a toast and calls shutdown, which finishes the activity.
				// On success, the inventory query continues the check.
				if (!result.isSuccess()) {
					Toast.makeText(BillingUtility_v3.this.activity,
							R.string.billing_error03_billing_unavailable,
							Toast.LENGTH_SHORT).show();

					// シャットダウン
					shutdown();
					return;
				} else {
					// 接続に成功
					Log.d(getClass().getName(), "Setup successful. Querying inventory.");
					iabHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		};

		/**
		 * Disposes of the helper first, then finishes the activity from a posted runnable rather
		 * than inside the current callback.
		 */
		private void shutdown() {
			if (iabHelper != null) {
				iabHelper.dispose();
				iabHelper = null;
			}

			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					activity.finish();

				}
			});
		}

	}
}
