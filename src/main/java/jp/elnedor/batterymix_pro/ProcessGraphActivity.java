/*
 * Shows a process list next to a process graph. The "app" extra from the starting intent becomes
 * the list's first selection. The two views get references to each other before the list is built
 * and the graph is started.
 */
package jp.elnedor.batterymix_pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.elnedor.batterymix_pro.view.ProcessGraphView;
import jp.elnedor.batterymix_pro.view.ProcessMiniListView;

public class ProcessGraphActivity extends Activity {
	private ProcessMiniListView processMiniListView;
	private ProcessGraphView processGraphView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.process_graph);
        MainApplication.sendScreenview(this, "/activity/ProcessGraphActivity");

		Intent intent = getIntent();
		// This is null when the intent carries no "app" extra, and it is passed on unchanged.
		String app = intent.getStringExtra("app");

		processMiniListView = (ProcessMiniListView) findViewById(R.id.ProcessMiniListView);
		processGraphView = (ProcessGraphView) findViewById(R.id.ProcessGraphView);

		processMiniListView.setProcessGraphView(processGraphView);
		processMiniListView.setInitialApp(app);
		// The graph view and initial app are set first, so makeList can use both when it builds
		// the list.
		processMiniListView.makeList();
		
		processGraphView.setProcessMiniListView(processMiniListView);
		// The graph starts only after the list has been built and linked back to it.
		processGraphView.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
