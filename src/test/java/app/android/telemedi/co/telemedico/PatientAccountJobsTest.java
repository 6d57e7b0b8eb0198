package app.android.telemedi.co.telemedico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.android.telemedi.co.telemedico.activity.CompositeSpecialistAccountActivity;
import app.android.telemedi.co.telemedico.activity.CompositeUserAccountActivity;
import app.android.telemedi.co.telemedico.activity.HistoryActivity;
import app.android.telemedi.co.telemedico.activity.LoginActivity;
import app.android.telemedi.co.telemedico.activity.PatientCardActivity;
import app.android.telemedi.co.telemedico.user.Preferences;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.gson.JsonObject;

import io.sff.activity.WebActivity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 to 10: the patient account, patient card, history and language. */
@RunWith(RobolectricTestRunner.class)
public class PatientAccountJobsTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    // region as a user does it

    /** Reads each guide the screen shows and presses its button; returns how many there were. */
    static int dismissGuides(Activity activity) {
        int count = 0;
        for (ShowcaseView guide; (guide = guide(activity.getWindow().getDecorView())) != null; count++) {
            guide.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
            idle(2);
        }
        return count;
    }

    private static ShowcaseView guide(View view) {
        if (view instanceof ShowcaseView && view.getVisibility() == View.VISIBLE) {
            return (ShowcaseView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ShowcaseView guide = guide(((ViewGroup) view).getChildAt(i));
            if (guide != null) {
                return guide;
            }
        }
        return null;
    }

    static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    static Activity clickText(Activity activity, String text) {
        byText(activity.getWindow().getDecorView(), text).performClick();
        return Host.settle();
    }

    /** Lets the given seconds pass on the main looper's clock. */
    static Activity idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return Host.settle();
    }

    /** Waits (real time) for the app's background threads, then lets the host act. */
    static Activity await() throws InterruptedException {
        Thread.sleep(1500);
        return Host.settle();
    }

    /** A new patient signs up through the register form, which logs in to the account. */
    static Activity register(String email, String lastName) {
        Host.app().getSharedPreferences("prefs", 0).edit().putBoolean("firstRun", true).commit();
        Activity login = Host.launch();
        Activity form = clickText(login, login.getString(R.string.button_register));
        int[] fields = {R.id.editFirstName, R.id.editLastName, R.id.editEmail, R.id.editPassword, R.id.editPasswordRepeat,
                R.id.editDateDay, R.id.editDateMonth, R.id.editDateYear};
        String[] values = {"Ewa", lastName, email, "secret1", "secret1", "7", "3", "1990"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        ((RadioButton) form.findViewById(R.id.radioButtonFemale)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.checkBoxEulaOne)).setChecked(true);
        return clickText(form, form.getString(R.string.button_register));
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 440, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 440, 0));
        Host.settle();
    }

    private static Activity menu(Activity account, int item) {
        ((ListView) account.findViewById(R.id.left_drawer)).performItemClick(null, item, item);
        return Host.settle();
    }

    private static int page(Activity account) {
        int page = ((ViewFlipper) account.findViewById(R.id.viewFlipper)).getDisplayedChild();
        assertEquals("page dot", page, (int) ReflectionHelpers.getField(account.findViewById(R.id.pageIndicator), "activeDot"));
        return page;
    }

    private static Activity faq(Activity account) {
        Activity web = menu(account, 3);
        assertTrue(web instanceof WebActivity);
        return web;
    }

    // endregion

    @Test
    public void patientAccountMenuPagesDotsGuideAndLogout() throws Exception {
        Activity account = Host.login("patient@example.com", "patient123");
        assertFalse("a guide covers the screen", account.findViewById(R.id.buttonHistory).isEnabled());
        assertEquals("menu guide, then the account page's three", 4, dismissGuides(account));
        assertTrue(account.findViewById(R.id.buttonHistory).isEnabled());

        assertEquals(1, page(menu(account, 1)));
        assertEquals(2, page(menu(account, 2)));
        swipe(account, 300, 20);
        assertEquals("the language page", 3, page(account));
        swipe(account, 300, 20);
        assertEquals("no wrap", 3, page(account));
        Activity web = faq(account);
        assertEquals("http://localhost:8765/web/en/faq", web.getIntent().getStringExtra(WebActivity.EXTRA_TEXT));
        web.onBackPressed();
        assertEquals(account, Host.settle());
        swipe(account, 20, 300);
        assertEquals(2, page(account));
        assertEquals(0, page(menu(account, 0)));

        // Back twice quickly asks to log out; a second back after the delay is a first one again.
        account.onBackPressed();
        idle(2);
        account.onBackPressed();
        Host.settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(confirm != null && confirm.isShowing());
        account.onBackPressed();
        Host.settle();
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(account, Host.settle());
        // The logout button ends the session: the next start shows the login form.
        assertNull(clickText(account, account.getString(R.string.button_logout)));
        assertFalse(Preferences.readAutologin());
        Host.shutdown();
        assertTrue(Host.launch() instanceof LoginActivity);
    }

    @Test
    public void patientCardValuesAreSavedPerUserAndShownAgain() {
        Activity account = Host.login("patient@example.com", "patient123");
        dismissGuides(account);
        Activity card = Host.click(account, R.id.buttonPacientCard);
        assertEquals(1, dismissGuides(card));
        ((Spinner) card.findViewById(R.id.spinnerPacient)).setSelection(2);
        ((Spinner) card.findViewById(R.id.spinnerSex)).setSelection(1);
        ((EditText) card.findViewById(R.id.editAge)).setText("34");
        assertEquals(account, Host.click(card, R.id.buttonSave));

        Host.shutdown();
        account = Host.launch();
        card = Host.click(account, R.id.buttonPacientCard);
        assertTrue(card instanceof PatientCardActivity);
        List<String> texts = Host.texts(card);
        assertTrue(texts.toString(), texts.contains("Someone else") && texts.contains("Female") && texts.contains("34"));
        assertEquals("another user's card", "", new Preferences("nurse@example.com").readAge());
    }

    @Test
    public void historyListsPastConsultationsForPatientAndSpecialist() throws Exception {
        String email = "history" + System.nanoTime() + "@example.com", lastName = "H" + System.nanoTime();
        Activity account = register(email, lastName);
        dismissGuides(account);
        Activity history = Host.click(account, R.id.buttonHistory);
        await();
        assertTrue(history instanceof HistoryActivity);
        assertTrue(Host.texts(history).contains(history.getString(R.string.history_empty)));
        history.onBackPressed();
        Host.settle();

        // A consultation held meanwhile (the patient on the web, a doctor accepting and ending it).
        Party patient = new Party(email, "secret1"), doctor = new Party("doctor@example.com", "doctor123");
        JsonObject created = patient.post("createConsultation/", "symptoms", "cough", "chat_type", "chat", "patient_type", "me");
        String hash = created.getAsJsonObject("data").get("hash").getAsString();
        doctor.post("acceptConsultation/hash/" + hash);
        doctor.post("endConsultation/code/" + hash);

        history = Host.click(account, R.id.buttonHistory);
        await();
        List<String> texts = Host.texts(history);
        assertTrue(texts.toString(), texts.contains("Dr. Anna Kowalska") && texts.contains(history.getString(R.string.consultation_status_completed)));
        assertFalse(texts.contains(history.getString(R.string.history_empty)));
        history.onBackPressed();
        Host.settle();

        clickText(account, account.getString(R.string.button_logout));
        Host.shutdown();
        Activity specialist = Host.login("doctor@example.com", "doctor123");
        assertTrue(specialist instanceof CompositeSpecialistAccountActivity);
        dismissGuides(specialist);
        history = Host.click(specialist, R.id.buttonHistory);
        await();
        assertTrue(Host.texts(history).contains("Ewa " + lastName));
    }

    @Test
    public void chosenLanguageIsSavedPerUserAndUsedInApiUrlsAfterIt() throws Exception {
        Activity account = Host.login("patient@example.com", "patient123");
        dismissGuides(account);
        for (int i = 0; i < 3; i++) {
            swipe(account, 300, 20);
        }
        Spinner language = (Spinner) account.findViewById(R.id.spinnerLanguage);
        assertEquals("English", language.getSelectedItem());
        language.setSelection(1);
        // Leaving the screen saves the choice.
        menu(account, 0);
        Host.click(account, R.id.buttonHistory).onBackPressed();
        Host.settle();
        assertEquals("pl", new Preferences("patient@example.com").readLanguage());
        assertEquals("http://localhost:8765/web/pl/faq", faq(account).getIntent().getStringExtra(WebActivity.EXTRA_TEXT));

        Host.shutdown();
        account = Host.launch();
        assertEquals("Polski", ((Spinner) account.findViewById(R.id.spinnerLanguage)).getSelectedItem());
        assertEquals("http://localhost:8765/web/pl/faq", faq(account).getIntent().getStringExtra(WebActivity.EXTRA_TEXT));
        assertEquals("another user's language", "en", new Preferences("nurse@example.com").readLanguage());
    }
}
