/*
 * Collects a new patient's details, validates them in a fixed order and registers the account
 * through API.register. Each check after the first runs only while no earlier one has failed, so
 * only the first error is shown and no request is sent. On a success response the email and
 * password are stored with autologin and the patient role, and LoginActivity opens. Its onCreate
 * fills the form from those saved credentials and can sign in at once. The date and sex checks are
 * skipped for the imperialis flavour.
 */
package app.android.telemedi.co.telemedico.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.BuildConfig;
import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.AnalyticsDescriptionInterface;
import app.android.telemedi.co.telemedico.activity.base.BaseReferencedActivity;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.Flavors;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;

import io.sff.activity.WebActivity;
import io.sff.utils.monitor.connectivity.ConnectivityMonitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RegisterActivity extends BaseReferencedActivity implements AnalyticsDescriptionInterface {

    /**
     * Analytics label set in onCreate and returned by getAnalyticsDescription.
     */
    protected String analyticsDescrition;

    /** Radio button male reference */
    private RadioButton radioButtonMale;
    /** Radio button female reference */
    private RadioButton radioButtonFemale;
    /** Checkbox one reference for EULA */
    private CheckBox checkBoxEulaOne;
    /** Checkbox two reference */
    private CheckBox checkBoxEulaTwo;
    /** Checkbox three reference for newsletter */
    private CheckBox checkBoxNewsletter;
    /** Text View reference for EULA */
    private TextView textViewEulaOne;
    /** EditText first name */
    private EditText editFirstName;
    /** EditText last name */
    private EditText editLastName;
    /** EditText email */
    private EditText editEmail;
    /** EditText password */
    private EditText editPassword;
    /** EditText password repeat */
    private EditText editPasswordRepeat;
    /** edit text references for the birthday day (d month year) */
    private EditText editDateDay, editDateMonth, editDateYear;

    @Override
    public String getAnalyticsDescription() {
        return analyticsDescrition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGTAG = "RegisterActivity";
        analyticsDescrition = "Registration view";
        setContentView(R.layout.activity_register);
        // refs
        this.radioButtonMale = (RadioButton) findViewById(R.id.radioButtonMale);
        this.radioButtonFemale = (RadioButton) findViewById(R.id.radioButtonFemale);
        this.editFirstName = (EditText) findViewById(R.id.editFirstName);
        this.editLastName = (EditText) findViewById(R.id.editLastName);
        this.editEmail = (EditText) findViewById(R.id.editEmail);
        this.editPassword = (EditText) findViewById(R.id.editPassword);
        this.editPasswordRepeat = (EditText) findViewById(R.id.editPasswordRepeat);
        editDateDay = (EditText) findViewById(R.id.editDateDay);
        editDateMonth = (EditText) findViewById(R.id.editDateMonth);
        editDateYear = (EditText) findViewById(R.id.editDateYear);
        this.checkBoxEulaOne = (CheckBox) findViewById(R.id.checkBoxEulaOne);
        this.textViewEulaOne = (TextView) findViewById(R.id.textViewEulaOne);
        // LinkMovementMethod makes links in the EULA text clickable.
        this.textViewEulaOne.setMovementMethod(LinkMovementMethod.getInstance());
        // CheckBoxes
        this.checkBoxEulaTwo = (CheckBox) findViewById(R.id.checkBoxEulaTwo);
        this.checkBoxNewsletter = (CheckBox) findViewById(R.id.checkBoxNewsletter);
    }


    /**
     * check if number is between values (either string or int)
     */
    private boolean numberBetween(String numberString, int min, int max) {
        boolean status = false;
        int number = Integer.getInteger(numberString, 0);
        if ((number >= min) && (number <= max) ) status=true;
        return status;
    }
    private boolean numberBetween(int number, int min, int max) {
        boolean status = false;
        if ((number >= min) && (number <= max) ) status=true;
        return status;
    }

    /**
     * Button handler; the view is not used. It runs the field, password, date, sex and EULA
     * checks, then a network check, and calls register only when all of them pass. It ends by
     * showing the validation error, showing a failed-registration prompt, or moving on to
     * LoginActivity.
     */
    public void onRegister(View view) {

        // first level - check email, first, last name
        String email = null;
        String      firstName  = editFirstName.getText().toString();
        String      lastName   = editLastName.getText().toString();
        email = editEmail.getText().toString();
        String validationError = null;
        // The check is for empty, not blank, text, so a name made only of spaces passes.
        if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty()) {
            validationError = application.getResources().getString(R.string.fields_has_to_be_filled_data);
        }
        // second - password check
        String      password        = editPassword.getText().toString();
        String      passwordRepeat  = editPasswordRepeat.getText().toString();
        if (null == validationError) {
            // The minimum password length is 5: "abcd" fails here, while "abcde" goes on to the
            // equality check.
            if (password.isEmpty() || passwordRepeat.isEmpty())
                validationError = application.getResources().getString(R.string.fields_has_to_be_filled_password);
            else if (password.length() < 5)
                validationError = application.getResources().getString(R.string.passwords_minimum_length);
            else {
                if (!password.equals(passwordRepeat))
                    validationError = application.getResources().getString(R.string.passwords_arent_equal);
            }
        }
        // third - date
        String      dateDay     = editDateDay.getText().toString();
        String      dateMonth   = editDateMonth.getText().toString();
        String      dateYear    = editDateYear.getText().toString();

        // The flavour built here is not imperialis, so the date and sex checks always run.
        if (!BuildConfig.FLAVOR.equals(Flavors.IMPERIALIS) && null == validationError) {
            String compiledDate;
            SimpleDateFormat format;
            // The trimmed values replace the raw ones, so register receives them trimmed.
            dateDay   = dateDay.trim();
            dateMonth = dateMonth.trim();
            dateYear  = dateYear.trim();
            if (dateDay.isEmpty() || dateMonth.isEmpty() || dateYear.isEmpty()) {
                validationError = application.getResources().getString(R.string.fields_has_to_be_filled_date);
            } else {
                try {
                    format = new SimpleDateFormat("yyyy-MM-dd");
                    // Non-lenient parsing rejects impossible dates: day 31, month 2, year 1990
                    // becomes "1990-02-31", which throws ParseException and sets
                    // date_fields_incorrect.
                    format.setLenient(false);
                    // Only the month is padded: day "5", month "3", year "1990" becomes
                    // "1990-03-5", and the padded month is also what register receives.
                    if (1 == dateMonth.length())
                        dateMonth = "0" + dateMonth;
                    compiledDate = String.format("%s-%s-%s", dateYear, dateMonth, dateDay);
                    format.parse(compiledDate);
                } catch (ParseException e) {
                    validationError = application.getResources().getString(R.string.date_fields_incorrect);
                } catch (Exception e) {
                    // Any other exception is only logged and leaves validationError null, so
                    // registration goes on.
                    Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
                }
            }
        }
        // forth - sex
        Boolean isMale = null;
        String gender = "";
        if (!BuildConfig.FLAVOR.equals(Flavors.IMPERIALIS)) {
            if (null == validationError) {
                // With neither button checked the error is set; otherwise isMale follows the
                // checked button.
                if (radioButtonMale.isChecked() || radioButtonFemale.isChecked()) {
                    if (radioButtonMale.isChecked())
                        isMale = true;
                    if (radioButtonFemale.isChecked())
                        isMale = false;
                } else {
                    // male nor female checked
                    validationError = application.getResources().getString(R.string.sex_is_not_choosen);
                }
            }
        }
        // isMale stays null when the sex check was skipped or failed, which leaves gender as "".
        if (null != isMale) {
            if (isMale)
                gender = "M";
            else {
                    gender = "F";
            }
        }
        // fifth - rules
        boolean rulesFlag = this.checkBoxEulaOne.isChecked();
        // The EULA checkbox must be ticked; its state is also sent to register as the string
        // "true" or "false".
        if (null == validationError && !rulesFlag)
            validationError = application.getResources().getString(R.string.eula_is_not_accepted);
        // internet check
        if (null == validationError) {
            // Either Wi-Fi or mobile data counts as connected.
            ConnectivityMonitor connectivityMonitor = new ConnectivityMonitor(this);
            if (!connectivityMonitor.isWifiConnected() && !connectivityMonitor.isDataTransferConnected())
                validationError = application.getResources().getString(R.string.internet_disconnected_message);
        }
        ServerResponse response = null;

        if (null == validationError) {
            startWaiting();
            // register is called directly and its response is read right after it returns, between
            // startWaiting and stopWaiting.
            response = API.i().register(email, firstName, lastName,
                    User.TYPE_PATIENT, password, passwordRepeat,
                    String.valueOf(rulesFlag),
                    dateYear, dateMonth, dateDay,
                    gender);
            stopWaiting();
        } else {
            Utils.promptDialog(validationError);
        }
        // Success needs the string "true" under "success"; a missing key counts as failure. With
        // no request made, the validation dialog alone is shown.
        if (null != response && response.getJsonObject().optString("success", "false").equals("true")) {
            // Saving the credentials and autologin flag lets LoginActivity, opened next, fill the
            // form and sign in as the new patient when a network is present.
            Preferences.saveCredentials(email, password);
            Preferences.saveAutologin(true);
            Preferences.saveUserRole(User.TYPE_PATIENT);
            // This activity is not finished; CLEAR_TOP removes it when LoginActivity is already
            // below it in the task.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (null == validationError) {
            // A null response from register also ends up here.
            Utils.prompt(application.getResources().getString(R.string.registration_failed));
        }
    }

    /**
     * Shows the eula text in webview
     * @param view the layout view
     */
    public void showEulaOne(View view) {
        // Fetches the register subpage and opens its "data" text in WebActivity; when that key is
        // absent, nothing opens.
        String  eula        = API.i().getRegisterSubpage(6).getJsonObject().optString("data", null);
        if (null != eula) {
            Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
            intent.putExtra(WebActivity.EXTRA_TEXT, eula);
            startActivity(intent);
        }
    }

    /**
     * Same fetch and display as showEulaOne, using the same subpage.
     */
    public void showEulaTwo(View view) {
        String  eula        = API.i().getRegisterSubpage(6).getJsonObject().optString("data", null);
        if (null != eula) {
            Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
            intent.putExtra(WebActivity.EXTRA_TEXT, eula);
            startActivity(intent);
        }
    }
}
