/*
 * Builds the app's main activity, takes its Barcode plug-in and the first reader from
 * BarcodeReaderManager, and checks that scans reach the callback given to "connect" only after
 * that call.
 */
package uk.co.peltera.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import backend.TestSupport;
import backend.TestSupport.Callback;

import com.fenvatra.connect.servicemanager.MainActivity;
import com.panasonic.toughpad.android.api.barcode.BarcodeReader;
import com.panasonic.toughpad.android.api.barcode.BarcodeReaderManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Barcode plug-in as the app creates it, over the Toughpad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BarcodePluginTest {
    @Test
    public void eachScanReachesTheKeptCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BarcodePlugin barcode = (BarcodePlugin) TestSupport.plugin(activity, "Barcode");
        BarcodeReader reader = BarcodeReaderManager.getBarcodeReaders().get(0);
        // A scan before connect has no callback to go to, so its text must not turn up later.
        reader.scan("before connect");
        Callback callback = new Callback();
        assertTrue(barcode.execute("connect", new JSONArray(), callback));
        assertTrue(callback.results.isEmpty());

        for (String scanned : new String[] {"4006381333931", "ABC-123"}) {
            reader.scan(scanned);
            PluginResult result = callback.next();
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            assertEquals(scanned, result.getStrMessage());
            // Each result keeps the callback, so one connect receives every later scan.
            assertTrue(result.getKeepCallback());
        }
        // An action other than "connect" is declined with false.
        assertFalse(barcode.execute("frobnicate", new JSONArray(), new Callback()));
    }
}
