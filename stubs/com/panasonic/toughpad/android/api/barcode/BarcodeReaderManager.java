// Stand-in for the Toughpad device API: the readers of the device, one barcode reader, made anew
// by each connection of the API.
package com.panasonic.toughpad.android.api.barcode;

import java.util.Collections;
import java.util.List;

public class BarcodeReaderManager {
    private static List<BarcodeReader> readers = Collections.emptyList();

    public static void connect() {
        readers = Collections.singletonList(new BarcodeReader());
    }

    public static List<BarcodeReader> getBarcodeReaders() {
        return readers;
    }
}
