/*
 * Builds an alert dialog that reports a screen view, shows the inflated statistics_dialog layout
 * under the temperature graph title, and closes through a single OK button.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

public class TemplatureGraphDialogViewBuilder extends AlertDialog.Builder {
	private Activity activity;
	private Button btnStatisticsGraph;

	public TemplatureGraphDialogViewBuilder(final Activity activity) {
		super(activity);
		this.activity = activity;
		MainApplication.sendScreenview(activity,"/builder/TemplatureGraphDialog");

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.statistics_dialog,
				(ViewGroup) activity.findViewById(R.id.layout_root));

		setTitle(R.string.temperature_graph_title);
		setView(layout);
		setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling rather than dismissing also fires any cancel listener the caller set
				// on the dialog before it closes.
				dialog.cancel();
			}
		});
	}


}
