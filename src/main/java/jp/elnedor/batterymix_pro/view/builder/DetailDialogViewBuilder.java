/*
 * Builds a dialog showing the current battery state read from the static BatteryMixService.battery
 * object, and also serves as the click handler for the dialog's image and buttons. The constructor
 * inflates the layout, fills each text field through setTextView, and picks the label for the
 * elapsed-time line from whether the battery is charging, in use or neither. Button taps open
 * further dialogs or activities, and a long press on the battery image opens the raw log screen.
 * BatteryMixService.battery is dereferenced without a check, so it must be populated before
 * construction.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.elnedor.batterymix_pro.BatteryMixService;
import jp.elnedor.batterymix_pro.ListDisplayActivity;
import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;
import jp.elnedor.batterymix_pro.RawLogActivity;

public class DetailDialogViewBuilder extends AlertDialog.Builder implements View.OnClickListener, View.OnLongClickListener {

	private Activity activity;
	/**
	 * The button references are kept so that onClick can tell which view was tapped by comparing
	 * identity.
	 */
	private ImageButton btnStatisticsGraph;
	private ImageButton btnTotalInfo;
	private ImageButton btnShare;
	private ImageButton btnListDisplay;
	
	// コンストラクタ
	public DetailDialogViewBuilder(Activity activity) {
		super(activity);
		this.activity = activity;
		
		// Analytics
		MainApplication.sendScreenview(activity, "/builder/DetailDialog");
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.detail_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));

		ImageView imageView = (ImageView) layout.findViewById(R.id.detail_dialog_image);
		// The battery object chooses the icon resource for its current state.
		imageView.setImageResource(BatteryMixService.battery.getBatteryIcon(activity));
		// Only the image gets a long-click handler. The buttons get click handlers, and this same
		// instance handles both kinds.
		imageView.setOnLongClickListener(this);
		
		btnStatisticsGraph = (ImageButton)layout.findViewById(R.id.BtnStatisticsGraph);
		btnStatisticsGraph.setOnClickListener(this);
		btnTotalInfo = (ImageButton)layout.findViewById(R.id.BtnTotalInfo);
		btnTotalInfo.setOnClickListener(this);
		btnListDisplay = (ImageButton)layout.findViewById(R.id.BtnListDisplay);
		btnListDisplay.setOnClickListener(this);
		
		setTextView(layout, R.id.detail_dialog_battery_status, BatteryMixService.battery.getBatteryResult(activity));
		setTextView(layout, R.id.detail_dialog_battery_level,  BatteryMixService.battery.getBatteryLevel());
		setTextView(layout, R.id.detail_dialog_battery_health, BatteryMixService.battery.getBatteryHealth());
		setTextView(layout, R.id.detail_dialog_battery_voltage, BatteryMixService.battery.getBatteryVoltage());
		setTextView(layout, R.id.detail_dialog_battery_temperature, BatteryMixService.battery.getBatteryTemperature(activity));
		setTextView(layout, R.id.detail_dialog_battery_technology, BatteryMixService.battery.getBatteryTechnology());
		setTextView(layout, R.id.detail_dialog_battery_date, BatteryMixService.battery.getBatteryDate(activity));
		
		// Charging is checked before in-use. The full-time label is used for any state that is
		// neither.
		if(BatteryMixService.battery.isCharging()) {
			setTextView(layout, R.id.detail_dialog_sequential_string, activity.getString(R.string.battery_sequential_string_chargetime));
		} else if(BatteryMixService.battery.isUsing()) {
			setTextView(layout, R.id.detail_dialog_sequential_string, activity.getString(R.string.battery_sequential_string_usetime));
		} else {
			setTextView(layout, R.id.detail_dialog_sequential_string, activity.getString(R.string.battery_sequential_string_fulltime));
		}
		// The term value is set after the label is chosen, and the battery object supplies its
		// text in every branch.
		setTextView(layout, R.id.detail_dialog_sequential_term, BatteryMixService.battery.getBatterySequentialTerm(activity));
		
		setView(layout);
		
		setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
	}
	
	/**
	 * Looks the id up in the given layout and sets its text. The id must name a TextView in that
	 * layout: another view type fails the cast, and an absent id yields null and a
	 * NullPointerException.
	 */
	private void setTextView(View layout, int id, String text) {
		TextView textView = (TextView) layout.findViewById(id);
		textView.setText(text);
	}
	// onLongClick
	@Override
	public boolean onLongClick(View v) {
		// Starts RawLogActivity through the hosting activity with request code 0, so any result
		// arrives in that activity's onActivityResult.
		Intent intent = new Intent(activity, RawLogActivity.class);
        activity.startActivityForResult(intent, 0);
		return false;
	}
	
	// onClick
	@Override
	public void onClick(View v) {
		// Views are matched by reference against the stored buttons, and each branch sends an
		// analytics event before it acts.
		if(v == btnStatisticsGraph) {
    		MainApplication.sendEvent(activity, "DetailDialog", "btnStatisticsGraph", "onClick", 1L);
	    	// The graph and total-info dialogs open as new dialogs on top of this one, which stays
	    	// open.
	    	TemplatureGraphDialogViewBuilder builder = new TemplatureGraphDialogViewBuilder(activity);
	    	AlertDialog dialog = builder.create();
			dialog.show();
		} else if(v == btnTotalInfo) {
    		MainApplication.sendEvent(activity, "DetailDialog", "btnTotalInfo", "onClick", 1L);
	    	TotalInfoDialogViewBuilder builder = new TotalInfoDialogViewBuilder(activity);
	    	AlertDialog dialog = builder.create();
			dialog.show();
		} else if(v == btnListDisplay) {
    		MainApplication.sendEvent(activity, "DetailDialog", "btnListDisplay", "onClick", 1L);
			Intent intent = new Intent(activity, ListDisplayActivity.class);
	        // ListDisplayActivity also uses request code 0, so the hosting activity cannot tell
	        // its result apart from the raw log screen's result by code alone.
	        activity.startActivityForResult(intent, 0);
		} else if(v == btnShare) {
    		// The share branch only records the analytics event.
    		MainApplication.sendEvent(activity, "DetailDialog", "btnShare", "onClick", 1L);
			
		}
	}
}
