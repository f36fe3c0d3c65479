/*
 * Builds an ACTION_SEND intent that shares one export, choosing the attached file and MIME type
 * from the export's numeric kind and the backup type. For some kinds it first packs every file in
 * the backup's directory into a zip in a folder on external storage and remembers that zip.
 * deleteTempZip removes the zip afterwards, so call it only once the share intent has been
 * handled.
 */
package com.example.contactmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupSharer {
    /**
     * Set only when createShareIntent builds a zip and null otherwise, which is how deleteTempZip
     * knows whether there is anything to remove.
     */
    File zipFile;
    private String storageDir;
    ExportFile backup;
    BackupType backupType;

    public BackupSharer(BackupType backupType, ExportFile backupFile) {
        this.backupType = backupType;
        backup = backupFile;
        storageDir = Environment.getExternalStorageDirectory() + "/Velkro/";
        zipFile = null;
    }

    /**
     * Writes the file as one zip entry named by its bare file name, so entries are stored flat
     * with no directory part; bytes are copied in 1 KB chunks until read returns -1.
     */
    private void addFileToZip(File file, ZipOutputStream zipOutputStream) throws IOException {
        FileInputStream fileStream = new FileInputStream(file);
        ZipEntry zipEntry = new ZipEntry(file.getName());
        zipOutputStream.putNextEntry(zipEntry);
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = fileStream.read(buffer)) >= 0) {
            zipOutputStream.write(buffer, 0, bytesRead);
        }
        zipOutputStream.closeEntry();
        fileStream.close();
    }

    public Intent createShareIntent() throws IOException {
        File shareFile = new File(backup.getPath());
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        Uri URI;
        // these kinds are shared as a zip of the backup's directory
        if (backup.getKind() == 4 || (backupType == BackupType.SMS && backup.getKind() == 1)) {
            Log.d("SendFile", "In Send File if Statement");
            // The zip takes the export's name and is written into the storage folder, so sharing
            // the same export again overwrites it.
            FileOutputStream outputStream = new FileOutputStream( storageDir + backup.getName() + ".zip");
            ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
            File dir = new File(backup.getPath());
            File[] files = dir.listFiles();
            try {
                for (int i = 0; i < files.length; i++) {
                    addFileToZip(files[i], zipOutputStream);
                }
            } finally {
                zipOutputStream.close();
            }
            zipFile = new File( storageDir + backup.getName() + ".zip");
            URI = Uri.fromFile(zipFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, URI);
            sendIntent.setDataAndType(URI, "application/zip");
            Log.d("SendFile", "End of Send File if Statement");
        } else if (backupType == BackupType.CONTACT && backup.getKind() == 1) {
            URI = Uri.fromFile(shareFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, URI);
            sendIntent.setDataAndType(URI, "text/*");
        } else if (backup.getKind() == 2) {
            URI = Uri.fromFile(shareFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, URI);
            sendIntent.setDataAndType(URI, "application/vnd.ms-excel");
        } else {
            URI = Uri.fromFile(shareFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, URI);
            sendIntent.setDataAndType(URI, "application/zip");
        }
        // Lets the app that receives the intent read the attached file URI.
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return sendIntent;
    }

    public void deleteTempZip() {
        if (zipFile != null) {
            zipFile.delete();
        }
    }
}
