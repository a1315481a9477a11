/*
 * Shows a list dialog of other apps taken from the string array select_otherapp and opens the
 * chosen app's store page. Each tapped index maps to a package id with a referrer query appended.
 * openGooglePlay tries the market scheme first and falls back to the web store page.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

public class OtherappsDialogViewBuilder extends AlertDialog.Builder {

	private Activity activity;
	// コンストラクタ
	public OtherappsDialogViewBuilder(Activity activity) {
		super(activity);
		this.activity = activity;
		
		// Analytics
		MainApplication.sendScreenview(activity, "/builder/OtherappsDialogViewBuilder");
		
		setTitle(R.string.pref_title_otherapps);
		setIcon(android.R.drawable.ic_dialog_info);
		
		setItems(R.array.select_otherapp, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Indexes 0 to 2 follow the order of entries in the array. Any other index just
		    	// closes the dialog.
		    	if(item == 0) {
		        	// タスクキラーPro
		        	openGooglePlay("jp.elnedor.smarttaskkiller&referrer=utm_source%3Dbatterymix%26utm_medium%3Dotherapp");
		    	} else if(item == 1) {
		        	// アンインストーラPro
		        	openGooglePlay("jp.elnedor.batchuninstaller&referrer=utm_source%3Dbatterymix%26utm_medium%3Dotherapp");
		    	} else if(item == 2) {
		        	// モバイルデータ使用量をチェック
		        	openGooglePlay("jp.elnedor.mobiledatachecker&referrer=utm_source%3Dbatterymix%26utm_medium%3Dotherapp");
		    	}
		        // Runs for every choice, after the store page has been started.
		        dialog.cancel();
		    }
		});
	}
	/**
	 * The argument is appended to the URL without encoding, so the referrer part must already be
	 * percent-encoded, as the callers' strings are.
	 */
	private void openGooglePlay(String package_name) {
        try {
        	activity.startActivity(
        		new Intent(Intent.ACTION_VIEW,
        		Uri.parse("market://details?id=" + package_name )));
        } catch( ActivityNotFoundException e ) {
       		activity.startActivity(
       			new Intent(Intent.ACTION_VIEW,
        		Uri.parse("http://play.google.com/store/apps/details?id=" + package_name )));
        }
	}
}
