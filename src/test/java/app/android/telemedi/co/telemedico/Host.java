package app.android.telemedi.co.telemedico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.User;

import backend.Backend;

/**
 * Does the host's part and no more: starts the launcher activity from the manifest, then the
 * activities and services that the app asks for, and stops those it stops or finishes.
 */
public final class Host {

    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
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

    /**
     * What the device offers: the system's sticky CONNECTIVITY_ACTION (a receiver registered for
     * it gets it at once) and media (the ringtone) its player can play.
     */
    private static void device() {
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** A later run (the intro was accepted before): logs in through the login form. */
    public static Activity login(String email, String password) {
        app().getSharedPreferences("prefs", 0).edit().putBoolean("firstRun", true).commit();
        Activity login = launch();
        ((android.widget.EditText) login.findViewById(R.id.editLogin)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return settle();
    }

    /** Clicks the view as a user would, then lets the host act on what the app asked for. */
    public static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return settle();
    }

    /** The user goes to the home screen: the top activity is paused and stopped, nothing ends. */
    public static void home() {
        controllerOf(top()).pause().stop();
    }

    /** Starts an activity as the host would, then everything it hands on to. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity top = top();
            if (top != null) {
                controllerOf(top).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activities.add(controller);
            controller.setup();
            if (top != null && !top.isFinishing()) {
                controllerOf(top).stop();
            }
            return settle();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, then starts what the app asked for and ends what it finished. */
    public static Activity settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = false;
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    boolean wasTop = c.get() == top();
                    c.pause().stop().destroy();
                    activities.remove(c);
                    acted = true;
                    Activity top = top();
                    if (top != null && wasTop) {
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
            if (next != null && next.getComponent() == null) {
                // meant for another app (a file picker, a browser): the test plays it
                outside.add(next);
                acted = true;
            } else if (next != null) {
                return start(next);
            }
            if (!acted) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return top();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void stopService(Intent intent) {
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                services.remove(type).destroy();
            }
        }
    }

    /** Ends everything still running, as the host does when the app's process goes. */
    public static void shutdown() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        activities.clear();
        outside.clear();
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        // A new process starts with none of the app's singletons.
        API.i().close();
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(User.class.getClassLoader(), User.class.getName() + "$SingletonHolder"), "instance", null);
        ReflectionHelpers.setStaticField(PushService.class, "instance", null);
    }

    public static Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalStateException("not started by the host: " + activity);
    }

    /** The texts and hints of the visible text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
