// Stand-in for the Toughpad device API: told of each scan of a reader.
package com.panasonic.toughpad.android.api.barcode;

public interface BarcodeListener {
    void onRead(BarcodeReader reader, BarcodeData data);
}
