// Stand-in for the Toughpad device API (a device that no registry serves): the listener told when
// the API connects or disconnects.
package com.panasonic.toughpad.android.api;

public interface ToughpadApiListener {
    void onApiConnected(int apiVersion);

    void onApiDisconnected();
}
