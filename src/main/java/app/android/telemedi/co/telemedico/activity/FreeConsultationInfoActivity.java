/*
 * Explains the free consultation offer and sends the user to the next screen based on whether the
 * inherited user has a non-blank card ID and subscription ID. When both exist, onPostCreate swaps
 * in alternate text and hides the decline button. Accept and decline both store the choice in
 * prefs, maybe start another activity, and then finish this one.
 */
package app.android.telemedi.co.telemedico.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseActivity;
import app.android.telemedi.co.telemedico.activity.payments.AddCreditCardActivity;
import app.android.telemedi.co.telemedico.activity.payments.AddSubscriptionActivity;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.user.User;

public class FreeConsultationInfoActivity extends BaseActivity{

    private TextView textGratisInfo;
    private Button buttonAcceptGratis;
    private Button buttonDeclineGratis;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGTAG = "FreeConsultationInfoActivity";
        analyticsDescrition = "Information about free consultation";
        setContentView(R.layout.activity_free_consultation_info);

        buttonAcceptGratis = (Button) findViewById(R.id.buttonAcceptGratis);
        buttonDeclineGratis = (Button) findViewById(R.id.buttonDeclineGratis);
        textGratisInfo = (TextView) findViewById(R.id.textGratisInfo);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the views looked up there are ready to change.
        if (hasCard(user) && hasSubscription(user)) {
            buttonAcceptGratis.setText(getResources().getString(R.string.button_gratins_info_continue));
            buttonDeclineGratis.setVisibility(View.GONE);
            textGratisInfo.setText(getResources().getString(R.string.gratins_info_alternate));
        }
    }

    private void runActivity(Class activityClass) {
        Intent i = new Intent(this, activityClass);
        startActivity(i);
    }

    /**
     * True only for a non-blank card ID. "  " trims to empty and gives false, and a null ID
     * throws, is logged, and also gives false.
     */
    private boolean hasCard(User user) {
        boolean result = false;
        try {
            if (!user.getCardID().trim().isEmpty()) result = true;
            else result = false;
        }catch (Exception e) {
            Log.d(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        return result;
    }

    /**
     * Same rules as hasCard, applied to the subscription ID.
     */
    private boolean hasSubscription(User user) {
        boolean result = false;
        try {
            if (!user.getSubscriptionID().trim().isEmpty()) result = true;
            else result = false;
        }catch (Exception e) {
            Log.d(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        return result;
    }

    /**
     * No card leads to adding one, and a card without a subscription leads to adding a
     * subscription. With both, no activity starts and finish returns to the previous screen.
     */
    public void onFreeConsultConfirm(View view) {
        prefs.saveUserWantsFreeConsultation(true);
        if (!hasCard(user)) {
            runActivity(AddCreditCardActivity.class);
        } else if (!hasSubscription(user)) {
            runActivity(AddSubscriptionActivity.class);
        }
        // Finishing removes this screen from the back stack, so back from the next screen skips
        // it.
        finish();
    }

    /**
     * Only the card matters here; a user with a card goes straight to creating a consultation
     * whether or not they have a subscription.
     */
    public void onFreeConsultDecline(View view) {
        prefs.saveUserWantsFreeConsultation(false);
        if (!hasCard(user)) {
            runActivity(AddCreditCardActivity.class);
        } else {
            runActivity(CompositeCreateConsultationActivity.class);
        }
        finish();
    }
}
