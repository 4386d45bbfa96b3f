// Stand-in for the Toughpad device API: one scan's data.
package com.panasonic.toughpad.android.api.barcode;

public class BarcodeData {
    private final String textData;

    public BarcodeData(String textData) {
        this.textData = textData;
    }

    public String getTextData() {
        return textData;
    }
}
