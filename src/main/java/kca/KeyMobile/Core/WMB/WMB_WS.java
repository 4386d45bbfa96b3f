/*
 * Keeps a device connected to a SOAP web service from a background task. It first repeats a probe
 * call until one succeeds, then logs on to get a numeric queue ID, then long-polls that queue for
 * incoming messages while a separate SendTask posts queued outgoing messages from the local store.
 * The receive loop and the send task both use _DBAccess as the message store and as the monitor
 * whose timed waits set the pause between attempts. Each successful logon starts a new SendTask on
 * a single-thread executor, and that task is cancelled when the data loop ends.
 */
package kca.KeyMobile.Core.WMB;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WMB_WS extends WMBTask {

    /**
     * Each call uses NAMESPACE + "/" + one of these names as its SOAP action; a post method name
     * gets METHOD_NAME_PostMessage_TimeoutSuffix appended when the message has a positive timeout,
     * so METHOD_NAME_PostMessage becomes "PM_CT".
     */
    private final String METHOD_NAME_Ping = "PNG";
    private final String METHOD_NAME_Logon = "LG";
    private final String METHOD_NAME_GetEvents = "GE_CT";
    private final String METHOD_NAME_Acknowledge = "AckS";
    private final String METHOD_NAME_PostMessage = "PM";
    private final String METHOD_NAME_PostTargettedMessage = "PTM";
    private final String METHOD_NAME_PostMessage_TimeoutSuffix = "_CT";
    private final String NAMESPACE = "WMB";

    private SendTask _SendTask;
    /**
     * Queue ID returned by the last logon call; zero means refused, and a nonzero value is sent as
     * QID on every get, acknowledge and post call.
     */
    private int _DID=0;
    protected String URL="http://broker.example/wmb/wmb.asmx";
    /**
     * Built once from the current URL value when the object is created and shared by the receive
     * loop and SendTask; assigning URL afterwards does not change where calls go.
     */
    HttpTransportSE androidHttpTransport=new HttpTransportSE(URL);
    /**
     * Single thread, so tasks started on it run one at a time; it is shut down whenever
     * doInBackground returns.
     */
    private ExecutorService SendTaskExecutor;

    public WMB_WS(Context context, Events listener, String AppName, String AppVersion, String CustomDeviceID)
    {
        super(context, listener, AppName, AppVersion, CustomDeviceID);
        SendTaskExecutor = Executors.newSingleThreadExecutor();

    }

    /**
     * No settings are read here, so every row passed in is ignored.
     */
    @Override
    protected void ReadSetting(String Name, Cursor c, int ValueField) {

    }
/**
 * Background Task
 */
    @Override
    protected Integer doInBackground(Object... params) {
        // The refused-logon path returns 1 instead of this value.
        int rc = 0;
        String OldName = Thread.currentThread().getName();
        // Renamed for debugging while the loop runs and restored before the final return.
        Thread.currentThread().setName("WMB_WS doInBackground");
        try {
            publishProgress(Events.StatusNotConnected);
            boolean _Abort = false;
/**
 * Main/Overall Loop
 */
            while (!_Abort)
            {
                boolean Connected = false;
/**
 * While not connected to web service end point
 */
                while(!Connected && !isCancelled())
                {
                    // Only the success of the call matters here; the reply content is not read,
                    // and an IOException or parse failure leaves Connected false.
                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_Ping);
                    SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER10);
                    envelope.dotNet=true;
                    envelope.setOutputSoapObject(request);
                    try
                    {
                        androidHttpTransport.call(NAMESPACE + "/" + METHOD_NAME_Ping, envelope);
                        Connected = true;
                    }catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    if (!Connected && !isCancelled())
                    {
                            // Timed wait on the _DBAccess monitor before the next probe; a notify
                            // on the same monitor ends it early, and an interrupt is ignored.
                            synchronized (_DBAccess) {
                                try {
                                    _DBAccess.wait(_SleepDelayBetweenConnectionAttempts);
                                } catch (InterruptedException e) {

                                }
                        }
                    }
                }
                // Cancellation is the only way _Abort becomes true and the outer loop ends.
                if (isCancelled())
                {
                    _Abort = true;
                }
                else if(Connected)
                {
/**
 * Login
 */
                    int LoginResult = DoLogin();
                    switch (LoginResult) {
/**
 * Login - Success
 * Start DataLoop
 */
                        case responseSuccess:
                            // Checked again because the logon calls may take a while and the task
                            // may have been cancelled meanwhile.
                            if (isCancelled()) {
                                _Abort = true;
                                break;
                            }
                            publishProgress(Events.StatusConnected);
                            // A new task is built on each connection because an AsyncTask instance
                            // can run only once; from HONEYCOMB on it runs on the dedicated
                            // executor, before that through execute().
                            _SendTask = new SendTask();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                _SendTask.executeOnExecutor(SendTaskExecutor);
                            }
                            else {
                                _SendTask.execute();
                            }
                            // Blocks this thread until the data loop ends (cancellation, idle
                            // timeout or an unexpected error); the send task is then cancelled
                            // with interruption and the outer loop pauses and starts probing
                            // again.
                            DoDataLoop();
                            _SendTask.cancel(true);
                            publishProgress(Events.StatusNotConnected);
                            break;
/**
 * Login - Failure
 */
                        case responseAccessDenied:
                            publishProgress(Events.StatusNotRegistered);
                            // A refusal is final: the executor is shut down and the task ends with
                            // 1, with no retry.
                            SendTaskExecutor.shutdown();
                            return 1;
/**
 * Login - Recoverable error
 */
                        default:
                            // responseFail and any other value fall through to the pause and a
                            // fresh probe.
                            break;
                    }
                }
                if (!_Abort)
                {
                    // Pause between connection cycles unless cancelled.
                    synchronized (_DBAccess) {
                        try {
                            _DBAccess.wait(_SleepDelayBetweenConnectionAttempts);
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }

        }catch(Exception e) {
            // Any exception escaping the loops ends the whole task, which then shuts the executor
            // down and returns rc.
            e.printStackTrace();
        }
        SendTaskExecutor.shutdown();
        Thread.currentThread().setName(OldName);
        return rc;
    }

/**
 * Attempt to Login using the web service
 * Login using the device ID, then if a custom one is in use, login with that.
 * @return responseSuccess, responseAccessDenied if refused, responseFail on a communication error
 */
    private int DoLogin()
    {
        // The reply is parsed as an integer; a non-numeric reply throws NumberFormatException,
        // which is not caught here and ends the task through the outer catch.
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_Logon);
        request.addProperty("DID", _DeviceID);
        request.addProperty("APPN", _AppName);
/**
 * Device ID
 */
        SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.dotNet=true;
        envelope.setOutputSoapObject(request);
        SoapPrimitive er;
        String Result;
        try {
            androidHttpTransport.call(NAMESPACE+"/"+METHOD_NAME_Logon, envelope);
            er= (SoapPrimitive) envelope.getResponse();
            Result = er.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return responseFail;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return responseFail;
        }
        _DID = Integer.parseInt(Result);
        // A zero queue ID means the service refused this device.
        if (_DID== 0)
        {
/**
 * Refused by the service
 */
            return responseAccessDenied;
        }
        else if (!WMB.isNullOrEmpty(_CustomDID))
        {
/**
 * Custom Device ID
 */
            request = new SoapObject(NAMESPACE, METHOD_NAME_Logon);
            // A second logon with the custom ID replaces _DID; for example, a device logon giving
            // 12 and a custom logon giving 40 leaves the loops using queue 40.
            request.addProperty("DID", _CustomDID);
            request.addProperty("APPN", _AppName);

            envelope=new SoapSerializationEnvelope(SoapEnvelope.VER10);
            envelope.dotNet=true;
            envelope.setOutputSoapObject(request);
            String CustomResult;
            try {
                androidHttpTransport.call(NAMESPACE + "/" + METHOD_NAME_Logon, envelope);
                er= (SoapPrimitive) envelope.getResponse();
                CustomResult = er.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return responseFail;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return responseFail;
            }
            _DID = Integer.parseInt(CustomResult);
            if (_DID== 0)
            {
                return responseAccessDenied;
            }
        }
        return responseSuccess;
    }

/**
 * Data Loop: Get data from the web service queue
 * Loops until cancelled or timeout
 */

    private void DoDataLoop()
    {
        // Cleared only by the idle check at the bottom of the loop.
        boolean bInProg=true;

        int ID;
        String OldName = Thread.currentThread().getName();
        Thread.currentThread().setName("WMB_WS DoDataLoop");
        // The idle check compares against _LastDataTrans, so the idle timer counts from entry into
        // this loop.
        _LastDataTrans = SystemClock.elapsedRealtime();
        while (bInProg && !isCancelled()) {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GetEvents);
            request.addProperty("QID", _DID);
            request.addProperty("TOut", 60);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            try {
                androidHttpTransport.call(NAMESPACE + "/" + METHOD_NAME_GetEvents, envelope);
                SoapObject oResult = ((SoapObject) envelope.getResponse());
                // Only a reply whose T property is "Message" is processed; any other type is
                // ignored and the loop just pauses and polls again.
                if ("Message".equals(oResult.getProperty("T").toString())) {
                    LogDataTrans(DataDir_DataRec, URL, true);
                    SoapObject Messages = (SoapObject) oResult.getProperty("E");
                    boolean bProcessed = false;
                    // Messages in E go to the listener in order; the first false stops the loop
                    // and leaves bProcessed false, so the batch is not acknowledged, and an empty
                    // E also means no acknowledgement.
                    for (int i = 0; i < Messages.getPropertyCount(); i++) {
                        SoapObject m = (SoapObject) Messages.getProperty(i);
                        ID = Integer.parseInt(m.getProperty("ID").toString());
                        Message oMessage = new Message(
                                m.getProperty("PL").toString(),
                                ID);
                        /*
                         * Process a Received message
                         */
                        bProcessed = _listener.DataReceived(oMessage);
                        if (!bProcessed) {
                            break;
                        }
                    }
                    if (bProcessed) {
                        // The acknowledge call sends the batch SID and is made only when every
                        // message in it returned true.
                        request = new SoapObject(NAMESPACE, METHOD_NAME_Acknowledge);
                        request.addProperty("QID", _DID);
                        request.addProperty("SID", Integer.parseInt(oResult.getProperty("SID").toString()));
                        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);
                        androidHttpTransport.call(NAMESPACE + "/" + METHOD_NAME_Acknowledge, envelope);
                        SoapPrimitive er = (SoapPrimitive) envelope.getResponse();
                        er.toString();
                    }
                }
            }
            catch (SocketTimeoutException e) {
            }
            catch (ProtocolException e)
            {

            }
            catch (NullPointerException e)
            {

            }
            catch (Exception e){
                // Socket timeouts, protocol errors and null properties above are swallowed and
                // polling goes on; any other exception, including parse or cast failures, ends the
                // data loop so the caller cancels SendTask and reconnects.
                e.printStackTrace();
                Thread.currentThread().setName(OldName);
                return;
            }
            // Pause between polls, cut short by any notify on _DBAccess.
            if (bInProg && !isCancelled())
            {
                synchronized (_DBAccess) {
                    try {
                        _DBAccess.wait(_SleepDelayWhenConnected);
                    } catch (InterruptedException e) {

                    }
                }
            }

            // Strict comparison: with the last transfer at t = 5000 ms, a time of 5000 +
            // AutoDisconnectDelay + 1 ends the loop, while exactly 5000 + AutoDisconnectDelay does
            // not.
            if (SystemClock.elapsedRealtime()- _LastDataTrans>AutoDisconnectDelay)
                bInProg = false;
        }
        Thread.currentThread().setName(OldName);
    }


    /**
     * Does nothing when called.
     */
    public void onComplete(boolean Success) {
    }
    /**
     * Send Task
     * Polls the database for data and sends it down to web service
     *
     * Contains an Async method - runs on executor sending only one task at a time
     */
    private class SendTask extends AsyncTask<Object, Integer, Boolean> {

        public SendTask()
        {

        }

        /**
         * Loops until cancelled: posts the current item if there is one, then fetches the next and
         * waits when the store has none.
         */
        @Override
        protected Boolean doInBackground(final Object... params) {
            Log.w("WMB", "RunSend -doInBackground");
            String OldName = Thread.currentThread().getName();
            Thread.currentThread().setName("WMB_WS SendTask");
            Message Itm;
            synchronized (_DBAccess) {
                // The first item is fetched while holding the _DBAccess monitor.
                Itm = _DBAccess.getNext();

            }
            while (!isCancelled()) {
                if (Itm != null) {
                    publishProgress(Events.StatusSending);
                    String MethodName;
                    // An empty Target picks METHOD_NAME_PostMessage, any other picks the targeted
                    // method; for example, a Target of "A" with timeout 30 gives "PTM_CT" and adds
                    // both tLID and TOut.
                    if ("".equals(Itm.Target)) {
                        MethodName = METHOD_NAME_PostMessage;
                    } else {
                        MethodName = METHOD_NAME_PostTargettedMessage;
                    }
                    if (Itm.timeout > 0) {
                        MethodName = MethodName + METHOD_NAME_PostMessage_TimeoutSuffix;
                    }
                    SoapObject request = new SoapObject(NAMESPACE, MethodName);
                    request.addProperty("QID", _DID);
                    request.addProperty("MID", Itm.ID);
                    request.addProperty("MID2", "0");
                    request.addProperty("PL", Itm.Payload);
                    if (!"".equals(Itm.Target)) {
                        request.addProperty("tLID", Itm.Target);
                    }
                    if (Itm.timeout > 0) {
                        request.addProperty("TOut", Itm.timeout);
                    }
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    try {
                        androidHttpTransport.call(NAMESPACE + "/" + MethodName, envelope);
                        SoapPrimitive er = (SoapPrimitive) envelope.getResponse();
                        er.toString();
                        // The item is deleted from the store only after the call returns without
                        // an exception, so a failed post leaves it in the store.
                        _DBAccess.DeleteMessage(Itm);
                        LogDataTrans(DataDir_DataSent, String.valueOf(Itm.ID), true);
                    } catch (Exception e) {
                            e.printStackTrace();
                            Log.w("WMB", "RunSend -error");
                            // After a failed post, waits _ResendDelay before fetching again.
                            synchronized (_DBAccess) {
                                try {
                                    _DBAccess.wait(_ResendDelay);
                                } catch (InterruptedException e1) {

                                }
                            }
                    }
                }
                // cancel(true) from the outer loop interrupts this thread, so a wait below ends
                // early, the catch ignores the interrupt, and the isCancelled check stops the
                // loop.
                Itm = _DBAccess.getNext();
                if (Itm == null && !isCancelled()) {
                    synchronized (_DBAccess) {
                        try {
                            _DBAccess.wait(_SleepDelayWhenConnected);
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }
            Log.w("WMB", "RunSend -finished");
            Thread.currentThread().setName(OldName);
            return true;

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Sends progress on to the outer task's handler, so statuses from both tasks reach the
            // same place on the UI thread.
            WMB_WS.this.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(final Boolean HasMoreData) {
            // Clears the outer reference when the task ends normally; AsyncTask calls onCancelled
            // instead of this method after cancellation.
            _SendTask=null;
        }
    }

}
