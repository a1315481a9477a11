/*
 * Lists a folder's parent and its subfolders so the user can choose a folder. setCurrentDir must
 * be called before fill, which rebuilds the dirs list and the adapter's names side by side. A tap
 * takes the File at the tapped position and writes its path into the optional EditText. It then
 * fills the list again from that folder.
 */
package jp.elnedor.batterymix_pro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder chooser list: the current folder's parent ("..") and its subfolders. A tap moves into
 * the folder and shows its path in the text field.
 */
public class FileListView extends ListView implements AdapterView.OnItemClickListener {
	private File currentDir;
	private EditText editText;
	/**
	 * Kept parallel to the adapter's names: index i of dirs is the folder shown in row i, and
	 * onItemClick relies on that.
	 */
	private ArrayList<File> dirs = new ArrayList<File>();

	public FileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(this);
	}

	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	public void setCurrentDir(File currentDir) {
		this.currentDir = currentDir;
	}

	public File getCurrentDir() {
		return currentDir;
	}

	public void fill() {
		dirs.clear();
		ArrayList<String> names = new ArrayList<String>();
		// A root folder has no parent, so there the ".." row is left out and row 0 is the first
		// subfolder.
		if (currentDir.getParentFile() != null) {
			dirs.add(currentDir.getParentFile());
			names.add("..");
		}
		File[] files = currentDir.listFiles();
		// listFiles returns null for a folder it cannot read or on an I/O error. The list then
		// holds only "..", or nothing at a root.
		if (files != null) {
			// File's natural order compares path names, which keeps the rows in the same order
			// from one fill to the next.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					dirs.add(file);
					names.add(file.getName());
				}
			}
		}
		setAdapter(new ArrayAdapter<String>(getContext(), R.layout.fileexplorer_row, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when there is one. Row 0 gets the revert icon only when
				// it really is the ".." entry, so at a root the first folder keeps the ordinary
				// icon.
				View row = convertView;
				if (row == null) {
					row = LayoutInflater.from(getContext()).inflate(R.layout.fileexplorer_row, parent, false);
				}
				((ImageView) row.findViewById(R.id.fd_Icon1)).setImageResource(position == 0 && getItem(0).equals("..")
						? android.R.drawable.ic_menu_revert : android.R.drawable.ic_menu_more);
				((TextView) row.findViewById(R.id.TextView01)).setText(getItem(position));
				return row;
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes dirs directly, so a tap on ".." moves up and a tap on any other row
		// moves into that subfolder.
		currentDir = dirs.get(position);
		if (editText != null) {
			editText.setText(currentDir.getPath());
		}
		fill();
	}
}
