/*
 * Exercises the WMB plug-in inside the app's main activity, over its TCP connection to a WMBServer
 * started per test. connect registers the device's DID, calls the plug-in's "connect" action and
 * keeps its callback, which then receives ConnectComplete, incoming messages and
 * DisconnectComplete as JSON results. Other actions get their own Callback, and notification 1
 * shows the connection state. tearDown disconnects before it stops the server.
 */
package uk.co.peltera.wmb;

import static backend.TestSupport.await;
import static backend.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import backend.TestSupport;
import backend.TestSupport.Callback;

import com.fenvatra.connect.servicemanager.MainActivity;
import com.fenvatra.connect.servicemanager.R;

import kca.KeyMobile.Core.WMB.DataBaseHelper;
import kca.KeyMobile.Core.WMB.DeviceRegistration;
import kca.KeyMobile.Core.WMB.WMB;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wmbserver.WMBServer;

/** The WMB plug-in as the app creates it, over WMB_TCP to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WMBPluginTest {
    private WMBServer server;
    private Activity activity;
    private WMBPlugin wmb;
    /**
     * The device ID WMB logs in with, used to register it and to address messages to it.
     */
    private String did;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        wmb = (WMBPlugin) TestSupport.plugin(activity, "WMB");
        did = WMB.CreateDID(activity);
    }

    @After
    public void tearDown() throws Exception {
        wmb.execute("disconnect", new JSONArray(), new Callback());
        server.stop();
    }

    private Callback connect() throws Exception {
        server.register(did, "Van-1");
        Callback callback = new Callback();
        // keepCallback leaves this callback open for the messages and events that follow.
        assertTrue(wmb.execute("connect", new JSONArray("[\"Fleet\",\"2.1\",\"Driver\",\"Van\"]"), callback));
        PluginResult result = callback.next();
        assertEquals("ConnectComplete", json(result).getString("Action"));
        assertTrue(result.getKeepCallback());
        // The result alone does not show the login, so the test also waits until the server
        // reports the DID connected.
        await(() -> server.isConnected(did));
        return callback;
    }

    private static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    private Notification notification() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationText() {
        Notification n = notification();
        // null means no notification is shown, e.g. after a disconnect.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void connectLogsInAndShowsConnected() throws Exception {
        connect();
        await(() -> "Connected".equals(notificationText()));
        assertEquals("Fleet WMB Connection", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.keyicon_grey, notification().getSmallIcon().getResId());
    }

    @Test
    public void sendMessageReachesTheBrokerOnceOnlyWhenConnected() throws Exception {
        Callback early = new Callback();
        // Before connect the action returns false and reports ERROR.
        assertFalse(wmb.execute("sendmessage", new JSONArray("[{\"job\":41}]"), early));
        assertEquals(PluginResult.Status.ERROR.ordinal(), early.next().getStatus());

        connect();
        Callback callback = new Callback();
        assertTrue(wmb.execute("sendmessage", new JSONArray("[{\"job\":42}]"), callback));
        assertEquals(PluginResult.Status.OK.ordinal(), callback.next().getStatus());
        WMBServer.Msg received = next(server.inbox);
        assertEquals("{\"job\":42}", received.payload);
        // The broker sees the device's DID as the sender.
        assertEquals(did, received.sender);
        // Once the queue is empty the message has been confirmed, and no second copy reached the
        // inbox.
        await(() -> new DataBaseHelper(activity).getNext() == null);
        assertTrue(server.inbox.isEmpty());
    }

    @Test
    public void aLargePayloadArrivesWhole() throws Exception {
        connect();
        // 120000 characters, the size WMBTest shows split into 3 queue rows.
        String big = "x".repeat(120000);
        wmb.execute("sendmessage", new JSONArray().put(new JSONObject().put("big", big)), new Callback());
        assertEquals("{\"big\":\"" + big + "\"}", next(server.inbox).payload);
    }

    @Test
    public void aMessageFromTheBrokerReachesTheConnectCallbackAndIsConfirmed() throws Exception {
        Callback callback = connect();
        server.send("office", did, "hello");
        PluginResult result = callback.next();
        assertEquals("NewMessage", json(result).getString("Action"));
        assertEquals("hello", json(result).getString("Payload"));
        assertEquals("office", json(result).getString("Sender"));
        assertTrue(result.getKeepCallback());
        // The server's queue for the DID empties only after the device's confirmation.
        await(() -> server.queued(did) == 0);
    }

    @Test
    public void callFunctionReportsReplyExceptionAndCancel() throws Exception {
        connect();
        // "~Add~3" is a normal reply, giving OK with code 1 and result "3"; an "EX:" reply gives
        // ERROR with code 2 and the text after the prefix.
        assertEquals("OK 1 3", call("~Add~3"));
        assertEquals("ERROR 2 bad", call("~Add~EX:bad"));

        Callback cancelled = new Callback();
        wmb.execute("callfunction", new JSONArray("[\"Add\",{\"x\":\"1\",\"y\":\"2\"}]"), cancelled);
        next(server.inbox);
        // Cancelling ends the waiting call with resultCode 4.
        assertTrue(wmb.execute("cancelWMBFunc", new JSONArray(), new Callback()));
        assertEquals(4, json(cancelled.next()).getInt("resultCode"));
    }

    /** Calls Add(1, 2), has the broker's side reply with the text after the call id, and gives the result's status, code and text. */
    private String call(String reply) throws Exception {
        Callback callback = new Callback();
        assertTrue(wmb.execute("callfunction", new JSONArray("[\"Add\",{\"x\":\"1\",\"y\":\"2\"}]"), callback));
        String request = next(server.inbox).payload;
        // e.g. "~@FUNC@~1-2~Add~~x#1~y#2~", where the call id 1-2 links request and reply.
        assertTrue(request, request.matches("~@FUNC@~\\d+-\\d+~Add~~x#1~y#2~"));
        // split("~") on that example gives "", "@FUNC@", "1-2", and so on, so index 2 is the call
        // id.
        server.send("office", did, "~@FUNCRET@~" + request.split("~")[2] + reply);
        PluginResult result = callback.next();
        // Status.values() turns the status ordinal back into its name, giving e.g. "OK 1 3".
        return PluginResult.Status.values()[result.getStatus()] + " " + json(result).getInt("resultCode") + " " + json(result).getString("result");
    }

    @Test
    public void connectAsActsAsTheCustomDid() throws Exception {
        server.register(did, "Van-1");
        Callback callback = new Callback();
        // The fifth argument, van7, is a custom DID; the server then sees van7 connected, and
        // messages to it reach this callback.
        wmb.execute("connectAs", new JSONArray("[\"Fleet\",\"2.1\",\"Driver\",\"Van\",\"van7\"]"), callback);
        assertEquals("ConnectComplete", json(callback.next()).getString("Action"));
        await(() -> server.isConnected("van7"));
        server.send("office", "van7", "for van7");
        assertEquals("for van7", json(callback.next()).getString("Payload"));
    }

    @Test
    public void anUnregisteredDeviceOpensTheRegistrationScreen() throws Exception {
        wmb.execute("connect", new JSONArray("[\"Fleet\",\"2.1\",\"Driver\",\"Van\"]"), new Callback());
        // Without registration the notification reads "Not Registered" and the registration screen
        // is started.
        await(() -> "Not Registered".equals(notificationText()));
        assertEquals(DeviceRegistration.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disconnectClosesTheCallbackConnectionAndNotification() throws Exception {
        Callback callback = connect();
        await(() -> "Connected".equals(notificationText()));
        Callback done = new Callback();
        assertTrue(wmb.execute("disconnect", new JSONArray(), done));
        PluginResult result = callback.next();
        assertEquals("DisconnectComplete", json(result).getString("Action"));
        // DisconnectComplete ends the connect callback, while the disconnect call itself gets OK.
        assertFalse(result.getKeepCallback());
        assertEquals(PluginResult.Status.OK.ordinal(), done.next().getStatus());
        await(() -> !server.isConnected(did));
        assertNull(notification());
    }

    @Test
    public void anUnknownActionIsAnError() throws Exception {
        Callback callback = new Callback();
        assertFalse(wmb.execute("frobnicate", new JSONArray(), callback));
        // The error text names the unknown action.
        assertEquals("Invalid action frobnicate", callback.next().getStrMessage());
    }
}
