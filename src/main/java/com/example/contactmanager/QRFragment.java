/*
 * Runs a QR transfer screen that works in two directions. In one, a camera scanner reads a QR code
 * whose text is an ID, then downloads and imports the matching backup file. In the other, contacts
 * or messages are collected into a file named by a fresh ID, the file is uploaded, and the ID is
 * drawn as a QR bitmap. Import flows through importFromQr and confirmTransfer; for messages on
 * KitKat and later, a default-SMS-app switch returns in onActivityResult, with backupPath and
 * defaultSmsPackage carrying state across that round trip. Export flows through
 * showTransferChooser, one of the two export methods and generateTransferQr, which share
 * progressDialog. Name clashes from a contact import are settled one at a time by
 * startPendingReview and processNextPending over two parallel lists.
 */
package com.example.contactmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.garvavex.velkro.R;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements ZBar's ResultHandler so decoded scans arrive in handleResult; the fragment's whole
 * view is the scanner.
 */
public class QRFragment extends Fragment implements ZBarScannerView.ResultHandler {

    /**
     * Shared by exportContacts, exportMessages and generateTransferQr: an export method creates it
     * and the upload callback updates its message and dismisses it, so a new export replaces the
     * reference held by any earlier one.
     */
    private ProgressDialog progressDialog;
    /**
     * Shown only while an apply-to-all overwrite or merge runs in the background, and dismissed
     * when that batch finishes.
     */
    private ProgressDialog taskDialog;
    private ZBarScannerView scannerView;
    /**
     * Package that was the default SMS app before the switch requested in confirmTransfer;
     * onActivityResult hands it to the import task and sends it back in restore requests with code
     * 2.
     */
    private String defaultSmsPackage = "";
    /**
     * Absolute path of the file confirmed for transfer, saved before any permission or default-app
     * prompt because the import in onActivityResult receives no file argument.
     */
    private String backupPath = "";
    private Button generateButton;
    /**
     * Views made visible once a QR has been drawn; set through setControlViews and iterated
     * without a null check on the collection, so it has to be set before generateTransferQr
     * succeeds.
     */
    private Collection<View> controlViews;
    /**
     * Counts declined requests to restore the default SMS app; from the second decline on, the
     * stronger warning text is used.
     */
    private int warningCount = 0;

    /**
     * Parallel with existingContacts: processNextPending reads both lists at the same index, so
     * existingContacts must be at least as long as this list.
     */
    private ArrayList<Contact> pendingContacts;
    private ArrayList<Contact> existingContacts;
    /**
     * Index of the clash being handled; starts at -1 so the first increment in processNextPending
     * selects entry 0.
     */
    private int pendingIndex = -1;

    /**
     * Last choice made in a dialog; replayed for every remaining clash while applyToAll is set.
     */
    private int pendingChoice = 0; // 0 = IGNORE, 1 = OVERWRITE, 2 = MERGE

    /**
     * Mirrors the dialog's checkbox; when true, processNextPending stops showing dialogs and
     * repeats pendingChoice.
     */
    private boolean applyToAll = false;

    /**
     * Values for pendingChoice; the range check in processNextPending relies on ignore being the
     * lowest and merge the highest.
     */
    private final int optionIgnore = 0;
    private final int optionOverwrite = 1;
    private final int optionMerge = 2;

    /**
     * Produces a 32-character lowercase hex ID by hashing the decimal text of the given long; for
     * example, createQrId(42) hashes the two characters "42". showTransferChooser passes a
     * SecureRandom value, so the parameter need not be a time.
     */
    public static String createQrId(long timestamp) throws NoSuchAlgorithmException {
        return md5Hex(Long.toString(timestamp));
    }

    //region Pending Prompt

    private void processNextPending() {
        // The camera stays off for the whole review; each step, including the recursive repeats,
        // stops it again.
        scannerView.stopCamera();
        pendingIndex++;

        // Once the index passes the last clash, nothing more happens and the review ends without a
        // closing dialog.
        if(pendingIndex < pendingContacts.size()) {

            final Contact pending = pendingContacts.get(pendingIndex);
            final Contact existing = existingContacts.get(pendingIndex);

            System.out.println("PENDING CONTACT: " + pending);

            // The range check keeps an out-of-range pendingChoice from being replayed; such a
            // value falls through to the dialog instead.
            if(applyToAll && (pendingChoice >= optionIgnore && pendingChoice <= optionMerge)) {
                System.out.println("REPEATING THE LAST OPTION...");

                // Overwrite replaces by name with the pending contact, while merge below stores
                // the entry from existingContacts with the flag set to true.
                if (pendingChoice == optionOverwrite) {
                    System.out.println("OVERWRITE: " + pending.getDisplayName());

                    overwriteContact(pending);
                }
                else if (pendingChoice == optionMerge) {
                    System.out.println("KEEP BOTH: " + pending.getDisplayName());

                    ContactImportTask.storeContact(existing, true);
                } else {
                    // Ignoring all remaining contacts ends the review
                    System.out.println("IGNORE: " + pending.getDisplayName());
                    return;
                }

                // Recursion advances one clash per call, so with applyToAll set the rest of the
                // list is handled in one chain. For 5 clashes with a choice made at index 0, the
                // calls at indexes 1 to 4 repeat it and the call at index 5 ends it.
                processNextPending();
            }
            else {
                // Counts the clashes after this one; for example, 2 when there are 3 clashes and
                // the index is 0. It sets the checkbox text and, at 0, hides the box.
                int pendingRemaining = pendingContacts.size() - (pendingIndex + 1);
                showPendingDialog(pending, existing, pendingRemaining);
            }
        }
    }

    /**
     * Removal by display name runs before the store, so the name match is made against the
     * contacts present before this one is written.
     */
    private void overwriteContact(Contact pending) {
        ContactImportTask.removeContactsByName(pending.getDisplayName());
        ContactImportTask.storeContact(pending, false);
    }

    private void showPendingDialog(final Contact pending, final Contact existing, final int pendingRemaining) {
        // A bare Dialog with a custom layout lets the three choices and the apply-to-all checkbox
        // share one window.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pending_contact_popup);
        // Touching outside does not close it, since the review advances only from one of the three
        // buttons.
        dialog.setCanceledOnTouchOutside(false);

        TextView tvPendingName = (TextView) dialog.findViewById(R.id.tvPendingContactName);

        Button overwrite = (Button) dialog.findViewById(R.id.ibOverwriteContact);
        Button ignore = (Button) dialog.findViewById(R.id.ibIgnoreContact);
        Button merge = (Button) dialog.findViewById(R.id.ibMergeContact);

        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.cbApplyAll);

        if(pendingRemaining > 0) {
            checkBox.setText("Do this for the next " + pendingRemaining + " cases.");
        }
        else {
            checkBox.setVisibility(View.GONE);
        }

        tvPendingName.setText("Contact named '" + pending.getDisplayName() + "' already exists in your phone. What do you want to do?");

        overwrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is stored before processNextPending runs so that its apply-to-all
                // branch can replay it.
                pendingChoice = optionOverwrite;
                dialog.dismiss();

                // With apply-to-all, the whole remaining chain runs inside doInBackground, so the
                // progress dialog covers every repeated overwrite and closes in onPostExecute
                // after the last one. Without it, only this contact is written on the main thread
                // and the next dialog follows.
                if(applyToAll) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            overwriteContact(pending);
                            processNextPending();

                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            taskDialog = ProgressDialog.show(getActivity(), "", "Overwriting contacts, please wait...", true);
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            if(taskDialog != null) taskDialog.dismiss();
                        }
                    }.execute();
                }
                else {
                    overwriteContact(pending);
                    processNextPending();
                }

                System.out.println("OVERWRITE: " + pending.getDisplayName());
            }
        });

        merge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as overwrite, but merging stores existing rather than pending.
                pendingChoice = optionMerge;
                dialog.dismiss();

                if(applyToAll) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            mergeContact(existing);
                            processNextPending();

                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            taskDialog = ProgressDialog.show(getActivity(), "", "Merging contacts, please wait...", true);
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            if(taskDialog != null) taskDialog.dismiss();
                        }
                    }.execute();
                }
                else {
                    mergeContact(existing);
                    processNextPending();
                }

                System.out.println("MERGE: " + pending.getDisplayName());
            }
        });

        // Ignore writes nothing, so no background task or progress dialog is needed.
        ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingChoice = optionIgnore;
                dialog.dismiss();

                processNextPending();

                System.out.println("IGNORE: " + pending.getDisplayName());
            }
        });

        // The checkbox only sets the field; the choice button pressed afterwards decides whether
        // the rest is automated.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    applyToAll = true;
                }
                else {
                    applyToAll = false;
                }
            }
        });

        dialog.show();
    }
    //endregion

    //region Export Contacts
    private void exportContacts(final String qrId, final ImageView qrPreview) {
        // A fresh dialog replaces the field so the upload callback in generateTransferQr can
        // update and close this one.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Collecting contacts...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        Log.d("QRFragment", "[QR] Exporting contacts...");

        // The exporter receives qrId, and the path built in onPostExecute expects a file named
        // after that same ID.
        final ContactExporter exporter = new ContactExporter(getActivity().getContentResolver(), getActivity(), qrId, new boolean[] {false, false, true, false});
        exporter.execute();

        // A second task waits on the exporter with get() off the main thread, then reports on the
        // main thread. The error is kept in the task's own field because AsyncTask makes values
        // written in doInBackground visible to onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            Exception e;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    exporter.get();
                } catch (InterruptedException e) {
                    this.e = e;
                } catch (ExecutionException e) {
                    this.e = e;
                } catch (CancellationException e) {
                    // Reported below with the no-data message.
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // get() on a cancelled task throws CancellationException, which leaves e null, so
                // a cancel is reported only by the no-data dialog below and not by this toast.
                if (e != null) {
                    Toast.makeText(QRFragment.this.getActivity(), "Could not export.", Toast.LENGTH_SHORT).show();
                    Log.w("QRFragment", "Failed to export contacts:", e);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Nothing is uploaded, so the camera comes back as on the upload's failure paths.
                    scannerView.startCamera();
                }

                // A cancelled exporter is treated as having found no contacts and shows a dialog
                // instead of uploading.
                if (exporter.isCancelled()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage(Prompts.noContactsMessage);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                } else if (e == null) {
                    // Only an export that neither failed nor was cancelled reaches the upload. The
                    // file is expected under the external storage directory, named with the ID and
                    // the .vcn extension.
                    String path = Environment.getExternalStorageDirectory() + "/Velkro/Contact Backup/";
                    File file = new File(path + qrId + ".vcn");

                    generateTransferQr(qrId, file, qrPreview);
                }
            }
        }.execute();
    }
    //endregion

    //region MD5
    public static String md5Hex (String message) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // getBytes() uses the platform default charset; for the decimal digits passed by
        // createQrId, common charsets give the same bytes.
        md.update(message.getBytes());

        byte[] b = md.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Each byte is masked to 0 to 255, offset by 256 to force three hex digits, and the
            // leading 1 is dropped, so every byte yields two digits. For example, 0x0A gives 266,
            // hex "10a", then "0a"; -1 gives 255 + 256 = 511, hex "1ff", then "ff".
            sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
        }

        Log.d("QRFragment", "QRID: " + sb.toString());

        return sb.toString();
    }
    //endregion

    //region Import Contacts
    private void mergeContact(Contact contact) {
        // Stores the given contact with the flag set to true; the review passes the entry from
        // existingContacts here.
        ContactImportTask.storeContact(contact, true);
    }
    //endregion

    //region Export Messages
    private void exportMessages(final String qrId, final ImageView qrPreview) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Collecting messages...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        Log.d("QRFragment", "[QR] Exporting messages...");

        // Same shape as exportContacts, with ConversationLoader writing the messages and a .vmg
        // file expected under a separate folder.
        final ConversationLoader exporter = new ConversationLoader(getActivity(), new boolean[] {false, true}, qrId);
        exporter.execute();

        new AsyncTask<Void, Void, Void>() {
            Exception e;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    exporter.get();
                } catch (InterruptedException e) {
                    this.e = e;
                } catch (ExecutionException e) {
                    this.e = e;
                } catch (CancellationException e) {
                    // Reported below with the no-data message.
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (e != null) {
                    Toast.makeText(QRFragment.this.getActivity(), "Could not export.", Toast.LENGTH_SHORT).show();
                    Log.w("QRFragment", "Failed to export messages:", e);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Nothing is uploaded, so the camera comes back as on the upload's failure paths.
                    scannerView.startCamera();
                }

                // A cancelled loader means there are no messages to send, and the no-SMS dialog is
                // shown instead of uploading.
                if (exporter.isCancelled()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage(Prompts.noSmsMessage);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                } else if (e == null) {
                    String path = Environment.getExternalStorageDirectory() + "/Velkro/SMS Backup/";
                    File file = new File(path + qrId + ".vmg");

                    generateTransferQr(qrId, file, qrPreview);
                }
            }
        }.execute();
    }
    //endregion

    //region Generate QR
    public void setGenerateButton(Button button) {
        // Kept so generateTransferQr can hide it once a QR is shown; it is used there without a
        // null check, so it must be set first.
        generateButton = button;
    }

    public void showTransferChooser(final ImageView qrPreview) {
        Log.d("QRFragment", "[QR] Generation started...");

        // The camera stays off while the chooser and export run; the export failure paths and
        // cancel buttons restart it.
        scannerView.stopCamera();

        try {
            // One ID is made per chooser and shared by both buttons, so whichever export runs
            // names its file and its QR with it.
            final String qrId = createQrId(new SecureRandom().nextLong());

            LayoutInflater factory = LayoutInflater.from(QRFragment.this.getActivity());
            final View transferChooser = factory.inflate(R.layout.transfer_chooser, null);
            final AlertDialog chooserDialog = new AlertDialog.Builder(getActivity()).create();

            ImageButton contactButton = (ImageButton) transferChooser.findViewById(R.id.transfer_contacts);
            ImageButton smsButton = (ImageButton) transferChooser.findViewById(R.id.transfer_sms);

            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainMenu.requestStorageAndContactsPermission(getActivity(), new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            // The chooser closes only after permission is granted; on denial it
                            // stays open so the user can retry or pick the other type.
                            if (granted) {
                                exportContacts(qrId, qrPreview);
                                chooserDialog.dismiss();
                            } else {
                                Toast.makeText(getContext(), "Permission required", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainMenu.requestStorageSmsContactsPermission(getActivity(), new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {
                                exportMessages(qrId, qrPreview);
                                chooserDialog.dismiss();
                            } else {
                                Toast.makeText(getContext(), "Permission required", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

            chooserDialog.setView(transferChooser);

            chooserDialog.show();

        } catch (NoSuchAlgorithmException ex) {
            // Reached only if MD5 is unavailable; the user sees the same text as for an unreadable
            // code.
            Toast.makeText(getActivity(), "Cannot recognize QR code.", Toast.LENGTH_SHORT).show();
            Log.w("QRFragment", "QRID generation failed:", ex);
        }
    }
    //endregion

    //region Confirm Transfer
    public void confirmTransfer(final File file, final BackupType type) {
        // Asks before importing a downloaded file; the type decides both the prompt wording and
        // whether contacts or messages are written.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Begin transferring " + (type == BackupType.CONTACT ? "contacts" : "messages") + "?");
        builder.setPositiveButton("Transfer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backupPath = file.getAbsolutePath();

                if(type == BackupType.CONTACT) {
                    MainMenu.requestWriteContactsPermission(getActivity(), new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {
                                VconParser vcon = new VconParser(file.getAbsolutePath(), getActivity().getContentResolver(), getActivity());

                                new Thread(vcon).run();
                            } else {
                                Toast.makeText(getContext(), "Permission required", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else if (type == BackupType.SMS) {
                    MainMenu.requestSmsPermissions(getActivity(), new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {

                                // From KitKat on, only the default SMS app may write messages, so
                                // the import waits until this app is the default.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // The current default is remembered first so it can be handed
                                    // to the import task and offered back later.
                                    defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());
                                    final String packageName = getActivity().getPackageName();

                                    // The switch is requested only when another package is the
                                    // default; otherwise the import starts as after a granted
                                    // switch.
                                    if (!packageName.equals(defaultSmsPackage)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Notice");
                                        builder.setMessage("As of Android KitKat importing SMS messages requires Velkro to be set as your default messaging app. This will temporarily hold incoming messages.");
                                        builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
                                                // Request code 1 marks this switch; its result
                                                // arrives in onActivityResult, which starts the
                                                // import from backupPath.
                                                startActivityForResult(intent, 1);

                                                Log.d("QRFragment", "[DEFAULT] Intent send.");
                                            }
                                        });
                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Declining the switch abandons the import and turns
                                                // scanning back on.
                                                scannerView.startCamera();
                                            }
                                        });
                                        builder.show();
                                    } else {
                                        // When this app is already the default, the result handler
                                        // is called directly with a success code, so the import
                                        // takes the same path as after a granted switch; data is
                                        // null and unused there.
                                        onActivityResult(1, Activity.RESULT_OK, null);
                                    }
                                } else { // pre KitKat
                                    // Before KitKat no switch is needed: the backup is read and
                                    // imported at once, and get() waits for the task so its
                                    // failure can be caught here.
                                    MessageBackup b = new MessageBackup(file.getAbsolutePath(), getActivity());

                                    try {
                                        SmsImportTask importTask = new SmsImportTask(getActivity(), b.readBackups());
                                        importTask.execute().get();
                                    } catch (InterruptedException ex) {
                                        Toast.makeText(getActivity(), "Could not import.", Toast.LENGTH_SHORT).show();
                                        Log.w("QRFragment", "Failed to import:", ex);
                                        scannerView.startCamera();
                                    } catch (ExecutionException ex) {
                                        Toast.makeText(getActivity(), "Could not import.", Toast.LENGTH_SHORT).show();
                                        Log.w("QRFragment", "Failed to import:", ex);
                                        scannerView.startCamera();
                                    }
                                }
                            } else {
                                Toast.makeText(getContext(), "Permission required", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling the confirmation skips the import and resumes scanning.
                scannerView.startCamera();
            }
        });
        builder.show();
    }
    //endregion

    //region Import From QR
    public void importFromQr(final String qrId) {
        Log.d("QRFragment", "[QR] Getting file " + qrId + "...");

        // Scanning stops for the download, and each failure path inside the callbacks restarts it.
        scannerView.stopCamera();

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Searching for file...");
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();

        try {
            QrService service = new QrService(getActivity());
            // decodeQR receives the progress dialog as well as the ID, and completes with the
            // downloaded file or an error.
            service.decodeQR(qrId, dialog).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    Log.d("QRFragment", "[QR] File received.");

                    dialog.setMessage("Checking file integrity...");

                    // A transport error is reported as a connection failure, while a successful
                    // call that returns no file or an empty one is read as an expired code.
                    if (e != null) {
                        Toast.makeText(QRFragment.this.getActivity(), "Could not connect.", Toast.LENGTH_SHORT).show();
                        Log.w("QRFragment", "Failed to retrieve file from server:", e);
                        scannerView.startCamera();

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else if (file == null || !file.exists() || file.length() == 0) {
                        Toast.makeText(QRFragment.this.getActivity(), "QR code expired.", Toast.LENGTH_LONG).show();
                        Log.w("QRFragment", "Failed to retrieve file from server: null or empty response");
                        scannerView.startCamera();

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        dialog.setMessage("Checking file format...");

                        // If the file is OK
                        QrService formatService = new QrService(getActivity());
                        // The format is fetched in a second request only once the file is known to
                        // be non-empty; the nested callback keeps the two steps in order.
                        formatService.formatQR(qrId).setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> tempResponse) {
                                if (e != null) {
                                    Toast.makeText(QRFragment.this.getActivity(), "Could not connect.", Toast.LENGTH_SHORT).show();
                                    Log.w("QRFragment", "Failed to retrieve file format from server:", e);
                                    scannerView.startCamera();

                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                } else {
                                    String tempResult = tempResponse.getResult();

                                    if (tempResult == null || tempResult.isEmpty()) {
                                        Toast.makeText(QRFragment.this.getActivity(), "Could not connect.", Toast.LENGTH_SHORT).show();
                                        Log.w("QRFragment", "Failed to retrieve file format from server: null or empty response");
                                        scannerView.startCamera();

                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    } else {
                                        dialog.setMessage("Importing...");
                                        // Only the exact answer "vcn" selects contacts; any other
                                        // non-empty answer, such as "vmg", is treated as messages.
                                        // The progress dialog closes while the confirmation prompt
                                        // stays up.
                                        confirmTransfer(file, tempResult.equals("vcn") ? BackupType.CONTACT : BackupType.SMS);
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } catch (IOException ex) {
            // Thrown while setting up the download; it is only logged, with no message to the
            // user.
            Log.w("QRFragment", "Failed to create temporary file:", ex);
        }
    }
    //endregion

    //region Generate Transfer QR
    public void generateTransferQr(final String qrId, final File file, final ImageView qrPreview) {
        // progressDialog is checked because this public method may run without an export having
        // created one.
        if (progressDialog != null) {
            progressDialog.setMessage("Preparing file for transfer...");
        }

        Log.d("QRFragment", "[QR] Generating QR (" + qrId + ", " + file + ", " + qrPreview + ")...");
        Log.d("QRFragment", "[QR] File size: " + file.length() + " Bytes");

        try {
            QrService service = new QrService(getActivity());
            // The file's extension, such as vcn for a file named abc.vcn, is sent with the file
            // and the ID.
            service.encodeQR(file, FilenameUtils.getExtension(file.getName()), qrId).setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> tempResponse) {
                    if (e != null) {
                        Toast.makeText(QRFragment.this.getActivity(), "Could not connect.", Toast.LENGTH_SHORT).show();
                        Log.w("QRFragment", "Failed to retrieve QRID from server:", e);
                        // The exported file is removed after the upload attempt: here on error,
                        // and below on rejection and after drawing.
                        file.delete();
                        scannerView.startCamera();

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } else {
                        String tempResult = tempResponse.getResult();

                        // The server must answer exactly "1"; any other text, including an empty
                        // body, counts as a failed upload.
                        if (tempResult == null || tempResult.isEmpty() || !tempResult.equals("1")) {
                            Toast.makeText(QRFragment.this.getActivity(), "Could not connect.", Toast.LENGTH_SHORT).show();
                            Log.w("QRFragment", "Failed to retrieve QRID from server: null or empty response");
                            file.delete();
                            scannerView.startCamera();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } else {
                            if (progressDialog != null) {
                                progressDialog.setMessage("Drawing QR...");
                            }

                            QRCodeWriter writer = new QRCodeWriter();
                            BitMatrix matrix;

                            try {
                                // The QR encodes only the ID, which is 32 hex characters when it
                                // comes from createQrId, not the file itself.
                                matrix = writer.encode(qrId, BarcodeFormat.QR_CODE, 500, 500);
                            } catch (WriterException wEx) {
                                Log.w("QRFragment", "Failed to generate QRID: " + wEx);
                                // On an encoding failure this returns before drawing, so the
                                // preview and control views stay as they were.
                                return;
                            }

                            // RGB_565 is enough for a black-and-white image and uses two bytes per
                            // pixel.
                            Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.RGB_565);

                            // i is the column and j the row, matching both BitMatrix.get(x, y) and
                            // Bitmap.setPixel(x, y); the 500 by 500 loop matches the size
                            // requested from the writer.
                            for (int i = 0; i < 500; i++) {
                                for (int j = 0; j < 500; j++) {
                                    bitmap.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
                                }
                            }

                            // Null entries in the list are skipped; the collection itself must be
                            // set.
                            for (final View v : controlViews) {
                                if (v != null) {
                                    v.setVisibility(View.VISIBLE);
                                }
                            }

                            // INVISIBLE rather than GONE keeps the button's space in the layout.
                            generateButton.setVisibility(View.INVISIBLE);

                            qrPreview.setImageBitmap(bitmap);

                            file.delete();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }

                    }
                }
            });
        } catch (IOException ex) {
            Toast.makeText(getActivity(), "Cannot recognize QR code.", Toast.LENGTH_SHORT).show();
            Log.w("QRFragment", "Invalid QRID file:", ex);
        }
    }
    //endregion

    public void setControlViews(ArrayList<View> views) {
        // The caller's list is held by reference, so later changes to it show up in the next drawn
        // QR's view loop.
        controlViews = views;
    }

    /**
     * Stores both lists and resets the index, choice and flag so nothing from a previous review
     * carries over; a null or empty pending list skips the review.
     */
    public void startPendingReview(ArrayList<Contact> contacts, ArrayList<Contact> existing) {
        this.pendingContacts = contacts;
        this.existingContacts = existing;

        if(pendingContacts != null && pendingContacts.size() > 0) {
            pendingIndex = -1;
            pendingChoice = optionIgnore;
            applyToAll = false;
            processNextPending();
        }

        Toast.makeText(getActivity(), "All tasks completed.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void handleResult(Result result) {
        // The scanned text is used as the ID with no check of its format.
        Log.d("QRFragment", "[QR] Scanner: " + result.getContents() + " (" + result.getBarcodeFormat().toString() + ")");
        // The camera is restarted and then stopped again inside importFromQr, so scanning stays
        // off while the file is fetched.
        scannerView.startCamera();
        importFromQr(result.getContents());
    }

    /**
     * The Telephony.Sms constants used here exist from KitKat on, hence the target API annotation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d("QRFragment", "[DEFAULT] Request: " + requestCode);
        Log.d("QRFragment", "[DEFAULT] Result: " + resultCode);
        Log.d("QRFragment", "[DEFAULT] Restore Package: " + defaultSmsPackage);

        // Request code 1 is the switch to this app from confirmTransfer, or the direct call made
        // when it is already the default; code 2 is a request to restore the saved default
        // package.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                MessageBackup b = new MessageBackup(backupPath, getActivity());
                // The saved path stands in for the file argument that confirmTransfer had, and the
                // previous default package goes to the import task along with the activity.
                new SmsImportTask(getActivity(), b.readBackups(), getActivity(), defaultSmsPackage).execute();
            }
        } else if (requestCode == 2) {
            // Any result other than OK counts as a decline: the first decline, at warningCount 1,
            // gives the milder text, and the second and later, at 2 and up, give the stronger one.
            if (resultCode != Activity.RESULT_OK) {
                warningCount++;

                String message = (warningCount > 1 ? "It is highly recommended that you switch back to your default messaging app. Otherwise, you will not be able to receive messages." : "Please change back to your default messaging app to continue receiving messages.");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Warning");
                builder.setMessage(message);
                builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsPackage);
                        // Code 2 routes this new attempt back into the same branch, so a repeated
                        // decline raises the count again.
                        startActivityForResult(intent, 2);

                        Log.d("QRFragment", "[DEFAULT] Restore intent sent.");
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling shows one final warning; its Change button retries with code
                        // 2, and its Cancel just closes without changing warningCount.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Warning");
                        builder.setMessage("It is highly recommended that you switch back to your default messaging app. Otherwise, you will not be able to receive messages.");
                        builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsPackage);
                                startActivityForResult(intent, 2);

                                Log.d("QRFragment", "[DEFAULT] Restore intent sent.");
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<me.dm7.barcodescanner.zbar.BarcodeFormat> formats = new ArrayList<me.dm7.barcodescanner.zbar.BarcodeFormat>();
        // Limiting the scanner to QR codes keeps other barcode types from reaching handleResult.
        formats.add(me.dm7.barcodescanner.zbar.BarcodeFormat.QRCODE);

        scannerView = new ZBarScannerView(getActivity());
        scannerView.setFormats(formats);

        // The scanner view is the fragment's entire layout.
        return scannerView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the fragment leaves the foreground.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is attached before the camera starts so the first decoded frame has a
        // receiver.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }
}
