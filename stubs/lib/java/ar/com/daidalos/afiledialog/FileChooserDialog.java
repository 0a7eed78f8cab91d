// Stand-in for the outside library android-file-chooser (ar.com.daidalos.afiledialog): a small
// replacement with only the members this app calls.
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog listing the files of one folder; a tap on a file calls every listener's
 * onFileSelected(Dialog, File).
 */
public class FileChooserDialog extends Dialog {

	/** Told when the user picks a file (or names a new one in a folder). */
	public interface OnFileSelectedListener {
		void onFileSelected(Dialog source, File file);

		/**
		 * This stub never calls this overload; the real dialog calls it when the user names a new
		 * file.
		 */
		void onFileSelected(Dialog source, File folder, String name);
	}

	private final List<OnFileSelectedListener> listeners = new ArrayList<OnFileSelectedListener>();
	private final List<File> files = new ArrayList<File>();
	private final ArrayAdapter<String> adapter;

	public FileChooserDialog(Context context) {
		super(context);
		setTitle("Select a file");

		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				for (OnFileSelectedListener l : new ArrayList<OnFileSelectedListener>(listeners)) {
					l.onFileSelected(FileChooserDialog.this, file);
				}
			}
		});
		setContentView(list);
	}

	/** Shows the files of the given folder (sorted by name; sub-folders are not listed). */
	public void loadFolder(String folderPath) {
		files.clear();
		adapter.clear();
		File[] found = new File(folderPath).listFiles();
		if (found != null) {
			Arrays.sort(found);
			for (File f : found) {
				if (f.isFile()) {
					files.add(f);
					adapter.add(f.getName());
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void addListener(OnFileSelectedListener listener) {
		listeners.add(listener);
	}
}
