/*
 * Checks that each of the three entry activities, once set up under Robolectric, loads the bundled
 * start page into its web view and registers the WMB and Barcode plug-ins.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.peltera.barcode.BarcodePlugin;
import uk.co.peltera.wmb.WMBPlugin;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void eachMainActivityLoadsTheStartPageWithBothPlugins() {
        for (Class<? extends Activity> main : java.util.List.of(
                com.fenvatra.connect.servicemanager.MainActivity.class,
                com.fenvatra.connect.servicemanagermaster.MainActivity.class,
                com.lanvaria.servicemanager651844.MainActivity.class)) {
            // setup() takes the activity through its start-up, which is when the page and plug-ins
            // are loaded.
            Activity activity = Robolectric.buildActivity(main).setup().get();
            assertEquals("file:///android_asset/www/index.html",
                    shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
            // Plug-ins are looked up by the names the page uses, "WMB" and "Barcode".
            assertTrue(TestSupport.plugin(activity, "WMB") instanceof WMBPlugin);
            assertTrue(TestSupport.plugin(activity, "Barcode") instanceof BarcodePlugin);
        }
    }
}
