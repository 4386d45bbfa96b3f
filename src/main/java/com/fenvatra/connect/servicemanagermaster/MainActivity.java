/*
 * Starts the Cordova activity and loads the configured launch page into its web view.
 */
package com.fenvatra.connect.servicemanagermaster;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs first so Cordova's setup finishes before loadUrl is called.
        super.onCreate(savedInstanceState);
        // Set by <content src> in config.xml
        loadUrl(launchUrl);
    }
}
