package app.android.telemedi.co.telemedico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.android.telemedi.co.telemedico.activity.CompositeIntroActivity;
import app.android.telemedi.co.telemedico.activity.CompositeSpecialistAccountActivity;
import app.android.telemedi.co.telemedico.activity.CompositeUserAccountActivity;
import app.android.telemedi.co.telemedico.activity.LoginActivity;
import app.android.telemedi.co.telemedico.activity.LoginFailedActivity;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.application.AppUncaughtExceptionHandler;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.CredentialsObject;
import app.android.telemedi.co.telemedico.user.Preferences;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** The view showing the given text (buttons without an id are found this way). */
    static View byText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view showing the string, then lets the host act. */
    static Activity clickText(Activity activity, int text) {
        byText(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
        return Host.settle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static int dot(Activity intro) {
        return (Integer) ReflectionHelpers.getField(intro.findViewById(R.id.pageIndicator), "activeDot");
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
        Host.settle();
    }

    @Test
    public void firstRunShowsIntroLaterRunsTheLoginForm() {
        assertTrue(Host.launch() instanceof CompositeIntroActivity);
        assertNotNull(ACRA.getErrorReporter());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);
        assertNotNull(App.i().getTracker());
        Host.shutdown();
        Host.app().getSharedPreferences("prefs", 0).edit().putBoolean("firstRun", true).commit();
        assertTrue(Host.launch() instanceof LoginActivity);
    }

    @Test
    public void introPagesFollowNextAndSwipesAndAcceptOpensTheLogin() {
        Activity intro = Host.launch();
        ViewFlipper pages = intro.findViewById(R.id.viewFlipper);
        assertEquals(3, pages.getChildCount());
        clickText(intro, R.string.button_next);
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(1, dot(intro));
        swipe(intro, 250, 50);
        assertEquals(2, pages.getDisplayedChild());
        assertEquals(2, dot(intro));
        swipe(intro, 50, 250);
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(1, dot(intro));
        swipe(intro, 250, 50);
        assertFalse(Host.app().getSharedPreferences("prefs", 0).getBoolean("firstRun", false));
        assertTrue(Host.click(intro, R.id.buttonAccept) instanceof LoginActivity);
        assertTrue(intro.isDestroyed());
        assertTrue(Host.app().getSharedPreferences("prefs", 0).getBoolean("firstRun", false));
    }

    @Test
    public void patientLogsInAndTheAccountOpens() {
        assertTrue(Host.login("patient@example.com", "patient123") instanceof CompositeUserAccountActivity);
        assertEquals("patient@example.com", Preferences.readCredentials().getUserName());
        assertTrue(Preferences.readAutologin());
        assertTrue(PushService.getInstance() != null);
    }

    @Test
    public void specialistLogsInByRoleAndAgainOnTheNextStart() {
        assertTrue(Host.login("nurse@example.com", "nurse123") instanceof CompositeSpecialistAccountActivity);
        assertEquals(3, Preferences.readUserRole());
        Host.shutdown();
        assertTrue(Host.launch() instanceof CompositeSpecialistAccountActivity);
        assertNotNull(PushService.getInstance());
    }

    @Test
    public void wrongPairOpensLoginFailedWhoseFormLogsInAgain() {
        Activity failed = Host.login("patient@example.com", "wrong");
        assertTrue(failed instanceof LoginFailedActivity);
        assertFalse(Preferences.hasCredentials());
        assertFalse(Preferences.readAutologin());
        type(failed, R.id.editLogin, "patient@example.com");
        type(failed, R.id.editPassword, "patient12");
        Activity again = Host.click(failed, R.id.buttonLogin);
        assertTrue(again instanceof LoginFailedActivity);
        assertTrue(failed.isDestroyed());
        byText(again.getWindow().getDecorView(), again.getString(R.string.button_send_new_password)).performClick();
        Intent view = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8765/web/en/passwordRecovery", view.getDataString());
        type(again, R.id.editLogin, "patient@example.com");
        type(again, R.id.editPassword, "patient123");
        assertTrue(Host.click(again, R.id.buttonLogin) instanceof CompositeUserAccountActivity);
        assertTrue(Preferences.readAutologin());
        assertNotNull(PushService.getInstance());
    }

    @Test
    public void facebookLoginEndsOnTheLoginFailedScreen() {
        Host.app().getSharedPreferences("prefs", 0).edit().putBoolean("firstRun", true).commit();
        Activity login = Host.launch();
        assertTrue(clickText(login, R.string.button_facebook_login) instanceof LoginFailedActivity);
        assertFalse(login.isFinishing());
        assertFalse(Preferences.readFacebookAutologin());
        assertTrue(PushService.getInstance() == null);
    }

    @Test
    public void credentialsRoundTripAndTheOldPlainEntryIsConverted() {
        Preferences.saveCredentials("user@example.com", "pa:ss wörd€");
        CredentialsObject read = Preferences.readCredentials();
        assertEquals("user@example.com", read.getUserName());
        assertEquals("pa:ss wörd€", read.getPassword());
        String stored = Host.app().getSharedPreferences("app.android.telemedi.co.telemedico", 0).getString(Preferences.CREDENTIALS, "");
        assertFalse(stored.contains("user@example.com"));
        // An install that kept the plain "user:password" entry logs in with it on the next start.
        Host.app().getSharedPreferences("app.android.telemedi.co.telemedico", 0).edit().clear()
                .putString(Preferences.CREDENTIALS_old, "patient@example.com:patient123").putBoolean(Preferences.AUTOLOGIN, true).commit();
        Host.app().getSharedPreferences("prefs", 0).edit().putBoolean("firstRun", true).commit();
        assertTrue(Host.launch() instanceof CompositeUserAccountActivity);
        assertFalse(Host.app().getSharedPreferences("app.android.telemedi.co.telemedico", 0).contains(Preferences.CREDENTIALS_old));
        assertEquals("patient123", Preferences.readCredentials().getPassword());
    }
}
