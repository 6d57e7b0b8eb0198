/*
 * Logs a specialist in and checks the account screen, ringing requests, keep-alives,
 * missed-request alerts, the restart paths and crash logging, all against the backend.
 * specialist() logs in and waits for the alert toggle, request() makes a patient create and send a
 * consultation through the server, and keepAlive() reads frames from a relay channel that the test
 * opens itself. Most tests start from specialist(), then act as the patient through a Party and
 * watch the top activity with await. tearDown puts the static KEEP_ALIVE_MAX_SIZE back to 5 and
 * shuts the Host down, since one test lowers that value and tests share the JVM.
 */
package app.android.telemedi.co.telemedico;

import static app.android.telemedi.co.telemedico.Host.await;
import static app.android.telemedi.co.telemedico.Host.dialog;
import static app.android.telemedi.co.telemedico.PatientAccountJobsTest.guide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ToggleButton;

import app.android.telemedi.co.telemedico.activity.CallingActivity;
import app.android.telemedi.co.telemedico.activity.CompositeSpecialistAccountActivity;
import app.android.telemedi.co.telemedico.activity.ConsultationActivity;
import app.android.telemedi.co.telemedico.activity.HistoryActivity;
import app.android.telemedi.co.telemedico.activity.LoginActivity;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.channels.HydnaChannel;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;

import backend.Backend;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 12, 13, 17 and 18: the specialist's account, incoming requests, the push service, error reporting. */
@RunWith(RobolectricTestRunner.class)
public class SpecialistJobsTest {

    @After
    public void tearDown() {
        // keepAlivesGoToChannel... sets this static field to 2, and without the reset every later
        // test would run with that limit.
        HydnaChannel.KEEP_ALIVE_MAX_SIZE = 5;
        Host.shutdown();
    }

    /** The specialist logged in: the account is open and shows alerts on once it listens. */
    static Activity specialist(String email, String password) throws Exception {
        Activity account = Host.login(email, password);
        assertTrue(account instanceof CompositeSpecialistAccountActivity);
        // The toggle turns on only once the app is listening, so the caller gets an account that
        // can already ring.
        await(10, () -> ((ToggleButton) account.findViewById(R.id.toggleAlarm)).isChecked());
        return account;
    }

    /** A patient's request for a specialist type (-1: any) in a language, through the server; its hash. */
    static String request(Party patient, int type, String lang, int docId) throws Exception {
        // The consultation is created first, and its hash from the answer addresses the request
        // that follows.
        String hash = patient.post("createConsultation", "specialization_id", "" + type, "lang", lang, "chat_type", "video",
                "patient_type", "me", "symptoms", "headache").getAsJsonObject("data").get("hash").getAsString();
        // "i" is the request's iteration and docId addresses one specialist; -1 leaves the request
        // to any specialist it matches.
        patient.post("sendConsultRequest/hash/" + hash, "i", "1", "docId", "" + docId);
        return hash;
    }

    static Party patient() throws Exception {
        return new Party("patient@example.com", "patient123");
    }

    /** Waits for a keep-alive of the user on the relay connection. */
    private static void keepAlive(Party.Channel channel, int userId, int seconds) throws InterruptedException {
        // The deadline is fixed once, so the whole wait is bounded by seconds, not each poll.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Math.max(1, ...) keeps the poll timeout positive once the deadline has passed. Frames
        // that are not this user's keep-alive are taken off the queue and skipped.
        for (String f; (f = channel.frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            // The match is on the raw JSON text, so it relies on "userId": being written with no
            // space before the number.
            if (f.contains("\"keep_alive\"") && f.contains("\"userId\":" + userId)) {
                return;
            }
        }
        fail("no keep-alive of user " + userId);
    }

    @Test
    public void specialistAccountTogglesAlertsAndNotificationsOpensHistoryGuidesAndLogsOut() throws Exception {
        Activity account = specialist("doctor@example.com", "doctor123");
        ToggleButton alerts = account.findViewById(R.id.toggleAlarm);
        ToggleButton notifications = account.findViewById(R.id.toggleNotification);
        View notificationRow = account.findViewById(R.id.notificationLayout);
        // While alerts are on, the notification row stays hidden.
        assertEquals(View.GONE, notificationRow.getVisibility());
        assertNotNull(guide(account));

        // alerts off: still listening, notifications only
        Host.click(account, R.id.toggleAlarm);
        assertFalse(alerts.isChecked());
        assertEquals(View.VISIBLE, notificationRow.getVisibility());
        assertTrue(notifications.isChecked());
        // notifications off: the consultants channel is closed
        Host.click(account, R.id.toggleNotification);
        // Turning notifications off, with alerts off, closes the channel, so the service stops
        // listening.
        await(10, () -> !notifications.isChecked());
        assertFalse(PushService.getInstance().isListening());
        // alerts on: listening on the consultants channel again, a request rings
        Host.click(account, R.id.toggleAlarm);
        await(10, alerts::isChecked);
        request(patient(), 2, "en", -1);
        await(10, () -> Host.top() instanceof CallingActivity);
        // Declining the call returns the same account activity, not a new one.
        assertSame(account, Host.click(Host.top(), R.id.buttonDecline));

        Activity history = Host.click(account, R.id.buttonHistory);
        assertTrue(history instanceof HistoryActivity);
        history.onBackPressed();
        assertSame(account, Host.settle());

        Host.click(account, R.id.buttonLogout);
        assertTrue(account.isDestroyed());
        // Logging out clears autologin, which is why the boot below logs no one in.
        assertFalse(Preferences.readAutologin());
        assertFalse(PushService.getInstance().isListening());
        // neither a boot nor the next start logs in again
        Host.shutdown();
        // Unlike afterBootASpecialistIsLoggedInAgainAndListens, boot gives no user here because
        // autologin was cleared.
        assertNull(Host.boot());
        assertNull(User.i());
        assertTrue(Host.launch() instanceof LoginActivity);
    }

    @Test
    public void requestRingsTheMatchingSpecialistAndAcceptOpensTheConsultation() throws Exception {
        specialist("doctor@example.com", "doctor123");
        Party patient = patient();
        String hash = request(patient, 2, "en", -1);
        await(10, () -> Host.top() instanceof CallingActivity);
        List<String> texts = Host.texts(Host.top());
        // The calling screen shows the seeded patient's name and the symptoms sent by request().
        assertTrue(texts.contains("Jan Test") && texts.contains("headache"));

        Host.click(Host.top(), R.id.imageAccept);
        await(10, () -> Host.top() instanceof ConsultationActivity);
        JsonObject c = patient.get("getConsultation/hash/" + hash).getAsJsonObject("data");
        assertEquals(1, c.get("status").getAsInt());
        assertEquals(1, c.get("doctor_id").getAsInt());
    }

    @Test
    public void callingScreenClosesOnDropWhenTakenElsewhereAndWhenCanceled() throws Exception {
        Activity account = specialist("doctor@example.com", "doctor123");
        Party patient = patient();
        request(patient, 2, "en", -1);
        await(10, () -> Host.top() instanceof CallingActivity);
        assertSame(account, Host.click(Host.top(), R.id.buttonDecline));

        String taken = request(patient, 2, "en", -1);
        await(10, () -> Host.top() instanceof CallingActivity);
        // Another specialist takes the request on the server, and the doctor's calling screen has
        // to close by itself.
        assertTrue(new Party("nurse@example.com", "nurse123").post("acceptConsultation/hash/" + taken).get("success").getAsBoolean());
        await(10, () -> Host.top() == account);

        String canceled = request(patient, 2, "en", -1);
        // The awaited calling activity is kept, so the audio focus it gives up can be matched to
        // it later.
        Activity calling = await(10, () -> Host.top() instanceof CallingActivity);
        patient.post("cancelConsultation/hash/" + canceled);
        await(10, () -> Host.top() == account);
        // the closed screen rings no more and gives the sound back
        assertSame(calling, shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void keepAlivesGoToChannelAndServerAndTheChannelIsRebuiltWhenTheyDontComeBackOrTheLinkIsCut() throws Exception {
        // Lowered before the specialist logs in; tearDown puts it back to 5.
        HydnaChannel.KEEP_ALIVE_MAX_SIZE = 2;
        // The backend has to be running before the test opens its own relay channel, which happens
        // before any login.
        Backend.startIfAbsent();
        try (Party.Channel consultants = new Party.Channel("/consultants")) {
            specialist("doktor@example.com", "doktor123");
            keepAlive(consultants, 2, 15);
        }
        // the link goes dead; the server still has the keep-alives over REST
        Backend.stallChannels();
        assertTrue(patient().get("getUser?id=2").getAsJsonObject("data").get("online").getAsBoolean());
        try (Party.Channel consultants = new Party.Channel("/consultants")) {
            // The wait is 40 seconds here, since a keep-alive reaches the channel again only after
            // the app rebuilds its link.
            keepAlive(consultants, 2, 40);
        }
        // the link is cut by the relay: connected again at once
        Backend.dropChannels();
        try (Party.Channel consultants = new Party.Channel("/consultants")) {
            keepAlive(consultants, 2, 15);
        }
        // After both rebuilds the specialist must still be reachable, so a request still rings.
        request(patient(), 2, "pl", -1);
        await(10, () -> Host.top() instanceof CallingActivity);
    }

    @Test
    public void withAlertsOffMissedRequestsAreCountedInADialogOrNotifiedWhenNoScreenIsShown() throws Exception {
        Activity account = specialist("doctor@example.com", "doctor123");
        // Alerts go off, so requests are counted as missed instead of ringing.
        Host.click(account, R.id.toggleAlarm);
        Party patient = patient();
        request(patient, 3, "de", -1);
        request(patient, 3, "en", -1);
        String missed = Host.app().getString(R.string.unresponded_alarms);
        // The wait matches only the start of the message, and the exact count is asserted once the
        // dialog is there.
        await(10, () -> dialog() != null && shadowOf(dialog()).getMessage().toString().startsWith(missed));
        assertEquals(missed + ": 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only one dialog may be showing, so the app updates its count rather than stacking a
        // dialog for each request.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // With the app in the background no dialog can be shown, so the missed request becomes a
        // notification.
        Host.home();
        request(patient, 2, "pl", -1);
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        await(10, () -> shadowOf(manager).size() == 1);
        assertEquals(Host.app().getString(R.string.unresponded_alarms), shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
        assertSame(account, Host.top());
    }

    @Test
    public void afterBootASpecialistIsLoggedInAgainAndListens() throws Exception {
        specialist("nurse@example.com", "nurse123");
        Host.shutdown();
        // A boot after a shutdown with autologin still set logs the nurse in again without opening
        // any screen.
        assertNull(Host.boot());
        assertEquals("nurse@example.com", User.i().getUserName());
        await(10, () -> PushService.getInstance().isListening());
        // The nurse has type 3 and speaks en, so this request rings it once the app is listening
        // again.
        request(patient(), 3, "en", -1);
        await(10, () -> Host.top() instanceof CallingActivity);
    }

    @Test
    public void pushServiceStoppedByTheSystemStartsAgainWithTheNextScreen() throws Exception {
        Activity account = specialist("doctor@example.com", "doctor123");
        // Stopping the service the way the system would leaves the app with no listener until a
        // screen brings the service back.
        Host.app().stopService(new Intent(Host.app(), PushService.class));
        Host.settle();
        // Opening history and going back is the next screen start that has to restart the service.
        Host.click(account, R.id.buttonHistory).onBackPressed();
        await(10, () -> PushService.getInstance() != null && PushService.getInstance().isListening());
        request(patient(), 2, "en", -1);
        await(10, () -> Host.top() instanceof CallingActivity);
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void uncaughtExceptionIsLoggedToTheServerAndPassedOn() throws Exception {
        // the runtime's handler, there before the app starts (on a device it ends the process)
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A copy-on-write list, since the crashing thread adds to it while the test thread reads
        // it.
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // Installed before login, which with the lazy application comes before the app starts, so
        // the app's handler finds this one as the default and passes crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            Host.login("doctor@example.com", "doctor123");
            // nanoTime makes the message unique, so the filter below counts only this crash's log
            // entry.
            IllegalStateException crash = new IllegalStateException("crash " + System.nanoTime());
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();
            // The expected entry starts with category "android", the app's log preamble, the
            // exception's text and the start of its first stack frame.
            String head = "android: " + Utils.getLogPreamble() + "\n" + crash + "\n\tat ";
            assertEquals(1, Backend.logMessages().stream().filter(m -> m.startsWith(head)).count());
            // The wait allows the app's handler to pass the crash on after the server log is
            // written.
            await(10, () -> passedOn.contains(crash));
        } finally {
            // The handler from before the test is put back, even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
