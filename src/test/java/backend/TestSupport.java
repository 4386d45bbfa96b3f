package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import kca.KeyMobile.Core.WMB.Events;
import kca.KeyMobile.Core.WMB.Message;
import kca.KeyMobile.Core.WMB.ParametersCollection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;

import wmbserver.WMBServer;

/** What the tests share: waiting on the main looper, the app's plug-ins, and recording listeners. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The WMB server stand-in, started in-process with the registration password "pw". */
    public static WMBServer startServer() throws IOException {
        WMBServer server = new WMBServer("pw");
        server.start(WMBServer.HTTP_PORT, WMBServer.HTTPS_PORT, WMBServer.TCP_PORT);
        return server;
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T> T next(BlockingQueue<T> queue) {
        await(() -> !queue.isEmpty());
        return queue.poll();
    }

    /** The plug-in as the activity's PluginManager gives it. */
    public static CordovaPlugin plugin(Activity activity, String name) {
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin(name);
    }

    /** A callback that keeps each result that a plug-in sends. */
    public static class Callback extends CallbackContext {
        public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Callback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult next() {
            return TestSupport.next(results);
        }
    }

    /** A caller's listener that keeps states and messages, and answers functions with the sum of x and y. */
    public static class Recorder implements Events {
        public final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        public final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        public final BlockingQueue<String> functions = new LinkedBlockingQueue<>();

        @Override
        public String HandleFunction(String name, ParametersCollection params, String sender) {
            functions.add(name + params + " from " + sender);
            return String.valueOf(Integer.parseInt(params.FindValue("x")) + Integer.parseInt(params.FindValue("y")));
        }

        @Override
        public void ConStateUpdate(Integer state) {
            states.add(state);
        }

        @Override
        public boolean DataReceived(Message message) {
            messages.add(message);
            return true;
        }

        public void awaitState(int state) {
            while (next(states) != state) {
            }
        }
    }
}
