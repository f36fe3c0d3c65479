/*
 * Lists user-installed apps and updated system apps, lets the user queue those not yet archived,
 * and copies each queued APK into a backup folder on an AsyncTask with a byte-based progress
 * dialog. onCreate builds and sorts the list, marks apps whose APK file name already sits in the
 * folder, and then wires the list taps and the archive button. The queued and archived flags live
 * on the AppInfo objects in appList, which the adapter and the task share.
 */
package com.example.contactmanager;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.garvavex.velkro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArchiveAppsActivity extends AppCompatActivity {
	ProgressDialog progressDialog;
	public static String logTag = ArchiveAppsActivity.class.getSimpleName();

	private File archiveDir;
	private ArrayList<AppInfo> appList;

	private abstract class ProgressCallback {
		protected abstract void onProgress(int bytesRead);
	}
	
	/**
	 * Returns the text after the last slash, so "/data/app/x/base.apk" gives "base.apk"; with no
	 * slash, lastIndexOf gives -1 and the whole path is returned.
	 */
	private String getFileName(String path) {
		int slashIndex = path.lastIndexOf('/');
		return path.substring(slashIndex + 1);
	}

	/**
	 * Appends to appList, so appList must exist before this is called. Updated system apps still
	 * carry FLAG_SYSTEM, which is why they need their own branch ahead of the non-system test.
	 */
	private void loadInstalledApps() {
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
		for (int i = 0; i < packs.size(); i++) {
			if (packs.get(i).packageName == null)
				continue;
						
			// Updated system apps and non-system apps are listed
			if ((packs.get(i).applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				Drawable icon = getPackageManager().getApplicationIcon(packs.get(i).applicationInfo);
				String name = getPackageManager().getApplicationLabel(packs.get(i).applicationInfo).toString();
				String version = packs.get(i).versionName;
				String path = packs.get(i).applicationInfo.sourceDir;
				AppInfo app = new AppInfo(icon, name, version, path);
				appList.add(app);
			}
			else if ((packs.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				Drawable icon = getPackageManager().getApplicationIcon(packs.get(i).applicationInfo);
				String name = getPackageManager().getApplicationLabel(packs.get(i).applicationInfo).toString();
				String version = packs.get(i).versionName;
				String path = packs.get(i).applicationInfo.sourceDir;
				AppInfo app = new AppInfo(icon, name, version, path);
				appList.add(app);
			}			
		}
	}
	
	/**
	 * Copies in chunks of at most 1024 bytes to a file of the same name in outDir, replacing any
	 * existing one, and reports each chunk's size to progress. The try-with-resources block closes
	 * both streams even when a read or write throws, and the IOException then goes to the caller.
	 */
	public static void copyFile(File in, File outDir, ProgressCallback progress) throws IOException {
		try (InputStream inStream = new FileInputStream(in);
				OutputStream outStream = new FileOutputStream(outDir + "/" + in.getName())) {
			byte[] buffer = new byte[1024];
			int count;
			while ((count = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, count);
				progress.onProgress(count);
			}
			outStream.flush();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Archive Apps");
		setContentView(R.layout.archive_apps);

		ListView apps = (ListView) findViewById(R.id.appsList);
		apps.setClickable(true);
		appList = new ArrayList<AppInfo>();
		loadInstalledApps();
		Collections.sort(appList);

		ContactStore fileHelper = new ContactStore(this);
		archiveDir = new File(fileHelper.getStorageRoot() + "/Velkro/" + BackupType.getLabel(BackupType.APP));
		if (!archiveDir.exists())
			archiveDir.mkdir();
		// Each file in the archive marks every app whose APK file name equals it as archived
		// (selected), so apps copied in an earlier session are skipped. For example, a file
		// "base.apk" marks every app whose path ends in "/base.apk".
		File[] archive = archiveDir.listFiles();

		for (File f : archive) {
			String name = f.getName();
			for (AppInfo a : appList)
				if (name.equals(getFileName(a.getPath())))
					a.setSelected(true);
		}

		final AppListAdapter adapter = new AppListAdapter(this, appList);
		apps.setAdapter(adapter);
		
		apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppInfo app = (AppInfo) parent.getItemAtPosition(position);
				// Archived apps ignore taps; for any other app a tap toggles whether it is queued,
				// and the row is redrawn.
				if (!app.isSelected()) {
					app.toggleExpanded();
					adapter.notifyDataSetChanged();
				}
			}
		});

		Button archiveApps = (Button) findViewById(R.id.b_archiveApps);
		archiveApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AsyncTask<Void, Integer, Void> exporter = new AsyncTask<Void, Integer, Void>() {
					// Written on the background thread and read in onPostExecute, where AsyncTask
					// makes the write visible.
					boolean failed = false;

					@Override
					protected Void doInBackground(Void... params) {
						// Copies only apps that are queued and not archived. After a copy succeeds
						// the app is unqueued and marked archived, so a second run skips it. A
						// failed copy is logged and reported, and the app stays queued.
						for (AppInfo app : appList)
							if (app.isExpanded() && !app.isSelected()) {
								try {
									Log.d(logTag, "Exporting " + app.getName() + " (" + app.getSizeBytes() + " bytes)");
									copyFile(new File(app.getPath()), archiveDir, new ProgressCallback() {
										@Override
										protected void onProgress(int bytesRead) {
											publishProgress(bytesRead);
										}
									});
									app.toggleExpanded();
									app.setSelected(true);
									publishProgress(Long.valueOf(app.getSizeBytes()).intValue());
								} catch (IOException e) {
									Log.w(logTag, "Failed to copy APK: " + app.getPath(), e);
									failed = true;
								}
						}
						return null;
					}

					@Override
					protected void onProgressUpdate(Integer... progress) {
						progressDialog.incrementProgressBy(progress[0]);
					}

					@Override
					protected void onPreExecute() {
						// Runs on the UI thread before doInBackground and sums the same queued,
						// not-archived set that will be copied; for example, queued apps of 3000
						// and 5000 bytes give a bar maximum of 8000.
						int maxBytes = 0;
						for (AppInfo app : appList)
							if (app.isExpanded() && !app.isSelected())
								maxBytes += app.getSizeBytes();

						progressDialog = new ProgressDialog(ArchiveAppsActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setMessage("Archiving Apps ...");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgress(0);
						progressDialog.setMax(maxBytes);
						progressDialog.show();
						Log.d(logTag, "Exporting apps (" + progressDialog.getMax() + " bytes)");
					}

					@Override
					protected void onPostExecute(Void result) {
						progressDialog.dismiss();
						// Redraws the rows so apps archived in this run show as archived; a single
						// failed copy is enough to show the failure toast.
						adapter.notifyDataSetChanged();
						Toast.makeText(getBaseContext(), failed ? "Some apps could not be archived." : "Apps successfully archived!", Toast.LENGTH_SHORT).show();
					}
				};
				exporter.execute();
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

}
