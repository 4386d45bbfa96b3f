/*
 * Runs SoapyTask and EmailTask against a WMBServer started fresh for each test, checking the
 * boolean SoapyTask reports and the text EmailTask delivers.
 */
package kca.KeyMobile.Core.WMB;

import static backend.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.TestSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.RobolectricTestRunner;

import wmbserver.WMBServer;

/** SoapyTask and EmailTask against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest {
    private WMBServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Builds a SOAP 1.0 request for WMB/PNG, runs it through SoapyTask, and waits for the boolean
     * its callback adds while the main looper runs, for up to 20 s.
     */
    private static boolean soapyPing(String url) {
        BlockingQueue<Boolean> result = new LinkedBlockingQueue<>();
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(new SoapObject("WMB", "PNG"));
        new SoapyTask(url, "WMB/PNG", result::add).execute(envelope);
        return next(result);
    }

    @Test
    public void soapyTaskReportsWhetherTheCallWentThrough() {
        assertTrue(soapyPing("http://broker.example/wmb/wmb.asmx"));
        // A URL on localhost port 9 must report false rather than fail the test.
        assertFalse(soapyPing("http://localhost:9/wmb/wmb.asmx"));
    }

    @Test
    public void emailTaskSendsTheReportToTheLogService() {
        new EmailTask("Crash", "boom at line 3").execute();
        // The report body, not its subject, is what lands in exceptionLog.
        assertEquals("boom at line 3", next(server.exceptionLog));
    }
}
