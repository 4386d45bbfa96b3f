/*
 * Connects JavaScript in a Cordova app to a WMB messaging connection. execute dispatches on the
 * action name: connect and connectAs replace any existing connection and keep the connect callback
 * open, disconnect closes both, sendmessage forwards a JSON payload, and callfunction runs a
 * remote function on an AsyncTask. Incoming messages arrive through DataReceived and are pushed to
 * JavaScript over the kept connect callback, so they reach JavaScript only between a connect call
 * and a disconnect. Each function task captures the connection that is current when it is created.
 */
package uk.co.peltera.wmb;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Iterator;

import kca.KeyMobile.Core.WMB.Events;
import kca.KeyMobile.Core.WMB.FunctionReturn;
import kca.KeyMobile.Core.WMB.Message;
import kca.KeyMobile.Core.WMB.ParametersCollection;
import kca.KeyMobile.Core.WMB.WMB;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Events so the WMB instance can call back into it, since this object is passed to the
 * WMB constructor.
 */
public class WMBPlugin extends CordovaPlugin implements Events{
	String LOG_TAG = "CordovaWMB";
	/**
	 * Null before the first connect and after disconnect; sendmessage uses it inside a try, so a
	 * call while it is null goes to callbackContext.error.
	 */
	private WMB con;
	/**
	 * Callback from the latest connect or connectAs, kept open so it can carry both the
	 * ConnectComplete result and every later NewMessage event; disconnect releases and clears it.
	 */
	private CallbackContext connectCallbackContext;
	
	/**
	 * Constructor.
	 */
	public WMBPlugin() {
	}
	
	
	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 * 
	 * @param cordova The context of the main Activity.
	 * @param webView The CordovaWebView Cordova is running in.
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.d(LOG_TAG, "Initialized");
	}



	/**
	 * Executes the request and returns PluginResult.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONAray of arguments for the plugin.
	 * @param callbackContext
	 *            The callback id used when calling back into JavaScript.
	 * @return True if the action was valid and did not fail, false otherwise.
	 * @throws JSONException 
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean validAction = true;
		Log.d(LOG_TAG, "action processed: " + action);
		if ("connect".equals(action)){
            // Arguments by position: 0 and 1 go to the Params constructor, 2 and 3 to the two
            // labels; a missing one makes getString throw JSONException before the old connection
            // is touched.
            kca.KeyMobile.Core.WMB.Params Settings = new kca.KeyMobile.Core.WMB.Params(args.getString(0), args.getString(1));
            Settings.IdentNameLabel = args.getString(2);
            Settings.UniqueNameLabel = args.getString(3);
            // The earlier connection is disconnected before being replaced, so the plugin never
            // holds two live WMB instances.
            if(con != null) {
            	con.Disconnect();
            }
            con = new WMB(cordova.getActivity(), this, Settings);
            con.Connect();
            connectCallbackContext = callbackContext;
    		JSONObject RetVal = new JSONObject();
    		RetVal.accumulate("Action","ConnectComplete");
            PluginResult Result = new PluginResult(PluginResult.Status.OK, RetVal);
    		// Without keepCallback, Cordova would drop the callback after ConnectComplete and
    		// DataReceived could not deliver messages.
    		Result.setKeepCallback(true);
    		connectCallbackContext.sendPluginResult(Result);
    		return true;
		}
		else if ("connectAs".equals(action)){
            kca.KeyMobile.Core.WMB.Params Settings = new kca.KeyMobile.Core.WMB.Params(args.getString(0), args.getString(1));
            Settings.IdentNameLabel = args.getString(2);
            Settings.UniqueNameLabel = args.getString(3);
            if(con != null) {
            	con.Disconnect();
            	con = null;
            }
            
            con = new WMB(cordova.getActivity(), this, Settings);
            // connectAs differs from connect only by this fifth argument, which is set before
            // Connect is called.
            con.CustomDID = args.getString(4);
            con.Connect();
            connectCallbackContext = callbackContext;
    		JSONObject RetVal = new JSONObject();
    		RetVal.accumulate("Action","ConnectComplete");
            PluginResult Result = new PluginResult(PluginResult.Status.OK, RetVal);
    		Result.setKeepCallback(true);
    		connectCallbackContext.sendPluginResult(Result);
    		return true;
		}
		else if ("disconnect".equals(action)) {
			if(con != null) con.Disconnect();
			con = null;
			if(connectCallbackContext != null){
	    		JSONObject RetVal = new JSONObject();
	    		RetVal.accumulate("Action","DisconnectComplete");
				PluginResult Result = new PluginResult(PluginResult.Status.OK, RetVal);
				// Final result on this callback; the field is nulled afterwards so DataReceived
				// stops forwarding.
				Result.setKeepCallback(false);
	    		connectCallbackContext.sendPluginResult(Result);
			}
			connectCallbackContext = null;
		}
		else if ("sendmessage".equals(action)) {
			try {
				// The first argument is serialised back to a JSON string as the payload; the other
				// arguments are fixed values.
				con.SendMessage(args.getJSONObject(0).toString(),"",0,false,"");
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
				callbackContext.error(e.getMessage()); // return to javascript
				validAction = false;
			}
		}
		else if ("callfunction".equals(action)) {
			ParametersCollection FunctionParams = new ParametersCollection();
			// Index 1 holds an optional object of parameters whose values are read with getString,
			// so {"qty":3} becomes key "qty" with value "3".
			if(args.length() > 0 && !args.isNull(1)){
				JSONObject params = args.getJSONObject(1);
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
				    String key = keys.next();	    

				    FunctionParams.AddParam(key, params.getString(key));
				}
			}
			functionCallTask task = new functionCallTask(cordova.getActivity(), args.getString(0), FunctionParams, con, callbackContext);
			task.execute();
			// No success is sent here; the task answers the callback itself once the remote
			// function finishes.
			return true;
		}else if ("cancelWMBFunc".equals(action)) {
			if(con != null) con.AbortFunction();
			return true; // abort our thread as needed
		}
		else {
			// else we have an invalid action
			Log.d(LOG_TAG, "Invalid action " + action);
			callbackContext.error("Invalid action " + action);
			validAction = false;
		}
		
		// Reached only by disconnect, sendmessage and unknown actions; success is sent only when
		// no error was already reported.
		if(validAction) {
			callbackContext.success();
		}
		
		return validAction;
	}

	@Override
	public String HandleFunction(String Function,ParametersCollection params,String Sender) {
		// Function requests from the server are not handled and get null back.
		return null;
	}

	@Override
	public void ConStateUpdate(Integer NewState) {
		
	}
	
	
	/**
	 * IEvent callback that handles incoming messages from WMB Sevrver
	 */
	public boolean DataReceived(Message Data){
		// A message arriving with no connect callback is dropped, and false reports it as
		// unhandled.
		if(connectCallbackContext != null){
			try{
				JSONObject RetVal = new JSONObject();
				RetVal.accumulate("Action","NewMessage");
				RetVal.accumulate("Payload", Data.Payload);
				RetVal.accumulate("Sender", Data.Sender);
				PluginResult Result = new PluginResult(PluginResult.Status.OK, RetVal);
				Result.setKeepCallback(true);
				connectCallbackContext.sendPluginResult(Result);
				return true;
			}catch (Exception e){
				Log.d(LOG_TAG, "Error handling Data received ");
				return false;
			}
			
		}
		return false;
	}


	/**
	 *  Function to handle calling real time WMB Functions
	 */
	private class functionCallTask extends  AsyncTask<Void, String, JSONObject>{
			private Activity ActivityContext;
			private String functionName;
			private ParametersCollection params;
			private CallbackContext callbackContext;
			private WMB con;
			public functionCallTask(Activity ActivityContext,String functionName,ParametersCollection params,WMB con,CallbackContext callbackContext){
				this.ActivityContext = ActivityContext;
				this.functionName = functionName;
				this.params = params;
				this.con = con;
				this.callbackContext = callbackContext;
			}
			@Override
	        protected JSONObject doInBackground(Void... unused) {
        		JSONObject RetVal = new JSONObject();
        		boolean success = false;
				try{

					// A blocking call, which is why it runs in doInBackground, and it uses the
					// connection captured at creation, so a later reconnect does not affect a
					// running task.
					FunctionReturn Ret = con.CallFunction(functionName,params,"");
					if(Ret.Returned){
						if(Ret.Return.startsWith("EX:")){
							RetVal.accumulate("resultCode", 2);
							RetVal.accumulate("result", Ret.Return.substring(3));
						}else{
							RetVal.accumulate("resultCode", 1);
							RetVal.accumulate("result", Ret.Return);
							success = true;
						}	
					}else if(Ret.Timedout){
						RetVal.accumulate("resultCode", 3);
					}else{
						RetVal.accumulate("resultCode", 4);
						success = true;
					}
				} catch (Exception e) {
					try {
						RetVal.accumulate("resultCode", 2);
						RetVal.accumulate("result", e.getMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
	    		// The callback is answered from the background thread; the returned RetVal is not
	    		// read anywhere in this class.
	    		if(success){
	    			callbackContext.success(RetVal);
	    		}else{
	    			callbackContext.error(RetVal);
	    		}

	    		return RetVal;
			}
	}
}
