/*
 * Sets up a dialog builder with the term-selection title and a recent-history icon, and records an
 * analytics screen view. The constructor also inflates a layout and reads the select_term
 * preference with a default of 24. It sets no view, items or buttons itself.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

public class TemplatureDialogView extends AlertDialog.Builder {
	private Activity activity;
	public TemplatureDialogView(Activity activity, AsyncTask task) {
		super(activity);
		this.activity = activity;
		
		// Analytics
		MainApplication.sendScreenview(activity, "/builder/TemplatureDialog");
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.detail_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));

		// If a non-int value is stored under select_term, getInt throws ClassCastException out of
		// the constructor.
		int select_term = PreferenceManager.getDefaultSharedPreferences(activity).getInt("select_term", 24);
		
		setTitle(R.string.dialog_title_select_term);
		setIcon(android.R.drawable.ic_menu_recent_history);
	}
}
