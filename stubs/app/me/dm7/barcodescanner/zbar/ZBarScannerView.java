// Stand-in for the camera scanner view (a device this host lacks). It shows an empty view and
// scans nothing; a scanned id reaches the app by a call to its handler's handleResult.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.view.View;

import java.util.List;

public class ZBarScannerView extends View {
    public interface ResultHandler {
        void handleResult(Result result);
    }

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }

    /**
     * Drops the handler; the real view keeps it and calls handleResult for each code it reads.
     */
    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }
}
