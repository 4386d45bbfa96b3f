// Stand-in for the Toughpad device API: initialize connects at once to a device with one barcode
// reader and reports the API connected.
package com.panasonic.toughpad.android.api;

import android.content.Context;

import com.panasonic.toughpad.android.api.barcode.BarcodeReaderManager;

public class ToughpadApi {
    public static final int API_VERSION = 1;

    public static void initialize(Context context, ToughpadApiListener listener) {
        BarcodeReaderManager.connect();
        listener.onApiConnected(API_VERSION);
    }
}
