package app.android.telemedi.co.telemedico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import app.android.telemedi.co.telemedico.activity.CallingActivity;
import app.android.telemedi.co.telemedico.channels.HydnaChannel;
import app.android.telemedi.co.telemedico.domain.AliveObject;
import app.android.telemedi.co.telemedico.service.utils.WakeLockManager;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The rules incoming requests and keep-alives rest on. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    @After
    public void tearDown() {
        // Runs after every test, so each test starts with the host shut down and no account signed
        // in.
        Host.shutdown();
    }

    /** How many calling screens the app asks for on a patient's request (withdrawn after). */
    private static int calls(Party patient, int type, String lang, int docId) throws Exception {
        String hash = SpecialistJobsTest.request(patient, type, lang, docId);
        // The request is withdrawn at once, so it can't ring in the next call of this helper.
        patient.post("cancelConsultation/hash/" + hash);
        // signals are handled in order: once the cancel is seen, the request was handled
        for (int i = 0; i < 100 && !(hash.equals(User.i().getSignal().hash) && User.i().getSignal().type.equals("consult_canceled")); i++) {
            Thread.sleep(100);
        }
        // If the cancel is not seen within 100 tries of 100 ms (10 s), this fails and shows the
        // last signal seen.
        assertEquals("consult_canceled " + hash, User.i().getSignal().type + " " + User.i().getSignal().hash);
        int calls = 0;
        // Drains every activity start recorded so far, so asks from earlier calls are not counted
        // again; only calling screens count.
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            calls += CallingActivity.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        return calls;
    }

    @Test
    public void requestRingsOnlyASpecialistOfItsLanguageAndTypeOrTheOneAddressed() throws Exception {
        // doctor@example.com: id 1, type 2, languages en and pl
        SpecialistJobsTest.specialist("doctor@example.com", "doctor123");
        Party patient = SpecialistJobsTest.patient();
        // the host's settle is not run here, so the account stays in front and asks are only recorded
        assertEquals(1, calls(patient, 2, "en", -1));
        assertEquals(0, calls(patient, 2, "de", -1));
        assertEquals(0, calls(patient, 3, "en", -1));
        // Addressed to id 1, the request rings even though type 3 is not this specialist's.
        // Addressed to id 2, it does not.
        assertEquals(1, calls(patient, 3, "en", 1));
        assertEquals(0, calls(patient, 3, "en", 2));
        // Type -1 asks for any type, so only the language and the address decide.
        assertEquals(1, calls(patient, -1, "pl", -1));
        assertEquals(0, calls(patient, -1, "en", 2));
    }

    @Test
    public void keepAliveQueueIsBoundedAndAnEchoRemovesItsEntryWithTheOlderOnes() throws Exception {
        HydnaChannel channel = new HydnaChannel(null);
        AliveObject[] sent = new AliveObject[7];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = new AliveObject();
            // A different time makes each entry distinct. Seven entries overflow the queue: with a
            // size of 5 (the value SpecialistJobsTest puts back), sent[2] to sent[6] stay.
            sent[i].time += i;
            channel.addKeepAliveHashElement(sent[i]);
        }
        assertEquals(HydnaChannel.KEEP_ALIVE_MAX_SIZE, channel.getKeepAliveQueue().size());

        // the echo as it comes back over the channel
        JSONObject data = new JSONObject().put("time", sent[4].time).put("device", sent[4].device).put("userId", sent[4].userId);
        AliveObject echo = JSONParser.getAliveObject(new JSONObject().put("type", "keep_alive").put("data", data));
        assertEquals(sent[4], echo);
        // Equality goes by content. sent[5] differs from sent[4] only in its time, so the echo
        // matches sent[4] alone.
        assertNotEquals(sent[5], echo);
        assertTrue(channel.pollTillKeepAliveElementRemovedOrEndOfQueue(echo.hashCode()));
        // The poll removes sent[2], sent[3] and sent[4], which leaves sent[5] and sent[6].
        assertEquals(2, channel.getKeepAliveQueue().size());
        // the echo of an entry dropped from the queue finds nothing and empties it
        assertFalse(channel.pollTillKeepAliveElementRemovedOrEndOfQueue(sent[0].hashCode()));
        assertEquals(0, channel.getKeepAliveQueue().size());
    }

    @Test
    public void aWakeLockTakenAgainReleasesTheOneHeld() {
        WakeLockManager locks = new WakeLockManager(Host.app());
        locks.acquirePartialWakeLock();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        locks.acquirePartialWakeLock();
        // Taking the lock a second time lets go of the first one; it does not stack.
        assertFalse(first.isHeld());
        locks.releasePartialWakeLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
