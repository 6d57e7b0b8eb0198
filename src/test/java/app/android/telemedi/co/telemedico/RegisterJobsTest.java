/*
 * Drives the registration screen under Robolectric, reached again from the app's start screen
 * through the register button. register() fills every field with values that pass and submits, and
 * the test that uses it then logs in with a new Party to read the account back from the server.
 * The link test opens each of the two terms links and reads the HTML that the web screen loaded.
 * The validation test submits the form again after each field is filled, so the dialogs must
 * appear in the order the form checks its fields. tearDown shuts the Host down after every test.
 */
package app.android.telemedi.co.telemedico;

import static app.android.telemedi.co.telemedico.Host.clickText;
import static app.android.telemedi.co.telemedico.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import app.android.telemedi.co.telemedico.activity.CompositeUserAccountActivity;
import app.android.telemedi.co.telemedico.activity.RegisterActivity;
import app.android.telemedi.co.telemedico.user.Preferences;

import com.google.gson.JsonObject;

import io.sff.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

    @After
    public void tearDown() {
        // Runs after every test, so no test inherits the app state that an earlier one left
        // behind.
        Host.shutdown();
    }

    private static Activity openRegister() {
        // clickText returns the screen that the click brings to the front, so the assertion fails
        // if the register button leads anywhere else.
        Activity register = clickText(Host.launchAgain(), R.string.button_register);
        assertTrue(register instanceof RegisterActivity);
        return register;
    }

    /** A new patient (password secret1, born 7.3.1990, female) signs up through the register form, which logs in. */
    static Activity register(String firstName, String lastName, String email) {
        Activity register = openRegister();
        type(register, R.id.editFirstName, firstName);
        type(register, R.id.editLastName, lastName);
        type(register, R.id.editEmail, email);
        type(register, R.id.editPassword, "secret1");
        type(register, R.id.editPasswordRepeat, "secret1");
        // Day 7, month 3 and year 1990 go in as separate fields; the server reads them back as
        // "1990-03-07".
        type(register, R.id.editDateDay, "7");
        type(register, R.id.editDateMonth, "3");
        type(register, R.id.editDateYear, "1990");
        // The sex radio button and the first terms checkbox both have to be set, or the form stops
        // with its sex or terms dialog, as formShowsItsValidationErrorsInOrder shows.
        register.findViewById(R.id.radioButtonFemale).performClick();
        register.findViewById(R.id.checkBoxEulaOne).performClick();
        // The returned activity is whatever follows the submit; for a valid, unused e-mail the
        // caller expects the patient account screen.
        return clickText(register, R.string.button_register);
    }

    /** Clicks register and returns the message of the dialog it shows. */
    private static String registerError(Activity register) {
        clickText(register, R.string.button_register);
        // Robolectric's latest alert dialog is read, so a click that shows no new dialog would
        // return the message of an earlier one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void validFormCreatesTheAccountWhichLogsIn() throws Exception {
        // nanoTime makes the e-mail new on each run, so the server does not refuse it as already
        // in use, as it does in the validation test.
        String email = "ann" + System.nanoTime() + "@example.com";
        assertTrue(register("Ann", "Lee", email) instanceof CompositeUserAccountActivity);
        assertEquals(email, Preferences.readCredentials().getUserName());
        // A separate login with the same e-mail and secret1 shows that the server stored the
        // account with the typed password, not only that the app saved credentials.
        JsonObject account = new Party(email, "secret1").get("getUser").getAsJsonObject("data");
        assertEquals("Ann Lee", account.get("name").getAsString());
        assertEquals("1990-03-07", account.get("birth").getAsString());
        assertEquals("F", account.get("sex").getAsString());
        // type_id 1 is the patient type, the only type the register form creates.
        assertEquals(1, account.get("type_id").getAsInt());
    }

    @Test
    public void bothEulaLinksOpenTheServersPage() {
        Activity register = openRegister();
        for (int link : new int[] {R.string.label_accept_terms, R.string.label_accept_privacy}) {
            Activity web = clickText(register, link);
            assertTrue(web instanceof WebActivity);
            // The page arrives through loadDataWithBaseURL, and the HTML is the assertion's
            // message, so a failure prints what was loaded.
            String html = shadowOf(findWebView(web)).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("Terms of use"));
            web.finish();
            // Finishing the web screen has to bring the same register activity back to the top
            // before the second link is clicked.
            assertTrue(Host.settle() == register);
        }
    }

    private static WebView findWebView(Activity web) {
        // The WebView is taken as the first child of the content view, which is where the web
        // screen places it.
        return (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void formShowsItsValidationErrorsInOrder() {
        Activity register = openRegister();
        assertEquals(register.getString(R.string.fields_has_to_be_filled_data), registerError(register));
        type(register, R.id.editFirstName, "Ann");
        type(register, R.id.editLastName, "Lee");
        type(register, R.id.editEmail, "patient@example.com");
        // With the names and e-mail filled, the next check is that a password is present.
        assertEquals(register.getString(R.string.fields_has_to_be_filled_password), registerError(register));
        type(register, R.id.editPassword, "abcd");
        type(register, R.id.editPasswordRepeat, "abcd");
        // "abcd" is four characters, too short for the minimum length, so this dialog appears
        // before the equality check.
        assertEquals(register.getString(R.string.passwords_minimum_length), registerError(register));
        type(register, R.id.editPassword, "secret1");
        assertEquals(register.getString(R.string.passwords_arent_equal), registerError(register));
        type(register, R.id.editPasswordRepeat, "secret1");
        assertEquals(register.getString(R.string.fields_has_to_be_filled_date), registerError(register));
        type(register, R.id.editDateDay, "30");
        type(register, R.id.editDateMonth, "2");
        type(register, R.id.editDateYear, "1990");
        // 30 February 1990 does not exist, so the date counts as filled but incorrect; changing
        // the day to 28 moves the check on to sex.
        assertEquals(register.getString(R.string.date_fields_incorrect), registerError(register));
        type(register, R.id.editDateDay, "28");
        assertEquals(register.getString(R.string.sex_is_not_choosen), registerError(register));
        register.findViewById(R.id.radioButtonMale).performClick();
        assertEquals(register.getString(R.string.eula_is_not_accepted), registerError(register));
        // A valid form with an e-mail already in use: the server refuses it.
        register.findViewById(R.id.checkBoxEulaOne).performClick();
        // The toast history is cleared so the assertion below can only see the toast that this
        // submit shows.
        ShadowToast.reset();
        assertTrue(clickText(register, R.string.button_register) == register);
        assertEquals(register.getString(R.string.registration_failed), ShadowToast.getTextOfLatestToast());
    }
}
