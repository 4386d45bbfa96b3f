/*
 * Entry activity for the Cordova app: after the base activity initialises, it loads the configured
 * launchUrl, which is inherited from CordovaActivity.
 */
package com.fenvatra.connect.servicemanager;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends org.apache.cordova.CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
