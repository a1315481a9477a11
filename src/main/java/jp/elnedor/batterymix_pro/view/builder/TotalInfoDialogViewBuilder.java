/*
 * Builds a read-only dialog of lifetime battery totals read from default shared preferences, with
 * any missing key read as 0. It shows charged and used amounts with a P suffix, the charging and
 * use durations, and the charge count. The constructor inflates total_info, fills each field
 * through setTextView, and only then sets the layout as the dialog view. Its OK button cancels the
 * dialog.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

public class TotalInfoDialogViewBuilder extends AlertDialog.Builder{
	private Activity activity;

	public TotalInfoDialogViewBuilder(Activity activity) {
		super(activity);
		this.activity = activity;
		MainApplication.sendScreenview(activity,"/builder/TotalInfoDialog");

		LayoutInflater inflater = (LayoutInflater) activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.total_info,
			(ViewGroup) activity.findViewById(R.id.layout_root));

		setTitle(R.string.battery_total_info);

		int totalUseAmount = PreferenceManager
			.getDefaultSharedPreferences(activity)
			.getInt("total_use_amount", 0);
		int totalUseTerm = PreferenceManager
			.getDefaultSharedPreferences(activity)
			.getInt("total_use_term", 0);
		int totalChargeAmount = PreferenceManager
			.getDefaultSharedPreferences(activity)
			.getInt("total_charge_amount", 0);
		int totalChargeTerm = PreferenceManager
			.getDefaultSharedPreferences(activity)
			.getInt("total_charge_term", 0);
		int totalChargeCount = PreferenceManager
			.getDefaultSharedPreferences(activity)
			.getInt("total_charge_count", 0);

		setTextView(layout, R.id.detail_dialog_total_charge_amount,
			totalChargeAmount + " P");
		// The stored term is divided by 60 using integer division before formatting, so 3659
		// becomes 60 and the remainder is dropped. The charge count follows in parentheses.
		setTextView(layout, R.id.detail_dialog_total_charge_term,
			BatteryMix.minuteLongConvert(activity, totalChargeTerm / 60)
					+ " (" + totalChargeCount + ")");
		setTextView(layout, R.id.detail_dialog_total_use_amount,
			totalUseAmount + " P");
		setTextView(layout, R.id.detail_dialog_total_use_term, BatteryMix
			.minuteLongConvert(activity, totalUseTerm / 60));

		setView(layout);

		setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}
	/**
	 * Throws NullPointerException if the id is absent from the layout, since the lookup result is
	 * used without a check.
	 */
	private void setTextView(View layout, int id, String text) {
		TextView textView = (TextView) layout.findViewById(id);
		textView.setText(text);
	}

}
