/*
 * Drives the patient account as a user would through the Host helpers: logging in, dismissing
 * guides, switching pages by menu and swipe, pressing back and answering dialogs. Each test
 * asserts on the screens that result. Party plays backend-side actors, such as a consultation's
 * patient on the web and the doctor. Restarts are Host.shutdown followed by Host.launch or
 * Host.login, and they show which state outlives the app. dismissGuides, guide and page are static
 * so that other test classes can reuse them.
 */
package app.android.telemedi.co.telemedico;

import static app.android.telemedi.co.telemedico.Host.await;
import static app.android.telemedi.co.telemedico.Host.clickText;
import static app.android.telemedi.co.telemedico.Host.dialog;
import static app.android.telemedi.co.telemedico.Host.idle;
import static app.android.telemedi.co.telemedico.Host.menu;
import static app.android.telemedi.co.telemedico.Host.swipe;
import static app.android.telemedi.co.telemedico.Host.type;
import static app.android.telemedi.co.telemedico.RegisterJobsTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import app.android.telemedi.co.telemedico.activity.CompositeSpecialistAccountActivity;
import app.android.telemedi.co.telemedico.activity.HistoryActivity;
import app.android.telemedi.co.telemedico.activity.LoginActivity;
import app.android.telemedi.co.telemedico.activity.PatientCardActivity;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.util.ShowcaseViews;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.gson.JsonObject;

import io.sff.activity.WebActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 to 10: the patient account, patient card, history and language. */
@RunWith(RobolectricTestRunner.class)
public class PatientAccountJobsTest {

    @After
    public void tearDown() {
        // The same call the tests use before relaunching; after every test it leaves no app
        // running into the next one.
        Host.shutdown();
    }

    // region as a user does it

    /** Reads each guide the screen shows and presses its button; returns how many there were. */
    static int dismissGuides(Activity activity) {
        int count = 0;
        // Counting stops at the first search that finds no visible guide. Each press needs idle(2)
        // so the next guide has time to appear before the search runs again.
        for (ShowcaseView guide; (guide = guide(activity)) != null; count++) {
            guide.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
            idle(2);
        }
        return count;
    }

    /** The guide the screen shows, or null. */
    static ShowcaseView guide(Activity activity) {
        // Only visible guides count, so a guide that has been dismissed but is still attached is
        // not found again.
        return (ShowcaseView) Host.find(activity.getWindow().getDecorView(), v -> v instanceof ShowcaseView && v.getVisibility() == View.VISIBLE);
    }

    /** The page the flipper shows, which the page dots must show too. */
    static int page(Activity account) {
        int page = ((ViewFlipper) account.findViewById(R.id.viewFlipper)).getDisplayedChild();
        // Reads the indicator's private "activeDot" field by reflection, so every call to page
        // also checks that the dots agree with the flipper.
        assertEquals("page dot", page, (int) ReflectionHelpers.getField(account.findViewById(R.id.pageIndicator), "activeDot"));
        return page;
    }

    private static Activity faq(Activity account) {
        // Menu item 3 must open the FAQ web screen; asserting the type fails early if the menu
        // maps it elsewhere.
        Activity web = menu(account, 3);
        assertTrue(web instanceof WebActivity);
        return web;
    }

    // endregion

    @Test
    public void patientAccountMenuPagesDotsGuideAndLogout() throws Exception {
        Activity account = Host.login("patient@example.com", "patient123");
        // While a guide covers the screen the buttons below it are disabled.
        assertFalse("a guide covers the screen", account.findViewById(R.id.buttonHistory).isEnabled());
        // Four guides in all: one for the menu, then three on the account page.
        assertEquals("menu guide, then the account page's three", 4, dismissGuides(account));
        new ShowcaseViews.Builder(account).show();
        assertNull("a guide of no views shows nothing", guide(account));
        assertTrue(account.findViewById(R.id.buttonHistory).isEnabled());

        // Menu items 1 and 2 select the flipper pages of the same number.
        assertEquals(1, page(menu(account, 1)));
        assertEquals(2, page(menu(account, 2)));
        // This swipe moves one page forward, from page 2 to page 3, the language page. Repeated on
        // the last page, it leaves the page unchanged.
        swipe(account, 300, 20, 440);
        assertEquals("the language page", 3, page(account));
        swipe(account, 300, 20, 440);
        assertEquals("no wrap", 3, page(account));
        Activity web = faq(account);
        // The FAQ address combines the web base with the language, "en" here because nothing else
        // has been chosen.
        assertEquals("http://localhost:8765/web/en/faq", web.getIntent().getStringExtra(WebActivity.EXTRA_TEXT));
        web.onBackPressed();
        assertEquals(account, Host.settle());
        // The swipe with its x values swapped goes back one page, from 3 to 2.
        swipe(account, 20, 300, 440);
        assertEquals(2, page(account));
        assertEquals(0, page(menu(account, 0)));

        // Back twice quickly asks to log out; a second back after the delay is a first one again.
        account.onBackPressed();
        idle(2);
        // The idle between the two presses is long enough that this back counts as a first press
        // again, so no dialog appears.
        account.onBackPressed();
        Host.settle();
        assertNull(dialog());
        // Pressed straight after the previous back, this one is the quick second press and brings
        // up the logout confirmation.
        account.onBackPressed();
        Host.settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The negative answer keeps the session and returns to the account screen.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(account, Host.settle());
        // The logout button ends the session: the next start shows the login form.
        assertNull(clickText(account, R.string.button_logout));
        // Logging out clears autologin, which is why the restart below shows the login form rather
        // than the account.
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
        type(card, R.id.editAge, "34");
        // Saving finishes the card and returns to the account screen.
        assertEquals(account, Host.click(card, R.id.buttonSave));

        // the card rebuilt (the screen turned): its save button still leaves it
        PatientCardActivity turned = Robolectric.buildActivity(PatientCardActivity.class).setup().recreate().get();
        turned.findViewById(R.id.buttonSave).performClick();
        assertTrue(turned.isFinishing());

        Host.shutdown();
        // No logout happened, so the app relaunches straight into the account, and the card must
        // read back the saved values.
        account = Host.launch();
        card = Host.click(account, R.id.buttonPacientCard);
        assertTrue(card instanceof PatientCardActivity);
        List<String> texts = Host.texts(card);
        assertTrue(texts.toString(), texts.contains("Someone else") && texts.contains("Female") && texts.contains("34"));
        // Card values are stored per user email, so another user's age is still empty.
        assertEquals("another user's card", "", new Preferences("nurse@example.com").readAge());
    }

    @Test
    public void historyListsPastConsultationsForPatientAndSpecialist() throws Exception {
        // nanoTime makes both the email and the last name new on every run, so the account is new
        // and the doctor's list below can be matched on this run's name alone.
        String email = "history" + System.nanoTime() + "@example.com", lastName = "H" + System.nanoTime();
        Activity account = register("Ewa", lastName, email);
        dismissGuides(account);

        // A consultation held meanwhile (the patient on the web, a doctor accepting and ending it).
        Party patient = new Party(email, "secret1"), doctor = new Party("doctor@example.com", "doctor123");
        // The consultation is created on the server through Party, not in the app, as a patient on
        // the web would do it.
        JsonObject created = patient.post("createConsultation/", "symptoms", "cough", "chat_type", "chat", "patient_type", "me");
        String hash = created.getAsJsonObject("data").get("hash").getAsString();
        // The doctor accepts and then ends it, so the history shows it as completed.
        doctor.post("acceptConsultation/hash/" + hash);
        doctor.post("endConsultation/code/" + hash);

        Activity held = Host.click(account, R.id.buttonHistory);
        assertTrue(held instanceof HistoryActivity);
        // The history loads in the background, so the test waits up to ten seconds for the
        // doctor's name.
        await(10, () -> Host.texts(held).contains("Dr. Anna Kowalska"));
        List<String> texts = Host.texts(held);
        assertTrue(texts.toString(), texts.contains("Dr. Anna Kowalska") && texts.contains(held.getString(R.string.consultation_status_completed)));
        // a row reused for a consultation without avatar shows the default image, not the last one
        ListView list = held.findViewById(R.id.listView);
        // With no row to reuse, getView builds a new one.
        View row = list.getAdapter().getView(0, null, list);
        ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(new ColorDrawable(Color.RED));
        // Rebinding into the same row must replace that image, because this consultation has no
        // avatar and the row has to show the default resource.
        list.getAdapter().getView(0, row, list);
        assertEquals(R.drawable.default_profile_image_round, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        held.onBackPressed();
        Host.settle();

        clickText(account, R.string.button_logout);
        Host.shutdown();
        // After logout and a restart, the doctor's login opens the specialist account.
        Activity specialist = Host.login("doctor@example.com", "doctor123");
        assertTrue(specialist instanceof CompositeSpecialistAccountActivity);
        dismissGuides(specialist);
        Activity doctors = Host.click(specialist, R.id.buttonHistory);
        // The doctor's history lists the patient by first and last name.
        await(10, () -> Host.texts(doctors).contains("Ewa " + lastName));
    }

    @Test
    public void chosenLanguageIsSavedPerUserAndUsedInApiUrlsAfterIt() throws Exception {
        Activity account = Host.login("patient@example.com", "patient123");
        dismissGuides(account);
        // Three forward swipes go from page 0 to page 3, the language page.
        for (int i = 0; i < 3; i++) {
            swipe(account, 300, 20, 440);
        }
        Spinner language = (Spinner) account.findViewById(R.id.spinnerLanguage);
        assertEquals("English", language.getSelectedItem());
        // Index 1 is Polish, as the "pl" and "Polski" checks below confirm.
        language.setSelection(1);
        // Leaving the screen saves the choice.
        menu(account, 0);
        // The choice is saved only when the screen is left, here by going to page 0, opening the
        // history and coming back.
        Host.click(account, R.id.buttonHistory).onBackPressed();
        Host.settle();
        assertEquals("pl", new Preferences("patient@example.com").readLanguage());
        // The choice takes effect at once: the FAQ address now uses "pl".
        assertEquals("http://localhost:8765/web/pl/faq", faq(account).getIntent().getStringExtra(WebActivity.EXTRA_TEXT));

        Host.shutdown();
        account = Host.launch();
        // After a restart the spinner still shows the saved language, and the FAQ address still
        // uses it.
        assertEquals("Polski", ((Spinner) account.findViewById(R.id.spinnerLanguage)).getSelectedItem());
        assertEquals("http://localhost:8765/web/pl/faq", faq(account).getIntent().getStringExtra(WebActivity.EXTRA_TEXT));
        // The language is stored per user, so another account keeps the default "en".
        assertEquals("another user's language", "en", new Preferences("nurse@example.com").readLanguage());
    }
}
