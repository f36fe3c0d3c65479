/*
 * Sends JSON requests to a QR server to encode a file into a QR image, download a decoded image,
 * or format an existing one, each keyed by a qrid. The server address comes from the qrServer
 * preference, falling back to a fixed default, and is passed to ServerRequest. Its ion helpers
 * perform the calls and return futures.
 */
package com.example.contactmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/***
 * The QR Service class.
 * A fairly simple interface for making requests to the QR server for encoding, decoding, and formatting QR codes.
 */
public class QrService extends ServerRequest {

    /**
     * Constructor. Will set the target URL to the QR API endpoint.
     *
     * @param context An Android application context.
     */
    public QrService(Context context) {
        // Set target URL to QR API; the "qrServer" setting points it elsewhere
        super(context, PreferenceManager.getDefaultSharedPreferences(context).getString("qrServer", "http://www.qr-api.example/webapp/api.php"));
    }

    /**
     * Decode a QR image on the server and download the image.
     *
     * @param qrId ID associated with the QR image.
     * @param progressDialog  Only use this to indicate to the user the app is transferring data.
     * @return File and download status.
     * @throws IOException
     */
    public ResponseFuture<File> decodeQR(String qrId, ProgressDialog progressDialog) throws IOException {
		/*
		 * Request to download QR
		 */
        JsonObject object = new JsonObject();
        // qrId also serves as the temp file's prefix below. File.createTempFile rejects prefixes
        // shorter than three characters with IllegalArgumentException, so such IDs fail before any
        // request is made.
        object.addProperty("qrid", qrId);

        // Create File
        File fileOut = File.createTempFile(qrId, "", context.getCacheDir());

        // Download to file
        Log.d("Nucleus", "[QR] Preparing to download file...");
        // The temp file is created empty in the app's cache directory before the download starts.
        // With an empty suffix, its name is the ID followed by a generated number.
        return ion(object, progressDialog, fileOut);
    }

    /**
     * Request server to render a QR image from the given parameters.
     *
     * @param payload Information to be encoded in the QR image.
     * @param format QR format.
     * @param qrId ID to associate with payload.
     * @return Server response.
     * @throws IOException
     */
    public Future<Response<String>> encodeQR(File payload, String format, String qrId) throws IOException {
		/*
		 * Request to encode QR
		 */
        String bytes = Base64.encodeToString(FileUtils.readFileToByteArray(payload), Base64.NO_WRAP);
        // The whole payload is read into memory and Base64-encoded without line breaks, so its
        // JSON string is one line about four thirds the size of the file.
        JsonObject object = new JsonObject();
        object.addProperty("file", bytes);
        object.addProperty("format", format);
        object.addProperty("qrid", qrId);

        // Upload request is asynchronous
        return ion(object).asString().withResponse();
    }

    /**
     * Request server to format the QR image associated with the given ID.
     *
     * @param qrId ID associated with the QR image.
     * @return Server response.
     */
    public Future<Response<String>> formatQR(String qrId) {
		/*
		 * Send request to format QR
		 */
        JsonObject object = new JsonObject();
        object.addProperty("qrid", qrId);

        return ion(object).asString().withResponse();
    }

}
