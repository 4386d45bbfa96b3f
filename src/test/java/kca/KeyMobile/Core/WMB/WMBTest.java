/*
 * Tests WMB's own handling: a function call arriving as a message, a call that times out on the
 * shadowed clock, a payload split into queue rows, a compressed body, and WMB_TCP's wire behaviour
 * against a bare ServerSocket. What WMB would send is read back from the DataBaseHelper queue.
 */
package kca.KeyMobile.Core.WMB;

import static backend.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import backend.TestSupport.Recorder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The library's own rules: function calls, the outgoing queue and compressed messages. */
@RunWith(RobolectricTestRunner.class)
public class WMBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder events = new Recorder();
    private WMB wmb;

    @Before
    public void setUp() {
        // No broker listens, so what the connection would send stays queued
        wmb = new WMB(context, events, "Fleet", "2.1");
        wmb.Connect();
    }

    @After
    public void tearDown() {
        wmb.Disconnect();
    }

    @Test
    public void anArrivingFunctionCallIsHandledWithItsParametersAndAnswered() {
        // The body carries Sender office and a FUNC payload with call id 1-2, function Add and
        // parameters x=1, y=2; DataReceived reports it as handled.
        assertTrue(wmb.DataReceived(new Message("@@~Sender#office~TTL#0@@@~@FUNC@~1-2~Add~~x#1~y#2~", 9)));
        // The recorder answers with x plus y, so the queued reply must carry 3.
        assertEquals("Add~x#1~y#2 from office", next(events.functions));
        Message reply = new DataBaseHelper(context).getNext();
        assertEquals("office", reply.Target);
        // The reply keeps call id 1-2 and the name Add, so the caller can match it.
        assertEquals("~@FUNCRET@~1-2~Add~3", reply.Payload);
        // A function call goes to HandleFunction only, not to the listener's DataReceived.
        assertTrue(events.messages.isEmpty());
    }

    @Test
    public void anUnansweredCallTimesOut() throws Exception {
        wmb.setFunctionCallTimeOut(1000);
        // CallFunction blocks until a reply or the timeout, so it runs on another thread.
        CompletableFuture<FunctionReturn> call = CompletableFuture.supplyAsync(
                () -> wmb.CallFunction("Add", new ParametersCollection(), ""));
        while (new DataBaseHelper(context).getNext() == null) Thread.sleep(10);
        // 1001 ms passes the 1000 ms timeout by one.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        FunctionReturn result = call.get();
        assertTrue(result.Timedout);
        assertFalse(result.Returned);
    }

    @Test
    public void aLargePayloadIsQueuedAsFragmentsAndReadWhole() {
        DataBaseHelper queue = new DataBaseHelper(context);
        StringBuilder big = new StringBuilder();
        // 12000 entries of 10 characters give a 120000-character payload.
        for (int i = 0; i < 12000; i++) big.append(String.format("%09d|", i));
        Message msg = new Message(big.toString(), 0);
        msg.ID = 500;
        queue.AddMessage(msg);
        try (Cursor rows = queue.getReadableDatabase().rawQuery("SELECT GroupID FROM WMB_Queue ORDER BY SortID", null)) {
            // The payload is stored as 3 rows ordered by SortID, the first keyed by GroupID 500,
            // the message ID.
            assertEquals(3, rows.getCount());
            rows.moveToFirst();
            assertEquals(500, rows.getInt(0));
        }
        Message next = queue.getNext();
        // getNext joins the rows into one payload, and DeleteMessage then removes all of them.
        assertEquals(big.toString(), next.Payload);
        queue.DeleteMessage(next);
        assertNull(queue.getNext());
    }

    @Test
    public void aCompressedMessageIsRestored() throws Exception {
        String text = "Grüße from the depot";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("payload"));
            // The zip entry holds UTF-16LE bytes, and Compress#True marks the body for unzipping.
            out.write(text.getBytes(StandardCharsets.UTF_16LE));
        }
        String body = "@@~Sender#office~Compress#True@@@" + Base64.encodeToString(zip.toByteArray(), Base64.DEFAULT);
        assertEquals(text, new Message(body, 4).Payload);
        StringBuilder wire = new StringBuilder("@@Msg4\r\n" + body + "@@EndMsg\r\n");
        // 8 is the length of "@@Msg4\r\n", so the range is exactly the body, as DoDataLoop passes
        // it.
        assertEquals(text, new Message(wire, 8, wire.indexOf("@@EndMsg"), 4).Payload);
    }

    /** WMB_TCP's rules against a bare peer: a failed login is retried, an unconfirmed message is sent again, a quiet link is pinged, then dropped. */
    @Test
    public void theTcpConnectionRetriesResendsPingsAndDropsAQuietLink() throws Exception {
        try (ServerSocket broker = new ServerSocket()) {
            // Reuse lets the port be bound again right after an earlier run closed it.
            broker.setReuseAddress(true);
            broker.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WMB_TCP.Port));
            try (Socket failed = broker.accept()) {
                failed.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(failed.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("~DID#" + WMB.CreateDID(context) + "~APPN#Fleet~VER#2.1~CDID#", in.readLine());
                // After this reply WMB_TCP closes the socket, and the next accept takes its retry.
                failed.getOutputStream().write("2\r\n".getBytes(StandardCharsets.UTF_8));
                assertNull(in.readLine());
            }
            try (Socket link = broker.accept()) {
                link.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
                in.readLine();
                // This reply starts the data loop, so the message queued next is sent on this
                // link.
                link.getOutputStream().write("0\r\n".getBytes(StandardCharsets.UTF_8));
                wmb.SendMessage("again", "", 0, false, "");
                for (int sent = 0; sent < 2; sent++) {
                    // The second pass moves the clock 6 s without a confirmation, and the same
                    // message with ID 1 must be written again.
                    if (sent > 0) ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
                    assertEquals("@@Msg1", in.readLine());
                    assertEquals("@@~Target#~TTL#0~AlertOnAck#false@@@again@@EndMsg", in.readLine());
                }
                link.getOutputStream().write("@@ConfMsg1\r\n".getBytes(StandardCharsets.UTF_8));
                while (new DataBaseHelper(context).getNext() != null) Thread.sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofSeconds(130));
                // 130 s of quiet brings a ping, and 60 s more without traffic closes the socket.
                assertEquals(">()", in.readLine());
                ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
                assertNull(in.readLine());
            }
        }
    }
}
