/*
 * Drives the login journeys through Host the way a user would: the first-run intro, the login
 * form, the login-failed screen, the account screen chosen by the user's role, and the stored
 * credentials. Each test starts the app through Host, which starts the local backend if it is
 * absent. Each test then checks what the app left behind in its Preferences, in PushService and in
 * the Android state Robolectric keeps.
 */
package app.android.telemedi.co.telemedico;

import static app.android.telemedi.co.telemedico.Host.byText;
import static app.android.telemedi.co.telemedico.Host.clickText;
import static app.android.telemedi.co.telemedico.Host.swipe;
import static app.android.telemedi.co.telemedico.Host.type;
import static app.android.telemedi.co.telemedico.PatientAccountJobsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Host keeps its controllers and the app's singletons in static fields, so each test must end
     * with a shutdown or the next test starts inside this one's process.
     */
    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void firstRunShowsIntroLaterRunsTheLoginForm() {
        // On a first run the launcher hands on to the intro, and by then the app has installed its
        // crash reporting and its own uncaught-exception handler over any default one.
        assertTrue(Host.launch() instanceof CompositeIntroActivity);
        assertNotNull(ACRA.getErrorReporter());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);
        assertNotNull(App.i().getTracker());
        // Shutdown ends the process but keeps shared preferences, and launchAgain then marks the
        // intro as accepted.
        Host.shutdown();
        assertTrue(Host.launchAgain() instanceof LoginActivity);
    }

    @Test
    public void introPagesFollowNextAndSwipesAndAcceptOpensTheLogin() {
        Activity intro = Host.launch();
        ViewFlipper pages = intro.findViewById(R.id.viewFlipper);
        // The intro has three pages, numbered 0 to 2.
        assertEquals(3, pages.getChildCount());
        clickText(intro, R.string.button_next);
        assertEquals(1, page(intro));
        // Swiping from x 250 to 50 moves to the next page and 50 to 250 moves back, so the page
        // goes 1, 2, 1 and then 2 again.
        swipe(intro, 250, 50, 100);
        assertEquals(2, page(intro));
        swipe(intro, 50, 250, 100);
        assertEquals(1, page(intro));
        swipe(intro, 250, 50, 100);
        // Paging alone does not store the flag; only Accept below sets "firstRun" to true and
        // finishes the intro.
        assertFalse(Host.app().getSharedPreferences("prefs", 0).getBoolean("firstRun", false));
        assertTrue(Host.click(intro, R.id.buttonAccept) instanceof LoginActivity);
        assertTrue(intro.isDestroyed());
        assertTrue(Host.app().getSharedPreferences("prefs", 0).getBoolean("firstRun", false));
    }

    @Test
    public void patientLogsInAndTheAccountOpens() {
        // The login is sent to the backend, and on success the account, the saved user name,
        // autologin and the started PushService all follow from the same click.
        assertTrue(Host.login("patient@example.com", "patient123") instanceof CompositeUserAccountActivity);
        assertEquals("patient@example.com", Preferences.readCredentials().getUserName());
        assertTrue(Preferences.readAutologin());
        assertTrue(PushService.getInstance() != null);
    }

    @Test
    public void specialistLogsInByRoleAndAgainOnTheNextStart() {
        assertTrue(Host.login("nurse@example.com", "nurse123") instanceof CompositeSpecialistAccountActivity);
        // Role 3 is the one this account has; it selects the specialist account screen.
        assertEquals(3, Preferences.readUserRole());
        Host.shutdown();
        // A plain launch reaches the account directly, because the flag and credentials saved by
        // the login outlive the shutdown.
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
        // "patient12" is also wrong, so a new login-failed screen replaces the old one, which is
        // destroyed.
        type(failed, R.id.editPassword, "patient12");
        Activity again = Host.click(failed, R.id.buttonLogin);
        assertTrue(again instanceof LoginFailedActivity);
        assertTrue(failed.isDestroyed());
        // Clicking directly rather than through clickText leaves the started intent in
        // Robolectric's queue; settle would otherwise have moved this component-less intent into
        // Host.outside.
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
        Activity login = Host.launchAgain();
        // The Facebook login fails here without finishing the login form, and nothing is stored
        // and no push service starts.
        assertTrue(clickText(login, R.string.button_facebook_login) instanceof LoginFailedActivity);
        assertFalse(login.isFinishing());
        assertFalse(Preferences.readFacebookAutologin());
        assertTrue(PushService.getInstance() == null);
    }

    @Test
    public void credentialsRoundTripAndTheOldPlainEntryIsConverted() {
        // A password holding a colon, a space and non-ASCII letters must come back unchanged, and
        // the stored entry must not show the user name in plain text.
        Preferences.saveCredentials("user@example.com", "pa:ss wörd€");
        CredentialsObject read = Preferences.readCredentials();
        assertEquals("user@example.com", read.getUserName());
        assertEquals("pa:ss wörd€", read.getPassword());
        String stored = Host.app().getSharedPreferences("app.android.telemedi.co.telemedico", 0).getString(Preferences.CREDENTIALS, "");
        assertFalse(stored.contains("user@example.com"));
        // An install that kept the plain "user:password" entry logs in with it on the next start.
        Host.app().getSharedPreferences("app.android.telemedi.co.telemedico", 0).edit().clear()
                .putString(Preferences.CREDENTIALS_old, "patient@example.com:patient123").putBoolean(Preferences.AUTOLOGIN, true).commit();
        // Starting with only the old entry and autologin logs in, removes the old key and leaves
        // credentials readable through the current format.
        assertTrue(Host.launchAgain() instanceof CompositeUserAccountActivity);
        assertFalse(Host.app().getSharedPreferences("app.android.telemedi.co.telemedico", 0).contains(Preferences.CREDENTIALS_old));
        assertEquals("patient123", Preferences.readCredentials().getPassword());
    }
}
