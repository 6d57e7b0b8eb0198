/*
 * Collects card details from a form, checks them locally with Stripe's Card model, and registers
 * the card through BraintreeHelper on a background task. onAdd reads the fields and either reports
 * a validation error or starts CreditCardAddingTask. The task turns the returned token into a
 * profile update and reloads the shared user. onPostExecute then shows a failure dialog or routes
 * the user by the free-consultation preference, possibly into AddSubscriptionActivity. The waiting
 * state starts in onAdd and ends either in the validation-failure branch or at the end of
 * onPostExecute.
 */
package app.android.telemedi.co.telemedico.activity.payments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseActivity;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.util.FourDigitCardFormatWatcher;
import app.android.telemedi.co.telemedico.util.JSONParser;
import app.android.telemedi.co.telemedico.util.payments.BraintreeHelper;

import com.stripe.Stripe;
import com.stripe.android.compat.AsyncTask;
import com.stripe.android.model.Card;

public class AddCreditCardActivity extends BaseActivity {
    //UI
    private EditText editCardHolder = null;
    private EditText editCardNumber = null;
    private EditText editCardCVC = null;
    private Spinner spinnerCardExpMonth = null;
    private Spinner spinnerCardExpYear = null;
    private EditText editStreetAddress = null;
    private EditText editPostalCode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGTAG = "AddCreditCardActivity";
        analyticsDescrition = "User add credit card view";
        // Stripe.apiKey is a static field, so this assignment applies to the whole process. On
        // this screen the Card model serves for validateCard and for carrying the form fields.
        Stripe.apiKey = this.getResources().getString(R.string.stripe_publishable_key);

        this.setContentView(R.layout.activity_add_credit_card);

        this.editCardHolder = (EditText) this.findViewById(R.id.editCardHolderName);
        this.editCardNumber = (EditText) this.findViewById(R.id.editCreditCardNumber);
        this.spinnerCardExpMonth =  (Spinner) this.findViewById(R.id.spinnerExpiryMonth);
        this.spinnerCardExpYear = (Spinner) this.findViewById(R.id.spinnerExpoiryYear);
        this.editCardCVC = (EditText) this.findViewById(R.id.editCVC);
        this.editStreetAddress = (EditText) this.findViewById(R.id.editStreetAddress);
        this.editPostalCode = (EditText) this.findViewById(R.id.editPostalCode);
        // The watcher is attached at creation, so the number onAdd reads is the field text as this
        // watcher leaves it.
        editCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());
    }

    /**
     * The form is read on the calling thread. Only the validation-failure branch stops the waiting
     * state here; on the other path CreditCardAddingTask stops it in onPostExecute.
     */
    public void onAdd(View view) {
        this.startWaiting();
        String final_card_holder_name = this.editCardHolder.getText().toString();
        String final_number = this.editCardNumber.getText().toString();
        int final_exp_month = Guard.parseInt(this.spinnerCardExpMonth.getSelectedItem().toString());
        int final_exp_year = Guard.parseInt(this.spinnerCardExpYear.getSelectedItem().toString());
        String final_cvc = this.editCardCVC.getText().toString();
        String final_street_address = this.editStreetAddress.getText().toString();
        String final_postal_code = this.editPostalCode.getText().toString();

        // Argument order decides which field is which. The street address is passed as the first
        // address line and the postal code as the zip, and doInBackground reads them back with
        // getAddressLine1 and getAddressZip. The null slots are address fields this form does not
        // collect.
        Card card = new Card(final_number, final_exp_month, final_exp_year, final_cvc, final_card_holder_name, final_street_address, null, null, null, final_postal_code, null);
        card.setName(final_card_holder_name);
        // Input that fails validation never reaches the network: the user sees the prompt and
        // stays on the filled form.
        if (card.validateCard()) {
            CreditCardAddingTask task = new CreditCardAddingTask();
            task.execute(card);
        } else {
            this.stopWaiting();
            Utils.promptDialog(this.application
                            .getResources()
                            .getString(R.string.creditcard_validation_error),
                    this.application.getResources().getString(R.string.creditcard_validation_has_failed_try_again));
        }
    }

    /**
     * The positive button only dismisses the dialog, so the entered data stays for another try.
     * The negative button leaves the screen through onBackPressed.
     */
    private void makeFailureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.progressDialog_base));
        builder.setMessage(this.getResources().getString(R.string.stripe_adding_card_failed))
                .setPositiveButton(this.getResources().getString(R.string.ok), null)
                .setNegativeButton(this.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AddCreditCardActivity.this.onBackPressed();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Registers the card off the main thread. The Boolean result is true only when a token came
     * back and, when the refreshed user has a card ID, that ID equals the token.
     */
    private class CreditCardAddingTask extends AsyncTask<Card, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startWaiting();
        }

        @Override
        protected Boolean doInBackground(Card... params) {
            Boolean result = false;
            Card c = params[0];

            String token = null;
            BraintreeHelper braintreeHelper = null;
            // Without a user or a customer ID no helper is obtained, the token stays null, and the
            // task reports failure.
            if (user != null && user.getCustomerID() != null) {
                braintreeHelper = BraintreeHelper.getInstance(user.getCustomerID());
            }
            if (braintreeHelper != null) {
                token = braintreeHelper.addCreditCard(c.getNumber(),
                        String.valueOf(c.getExpMonth()),
                        String.valueOf(c.getExpYear()),
                        c.getCVC(),
                        c.getName(),
                        c.getAddressZip(),
                        c.getAddressLine1());
            }

            // A token alone already counts as success. With token T, a refreshed user whose card
            // ID is T keeps true, a different card ID turns it false, and no card ID leaves it
            // true.
            result = token != null;

            if (token != null && api != null) {
                // The token goes in the eleventh position of updateProfile;
                // AddSubscriptionActivity leaves that slot null and fills the last two instead.
                // The response replaces the cached user's data before the card ID comparison.
                ServerResponse sr = api.updateProfile(null, null, null, null, null, null, null, null, null, null, token, null, null);
                user.setObject(JSONParser.getUser(sr.getJsonObject()));
                if (user.getCardID() != null)
                    result = user.getCardID().equals(token);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On failure the user stays on the form, with the option to leave offered in the
            // dialog.
            if (!aBoolean) {
                makeFailureDialog();
            } else {
                // After success the preference picks the exit. If it is set, plan selection opens
                // directly. Otherwise, when hasUserWantsFreeConsultation is false, the user is
                // asked first. In the remaining case the screen just closes.
                if (prefs.readUserWantsFreeConsultation()) {
                    Intent intent = new Intent(AddCreditCardActivity.this, AddSubscriptionActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (!prefs.hasUserWantsFreeConsultation()) {
                        new AlertDialog.Builder(new ContextThemeWrapper(AddCreditCardActivity.this,
                                        R.style.progressDialog_base))
                                .setIcon(R.mipmap.ic_launcher)
                                .setTitle(R.string.confirm_subscription_not_configured_title)
                                .setMessage(R.string.confirm_subscription_not_configured_message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(AddCreditCardActivity.this, AddSubscriptionActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onBackPressed();
                                    }
                                })
                                .create().show();
                    } else {
                        finish();
                    }
                }
            }
            // Runs after every branch, including those that already called finish or only showed a
            // dialog.
            stopWaiting();
        }
    }
}
