/*
 * Builds a single-choice dialog for the period in hours stored under select_term, which is 24 when
 * unset. ProcessListView maps that value to the index to preselect. Picking an entry converts its
 * index back to hours and saves it. The dialog then runs the given task, if there is one, and
 * closes.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;
import jp.elnedor.batterymix_pro.view.ProcessListView;

public class TermDialogViewBuilder extends AlertDialog.Builder{
	private Activity activity;
	public TermDialogViewBuilder(final Activity activity, final AsyncTask task) {
		super(activity);
		this.activity = activity;
		MainApplication.sendScreenview(activity,"/builder/TermDialog");
		
		int hour = PreferenceManager.getDefaultSharedPreferences(activity)
			.getInt("select_term", 24);
		
		setTitle(R.string.dialog_title_select_term);
		setIcon(android.R.drawable.ic_menu_recent_history);
		setSingleChoiceItems(R.array.select_term, ProcessListView
			.hour2index(hour), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(activity)
					.edit();
				editor.putInt("select_term", ProcessListView
					.index2hour(item));
				// commit writes the value before returning, so the task started next already sees
				// the new term.
				editor.commit();

				if (task != null) {
					task.execute();
				}
				dialog.cancel();
			}
		});
	}
}
