package app.android.telemedi.co.telemedico;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The runtime's part, before any app starts: the default handler for uncaught exceptions that a
 * device has in place (it reports the crash; here the test run goes on).
 */
public class HostRuntime extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // Installs a handler only if none is set; the app may replace it later, as the login test
        // checks.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("FATAL EXCEPTION: " + thread.getName());
                e.printStackTrace();
            });
        }
    }
}
