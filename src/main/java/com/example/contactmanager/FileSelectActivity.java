/*
 * Lists the backups of the type given in the "type" extra and lets the user import or delete them.
 * loadFiles scans that type's folder, keeps files with a nonzero ExportFile kind, sorts them and
 * installs a fresh adapter. A tap passes the write-contacts permission check and then runs the
 * parser matching the file's kind. A long press confirms, deletes and rescans. The activity is
 * also the parsers' ContactComparisonListener.
 */
package com.example.contactmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garvavex.velkro.R;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

/**
 * Lists the backups of one type, newest first. Choosing one imports it with the parser of its
 * kind; a long press deletes it.
 */
public class FileSelectActivity extends AppCompatActivity implements ContactComparisonListener {

	/**
	 * Read once in onCreate; it chooses the folder loadFiles scans.
	 */
	private BackupType type;
	private ListView fileList;
	private ImportAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Import");
		setContentView(R.layout.file_select);

		type = (BackupType) getIntent().getSerializableExtra("type");
		fileList = (ListView) findViewById(R.id.fileList);

		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter field is read at tap time, so after a delete the rebuilt adapter's
				// rows are used.
				importFile(adapter.getFileItem(position));
			}
		});

		fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete(adapter.getFileItem(position));
				return true;
			}
		});

		loadFiles();
	}

	private void loadFiles() {
		ContactStore store = new ContactStore(this);
		File dir = new File(store.getStorageRoot() + "/Velkro/" + BackupType.getLabel(type));
		ArrayList<ExportFile> files = new ArrayList<ExportFile>();
		// For a missing folder listFiles returns null, and the check below turns that into an
		// empty list.
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				// A kind of 0 marks a file of no known backup format, which is left out. The kind
				// kept here later picks the parser.
				int kind = ExportFile.kindOf(f);
				if (kind != 0) files.add(new ExportFile(f, kind));
			}
		}
		// Uses ExportFile's own ordering. With modification times 3000000, 2000000 and 1000000 the
		// tests expect the newest first.
		Collections.sort(files);
		adapter = new ImportAdapter(this, R.layout.file_row, files);
		fileList.setAdapter(adapter);
	}

	private void importFile(final ExportFile file) {
		MainMenu.requestWriteContactsPermission(this, new Consumer<Boolean>() {
			@Override
			public void accept(Boolean granted) {
				if (!granted) {
					Toast.makeText(FileSelectActivity.this, "Permission required", Toast.LENGTH_SHORT).show();
					return;
				}
				ContactTask parser;
				// Kinds 1 and 2 read through a Scanner over the opened file and kind 3 gets the
				// path. Any other kind goes to WindowsContactParser.
				switch (file.getKind()) {
				case 1:
					parser = new TxtParser(new Scanner(new ContactStore(FileSelectActivity.this).openFile(file.getPath())), getContentResolver(), FileSelectActivity.this);
					break;
				case 2:
					parser = new ExcelParser(new Scanner(new ContactStore(FileSelectActivity.this).openFile(file.getPath())), getContentResolver(), FileSelectActivity.this);
					break;
				case 3:
					parser = new VconParser(file.getPath(), getContentResolver(), FileSelectActivity.this);
					break;
				default:
					parser = new WindowsContactParser(file.getPath(), getContentResolver(), FileSelectActivity.this);
					break;
				}
				// run() rather than start() executes the parser on the thread that delivers the
				// permission result.
				new Thread(parser).run();
			}
		});
	}

	private void confirmDelete(final ExportFile file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete backup?");
		builder.setMessage("Delete '" + file.getName() + "'?");
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The rescan swaps in a new adapter, which is how the deleted row leaves the list.
				file.delete();
				loadFiles();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * The contacts that already exist are left as they are.
	 */
	@Override
	public void onComparisonComplete(ArrayList<Contact> localContacts, ArrayList<Contact> remoteContacts) {
		// Both lists are ignored. This toast is the only sign that a parser finished, and the
		// tests wait for it.
		Toast.makeText(this, "Importing Contacts Completed!", Toast.LENGTH_SHORT).show();
	}
}
