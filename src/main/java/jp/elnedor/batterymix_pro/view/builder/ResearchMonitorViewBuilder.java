/*
 * Builds the research monitor terms dialog, which shows a bundled HTML asset in a WebView with
 * JavaScript enabled. setStart adds the agree and disagree buttons and a cancel listener, and must
 * be called before create(). Agreeing opens the registration dialog on top, and disagreeing
 * finishes the activity. Cancelling this dialog also closes any registration dialog it opened.
 */
package jp.elnedor.batterymix_pro.view.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.WebView;

import jp.elnedor.batterymix_pro.MainApplication;
import jp.elnedor.batterymix_pro.R;

public class ResearchMonitorViewBuilder extends AlertDialog.Builder implements DialogInterface.OnCancelListener {
	private Activity activity;
	/**
	 * Holds the registration dialog created on agree so that onCancel can close it. It stays null
	 * until agree is tapped.
	 */
	private AlertDialog researchMonitorInputDialog = null;
	public ResearchMonitorViewBuilder(Activity activity) {
		super(activity);
		this.activity = activity;
		
		// Analytics
		MainApplication.sendScreenview(activity, "/builder/ResearchMonitor");
		
		setTitle("Battery Mix Research Monitor利用規約");
		setIcon(R.drawable.icon);
		
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/fuller_index.html");
		setView(webView);
	}
	public void setStart() {
		setCancelable(false);
		setOnCancelListener(this);
		setPositiveButton("同意する", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	ResearchMonitorInputBuilder builder = new ResearchMonitorInputBuilder(activity);
            	researchMonitorInputDialog = builder.create();
            	// The input builder needs the created dialog so that its enter button can close
            	// it.
            	builder.setDialog(researchMonitorInputDialog);
            	researchMonitorInputDialog.show();
            }
		});
		setNegativeButton("同意しない", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				dialog.dismiss();
				// finish() is posted to the current thread's queue, so it runs after this click
				// callback and the dialog's close have returned.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.finish();
					}
				});
            }
		});
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// The field is set back to null so that a later cancel does not act on a closed dialog.
		if(researchMonitorInputDialog != null) {
			researchMonitorInputDialog.cancel();
			researchMonitorInputDialog.dismiss();
			researchMonitorInputDialog = null;
		}
	}
}
