/*
 * Shows a list of logs to clear. Choosing one closes the list and opens a confirm dialog, and only
 * its OK deletes every row of the tables that choice maps to in TABLES. The chosen index reaches
 * the OK handler through the final item parameter.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import jp.elnedor.batterymix_pro.DBHelper;
import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

/**
 * Lists the logs from R.array.select_clearlog and, once confirmed, deletes the chosen log's rows.
 */
public class ClearLogDialogViewBuilder extends AlertDialog.Builder {
	// Positions follow R.array.select_clearlog: all, battery, app, cpu, device.
	static final String[][] TABLES = {
		{ "battery", "app", "cpu", "device", "display", "running" },
		{ "battery" },
		{ "app" },
		{ "cpu" },
		{ "device" },
	};

	/**
	 * Kept because both the confirm dialog and DBHelper are built from the Activity.
	 */
	private Activity activity;

	public ClearLogDialogViewBuilder(Activity activity) {
		super(activity);
		this.activity = activity;

		MainApplication.sendScreenview(activity, "/builder/ClearLogDialogViewBuilder");

		setTitle(R.string.dialog_clear_log_title);
		setIcon(android.R.drawable.ic_menu_delete);
		setItems(R.array.select_clearlog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int item) {
				// The list dialog is closed first, so only the confirm dialog is left on screen.
				dialog.cancel();
				AlertDialog.Builder confirm = new AlertDialog.Builder(ClearLogDialogViewBuilder.this.activity);
				confirm.setTitle(R.string.dialog_clear_log_title);
				confirm.setMessage(R.string.dialog_clear_log_message);
				confirm.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearLog(item);
					}
				});
				confirm.setNegativeButton(android.R.string.cancel, null);
				confirm.create().show();
			}
		});
	}

	/**
	 * The item index picks a row of TABLES directly: index 0 empties six tables and each other
	 * index empties one. delete with a null where clause removes every row but keeps the table.
	 */
	void clearLog(int item) {
		SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
		for (String table : TABLES[item]) {
			db.delete(table, null, null);
		}
	}
}
