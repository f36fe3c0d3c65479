// Stand-in for the camera scanner's barcode formats; the app scans QR codes only.
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    QRCODE
}
