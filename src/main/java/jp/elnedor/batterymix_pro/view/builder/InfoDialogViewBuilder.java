/*
 * Builds an about dialog whose text combines the package version name and code, the database
 * version, the pro and research-monitor flags, and two dates read from the application's manifest
 * metadata. The single TextView turns web and email addresses in that text into links.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.widget.TextView;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.DBHelper;
import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

public class InfoDialogViewBuilder  extends AlertDialog.Builder {

	private Activity activity;
	// コンストラクタ
	public InfoDialogViewBuilder(Activity activity) {
		super(activity);
		this.activity = activity;
		
		// Analytics
		MainApplication.sendScreenview(activity, "/builder/InfoDialog");
		
		// タイトルの設定
		setTitle(R.string.app_name);

		// アイコンの設定
		setIcon(R.drawable.icon);

		PackageInfo packageInfo;
		ApplicationInfo info;
		// These are the values shown when the package lookup fails: code 0 and empty strings.
		int version = 0;
		String name = "";
		String update_date = "";
		String release_date = "";

		// バージョン情報の取得
		try {
			// If NameNotFoundException is thrown, the fields keep their defaults and the dialog is
			// still built.
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			version = packageInfo.versionCode;
			name = packageInfo.versionName;

			info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			// If a key is absent from the metadata bundle, getString returns null, and the
			// concatenated text shows "null".
			update_date = info.metaData.getString("batterymix_update_date");
			release_date = info.metaData.getString("batterymix_release_date");
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		
		// ダイアログの内容を設定
		TextView textView = new TextView(activity);

		textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
		// Padding values are in pixels.
		textView.setPadding(20, 10, 20, 10);
		// The pro and rm flags show Yes or No from BatteryMix.isPro and isRM, evaluated once when
		// the dialog is built.
		textView.setText(
			"Version : " + name + " (code:" + version + ", db:" + DBHelper.DB_VERSION + ", pro:" + (BatteryMix.isPro(activity) ? "Yes" : "No") + ", rm:" + (BatteryMix.isRM(activity) ? "Yes" : "No") + ")\n" +
			"Update : " + update_date + "\n" +
			"Release : " + release_date + "\n\n" +
			"Special Thanks :\n" +
			"A.B , C.D , E.F , G.H, IJK, yamada ,\n" +
			"example inc. , my friends and all users.\n\n" +
			"Contact (Request):\n" +
			"contact@mail.example\n\n" +
			"Created by hanako (Japanese)" );
		

		setView(textView);
			
		setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
            }
        });
		
	}
}
