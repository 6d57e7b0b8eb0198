package io.sff;

import io.sff.activity.GoogleAnalyticsTrackedActivity;
import io.sff.application.BaseApplication;
import io.sff.application.SingletonApplication;
import io.sff.utils.JSONUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The io.sff application chain as an app on the framework uses it: its application, one activity,
 * the crash handler and JSONUtils. Not a test; run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkExample.ExampleApp.class)
public class FrameworkExample {

    /** What each crash handler saw, in order. */
    static final List<String> seen = new CopyOnWriteArrayList<>();

    /** An app on the framework; first it puts in a default crash handler, standing in for the runtime's. */
    public static class ExampleApp extends BaseApplication {
        /**
         * The handler in place before this app changed anything; restore puts it back.
         */
        static Thread.UncaughtExceptionHandler runtime;

        @Override
        public void onCreate() {
            runtime = Thread.getDefaultUncaughtExceptionHandler();
            // Set before super.onCreate, so the framework finds it as the previous default and
            // passes crashes on to it after its registered handlers.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add("previous default: " + e.getMessage()));
            super.onCreate();
        }
    }

    public static class ExampleActivity extends GoogleAnalyticsTrackedActivity {
    }

    /** Registers a handler with the app's crash handler, then throws in a new thread and waits for it. */
    static void crash(BaseApplication app, String message) throws InterruptedException {
        // The handler list is shared by all instances. Each call adds one more, until restore
        // clears them.
        app.getUncaughtExceptionHandler().registerHandler(e -> seen.add("registered handler: " + e.getMessage()));
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // The uncaught handlers run on the dying thread before it ends, so after join the list
        // already holds their entries.
        thread.join();
    }

    /** Puts back the runtime's default handler and empties the handler list all instances share. */
    static void restore() {
        ((BaseApplication) SingletonApplication.i()).getUncaughtExceptionHandler().clearHandlers(null);
        Thread.setDefaultUncaughtExceptionHandler(ExampleApp.runtime);
        seen.clear();
    }

    @Test
    public void run() throws Exception {
        try {
            BaseApplication app = (BaseApplication) SingletonApplication.i();
            System.out.println("SingletonApplication.i(): " + app.getClass().getSimpleName() + ", getTracker() set: " + (app.getTracker() != null));
            ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
            System.out.println("current activity while started: " + (app.getCurrentActivity() == screen.get() ? "the activity" : app.getCurrentActivity()));
            // Once the activity stops, the app no longer counts it as current.
            screen.stop();
            System.out.println("current activity once stopped: " + app.getCurrentActivity());
            crash(app, "boom");
            System.out.println("uncaught exception in a thread reached: " + seen);
            for (String text : new String[] {"{\"a\": 1}", "[1, 2]", "neither"}) {
                System.out.println("JSONUtils on " + text + ": isJSON " + JSONUtils.isJSON(text) + ", getJSONObject "
                        + JSONUtils.getJSONObject(text) + ", getJSONArray " + JSONUtils.getJSONArray(text));
            }
        } finally {
            restore();
        }
    }
}
