/*
 * Tests the card form and the plans page while the payment gateway cannot be reached. addCardForm
 * logs the patient in and opens the card page through menu item 1. card fills the form and submits
 * it, and awaitDialog lets the background work run until a dialog with the expected message shows.
 * A valid card therefore ends in the failure dialog, and an invalid one in the validation dialog.
 * The plans test gives the account a card on the server through Party, and removes it again in
 * finally.
 */
package app.android.telemedi.co.telemedico;

import static app.android.telemedi.co.telemedico.Host.await;
import static app.android.telemedi.co.telemedico.Host.clickText;
import static app.android.telemedi.co.telemedico.Host.dialog;
import static app.android.telemedi.co.telemedico.Host.menu;
import static app.android.telemedi.co.telemedico.Host.text;
import static app.android.telemedi.co.telemedico.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import app.android.telemedi.co.telemedico.activity.CompositeUserAccountActivity;
import app.android.telemedi.co.telemedico.activity.payments.AddCreditCardActivity;
import app.android.telemedi.co.telemedico.activity.payments.AddSubscriptionActivity;
import app.android.telemedi.co.telemedico.activity.payments.utils.PlanListAdapter;
import app.android.telemedi.co.telemedico.domain.PlanObject;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** Lets the app's background work run until the dialog with the message shows (30 s at most). */
    private static AlertDialog awaitDialog(String message) throws Exception {
        // The condition reads the latest dialog each time; contentEquals compares the CharSequence
        // message with the expected string.
        await(30, () -> dialog() != null && message.contentEquals(shadowOf(dialog()).getMessage()));
        return dialog();
    }

    private static void card(Activity form, String number, int month, int year, String cvc) {
        type(form, R.id.editCardHolderName, "Jan Test");
        type(form, R.id.editCreditCardNumber, number);
        ((Spinner) form.findViewById(R.id.spinnerExpiryMonth)).setSelection(month);
        ((Spinner) form.findViewById(R.id.spinnerExpoiryYear)).setSelection(year);
        type(form, R.id.editCVC, cvc);
        // Pressing add runs validation first; only a card that passes goes on to the gateway.
        clickText(form, R.string.button_add_card);
    }

    private static Activity addCardForm() {
        Activity account = menu(Host.login("patient@example.com", "patient123"), 1);
        assertTrue(account instanceof CompositeUserAccountActivity);
        // The add-card button shows only while the patient has no card.
        assertEquals(View.VISIBLE, account.findViewById(R.id.buttonAddCard).getVisibility());
        Activity form = Host.click(account, R.id.buttonAddCard);
        assertTrue(form instanceof AddCreditCardActivity);
        return form;
    }

    @Test
    public void validCardEndsInTheFailureDialogWithoutThePaymentGateway() throws Exception {
        Activity form = addCardForm();
        card(form, "4111111111111111", 0, 19, "123");
        // The typed number is regrouped into blocks of four.
        assertEquals("4111 1111 1111 1111", text(form, R.id.editCreditCardNumber));
        AlertDialog failed = awaitDialog(form.getString(R.string.stripe_adding_card_failed));
        // A fresh Party login confirms the server still holds an empty card id, so nothing was
        // saved.
        assertEquals("", new Party("patient@example.com", "patient123").get("getUser").getAsJsonObject("data").get("stripe_card_id").getAsString());
        // The negative button closes the form and returns to the account, where the button still
        // shows because no card was added.
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Activity account = Host.settle();
        assertTrue(account instanceof CompositeUserAccountActivity);
        assertTrue(form.isDestroyed());
        assertEquals(View.VISIBLE, account.findViewById(R.id.buttonAddCard).getVisibility());
    }

    @Test
    public void cardFormRejectsBadNumberExpiryAndCvc() throws Exception {
        Activity form = addCardForm();
        String invalid = form.getString(R.string.creditcard_validation_has_failed_try_again);
        String[][] cases = {
            {"4111111111111112", "5", "19", "123"}, // Luhn checksum
            {"41111111112", "5", "19", "123"}, // too short (Luhn holds)
            {"4111111111111111", "0", "0", "123"}, // expired (01/2026)
            {"4111111111111111", "5", "19", "12"}, // CVC too short
        };
        for (String[] c : cases) {
            // Each bad case must end in the validation dialog, which is dismissed before the next
            // case so awaitDialog can't match an old one.
            card(form, c[0], Integer.parseInt(c[1]), Integer.parseInt(c[2]), c[3]);
            AlertDialog dialog = awaitDialog(invalid);
            assertEquals(form.getString(R.string.creditcard_validation_error), shadowOf(dialog).getTitle().toString());
            dialog.dismiss();
        }
        // Spaces in the number and a four-digit CVC pass validation, so this card reaches the
        // gateway and fails there.
        card(form, "5555 5555 5555 4444", 11, 19, "1234");
        awaitDialog(form.getString(R.string.stripe_adding_card_failed));
    }

    @Test
    public void plansPageOffersPlansOnlyWithACardAndTheBillingServiceListsNone() throws Exception {
        Activity account = menu(Host.login("patient@example.com", "patient123"), 2);
        // Without a card the plans button is hidden.
        assertEquals(View.GONE, account.findViewById(R.id.buttonAddSubscription).getVisibility());
        Host.shutdown();
        Party patient = new Party("patient@example.com", "patient123");
        // The card id is set on the server while the app is shut down, so the relaunch reads it.
        patient.post("updateProfile", "stripe_card_id", "card-of-the-test");
        try {
            account = menu(Host.launch(), 2);
            Activity plans = Host.click(account, R.id.buttonAddSubscription);
            assertTrue(plans instanceof AddSubscriptionActivity);
            // The plans are listed only for a customer the payment gateway knows; it can't be reached.
            await(30, () -> !ShadowDialog.getLatestDialog().isShowing());
            // The gateway can't be reached, so no plans are listed.
            assertEquals(0, ((ListView) plans.findViewById(R.id.listView)).getAdapter().getCount());
            // a plan row reused for a plan without description shows none
            PlanObject described = new PlanObject(), plain = new PlanObject();
            described.description = "10 consultations - monthly";
            PlanListAdapter rows = new PlanListAdapter(plans, List.of(described, plain), R.layout.listview_element_plan,
                    R.id.textName, R.id.textAmount, R.id.textDescription, null);
            // With no row to reuse, the plan with a description shows it.
            View row = rows.getView(0, null, null);
            assertEquals(View.VISIBLE, row.findViewById(R.id.textDescription).getVisibility());
            // Reusing that row for the plan with no description must hide the field.
            assertEquals(View.GONE, rows.getView(1, row, null).findViewById(R.id.textDescription).getVisibility());
        } finally {
            // Clears the card id again even if an assertion failed, so the shared patient account
            // has no card, as the add-card button checks in this file expect.
            patient.post("updateProfile", "stripe_card_id", "");
        }
    }
}
