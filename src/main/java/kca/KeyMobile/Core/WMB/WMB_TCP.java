/*
 * Runs one WMB connection over a plain TCP socket as a background task. Each pass of the outer
 * loop connects and logs in through DoLogin. On success it hands the link to DoDataLoop until the
 * task is cancelled, the link closes or the link goes quiet, then closes the socket, waits and
 * tries again. DoDataLoop sends messages queued in _DBAccess one at a time, passes incoming
 * messages to the listener and confirms them, and deletes a queued message once the broker
 * confirms its ID. _Socket, _Reader and _Writer belong to the current attempt only.
 */
package kca.KeyMobile.Core.WMB;

import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WMB_TCP extends WMBTask {

    /**
     * Default broker address; a non-empty _CustomHost replaces the host, while Port is used either
     * way.
     */
    protected static final String Host = "broker.example";
    protected static final int Port = 4510;

    private String _CustomHost;
    /**
     * Host used by the current attempt, also passed to LogDataTrans with each transfer.
     */
    private String _Host;
    private Socket _Socket;
    private Reader _Reader;
    private Writer _Writer;

    /**
     * Only stores CustomHost; the host is chosen again at the start of every connection attempt.
     */
    public WMB_TCP(Context context, Events listener, String AppName, String AppVersion, String CustomDID, String CustomHost)
    {
        super(context, listener, AppName, AppVersion, CustomDID);
        _CustomHost = CustomHost;
    }

    @Override
    protected void ReadSetting(String Name, Cursor c, int ValueField) {

    }
/**
 * Background Task
 */
    @Override
    protected Integer doInBackground(Object... params) {
        // 0 when the loop ends by cancellation, 1 when the broker refuses the login.
        int rc = 0;
        String OldName = Thread.currentThread().getName();
        Thread.currentThread().setName("WMB_TCP doInBackground");
        // Held only while a logged-in data loop runs, and only when useWakelock is set.
        PowerManager.WakeLock WakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WMB:WMB_TCP");
        try {
            publishProgress(Events.StatusNotConnected);
/**
 * Main/Overall Loop: connect, login, then the data loop until cancelled or the link goes quiet
 */
            while (!isCancelled())
            {
                try
                {
                    // A null or empty _CustomHost gives "broker.example".
                    _Host = WMB.isNullOrEmpty(_CustomHost) ? Host : _CustomHost;
                    _Socket = new Socket();
                    // A failure here is logged by the catch below, and the retry wait follows.
                    _Socket.connect(new InetSocketAddress(_Host, Port), ConnectionTimeout);
                    _Reader = new InputStreamReader(_Socket.getInputStream(), "UTF-8");
                    _Writer = new OutputStreamWriter(_Socket.getOutputStream(), "UTF-8");

                    int LoginResult = DoLogin();
                    // A refusal ends the task: break skips the retry wait, but finally still
                    // releases the lock and closes the socket.
                    if (LoginResult == responseAccessDenied)
                    {
                        publishProgress(Events.StatusNotRegistered);
                        rc = 1;
                        break;
                    }
                    // Any other answer, responseFail included, only closes this socket and waits
                    // for the next attempt.
                    if (LoginResult == responseSuccess && !isCancelled())
                    {
                        publishProgress(Events.StatusConnected);
                        if (useWakelock) WakeLock.acquire();
                        DoDataLoop();
                        publishProgress(Events.StatusNotConnected);
                    }
                }
                catch (Exception e) {
                    Log.w("WMB", "WMB_TCP connection: " + e);
                }
                finally {
                    // Release only if held, since the lock is acquired only after a successful
                    // login.
                    if (WakeLock.isHeld()) WakeLock.release();
                    Close();
                }
                if (!isCancelled())
                {
                    // Waiting on the _DBAccess monitor lets a thread that notifies it cut the
                    // delay short; an interrupt also just ends the wait.
                    synchronized (_DBAccess) {
                        try {
                            _DBAccess.wait(_SleepDelayBetweenConnectionAttempts);
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        Thread.currentThread().setName(OldName);
        return rc;
    }

/**
 * Login with the device ID and the custom one, if any
 * @return responseSuccess, responseAccessDenied, or responseFail on no or another answer
 */
    private int DoLogin() throws IOException
    {
        // In WMBTest this line reads "~DID#<device id>~APPN#Fleet~VER#2.1~CDID#", so CDID is sent
        // empty rather than left out.
        ParametersCollection Login = new ParametersCollection();
        Login.AddParam("DID", _DeviceID);
        Login.AddParam("APPN", _AppName);
        Login.AddParam("VER", _AppVersion);
        Login.AddParam("CDID", WMB.isNullOrEmpty(_CustomDID) ? "" : _CustomDID);
        Write(Login.toString() + NewLine);

        StringBuilder Answer = new StringBuilder();
        // The login answer gets its own timeout; DoDataLoop sets its own afterwards.
        _Socket.setSoTimeout(_LoginTimeout);
        try {
            // One char at a time, so reading stops right after the answer's line and what follows
            // stays in _Reader for the data loop.
            while (Answer.indexOf(NewLine) < 0) {
                int c = _Reader.read();
                // End of stream before a full line counts as a failed login.
                if (c == -1) return responseFail;
                Answer.append((char) c);
            }
            // trim drops the line ending, so the answer "2" plus line end parses as 2.
            return Integer.parseInt(Answer.toString().trim());
        } catch (SocketTimeoutException | NumberFormatException e) {
            // A timeout or a non-numeric answer gives responseFail; other IOExceptions reach
            // doInBackground's catch.
            return responseFail;
        }
    }

/**
 * Data Loop: sends the queue one message at a time, reads what arrives, and pings when quiet
 * Loops until cancelled, the link closes, or nothing arrives within AutoDisconnectDelay
 */
    private void DoDataLoop() throws Exception
    {
        StringBuilder Buffer = new StringBuilder();
        char[] cBuffer = new char[8192];
        // The message written and not yet confirmed; SentAt is when it was last written.
        Message Sending = null;
        long SentAt = 0;
        long PingAt = 0;
        // Pings and the auto-disconnect count from here until the next recorded transfer.
        _LastDataTrans = SystemClock.elapsedRealtime();
        // A read waits at most this long, so the loop sees new messages and cancel in time
        _Socket.setSoTimeout((int) _SleepDelayWhenConnected);
        while (!isCancelled()) {
/**
 * Send loop: the next queued message, again after _ResendDelay while it is not confirmed
 */
            if (Sending == null || SystemClock.elapsedRealtime() - SentAt > _ResendDelay) {
                // While Sending is unconfirmed, getNext is asked again after _ResendDelay; WMBTest
                // sees ID 1 written twice, so the queue keeps a message until DeleteMessage.
                Sending = _DBAccess.getNext();
                if (Sending != null) {
                    publishProgress(Events.StatusSending);
                    ParametersCollection MsgParams = new ParametersCollection();
                    MsgParams.AddParam("Target", Sending.Target);
                    MsgParams.AddParam("TTL", String.valueOf(Sending.TTl));
                    MsgParams.AddParam("AlertOnAck", String.valueOf(Sending.AlertOnAck));
                    SentAt = SystemClock.elapsedRealtime();
                    LogDataTrans(DataDir_DataSent, _Host, true);
                    // With WMBTest's values this writes the line "@@Msg1", then
                    // "@@~Target#~TTL#0~AlertOnAck#false@@@again@@EndMsg".
                    Write(MsgPrefix + Sending.ID + NewLine + "@@" + MsgParams + "@@@" + Sending.Payload + MsgPostfix + NewLine);
                }
            }
/**
 * Receive: messages, confirmations and ping answers, each ending with NewLine
 */
            try {
                // A timeout with nothing read only means another pass.
                int read = _Reader.read(cBuffer);
                if (read == -1) return;
                Buffer.append(cBuffer, 0, read);
            } catch (SocketTimeoutException e) {
            }
            int LineEnd;
            // Handles every complete line in Buffer; a partial line waits for the next read.
            while ((LineEnd = Buffer.indexOf(NewLine)) >= 0) {
                if (BufferPtrStartsWith(Buffer, 0, LineEnd, MsgPrefix)) {
                    // A message body may span lines, so its end is sought from the header on; if
                    // it is missing, the loop waits for more data.
                    int MsgEnd = Buffer.indexOf(MsgPostfix + NewLine, LineEnd);
                    if (MsgEnd < 0) break;
                    LogDataTrans(DataDir_DataRec, _Host, true);
                    publishProgress(Events.StatusReceiving);
                    // The header "@@Msg4" gives ID 4, the text between MsgPrefix and the line end.
                    int ID = Integer.parseInt(Buffer.substring(MsgPrefix.length(), LineEnd));
                    Message oMessage = new Message(Buffer, LineEnd + NewLine.length(), MsgEnd, ID);
                    // The confirmation goes out only when the listener accepts the message.
                    if (_listener.DataReceived(oMessage)) Write(MsgConf + ID + NewLine);
                    Buffer.delete(0, MsgEnd + MsgPostfix.length() + NewLine.length());
                }
                else {
                    LogDataTrans(DataDir_DataRec, _Host, true);
                    // A confirmation counts only for the message in flight, e.g. "@@ConfMsg1"
                    // while Sending.ID is 1; clearing Sending lets the next message go on the next
                    // pass.
                    if (BufferPtrStartsWith(Buffer, 0, LineEnd, MsgConf) && Sending != null
                            && Sending.ID == Integer.parseInt(Buffer.substring(MsgConf.length(), LineEnd))) {
                        _DBAccess.DeleteMessage(Sending);
                        Sending = null;
                    }
                    // Any other line, such as a ping answer or a stale confirmation, is dropped.
                    Buffer.delete(0, LineEnd + NewLine.length());
                }
            }
            long Now = SystemClock.elapsedRealtime();
            // A link quiet longer than AutoDisconnectDelay is given up, and doInBackground
            // reconnects.
            if (Now - _LastDataTrans > AutoDisconnectDelay) return;
            // After _PingDelay of quiet, a ping goes out at most once per _PingDelay.
            if (Now - _LastDataTrans > _PingDelay && Now - PingAt > _PingDelay) {
                Write(PingOut + NewLine);
                PingAt = Now;
            }
        }
    }

    private void Write(String Data) throws IOException
    {
        _Writer.write(Data);
        _Writer.flush();
    }

    private void Close()
    {
        try {
            // A close failure is only logged, so the retry loop carries on.
            if (_Socket != null) _Socket.close();
        } catch (IOException e) {
            Log.w("WMB", "WMB_TCP close: " + e);
        }
        _Socket = null;
    }
}
