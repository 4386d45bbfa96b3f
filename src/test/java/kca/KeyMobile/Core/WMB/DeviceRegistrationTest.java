/*
 * Drives the registration screen that WMB starts when its login is refused, against a WMBServer
 * whose registration password is "pw". Each test connects an unregistered device, takes the intent
 * WMB started and builds DeviceRegistration from it. It then fills in the fields and reads the
 * outcome from toasts, the server's registrations and whether the screen finishes.
 */
package kca.KeyMobile.Core.WMB;

import static backend.TestSupport.await;
import static backend.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.TestSupport;
import backend.TestSupport.Recorder;

import com.fenvatra.connect.servicemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wmbserver.WMBServer;

/** The registration screen as WMB opens it when the login is refused, against the stand-in's registry. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder events = new Recorder();
    private WMBServer server;
    private WMB wmb;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // The labels and default password set here are what the screen must show; "pw" matches the
        // server's registration password.
        Params settings = new Params("Fleet", "2.1");
        settings.DefaultPassword = "pw";
        settings.UniqueNameLabel = "Van";
        settings.IdentNameLabel = "Driver";
        wmb = new WMB(app, events, settings);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        wmb.Disconnect();
    }

    /** Connects the unregistered device and opens the screen that WMB starts. */
    private Activity open() {
        wmb.Connect();
        // awaitState discards other states until 5 arrives, so the intent checked next has already
        // been started.
        events.awaitState(5);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceRegistration.class.getName(), started.getComponent().getClassName());
        // Building from the started intent hands the screen what WMB put into it.
        return Robolectric.buildActivity(DeviceRegistration.class, started).setup().get();
    }

    private static TextView view(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * The reply arrives after the click returns, so the check waits for the expected toast text
     * instead of reading it at once.
     */
    private static void submit(Activity screen, String uniqueName, String identity, String password, String toast) {
        view(screen, R.id.uniqueName).setText(uniqueName);
        view(screen, R.id.IdentName).setText(identity);
        view(screen, R.id.password).setText(password);
        view(screen, R.id.btnSubmit).performClick();
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsWmbsLabelsAndChecksEachReply() {
        Activity screen = open();
        assertEquals("Van", view(screen, R.id.lbluniqueName).getText().toString());
        assertEquals("Driver", view(screen, R.id.lblIdentName).getText().toString());
        // The password field starts out filled with DefaultPassword.
        assertEquals("pw", view(screen, R.id.password).getText().toString());

        submit(screen, "", "Driver 1", "pw", "Please fill out all fields");
        // A blank field is caught before anything reaches the server.
        assertTrue(server.registrations.isEmpty());

        submit(screen, "Van-1", "Driver 1", "wrong", "The password entered is incorrect");
        // A wrong password empties the password field for the next try.
        assertEquals("", view(screen, R.id.password).getText().toString());

        // Registering "Van-2" for another device first makes the chosen name taken; the screen
        // stays open after that refusal.
        server.register("another-device", "Van-2");
        submit(screen, "Van-2", "Driver 1", "pw", "The Device name is not unique or the device has already been registered");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRegisteredDeviceConnects() {
        Activity screen = open();
        submit(screen, "Van-1", "Driver 1", "pw", "Registration completed successfully");
        assertTrue(screen.isFinishing());
        // After success WMB logs in again, and state 1 is awaited before notification 1 is read.
        events.awaitState(1);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Connected", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aHiddenIdentityPostsZeroAndCancelCloses() {
        // Set before open so the screen is built with the identity panel hidden; the prefilled
        // password lets a submit with only the unique name go through.
        wmb.Settings.IdentNameHidden = true;
        Activity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.pnlIdentName).getVisibility());
        view(screen, R.id.uniqueName).setText("Van-1");
        view(screen, R.id.btnSubmit).performClick();
        // The hidden identity reaches the server as "0".
        assertEquals("0", next(server.registrations).get("Identifier"));

        // A second screen built from the same intent shows that Cancel alone finishes it.
        Activity other = Robolectric.buildActivity(DeviceRegistration.class, screen.getIntent()).setup().get();
        view(other, R.id.btnCancel).performClick();
        assertTrue(other.isFinishing());
    }
}
