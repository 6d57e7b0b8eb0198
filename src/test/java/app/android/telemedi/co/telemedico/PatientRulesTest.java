/*
 * Checks the rules beneath the patient's screens. ConsultPriceObject decides on prices and plans,
 * and JSONParser falls back to defaults for missing or odd fields. Records survive Java
 * serialization, the card number is stored in part only, and the API language is chosen by login
 * state. Most tests feed JSON straight to the parsers. The price text test runs end to end
 * instead: Party creates and ends consultations on the server while the app's new-consultation
 * screen is opened again after each round. passedOn stands in for an intent extra or saved state,
 * writing a record out and reading it back.
 */
package app.android.telemedi.co.telemedico;

import static app.android.telemedi.co.telemedico.Host.clickText;
import static app.android.telemedi.co.telemedico.Host.text;
import static app.android.telemedi.co.telemedico.PatientAccountJobsTest.dismissGuides;
import static app.android.telemedi.co.telemedico.RegisterJobsTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import app.android.telemedi.co.telemedico.domain.AlertObject;
import app.android.telemedi.co.telemedico.domain.ConsultPriceObject;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.domain.MessageObject;
import app.android.telemedi.co.telemedico.domain.SignalObject;
import app.android.telemedi.co.telemedico.domain.UserObject;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.Settings;
import app.android.telemedi.co.telemedico.user.Types;
import app.android.telemedi.co.telemedico.util.JSONParser;

import io.sff.activity.WebActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the patient's jobs rest on: prices, the server's answers read back, the language. */
@RunWith(RobolectricTestRunner.class)
public class PatientRulesTest {

    @After
    public void tearDown() {
        // Some tests here log in through Host, so the app is shut down after each test.
        Host.shutdown();
    }

    private static ConsultPriceObject price(String json) {
        // Shorthand for the String overload; the JSONObject overload is called directly with null
        // below.
        return ConsultPriceObject.parse(json);
    }

    @Test
    public void consultPriceTellsSubscriptionLimitsPriceAndFree() {
        // consults_limit arrives as the string "3" and is read as the Integer 3; used_consults is
        // a number.
        ConsultPriceObject limited = price("{\"payment_type\":\"subscription\",\"consults_limit\":\"3\",\"used_consults\":1}");
        assertTrue(limited.hasData() && limited.isSubscription() && !limited.hasUnlimitedSubscriptions() && !limited.isFree());
        assertEquals(3, (int) limited.getConsultsLimitNumber());
        // The limit "unlimited" marks an unlimited plan and has no numeric limit.
        ConsultPriceObject unlimited = price("{\"payment_type\":\"subscription\",\"consults_limit\":\"unlimited\",\"used_consults\":0}");
        assertTrue(unlimited.hasUnlimitedSubscriptions());
        assertNull(unlimited.getConsultsLimitNumber());
        // The string "null" also gives no numeric limit.
        assertNull(price("{\"consults_limit\":\"null\"}").getConsultsLimitNumber());
        // A priced, non-subscription answer needs both price and currency. is_free is read on its
        // own, so a priced consultation can still be free.
        ConsultPriceObject paid = price("{\"price\":49.0,\"currency\":\"PLN\",\"payment_type\":\"braintree\",\"is_free\":true}");
        assertTrue(paid.hasData() && !paid.isSubscription() && paid.isFree());
        // A subscription without used_consults, or a price without a currency, does not count as
        // data.
        assertFalse("no use count", price("{\"payment_type\":\"subscription\",\"consults_limit\":\"3\"}").hasData());
        assertFalse("no currency", price("{\"price\":49.0}").hasData());
        // An answer with none of the price fields is empty.
        assertTrue(price("{\"success\":true}").isEmpty());
        // Malformed JSON and a null object both give null instead of throwing.
        assertNull(price("{oops"));
        assertNull(ConsultPriceObject.parse((JSONObject) null));
    }

    /** The price text the new-consultation screen builds from the server's plan, use and free offer. */
    @Test
    public void priceTextFollowsThePlanItsUseAndTheFreeConsultation() throws Exception {
        String email = "plan" + System.nanoTime() + "@example.com";
        Activity account = register("Ewa", "Plan", email);
        dismissGuides(account);
        Party patient = new Party(email, "secret1"), doctor = new Party("doktor@example.com", "doktor123");
        // The plan is set on the server as the web would set it, with a subscription id and a plan
        // id.
        patient.post("updateProfile", "stripe_subscription_id", "sub-from-the-web", "plan_id", "basic-monthly");
        List<String> texts = Arrays.asList("Your first consultation is free.", "Consultations in your plan: 3, used so far: 0.",
                "You have used all consultations in your plan. Price of the consultation: 49.00 PLN");
        // Step 0 expects the free text, then creates one consultation. Step 1 expects "3, used so
        // far: 0", then creates three. Step 2 expects the used-up text and creates none, since
        // step < 2 fails: one free consultation and three on the plan, four in all.
        for (int step = 0; step < texts.size(); step++) {
            Activity create = Host.click(account, R.id.imageButtonQuickConsultation);
            assertEquals(texts.get(step), text(create, R.id.textPrice));
            create.onBackPressed();
            Host.settle();
            // Consultations held meanwhile: the first was free, the next three use the plan.
            for (int i = 0; i < step * 2 + 1 && step < 2; i++) {
                // Each consultation is created, accepted and ended on the server, so it counts as
                // used the next time the screen opens.
                String hash = patient.post("createConsultation/", "chat_type", "chat").getAsJsonObject("data").get("hash").getAsString();
                doctor.post("acceptConsultation/hash/" + hash);
                doctor.post("endConsultation/code/" + hash);
            }
        }
        // Switching to the family plan turns the text into the unlimited one.
        patient.post("updateProfile", "plan_id", "family-monthly");
        Activity create = Host.click(account, R.id.imageButtonQuickConsultation);
        assertEquals("Your plan covers an unlimited number of consultations.", text(create, R.id.textPrice));
    }

    @Test
    public void jsonParserFallsBackOnMissingAndOddFields() throws Exception {
        // The fields may sit at the top level or inside "data". A string price "12.5" is read as
        // 12.5, and type 2 becomes DOCTOR.
        ConsultationObject bare = JSONParser.getConsultation(new JSONObject("{\"hash\":\"h\",\"status\":4,\"is_canceled\":true,\"price\":\"12.5\",\"type\":2}"));
        ConsultationObject wrapped = JSONParser.getConsultation(new JSONObject("{\"success\":true,\"data\":{\"hash\":\"h\",\"status\":4}}"));
        assertEquals("h", bare.hash);
        assertEquals("h", wrapped.hash);
        assertEquals(4, wrapped.status);
        assertTrue(bare.is_canceled);
        assertEquals(12.5f, bare.price, 0f);
        assertEquals(Types.Enumeration.DOCTOR, bare.type);
        // is_canceled given as 1 rather than a boolean reads as false, an empty price reads as 0,
        // and a missing type means PATIENT.
        ConsultationObject odd = JSONParser.getConsultation(new JSONObject("{\"data\":{\"is_canceled\":1,\"price\":\"\"}}"));
        assertFalse(odd.is_canceled);
        assertEquals(0f, odd.price, 0f);
        assertEquals(Types.Enumeration.PATIENT, odd.type);
        // A null object still gives a consultation, with the status awaiting a doctor.
        assertEquals(ConsultationObject.STATUS_AWAITING_DOCTOR, JSONParser.getConsultation(null).status);

        // A missing id or type_id reads as -1, and a missing currency as "USD". is_employee 1
        // means employed, and a language entry that is not a string is kept as its text, "7".
        UserObject user = JSONParser.getUser(new JSONObject("{\"data\":{\"name\":\"Ann\",\"is_employee\":1,\"languages\":[\"en\",7]}}"));
        assertEquals(-1, user.id);
        assertEquals(-1, user.type_id);
        assertEquals("USD", user.currency);
        assertTrue(user.isEmployed && user.hasLanguage("en") && user.hasLanguage("7"));
        // Any is_employee other than 1, such as 2, reads as not employed.
        assertFalse(JSONParser.getUser(new JSONObject("{\"is_employee\":2}")).isEmployed);

        // A null object, or "data" given as an object instead of an array, gives an empty list.
        assertTrue(JSONParser.getHistoryList(null).isEmpty());
        assertTrue(JSONParser.getHistoryList(new JSONObject("{\"data\":{\"status\":4}}")).isEmpty());
        // Each array entry becomes one consultation, even one with an odd status such as -1.
        List<ConsultationObject> history = JSONParser.getHistoryList(new JSONObject("{\"data\":[{\"status\":4},{\"status\":-1}]}"));
        assertEquals(2, history.size());
        assertEquals(-1, history.get(1).status);

        // Text that isn't JSON gives type "", while an empty object gives type "empty".
        assertEquals("", JSONParser.getMessage("not json").type);
        assertEquals("empty", JSONParser.getMessage("{}").type);
        // Fields are URL-decoded, "%20" becoming a space, and may be read from inside "data" or
        // from the top level depending on the message.
        MessageObject end = JSONParser.getMessage("{\"type\":\"consult_end\",\"data\":{\"hash\":\"a%20b\",\"uid\":3}}");
        assertEquals("a b", end.hash);
        assertEquals(3, end.userId);
        MessageObject logged = JSONParser.getMessage("{\"type\":\"chat_msg\",\"uname\":\"Dr.%20Anna\",\"message\":\"Hi%20there\"}");
        assertEquals("Dr. Anna", logged.name);
        assertEquals("Hi there", logged.text);
        MessageObject file = JSONParser.getMessage("{\"type\":\"consult_file\",\"data\":{\"download_url\":\"http%3A%2F%2Fh%2Ff\",\"filename\":\"a.png\"}}");
        assertEquals("http://h/f", file.download_url);
    }

    @Test
    public void recordsPassedOnKeepTheirLinksAndFilesAndAlertsShowTheirOwnLabel() throws Exception {
        ConsultationObject c = JSONParser.getConsultation(new JSONObject("{\"data\":{\"hash\":\"h\",\"doctor_avatar_300\":\"http://h/d.png\","
                + "\"files\":[{\"filename\":\"a.pdf\"}]}}"));
        // The round trip must keep the Uri avatar field and the attachment list.
        ConsultationObject back = (ConsultationObject) passedOn(c);
        assertEquals("http://h/d.png", back.doctor_avatar_300.toString());
        assertEquals("a.pdf", back.attachments.get(0).filename);
        SignalObject s = new SignalObject();
        s.patient_avatar_300 = Uri.parse("http://h/p.png");
        assertEquals("http://h/p.png", ((SignalObject) passedOn(s)).patient_avatar_300.toString());

        // Labels are indexed by the enum's ordinal and must match the app's string resources.
        assertEquals(Host.app().getString(R.string.consultation_awaiting_payment), AlertObject.TypeLabels[AlertObject.Type.AWAITING_PAYMENT.ordinal()]);
        assertEquals(Host.app().getString(R.string.consultation_later), AlertObject.TypeLabels[AlertObject.Type.LATER.ordinal()]);
    }

    /** The record written out and read back, as an intent extra or saved state carries it. */
    private static Object passedOn(Serializable record) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Writing throws NotSerializableException if any field of the record, nested ones
            // included, cannot be serialized.
            out.writeObject(record);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void settingsKeepOnlyTheCardNumbersLastDigits() {
        Settings settings = new Settings();
        // The grouped number is saved through Preferences; only its last four digits, "1234", come
        // back.
        settings.setCreditCardNumber("4111 1111 1111 1234");
        new Preferences("patient@example.com").saveSettings(settings);
        assertEquals("1234", new Preferences("patient@example.com").readSettings().getCreditCardNumber());
        // The raw preferences file must not hold the full number, even in part: "4111" must not
        // appear anywhere in it.
        String stored = Host.app().getSharedPreferences("app.android.telemedi.co.telemedico", 0).getAll().toString();
        assertFalse(stored, stored.contains("4111"));
    }

    @Test
    public void apiLanguageIsTheDevicesUnlessLoggedInThenTheUsersOwn() {
        Preferences patient = new Preferences("patient@example.com");
        patient.saveLanguage("pl");
        // A saved language is not used until that user logs in, so "en" is read back first.
        assertEquals("never logged in", "en", patient.readLanguage());
        Activity account = Host.login("patient@example.com", "patient123");
        // After the login the API language is the user's own "pl".
        assertEquals("pl", Preferences.getLanguage());
        assertEquals("another user's", "en", new Preferences("nurse@example.com").readLanguage());

        // Logged out and started again, with no user in memory: the device's language.
        dismissGuides(account);
        clickText(account, R.string.button_logout);
        Host.shutdown();
        Activity login = Host.launch();
        // With no user in memory after logout and a restart, the device's "en" is used.
        assertEquals("en", Preferences.getLanguage());
        Activity form = clickText(login, R.string.button_register);
        // The EULA link on the registration form opens a web screen even without a user.
        form.findViewById(R.id.textViewEulaOne).performClick();
        assertTrue(Host.settle() instanceof WebActivity);
    }
}
