/*
 * A patient registers, then asks for a quick consultation while a doctor account is online. The
 * patient declines the free offer, sees the price and sends the request, which appears on the
 * "/consultants" channel. The test cancels the first request halfway through its countdown, lets a
 * second run out, sends it again and cancels it. The main looper's clock is moved by Host.idle,
 * and the countdown's progress and the pages shown are read at fixed points of that clock.
 */
package app.android.telemedi.co.telemedico;

import static app.android.telemedi.co.telemedico.Host.await;
import static app.android.telemedi.co.telemedico.Host.idle;
import static app.android.telemedi.co.telemedico.Host.text;
import static app.android.telemedi.co.telemedico.PatientAccountJobsTest.dismissGuides;
import static app.android.telemedi.co.telemedico.RegisterJobsTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ViewFlipper;

import app.android.telemedi.co.telemedico.activity.CompositeCreateConsultationActivity;
import app.android.telemedi.co.telemedico.activity.FreeConsultationInfoActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** Job 11: a patient asks for a new consultation, waits, tries again and cancels. */
@RunWith(RobolectricTestRunner.class)
public class NewConsultationJobTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /**
     * Gets the "data" object of a JSON frame; Gson throws if the frame is not an object.
     */
    private static JsonObject data(String frame) {
        return JsonParser.parseString(frame).getAsJsonObject().getAsJsonObject("data");
    }

    @Test
    public void requestIsSentCountsDownAndIsTriedAgainOrCanceled() throws Exception {
        // The nanosecond suffix gives each run an address not yet registered on the backend.
        String email = "consult" + System.nanoTime() + "@example.com";
        register("Ewa", "Nowa", email);
        // The shutdown makes the later launch a fresh start that logs in with what the
        // registration stored.
        Host.shutdown();
        // The patient's card was added on the web: the billing stand-in adds none in the app.
        Party patient = new Party(email, "secret1"), doctor = new Party("doctor@example.com", "doctor123");
        patient.post("updateProfile", "stripe_card_id", "card-from-the-web");
        // The doctor's keepAlive is what the awaits on the online count below wait to see.
        doctor.get("keepAlive/");

        Activity account = Host.launch();
        dismissGuides(account);
        Activity create = Host.click(account, R.id.imageButtonQuickConsultation);
        assertTrue(create instanceof CompositeCreateConsultationActivity);
        dismissGuides(create);
        // Await settles the host every 100 ms and reads the count from whatever activity is on
        // top, failing after 10 seconds.
        await(10, () -> Integer.parseInt(text(Host.top(), R.id.textDoctorsOnlineNumber)) > 0);
        // The server says the first consultation is free: its offer is shown, declined here.
        Activity info = Host.click(create, R.id.buttonFastConsultation);
        assertTrue(info instanceof FreeConsultationInfoActivity);
        create = Host.click(info, R.id.buttonDeclineGratis);
        await(10, () -> Integer.parseInt(text(Host.top(), R.id.textDoctorsOnlineNumber)) > 0);
        Host.click(create, R.id.buttonFastConsultation);
        ViewFlipper pages = (ViewFlipper) create.findViewById(R.id.viewFlipper);
        assertEquals(CompositeCreateConsultationActivity.PRICE_FRAGMENT_INDEX, pages.getDisplayedChild());
        assertEquals("Price of the consultation: 49.00 PLN", text(create, R.id.textPrice));

        // Frames follow the host's clock (rather than running at once), so the countdown takes
        // its three minutes.
        ShadowChoreographer.setPaused(true);
        HoloCircularProgressBar countdown = (HoloCircularProgressBar) create.findViewById(R.id.holoCircularProgressBar);
        try (Party.Channel consultants = new Party.Channel("/consultants")) {
            Host.click(create, R.id.buttonAcceptConsultationPrice);
            String first = data(consultants.await("consult_request")).get("hash").getAsString();
            assertEquals(CompositeCreateConsultationActivity.AWAITING_FRAGMENT_INDEX, pages.getDisplayedChild());
            // The first frame starts the countdown; each later clock step ends in one frame.
            idle(1);
            idle(89);
            // After 90 of the countdown's 180 seconds, the bar stands at 0.5, within 0.02.
            assertEquals(0.5f, countdown.getProgress(), 0.02f);
            Host.click(create, R.id.buttonDisconnect);
            assertEquals(first, data(consultants.await("consult_canceled")).get("hash").getAsString());
            idle(1);
            assertEquals(CompositeCreateConsultationActivity.CONFIGURE_FRAGMENT_INDEX, pages.getDisplayedChild());
            // a canceled countdown is no timeout: the awaiting page is left as it was
            assertEquals(create.getString(R.string.created_consultation_request_waiting), text(create, R.id.labelTitleOrDocName));
            // The server marks the canceled request with status -1.
            assertEquals(-1, patient.get("getConsultation/hash/" + first).getAsJsonObject("data").get("status").getAsInt());

            // A second request runs out unanswered; it is sent again, then canceled.
            Host.click(create, R.id.buttonFastConsultation);
            Host.click(create, R.id.buttonAcceptConsultationPrice);
            String second = data(consultants.await("consult_request")).get("hash").getAsString();
            // A new request gets a new hash.
            assertNotEquals(first, second);
            doctor.get("keepAlive/");
            idle(1);
            // The clock now passes 1 + 185 = 186 seconds, more than the 180-second countdown, so
            // it runs out unanswered.
            idle(185);
            assertEquals(View.VISIBLE, create.findViewById(R.id.buttonRequestConsultAgain).getVisibility());
            Host.click(create, R.id.buttonRequestConsultAgain);
            JsonObject again = data(consultants.await("consult_request"));
            assertEquals(second, again.get("hash").getAsString());
            // Sending again reuses the request's hash and counts this as iteration 2.
            assertEquals(2, again.get("iteration").getAsInt());
            Host.click(create, R.id.buttonDisconnect);
            assertEquals(second, data(consultants.await("consult_canceled")).get("hash").getAsString());
        }
    }
}
