/*
 * Checks the io.sff application chain through FrameworkExample.ExampleApp: the singleton and its
 * tracker, the current activity while one is started and after it stops, the order in which crash
 * handlers run, JSONUtils parsing, and a connectivity listener that removes itself while it is
 * being notified. tearDown calls FrameworkExample.restore() so no handler or seen entry carries
 * over.
 */
package io.sff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.sff.application.BaseApplication;
import io.sff.application.SingletonApplication;
import io.sff.utils.JSONUtils;
import io.sff.utils.monitor.connectivity.ConnectivityListener;
import io.sff.utils.monitor.connectivity.ConnectivityMonitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** An app on the io.sff application chain, as FrameworkExample shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkExample.ExampleApp.class)
public class FrameworkTest {

    @After
    public void tearDown() {
        // Clears the handlers registered with the app and puts back the runtime's default handler,
        // so a crash in a later test is not passed to this test's handlers.
        FrameworkExample.restore();
    }

    @Test
    public void appTracksItsActivityPassesCrashesOnAndReadsJson() throws Exception {
        BaseApplication app = (BaseApplication) SingletonApplication.i();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertNotNull(app.getTracker());

        ActivityController<FrameworkExample.ExampleActivity> screen = Robolectric.buildActivity(FrameworkExample.ExampleActivity.class).setup();
        assertSame(screen.get(), app.getCurrentActivity());
        screen.stop();
        assertNull(app.getCurrentActivity());

        FrameworkExample.crash(app, "boom");
        // The handler registered through the app runs first, then the default handler that
        // ExampleApp installed before super.onCreate().
        assertEquals(List.of("registered handler: boom", "previous default: boom"), FrameworkExample.seen);

        assertEquals(1, JSONUtils.getJSONObject("{\"a\": 1}").getInt("a"));
        // Text of the other JSON kind gives null instead of throwing.
        assertNull(JSONUtils.getJSONArray("{\"a\": 1}"));
        assertEquals(2, JSONUtils.getJSONArray("[1, 2]").getInt(1));
        assertNull(JSONUtils.getJSONObject("[1, 2]"));
        assertFalse(JSONUtils.isJSON("neither"));
        assertNull(JSONUtils.getJSONObject("neither"));
        assertNull(JSONUtils.getJSONArray("neither"));
    }

    @Test
    public void connectivityListenersMayLeaveWhileTheyAreTold() {
        ConnectivityMonitor monitor = new ConnectivityMonitor(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        ConnectivityListener[] once = new ConnectivityListener[1];
        // The one-element array lets the lambda refer to itself, so it can remove itself while the
        // monitor is notifying listeners.
        once[0] = () -> {
            heard.add("once");
            monitor.removeConnectivityListener(once[0]);
        };
        monitor.addConnectivityListener(once[0]);
        monitor.addConnectivityListener(() -> heard.add("always"));
        monitor.start();
        // Two broadcasts, with the main looper idled after each so it is delivered; "once" hears
        // only the first, "always" hears both, and removing a listener during a notification does
        // not skip the listener after it.
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("once", "always", "always"), heard);
    }
}
