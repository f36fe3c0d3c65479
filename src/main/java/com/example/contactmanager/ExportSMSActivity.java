/*
 * Runs the contacts export flow for SMS conversations instead. It reuses the contacts export
 * layout, hides the XML and Windows toggles, and offers only TXT and the encrypted VMG format.
 * After storage, SMS and contacts permission is granted, the button checks for existing backups,
 * asks before overwriting, and gates TXT behind the pro build. startExport then runs a
 * ConversationLoader with the static share flag taken from preferences.
 */
package com.example.contactmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garvavex.velkro.R;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class ExportSMSActivity extends AppCompatActivity {
	final Context context = this;
	ConversationLoader exportTask = null;
	ContactStore fileHelper = null;
	boolean promptBackup;
	private boolean isPro = false;

	/**
	 * Reached only with at least one match; joins the names as "TXT, and VMG." or "VMG.". On
	 * overwrite it deletes fileName plus fileExt, which is ".vmg" when the VMG check matched and
	 * empty when only TXT matched.
	 */
	private void showOverwriteDialog(ArrayList<String> existingFormats, final boolean formatSelection[], final String fileName, final String fileExt) {
		final AlertDialog dialog = new AlertDialog.Builder(ExportSMSActivity.this).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Overwrite file?");


		StringBuilder builder = new StringBuilder();
		builder.append("The file name '" + fileName + "' already exists for ");
		for (int i = 0; i < existingFormats.size() - 1; i++) {
			builder.append(existingFormats.get(i) + ", ");
		}
		if (existingFormats.size() > 1)
			builder.append("and " + existingFormats.get(existingFormats.size() - 1) + ".");
		else
			builder.append(existingFormats.get(existingFormats.size() - 1) + ".");

		dialog.setMessage(builder);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				System.out.println("User chose NOT to overwrite.");
				dialog.dismiss();
			}
		});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Overwrite", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				System.out.println("User chose to overwrite.");
				dialog.dismiss();
				fileHelper.deleteFile(fileName + fileExt, BackupType.SMS);
				startExport(formatSelection, fileName);
			}
		});
		dialog.show();
	}

	private void startExport(final boolean[] formatSelection, final String fileName) {

		// A no-argument Handler binds to the calling thread's looper; posting defers creating and
		// starting the loader until the current callback returns, and execute then runs on that
		// thread.
		Handler mainHandler = new Handler();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				exportTask = new ConversationLoader(context, formatSelection, fileName);
				// Set before execute so this run's preference is in place; being static, it
				// applies to whichever loader reads it next.
				ConversationLoader.shareAfterExport = promptBackup;
				exportTask.execute();
				// execute has already run onPreExecute on this thread, so a cancel made there
				// shows the no-SMS message here.
				if (exportTask.isCancelled()) {
					AlertDialog dialog = new AlertDialog.Builder(
							ExportSMSActivity.this).create();
					dialog.setMessage(Prompts.noSmsMessage);
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Export SMS");
		setContentView(R.layout.export_contacts);

		if (getString(R.string.pro).equals("1"))
			isPro = true;

		if (!isPro) {
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID_1").addTestDevice("YOUR_TEST_DEVICE_ID_2").build();
			AdView mAdView = (AdView) findViewById(R.id.exportAdView);
			mAdView.loadAd(adRequest);
			mAdView.setVisibility(View.VISIBLE);
		}

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Read once when the screen opens and defaults to false when never saved.
		promptBackup = preferences.getBoolean("promptBackup", false);

		TextView userPrompt = (TextView) findViewById(R.id.export_contacts_tv_user_prompt);
		userPrompt
				.setText("Which format would you like to export the SMS conversations to?");

		final ToggleGroup group = new ToggleGroup();
		final RadioToggle velkroToggle = (RadioToggle) findViewById(R.id.ib_velkro);
		final RadioToggle textToggle = (RadioToggle) findViewById(R.id.ib_text);
		final RadioToggle excelToggle = (RadioToggle) findViewById(R.id.ib_excel);
		final RadioToggle windowsToggle = (RadioToggle) findViewById(R.id.ib_windows);
		// INVISIBLE keeps their space in the shared layout; they are also left out of the group,
		// so only the encrypted and TXT toggles take part in selection.
		excelToggle.setVisibility(View.INVISIBLE);
		windowsToggle.setVisibility(View.INVISIBLE);

		group.addToggle(velkroToggle);
		group.addToggle(textToggle);
		group.selectById(velkroToggle.getId());

		fileHelper = new ContactStore(this);

		final EditText fileName = (EditText) findViewById(R.id.export_contacts_et_file_name);
		final String defaultName = MainMenu.getBackupTimestamp();
		fileName.setHint(defaultName);

		final Button backupButton = (Button) findViewById(R.id.export_contacts_bt_export);
		backupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MainMenu.requestStorageSmsContactsPermission(ExportSMSActivity.this,new Consumer<Boolean>() {
					@Override
					public void accept(Boolean isGranted) {
						if (isGranted) {

							ArrayList<String> existingFormats = new ArrayList<>();
							// A two-entry array ordered text, velkro; ConversationLoader receives
							// this order, unlike the four-entry contacts array.
							final boolean formatSelection[] = {textToggle.isChecked(), velkroToggle.isChecked()};
							final String fileNameString;
							String existingExtension = "";
							boolean exists = false;
							// Blank or whitespace-only input uses the timestamp taken when the
							// screen opened.
							if (fileName.getText().toString().trim().equals(""))
								fileNameString = defaultName;
							else
								fileNameString = fileName.getText().toString().trim();
							// TXT is checked with fileExists on the bare name, and VMG with
							// backupExists and "vmg".
							if (textToggle.isChecked() && fileHelper.fileExists(fileNameString, BackupType.SMS)) {
								existingFormats.add("TXT");
								exists = true;
							}
							if (velkroToggle.isChecked() && fileHelper.backupExists(fileNameString, "vmg", BackupType.SMS)) {
								existingFormats.add("VMG");
								exists = true;
								existingExtension = ".vmg";
							}
							// For example, when both checks match, existingFormats is [TXT, VMG]
							// and existingExtension is ".vmg", so an overwrite removes only the
							// name plus ".vmg".
							if (exists) {
								System.out.println("File already exists, user should be prompted to overwrite.");
								showOverwriteDialog(existingFormats, formatSelection, fileNameString, existingExtension);


							} else {
								// VMG exports in every build; TXT needs isPro or shows the upgrade
								// prompt, whose Cancel button re-selects the encrypted toggle.
								if (velkroToggle.isChecked()) {
									startExport(formatSelection, fileNameString);
								} else {
									if (!isPro) {
										final AlertDialog dialog = new AlertDialog.Builder(
												context).create();
										dialog.setTitle("Upgrade");
										dialog.setMessage("Exporting to file formats other than 'Encrypted' is only available in Velkro Plus. Would you like to upgrade?");
										dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												dialog.dismiss();
												// Fall back to the encrypted format
												group.uncheckAll();
												velkroToggle.setChecked(true);
											}
										});
										dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Upgrade", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface, int i) {
												dialog.dismiss();
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setData(Uri.parse("market://details?id=com.garvavex.velkro"));
												startActivity(intent);
											}
										});
										dialog.show();
									} else
										startExport(formatSelection, fileNameString);
								}
							}
						} else {
							Toast.makeText(ExportSMSActivity.this, "Permission required", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Deletes ConversationLoader's share zip, and only when this activity started an export.
		if (exportTask != null && ConversationLoader.exportShareHelper != null)
			ConversationLoader.exportShareHelper.deleteTempZip();
	}
}
