/*
 * Lets the user pick a contacts export format and a file name, then starts a ContactExporter task
 * once storage and contacts permission is granted. The export button checks whether a backup of
 * that name exists for each checked format. If one does, showOverwriteDialog asks first, deletes
 * one file and calls startExport; otherwise the encrypted format exports at once, and the other
 * formats need the pro build or show an upgrade prompt. promptBackup is read from preferences in
 * onCreate and copied into the exporter's static share flag on every start, and onDestroy removes
 * the exporter's temp zip.
 */
package com.example.contactmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garvavex.velkro.R;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class ExportContactsActivity extends AppCompatActivity {

    final Activity activity = this;
    /**
     * Stays null until the first startExport; onDestroy treats a non-null value as proof that this
     * activity started an export.
     */
    ContactExporter exportTask = null;
    ContactStore fileHelper = null;
    boolean promptBackup;
    /**
     * True only when the string resource "pro" is exactly "1"; it hides the ad and unlocks the
     * non-encrypted formats.
     */
    private boolean isPro = false;

    /**
     * Called only after at least one format matched, so existingFormats is never empty here. The
     * message lists three matches as "XML, TXT, and VCN." and one as "XML.". On overwrite, only
     * fileName plus fileExt is deleted, where fileExt comes from the last extension match:
     * "backup.vcn", say, or the bare "backup" when only the Windows check matched.
     */
    private void showOverwriteDialog(ArrayList<String> existingFormats, final boolean formatSelection[], final String fileName, final String fileExt) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Taps outside the dialog do not dismiss it, so the user must answer with a button.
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
                fileHelper.deleteFile(fileName + fileExt, BackupType.CONTACT);
                startExport(formatSelection, fileName);
            }
        });
        dialog.show();
    }

    /**
     * The share flag is static, so it belongs to the exporter class rather than to this task.
     */
    private void startExport(boolean[] formatSelection, String fileName) {
        exportTask = new ContactExporter(getContentResolver(), activity, fileName, formatSelection);
        // Set before execute so the task sees this run's preference value; because the field is
        // static, the last value set applies to whichever exporter reads it.
        ContactExporter.isShareAfterExport = promptBackup;
        exportTask.execute();
        // execute runs onPreExecute on this thread before it returns, so a cancel made there is
        // already visible here and brings up the no-contacts message.
        if (exportTask.isCancelled()) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(Prompts.noContactsMessage);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Export Contacts");
        setContentView(R.layout.export_contacts);

        final ToggleGroup group = new ToggleGroup();
        final RadioToggle velkroToggle = (RadioToggle) findViewById(R.id.ib_velkro);
        final RadioToggle excelToggle = (RadioToggle) findViewById(R.id.ib_excel);
        final RadioToggle textToggle = (RadioToggle) findViewById(R.id.ib_text);
        final RadioToggle windowsToggle = (RadioToggle) findViewById(R.id.ib_windows);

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
        // Defaults to false when the preference was never saved. It is read once here, so a change
        // made while this screen is open applies only after the screen is recreated.
        promptBackup = preferences.getBoolean("promptBackup", false);

        group.addToggle(velkroToggle);
        group.addToggle(excelToggle);
        group.addToggle(textToggle);
        group.addToggle(windowsToggle);
        // The encrypted toggle starts selected, matching the one format that non-pro builds may
        // export.
        group.selectById(velkroToggle.getId());

        fileHelper = new ContactStore(this);

        System.out.println("RADIO BUTTONS ADDED");

        final EditText fileName = (EditText) findViewById(R.id.export_contacts_et_file_name);
        // Computed once when the screen opens, so an empty field exports under this opening-time
        // timestamp, not the time of the click.
        final String defaultName = MainMenu.getBackupTimestamp();
        fileName.setHint(defaultName);

        Button backupButton = (Button) findViewById(R.id.export_contacts_bt_export);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The callback receives the grant result; all existence checks and the export run
                // only when it is true, and otherwise a toast asks for permission.
                MainMenu.requestStorageAndContactsPermission(ExportContactsActivity.this, new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isGranted) {
                        if (isGranted) {
                            // The index order excel, text, velkro, windows is what ContactExporter
                            // is given, so reordering these entries changes which format each
                            // index selects there.
                            final boolean formatSelection[] = {excelToggle.isChecked(), textToggle.isChecked(), velkroToggle.isChecked(), windowsToggle.isChecked()};
                            final String fileNameString;
                            String existingExtension = "";

                            boolean exists = false;

                            // Input is trimmed, so a name made only of spaces falls back to
                            // defaultName.
                            if (fileName.getText().toString().trim().equals(""))
                                fileNameString = defaultName;
                            else
                                fileNameString = fileName.getText().toString().trim();

                            final ArrayList<String> existingFormats = new ArrayList<>();
                            // Each checked format is checked against its own extension: XML uses
                            // "xml", TXT "txt", encrypted "vcn". Windows uses fileExists with no
                            // extension. existingExtension keeps the last match.
                            if (excelToggle.isChecked() && fileHelper.backupExists(fileNameString, "xml", BackupType.CONTACT)) {
                                existingFormats.add("XML");
                                existingExtension = ".xml";
                                exists = true;
                            }
                            if (textToggle.isChecked() && fileHelper.backupExists(fileNameString, "txt", BackupType.CONTACT)) {
                                existingFormats.add("TXT");
                                existingExtension = ".txt";
                                exists = true;
                            }
                            if (velkroToggle.isChecked() && fileHelper.backupExists(fileNameString, "vcn", BackupType.CONTACT)) {
                                existingFormats.add("VCN");
                                existingExtension = ".vcn";
                                exists = true;
                            }
                            if (windowsToggle.isChecked() && fileHelper.fileExists(fileNameString, BackupType.CONTACT)) {
                                existingFormats.add("Windows");
                                exists = true;
                            }

                            // For example, if the TXT and VCN checks both match, existingFormats
                            // becomes [TXT, VCN] and existingExtension ends as ".vcn", so an
                            // overwrite deletes only the name plus ".vcn".
                            if (exists) {
                                System.out.println("File already exists, user should be prompted to overwrite.");
                                showOverwriteDialog(existingFormats, formatSelection, fileNameString, existingExtension);


                            } else {
                                // The encrypted format exports in every build; any other format
                                // needs isPro.
                                if (velkroToggle.isChecked()) {
                                    startExport(formatSelection, fileNameString);
                                } else {
                                    if (!isPro) {
                                        final AlertDialog dialog = new AlertDialog.Builder(
                                                activity).create();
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
                                                // ACTION_VIEW on a market: URI passes the listing to
                                                // whichever app handles that scheme.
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
                            Toast.makeText(ExportContactsActivity.this, "Permission required", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both checks are needed: exportTask shows that this screen started an export, and the
        // static helper is still null if no exporter has set it.
        if (exportTask != null && ContactExporter.exportShareHelper != null)
            ContactExporter.exportShareHelper.deleteTempZip();
    }
}
