// Stand-in for the Toughpad device API: a barcode reader. scan(text) is the trigger of the device:
// it hands the scanned text to every listener of the enabled reader.
package com.panasonic.toughpad.android.api.barcode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarcodeReader {
    private final List<BarcodeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean enabled;

    public void enable(long timeout) {
        enabled = true;
    }

    public void addBarcodeListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    public void scan(String text) {
        if (!enabled) return;
        BarcodeData data = new BarcodeData(text);
        for (BarcodeListener listener : listeners) listener.onRead(this, data);
    }
}
