package app.android.telemedi.co.telemedico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.android.telemedi.co.telemedico.activity.CompositeIntroActivity;
import app.android.telemedi.co.telemedico.activity.CompositeUserAccountActivity;
import app.android.telemedi.co.telemedico.activity.LoginActivity;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void firstRunShowsIntroLaterRunsTheLoginForm() {
        assertTrue(Host.launch() instanceof CompositeIntroActivity);
        Host.shutdown();
        Host.app().getSharedPreferences("prefs", 0).edit().putBoolean("firstRun", true).commit();
        assertTrue(Host.launch() instanceof LoginActivity);
    }

    @Test
    public void patientLogsInAndTheAccountOpens() {
        assertTrue(Host.login("patient@example.com", "patient123") instanceof CompositeUserAccountActivity);
        assertEquals("patient@example.com", Preferences.readCredentials().getUserName());
        assertTrue(Preferences.readAutologin());
        assertTrue(PushService.getInstance() != null);
    }
}
