/*
 * Base activity for action-bar screens. In onCreate it restores the user, builds per-user
 * preferences and fetches the push and API singletons. After creation it opens the consultation
 * screen when the user has an active consultation. It registers itself as the application's
 * current activity on create and start. On stop and destroy it unregisters only if it is still the
 * current one, so a newer activity's registration survives. progressDialog holds at most one modal
 * progress dialog at a time.
 */
package app.android.telemedi.co.telemedico.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.ConsultationActivity;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.application.AppAnalyticsTracker;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.CredentialsObject;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;

public class BaseActionBarActivity extends ActionBarActivity implements AnalyticsDescriptionInterface {

    protected API api;
    protected PushService pushService;
    protected Preferences prefs;
    protected User user;
    /**
     * Set to the runtime class's full name in onCreate; a subclass can overwrite it after calling
     * super.onCreate.
     */
    protected String analyticsDescrition;
    protected String LOGTAG;
    protected App application;
    ProgressDialog progressDialog = null;

    public Preferences getPreferences() {
        return prefs;
    }

    @Override
    public String getAnalyticsDescription() {
        return analyticsDescrition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LOGTAG = "BaseActionBarActivity";
        analyticsDescrition = getClass().getName();
        application = ((App) getApplicationContext());
        application.setCurrentActivity(this);
        // With no user in memory it logs in again from stored credentials. That login may still
        // give null, in which case preferences are built for an empty user name.
        user = User.i();
        if (user == null) {
            CredentialsObject cred = Preferences.readCredentials();
            user = User.login(cred.getUserName(), cred.getPassword());
        }

        String userName = "";
        if (user != null) {
            userName = user.getUserName();
        }
        prefs = new Preferences(userName);
        pushService = PushService.getInstance();
        api = API.getInstance();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has finished, so user and application are already set when the check
        // happens.
        returnToConsultIfNecessary();
    }

    public void returnToConsultIfNecessary() {
        // A null user throws here and the exception is swallowed, so the current screen simply
        // stays.
        try {
            if (user.hasActiveConsultation() &&
                    !(application.getCurrentActivity() instanceof ConsultationActivity)) {
                startConsultationActivity();
            }
        } catch (NullPointerException w) {

        }
    }

    private void startConsultationActivity() {
        // Starts the consultation screen from whatever activity is current, on that activity's UI
        // thread; with no current activity nothing happens.
        if (application != null && application.getCurrentActivity() != null) {
            application.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(application.getApplicationContext(), ConsultationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Clear history stack
                    application.getCurrentActivity().startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppAnalyticsTracker.activityStart(this);
        application.setCurrentActivity(this);


    }

    @Override
    protected void onStop() {
        super.onStop();
        AppAnalyticsTracker.activityStop(this);
        // Drops the application's pointer to this activity once it is no longer visible.
        clearReferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the push singleton again on every resume rather than reusing the one from
        // onCreate, and shows its request-signals dialog when it exists.
        pushService = PushService.getInstance();
        if (pushService != null) {
            pushService.getHelper().showRequestSignalsDialog();
        }
    }


    @Override
    protected void onDestroy() {
        // Clears the current-activity reference and dismisses any progress dialog before the
        // activity is torn down.
        clearReferences();
        stopWaiting();
        super.onDestroy();
    }

    private void clearReferences() {
        Activity currActivity = application.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this)) {
            application.setCurrentActivity(null);
        }
    }


    public void startWaiting() {
        startWaiting(null);
    }

    public void startWaiting(String message) {
        // Dismisses any dialog still showing first, so at most one is up per activity. A null or
        // empty message falls back to the waiting string resource.
        stopWaiting();

        if (message == null || message.isEmpty()) {
            message = getResources().getString(R.string.waiting);
        }

        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.progressDialog_base));
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }


    public void stopWaiting() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Recursively sets the enabled state of every descendant but not of the passed group itself.
     * For example, a form holding a row disables the row and its buttons, but the form stays
     * enabled.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }
}
