// Stand-in for the camera scanner view (a device this host lacks). It shows an empty view and
// scans nothing; a scanned id reaches the app through its ResultHandler.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.view.View;

import java.util.List;

public class ZBarScannerView extends View {
    public interface ResultHandler {
        void handleResult(Result result);
    }

    private List<BarcodeFormat> formats;
    private ResultHandler resultHandler;
    private boolean cameraOn = false;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = false;
    }
}
