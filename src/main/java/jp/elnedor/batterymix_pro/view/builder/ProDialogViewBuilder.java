/*
 * Builds the dialog describing the pro edition, choosing its message and buttons by
 * BatteryMix.isPro. Both cases show a scrollable message and a close button. Only the free edition
 * gets a neutral button that opens the store page for the pro package.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

public class ProDialogViewBuilder extends AlertDialog.Builder {

	private Activity activity;
	private final String PRO_PACKAGE_NAME = "jp.elnedor.batterymix_pro";
	
	public ProDialogViewBuilder(Activity activity) {
		super(activity);
		this.activity = activity;
		
		// Analytics
		MainApplication.sendScreenview(activity, "/builder/ProDialogViewBuilder");
		
		setTitle(R.string.app_name_pro);
		setIcon(R.drawable.icon_pro);

		TextView textView = new TextView(activity);

		textView.setPadding(20, 10, 20, 10);
		if(BatteryMix.isPro(activity)) {
			textView.setText(R.string.pro_dialog_message_for_pro);
		} else {
			textView.setText(R.string.pro_dialog_message_for_free);
		}
		// Wrapping the text in a ScrollView lets a long message scroll inside the dialog.
		ScrollView sv = new ScrollView(activity);
		sv.addView(textView);
		
		setView(sv);
		
		setPositiveButton(R.string.pro_dialog_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
		// Users who already have pro get no store button.
		if(!BatteryMix.isPro(activity)) {
			setNeutralButton(R.string.pro_dialog_googleplay, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	dialog.cancel();
			    	// The dialog is cancelled first, and then the store is opened. openGooglePlay
			    	// tries the market scheme and falls back to the web URL when no app handles
			    	// it.
			    	openGooglePlay();
			    }
			});
		}
	}
	void openGooglePlay() {
        try {
        	activity.startActivity(
        		new Intent(Intent.ACTION_VIEW,
        		Uri.parse("market://details?id=" + PRO_PACKAGE_NAME)));
        } catch( ActivityNotFoundException e ) {
        	activity.startActivity(
        		new Intent(Intent.ACTION_VIEW,
    			Uri.parse("http://play.google.com/store/apps/details?id=" + PRO_PACKAGE_NAME)));
        }
	}
}
