/*
 * Lets the user browse to a directory and returns its path to the calling activity. It starts in
 * the `dir_name` extra, or in the default storage path when the extra is absent or that directory
 * does not exist. A `FileListView` shows the directory and is given the path `EditText`. OK
 * returns the list's current directory as `dir_name` with `RESULT_OK` if it is writable; otherwise
 * it shows a toast and returns `RESULT_CANCELED`. `getDefaultStragePath` is also used by
 * `ExportActivity` for its initial directory.
 */
package jp.elnedor.batterymix_pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class FileExplorer extends Activity implements View.OnClickListener {
    private FileListView fileListView;	// エクスプローラービュー
    private Button btn_ok;	// ボタン
    private EditText fe_text;		// テキスト
    private File currentDir;		// 現在のディレクトリ
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fileexplorer_activity);
	    fileListView = (FileListView) findViewById(R.id.fe_view);
	    fe_text = (EditText) findViewById(R.id.fe_text);
	    btn_ok = (Button) findViewById(R.id.btn_ok);
	    // 初期値読込
	    Bundle extras = getIntent().getExtras();
	    // Falls back to the default path when dir_name is missing or the directory does not exist.
	    if (extras != null && extras.getString("dir_name") != null)
	    	currentDir = new File(extras.getString("dir_name"));
	    if (currentDir == null || !currentDir.exists())
	    	currentDir = getDefaultStragePath();
		btn_ok.setOnClickListener(this);
		fe_text.setText(currentDir.getPath());
		fileListView.setEditText(fe_text);
		fileListView.setCurrentDir(currentDir);
		fileListView.fill();
	}
	
	public void onClick(View v) {
		if (v==btn_ok) {
			File resdir = fileListView.getCurrentDir();
			// Only a writable directory is returned, since the caller will create export files in
			// it.
			if (resdir.canWrite()) {
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("dir_name", resdir.getPath());
				data.putExtras(bundle);
				setResult(RESULT_OK, data);
				finish();
			}
			else {
				int duration = Toast.LENGTH_LONG;
				Toast.makeText(this, "No writable", duration).show();
				// `ExportActivity` acts only on `RESULT_OK`, so after a cancel it keeps its
				// previous directory.
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		}
	}

	/**
	 * The `EXTERNAL_STORAGE2` environment variable is preferred, then `EXTERNAL_STORAGE`, then the
	 * platform's external storage directory. If the chosen root is writable, a `BatteryMixPro`
	 * subfolder under it is created if absent and returned. Otherwise the public Downloads
	 * directory is returned.
	 */
	public static File getDefaultStragePath() {
        File sdcard = Environment.getExternalStorageDirectory();
        String externalStorage2Path = System.getenv("EXTERNAL_STORAGE2");
        String externalStoragePath = System.getenv("EXTERNAL_STORAGE");
        if (externalStorage2Path != null) {
        	sdcard = new File(externalStorage2Path);
        }
        else if (externalStoragePath != null) {
        	sdcard = new File(externalStoragePath);
        }

        File firstdir;
	    if (sdcard.canWrite()) {
	    	firstdir = new File( sdcard.toString() + "/" + "BatteryMixPro");
	        if (!firstdir.exists()) {
	        	firstdir.mkdir();
	        }
	    }
	    else {
	    	firstdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	    }
	    return firstdir;
	}
}
