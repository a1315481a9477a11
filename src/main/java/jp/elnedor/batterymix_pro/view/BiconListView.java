/*
 * Shows a list of battery icon designs, each row holding a preview image and a radio button, and
 * stores the chosen design's key under "icon_design" in the default shared preferences. The
 * constructor runs makeList, where API level, pro status and research monitor data decide which
 * keys appear, and hands the rows to the inner adapter. The adapter binds each row, checks the
 * button whose key matches the stored one and records every bound button in a shared list.
 * onCheckedChanged walks that list to uncheck the other rows, saves the new key, then refreshes
 * the notification and widget. getIconText and getIconDesign turn a stored key into a label and a
 * drawable.
 */
package jp.elnedor.batterymix_pro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elnedor.batterymix_pro.BatteryMix;
import jp.elnedor.batterymix_pro.BatteryMixService;
import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

/**
 * Serves as the checked-change listener for every row button that the adapter binds.
 */
public class BiconListView extends ListView implements CompoundButton.OnCheckedChangeListener {
	private Context context;
	/**
	 * Passed by the inner adapter in getView as the listener for each row button.
	 */
	private BiconListView thisView;
	/**
	 * Each distinct RadioButton the adapter has bound. Recycled rows reuse their button objects,
	 * so it grows only when a new row is inflated. onCheckedChanged walks it to clear the other
	 * rows.
	 */
	private ArrayList<RadioButton> buttons;
	private boolean firstchange;
	
	public BiconListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.thisView = this;
		firstchange = false;
		this.buttons = new ArrayList<RadioButton>();
		
		// Runs after context is set, because makeList passes it to isPro, isRM and the adapter.
		makeList();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only a change to checked does anything. The setChecked(false) calls in the loop call
			// back into this method with isChecked false, and those calls return without saving.
			if (isChecked && buttonView.isChecked()) {
				Log.d("onCheckedChanged", "onCheckedChanged("+(String)buttonView.getHint()+")");
				for (RadioButton button : buttons) {
					// Buttons are matched by their hint, the design key, not by object, so any
					// button bound to the clicked key is left checked.
					if (!button.getHint().equals( buttonView.getHint() )) {
						button.setChecked(false);
						Log.d("button", button.getHint() + "=false");
					}
				}
				// The button is already checked here, and CompoundButton notifies listeners only
				// when the state changes, so this does not call back.
				buttonView.setChecked(true);
				Log.d("button", buttonView.getHint() + "=true");
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("icon_design", (String)buttonView.getHint());
				// commit writes before it returns, so the key is stored before the notification
				// and widget calls below run.
				editor.commit();
				MainApplication.sendEvent(context, "BiconList", (String)buttonView.getHint(), "onCheckedChanged", 1L);
				// From API 23 the current notification is cancelled before it is posted again.
				if (Build.VERSION.SDK_INT >= 23) {
					BatteryMixService.battery.cancelNotification(context);
				}
				BatteryMixService.battery.notification(context);
				BatteryMix.updateWidget(context);
			}
	}
	/**
	 * Appends one row map. "listBicon" holds the loaded drawable and "listBiconName" the design
	 * key, and getView reads both by these names.
	 */
	void putList(ArrayList<Map<String, Object>> list,int id, String hint) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listBicon", getResources().getDrawable(id));
		map.put("listBiconName", hint);
		list.add(map);
	}
	/**
	 * Rows appear in the order of the putList calls. On API 23 or later, with neither pro nor
	 * research monitor status, that gives 14 rows. Below API 23, circle and black make it 16, and
	 * pro adds 10 more.
	 */
	public void makeList() {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		putList(list, R.drawable.default050, "default");
		putList(list, R.drawable.big050, "big");
		putList(list, R.drawable.scircle050, "scircle");
		putList(list, R.drawable.round050, "round");
		putList(list, R.drawable.ccircle050, "ccircle");
		// circle and black are listed only below API 23.
		if (Build.VERSION.SDK_INT < 23) {
			putList(list, R.drawable.circle050, "circle");
			putList(list, R.drawable.black050, "black");
		}
		putList(list, R.drawable.blue050, "blue");
		putList(list, R.drawable.red050, "red");
		putList(list, R.drawable.apple050, "apple");
		putList(list, R.drawable.heart050, "heart");
		putList(list, R.drawable.star050, "star");
		putList(list, R.drawable.phone050, "phone");
		putList(list, R.drawable.dropy050, "dropy");
		putList(list, R.drawable.droid050, "droid");
		putList(list, R.drawable.ddroid050, "ddroid");
		if (BatteryMix.isPro(context)) {
			// show pro icon list.
			putList(list, R.drawable.pro050, "pro");
			putList(list, R.drawable.hearta050, "hearta");
			putList(list, R.drawable.heartb050, "heartb");
			putList(list, R.drawable.whale050, "whale");
			putList(list, R.drawable.skull050, "skull");
			putList(list, R.drawable.orange050, "orange");
			putList(list, R.drawable.clover050, "clover");
			putList(list, R.drawable.burger050, "burger");
			putList(list, R.drawable.gblock050, "gblock");
			putList(list, R.drawable.bblock050, "bblock");
		}
		// Keys added here may already be in the pro list above, which gives two rows with the same
		// key. Both show checked, and neither unchecks the other. Values of sex other than male and
		// female add nothing.
		if (BatteryMix.isRM(context)) {
			// show research monitor recommend icon.
			int sex = BatteryMix.getResearchMonitorSex(context);
			// The year must be above 1985 for the first choice. A male born in 1986 gets skull,
			// while one born in 1985 gets gblock.
			int year = BatteryMix.getResearchMonitorBirthYear(context);
			if (sex == BatteryMix.USERSEX_MALE) {
				if (year > 1985) {
					putList(list, R.drawable.skull050, "skull");
				} else {
					putList(list, R.drawable.gblock050, "gblock");
				}
			} else if (sex == BatteryMix.USERSEX_FEMALE) {
				if (year > 1985) {
					putList(list, R.drawable.hearta050, "hearta");
				} else {
					putList(list, R.drawable.heartb050, "heartb");
				}
			}
		}

		// The adapter keeps this same list and reads rows from it by position.
		setAdapter(new BiconListAdapter(context, R.layout.bicon_list_row, list));
	}

	/**
	 * Builds each row from a map made by putList and ties its radio button to the stored design.
	 */
	class BiconListAdapter extends ArrayAdapter<Map<String, Object>> {
		private LayoutInflater inflater;
		List<Map<String, Object>> objects;

		public BiconListAdapter(Context context, int textViewResourceId,
			List<Map<String, Object>> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses the recycled row when there is one. Passing false to inflate leaves adding
			// the row to the ListView.
			if (row == null) {
				row = inflater.inflate(R.layout.bicon_list_row, parent, false);
			} 
			ImageView image = (ImageView)row.findViewById(R.id.listBicon);
			image.setImageDrawable((Drawable)objects.get(position).get("listBicon"));
			RadioButton button = (RadioButton)row.findViewById(R.id.listRadioButton);
			String hint = objects.get(position).get("listBiconName").toString();
			// The label comes from the key, so an unknown key shows the bicon_default text.
			button.setText(BiconListView.getIconText(context, hint));
			// The hint holds the design key that onCheckedChanged saves. The listener of an earlier
			// binding of a recycled row is taken off before setChecked, so rebinding the saved
			// design does not count as a choice.
			button.setHint(hint);
			button.setOnCheckedChangeListener(null);

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// "ccircle" is the fallback when nothing is stored, so on first use the ccircle row
			// shows checked. getIconDesign uses the same fallback.
			String icon_design = sharedPref.getString("icon_design", "ccircle");
			if (hint.equals(icon_design)) {
				button.setChecked(true);
				Log.d("button", button.getText().toString() + "=true");
			} else {
				button.setChecked(false);
				Log.d("button", button.getText().toString() + "=false");
			}

			// The listener is attached only after the check state is set from the stored key.
			button.setOnCheckedChangeListener(thisView);
			// View does not override equals, so contains matches the same object, and each button
			// is listed once however often its row is rebound.
			if (!buttons.contains(button)) {
				buttons.add(button);
			}

			return row;
		}
	}
	/**
	 * Compares the key against each known design in turn and returns the first matching string
	 * resource. A key with no match, such as "xyz", gets the bicon_default text. hint must not be
	 * null, because equals is called on it.
	 */
	static String getIconText(Context context, String hint) {
		return hint.equals("default") ? context.getString(R.string.bicon_default) : 
			   hint.equals("big")     ? context.getString(R.string.bicon_big)     : 
			   hint.equals("scircle") ? context.getString(R.string.bicon_scircle) : 
			   hint.equals("round")   ? context.getString(R.string.bicon_round)   : 
			   hint.equals("ccircle") ? context.getString(R.string.bicon_ccircle) : 
			   hint.equals("circle")  ? context.getString(R.string.bicon_circle)  : 
			   hint.equals("black")   ? context.getString(R.string.bicon_black)   : 
			   hint.equals("blue")    ? context.getString(R.string.bicon_blue)    : 
			   hint.equals("red")     ? context.getString(R.string.bicon_red)     : 
			   hint.equals("apple")   ? context.getString(R.string.bicon_apple)   : 
			   hint.equals("heart")   ? context.getString(R.string.bicon_heart)   : 
			   hint.equals("star")    ? context.getString(R.string.bicon_star)    : 
			   hint.equals("phone")   ? context.getString(R.string.bicon_phone)   : 
			   hint.equals("dropy")   ? context.getString(R.string.bicon_dropy)   : 
			   hint.equals("droid")   ? context.getString(R.string.bicon_droid)   : 
			   hint.equals("ddroid")  ? context.getString(R.string.bicon_ddroid)  : 
			   hint.equals("pro")     ? context.getString(R.string.bicon_pro)     : 
			   hint.equals("hearta")  ? context.getString(R.string.bicon_hearta)  : 
			   hint.equals("heartb")  ? context.getString(R.string.bicon_heartb)  : 
			   hint.equals("whale")   ? context.getString(R.string.bicon_whale)   : 
			   hint.equals("skull")   ? context.getString(R.string.bicon_skull)   : 
			   hint.equals("orange")  ? context.getString(R.string.bicon_orange)  : 
			   hint.equals("gblock")  ? context.getString(R.string.bicon_gblock)  : 
			   hint.equals("clover")  ? context.getString(R.string.bicon_clover)  : 
			   hint.equals("burger")  ? context.getString(R.string.bicon_burger)  : 
			   hint.equals("bblock")  ? context.getString(R.string.bicon_bblock)  : 
			                            context.getString(R.string.bicon_default) ;
	}
	/**
	 * Returns the "000" drawable for the stored design key. id starts at default000, so an
	 * unrecognised key yields the default drawable. When no key is stored, the "ccircle" fallback
	 * yields ccircle000.
	 */
	public static int getIconDesign(Context context) {
		int id = R.drawable.default000;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String icon_design = sharedPref.getString("icon_design", "ccircle");
		if (icon_design.equals("default")) {id = R.drawable.default000;
		} else if (icon_design.equals("big")) {id = R.drawable.big000;
		} else if (icon_design.equals("scircle")) {id = R.drawable.scircle000;
		} else if (icon_design.equals("round")) {id = R.drawable.round000;
		} else if (icon_design.equals("ccircle")) {id = R.drawable.ccircle000;
		} else if (icon_design.equals("circle")) {id = R.drawable.circle000;
		} else if (icon_design.equals("black")) {id = R.drawable.black000;
		} else if (icon_design.equals("blue")) {id = R.drawable.blue000;
		} else if (icon_design.equals("red")) {id = R.drawable.red000;
		} else if (icon_design.equals("apple")) {id = R.drawable.apple000;
		} else if (icon_design.equals("heart")) {id = R.drawable.heart000;
		} else if (icon_design.equals("star")) {id = R.drawable.star000;
		} else if (icon_design.equals("phone")) {id = R.drawable.phone000;
		} else if (icon_design.equals("dropy")) {id = R.drawable.dropy000;
		} else if (icon_design.equals("droid")) {id = R.drawable.droid000;
		} else if (icon_design.equals("ddroid")) {id = R.drawable.ddroid000;
		} else if (icon_design.equals("pro")) {id = R.drawable.pro000;
		} else if (icon_design.equals("hearta")) {id = R.drawable.hearta000;
		} else if (icon_design.equals("heartb")) {id = R.drawable.heartb000;
		} else if (icon_design.equals("whale")) {id = R.drawable.whale000;
		} else if (icon_design.equals("skull")) {id = R.drawable.skull000;
		} else if (icon_design.equals("orange")) {id = R.drawable.orange000;
		} else if (icon_design.equals("gblock")) {id = R.drawable.gblock000;
		} else if (icon_design.equals("clover")) {id = R.drawable.clover000;
		} else if (icon_design.equals("burger")) {id = R.drawable.burger000;
		} else if (icon_design.equals("bblock")) {id = R.drawable.bblock000;
		}
		return id;
	}
}
