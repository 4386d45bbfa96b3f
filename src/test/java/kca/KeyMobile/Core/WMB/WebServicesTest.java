package kca.KeyMobile.Core.WMB;

import static backend.TestSupport.await;
import static backend.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.TestSupport;
import backend.TestSupport.Recorder;

import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import wmbserver.WMBServer;

/** WMB over web services (Params.UseWebServices), through the ksoap2 stand-in to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder events = new Recorder();
    private final String did = WMB.CreateDID(context);
    private WMBServer server;
    private WMB wmb;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Params settings = new Params("Fleet", "2.1");
        settings.UseWebServices = true;
        wmb = new WMB(context, events, settings);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        wmb.Disconnect();
    }

    private void connect() {
        server.register(did, "Van-1");
        wmb.Connect();
        events.awaitState(1);
    }

    @Test
    public void sendsReceivesAndAcknowledges() throws Exception {
        connect();
        wmb.SendMessage("ws-1", "", 0, false, "");
        assertEquals("ws-1", next(server.inbox).payload);

        server.send("office", did, "to-ws");
        Message received = next(events.messages);
        assertEquals("to-ws", received.Payload);
        assertEquals("office", received.Sender);
        await(() -> server.queued(did) == 0);
        assertTrue(events.messages.isEmpty());

        server.send("office", did, "~@FUNC@~1-2~Add~~x#1~y#2~");
        assertEquals("~@FUNCRET@~1-2~Add~3", next(server.inbox).payload);
    }

    @Test
    public void aFunctionCallReturnsTheReply() throws Exception {
        connect();
        ParametersCollection params = new ParametersCollection();
        params.AddParam("x", "1");
        CompletableFuture<FunctionReturn> call = CompletableFuture.supplyAsync(() -> wmb.CallFunction("Add", params, ""));
        String request = next(server.inbox).payload;
        server.send("office", did, "~@FUNCRET@~" + request.split("~")[2] + "~Add~3");
        FunctionReturn result = call.get();
        assertTrue(result.Returned);
        assertEquals("3", result.Return);
    }

    @Test
    public void aFailedSendWaitsTheResendDelay() throws Exception {
        connect();
        // A character that XML can't carry, so the server refuses the message
        wmb.SendMessage("bell\u0007", "", 0, false, "");
        await(() -> sendErrors() > 0);
        Thread.sleep(1000);
        assertEquals(1, sendErrors());
    }

    private static long sendErrors() {
        return ShadowLog.getLogsForTag("WMB").stream().filter(log -> "RunSend -error".equals(log.msg)).count();
    }

    @Test
    public void anUnregisteredDeviceIsRefused() {
        wmb.Connect();
        events.awaitState(5);
    }

    @Test
    public void aCustomDidLogsInAfterTheDevice() {
        wmb.CustomDID = "van7";
        connect();
        server.send("office", "van7", "for van7");
        assertEquals("for van7", next(events.messages).Payload);
    }
}
