package uk.co.peltera.barcode;

import com.panasonic.toughpad.android.api.ToughpadApi;
import com.panasonic.toughpad.android.api.ToughpadApiListener;
import com.panasonic.toughpad.android.api.barcode.BarcodeData;
import com.panasonic.toughpad.android.api.barcode.BarcodeListener;
import com.panasonic.toughpad.android.api.barcode.BarcodeReader;
import com.panasonic.toughpad.android.api.barcode.BarcodeReaderManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/** 
 * Interface with Panasonic API to manage and listen to barcode scanning.  Reports results to listening Javascript
 */
public class BarcodePlugin extends CordovaPlugin implements ToughpadApiListener, BarcodeListener{
	private CallbackContext callbackContext;
	private static final String LOG_TAG = "KeyBarcodeScannerListener";
	private BarcodeReader selectedReader;
	/**
	 * Constructor.
	 */
	public BarcodePlugin() {
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.callbackContext = null;
		try{
			// Any exception from the Toughpad API is ignored so the plugin still loads; a reader
			// is only ever set up later, in onApiConnected.
			ToughpadApi.initialize(this.cordova.getActivity(),this);
		}catch(Exception e){}
	}

	
	/**
	 * Functions sent from Javascript
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cbc) {
		if (action.equals("connect")) {
			// Only the callback is stored and no result is sent now, so the JavaScript call stays
			// open until onRead reports scans.
			this.callbackContext = cbc;
			return true;
		}
		return false;
	}
	
	/**
	 * Internal function that sets up the barcode reader when API connection established
	 */
	@Override
	public void onApiConnected(int apiVersion) {
		List<BarcodeReader> readers = BarcodeReaderManager.getBarcodeReaders();
		// A reader is used only when exactly one is present; with none or several, no listener is
		// added and scans are never reported.
		if (readers.size()==1){
			selectedReader = readers.get(0);
			try{
				// Enable failures are ignored and the listener is still registered.
				selectedReader.enable(10000);
			}catch (Exception e){}
			selectedReader.addBarcodeListener(this);
		}
		
	}

	@Override
	public void onApiDisconnected() {
	}



	
	/**
	 * Function called when a barcode read is complete which reports the result
	 */
	@Override
	public void onRead(BarcodeReader reader, BarcodeData data) {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data.getTextData());
		// Keeping the callback lets the same JavaScript callback receive every later scan, not
		// just the first.
		pluginResult.setKeepCallback(true);
		// A scan before JavaScript has called connect has no callback to go to.
		if (callbackContext != null) callbackContext.sendPluginResult(pluginResult);
	}
	
	
}
