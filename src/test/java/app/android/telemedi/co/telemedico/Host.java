package app.android.telemedi.co.telemedico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.User;

import backend.Backend;

/**
 * Does the host's part and no more: starts the launcher activity from the manifest, then the
 * activities and services that the app asks for, and stops those it stops or finishes. The plain
 * gestures of a user that the tests share (typing, clicks on texts, swipes, the menu) are here too.
 */
public final class Host {

    /**
     * Started activities, oldest first; the last entry is always the top activity the other
     * methods act on.
     */
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Keyed by identity, so each registration object gets the network state once until shutdown
     * clears the set, however often settle runs.
     */
    private static final Set<ShadowApplication.Wrapper> networkNotified = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Intents the app sent to other apps, oldest first. */
    public static final List<Intent> outside = new ArrayList<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity as the manifest names it, set going with what it hands on to. */
    public static Activity launch() {
        Backend.startIfAbsent();
        device();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // Takes the first match and throws when the manifest declares no launcher activity for
        // this package.
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        return start(main);
    }

    /** The device has booted: the system's sticky network state, then BOOT_COMPLETED to the receivers. */
    public static Activity boot() {
        Backend.startIfAbsent();
        device();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return settle();
    }

    /** What the device offers: media (the ringtone) its player can play. */
    private static void device() {
        // Every data source reports a 30000 ms duration and no preparation delay, so the player
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /**
     * The system's sticky network state: each new registration for CONNECTIVITY_ACTION gets it,
     * posted to the main thread as a device does (Robolectric would deliver a sticky broadcast
     * inside registerReceiver, before the registering callback has returned).
     */
    private static boolean deliverNetworkState() {
        boolean acted = false;
        Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        for (ShadowApplication.Wrapper registration : shadowOf(app()).getRegisteredReceivers()) {
            // add returns false for a registration already served, which keeps repeated settle
            // rounds from delivering the state twice.
            if (registration.intentFilter.hasAction(network.getAction()) && networkNotified.add(registration)) {
                // Posted rather than called, so it arrives on the next idle; acted makes settle
                // run another round to reach it.
                new Handler(Looper.getMainLooper()).post(() -> registration.broadcastReceiver.onReceive(registration.context, network));
                acted = true;
            }
        }
        return acted;
    }

    /** A later run (the intro was accepted before): the launcher activity. */
    public static Activity launchAgain() {
        // A true firstRun marks the intro as accepted, so the launcher skips it.
        app().getSharedPreferences("prefs", 0).edit().putBoolean("firstRun", true).commit();
        return launch();
    }

    /** A later run (the intro was accepted before): logs in through the login form. */
    public static Activity login(String email, String password) {
        Activity login = launchAgain();
        type(login, R.id.editLogin, email);
        type(login, R.id.editPassword, password);
        return click(login, R.id.buttonLogin);
    }

    /** Clicks the view as a user would, then lets the host act on what the app asked for. */
    public static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return settle();
    }

    /** Clicks the view showing the string, then lets the host act. */
    public static Activity clickText(Activity activity, int text) {
        byText(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
        return settle();
    }

    /** Types the text into the activity's text field. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A horizontal swipe across the activity at height y, from one x to the other, then the host acts. */
    public static void swipe(Activity activity, float fromX, float toX, float y) {
        // Both events share one down time and the up comes 100 ms later; for example, 250 to 50 is
        // a right-to-left swipe.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        settle();
    }

    /** Opens the drawer menu of the account and picks the item. */
    public static Activity menu(Activity account, int item) {
        account.findViewById(R.id.buttonSettings).performClick();
        ListView drawer = account.findViewById(R.id.left_drawer);
        // The item index is passed as both position and id.
        drawer.performItemClick(drawer.getAdapter().getView(item, null, drawer), item, item);
        return settle();
    }

    /** Lets the given seconds pass on the main looper's clock, then lets the host act. */
    public static Activity idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return settle();
    }

    /** Lets the host act until the condition holds (else fails after the given seconds); returns the top activity. */
    public static Activity await(int seconds, Callable<Boolean> done) throws Exception {
        // Polls on the wall clock every 100 ms, because the backend answers on real threads the
        // looper clock does not drive; seconds * 1000L keeps the product a long.
        for (long end = System.currentTimeMillis() + seconds * 1000L; ; Thread.sleep(100)) {
            Activity top = settle();
            if (done.call()) {
                return top;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; top: " + top);
            }
        }
    }

    /** The alert dialog shown last while it shows, else null. */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The user goes to the home screen: the top activity is paused and stopped, nothing ends. */
    public static void home() {
        // The activity stays in the list, so a later settle or shutdown still ends it.
        controllerOf(top()).pause().stop();
    }

    /** Starts an activity as the host would, then everything it hands on to. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity top = top();
            if (top != null) {
                // Same order as on a device: the old top pauses before the new one is created,
                // started and resumed, and stops only afterwards.
                controllerOf(top).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activities.add(controller);
            controller.setup();
            // A top that finished during the handover is left to settle, which destroys it.
            if (top != null && !top.isFinishing()) {
                controllerOf(top).stop();
            }
            // Returns whatever settle leaves on top, which may be an activity the new one started
            // in turn.
            return settle();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, then starts what the app asked for and ends what it finished. */
    public static Activity settle() {
        // At most 20 rounds, so an app that keeps asking for more cannot hang the test; each round
        // stops early once nothing was acted on.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = deliverNetworkState();
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    // Taken before removal: only when the finished activity was on top does the
                    // one below come back.
                    boolean wasTop = c.get() == top();
                    c.pause().stop().destroy();
                    activities.remove(c);
                    acted = true;
                    Activity top = top();
                    if (top != null && wasTop) {
                        // The one below was stopped when it was covered, so it is restarted before
                        // it resumes.
                        controllerOf(top).restart().resume();
                    }
                }
            }
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null) {
                startService(service);
                acted = true;
            }
            Intent stopped = shadowOf(app()).getNextStoppedService();
            if (stopped != null) {
                stopService(stopped);
                acted = true;
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            // No component means an implicit intent for another app; it is recorded in outside and
            // never started.
            if (next != null && next.getComponent() == null) {
                // meant for another app (a file picker, a browser): the test plays it
                outside.add(next);
                acted = true;
            } else if (next != null) {
                // start settles again itself, so this round ends here.
                return start(next);
            }
            if (!acted) {
                break;
            }
        }
        // One more idle, so work posted during the last round has run before the top is read.
        shadowOf(Looper.getMainLooper()).idle();
        return top();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // One controller per service class: a second start runs onStartCommand again without a
            // new onCreate.
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            // Flags are 0, and the start id is 1 on every call.
            controller.startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void stopService(Intent intent) {
        // Iterates over a copy because entries are removed during the loop.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                services.remove(type).destroy();
            }
        }
    }

    /** Ends everything still running, as the host does when the app's process goes. */
    public static void shutdown() {
        // Newest first, as the stack is torn down from the top.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        activities.clear();
        outside.clear();
        networkNotified.clear();
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        // A new process starts with none of the app's singletons.
        API.i().close();
        // Clears the static instance field of User's nested SingletonHolder by name; renaming
        // either breaks this only at run time.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(User.class.getClassLoader(), User.class.getName() + "$SingletonHolder"), "instance", null);
        ReflectionHelpers.setStaticField(PushService.class, "instance", null);
    }

    public static Activity top() {
        // Null when nothing has been started.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == activity) {
                return c;
            }
        }
        // Only activities in the host's list have controllers; anything else is a usage error.
        throw new IllegalStateException("not started by the host: " + activity);
    }

    /** The text the activity's text view shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view showing the given text (buttons without an id are found this way). */
    public static View byText(View view, String text) {
        // contentEquals compares characters, so styled text matches its plain string.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first view, in layout order from this one down, that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // Depth-first, parent before its children, so the first match in layout order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts and hints of the visible text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            } else if (text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Sizes are at least 1, because createBitmap throws on a zero width or height, as an
        // unmeasured window has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
