/*
 * Shows the login form again after a failed sign-in and lets the user retry or open password
 * recovery. The retry listener repeats LoginActivity.onLogin: on success it saves credentials,
 * autologin and role, starts PushService and opens the account screen for the user's role. On
 * failure it replaces itself with a fresh copy of this screen. A connectivity check runs at
 * creation and again before the recovery page opens; when offline, each check only shows a dialog.
 */
package app.android.telemedi.co.telemedico.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.AnalyticsDescriptionInterface;
import app.android.telemedi.co.telemedico.activity.base.BaseReferencedActivity;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.URLs;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;

import io.sff.utils.monitor.connectivity.ConnectivityMonitor;

public class LoginFailedActivity extends BaseReferencedActivity implements AnalyticsDescriptionInterface {

    /**
     * Analytics label set in onCreate and returned by getAnalyticsDescription.
     */
    protected String analyticsDescrition;

    @Override
    public String getAnalyticsDescription() {
        return analyticsDescrition;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsDescrition = "Failed login view";
        setContentView(R.layout.activity_login_failed);
        // The view references are final locals so the click listener can capture them.
        final EditText   editLogin    = (EditText) findViewById(R.id.editLogin);
        final EditText   editPassword = (EditText) findViewById(R.id.editPassword);
        final View       buttonLogin  = findViewById(R.id.buttonLogin);
        // login action
        final View.OnClickListener loginButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWaiting();
                String login    = "";
                String password = "";
                try {
                    login    = editLogin.getText().toString();
                    password = editPassword.getText().toString();
                } catch (NullPointerException e) {
                    // If a field is missing, the strings stay empty and User.login still runs with
                    // "".
                    Log.e("LoginFailedActivity.loginButtonListener", Guard.g(e.getLocalizedMessage()), e);
                }
                User user = User.login(login, password);
                // A null user and an unauthenticated user both count as failure.
                if (null != user && user.isAuthenticated()) {
                    // save auth data
                    Preferences.saveCredentials(login, password);
                    // enable autologin
                    Preferences.saveAutologin(true);
                    // save role of the user
                    Preferences.saveUserRole(user.getType());
                    // switch activities
                    Intent intent;
                    // Clients go to the user account screen; any other role goes to the specialist
                    // screen.
                    if (user.isClient()) {
                        intent = new Intent(getApplicationContext(), CompositeUserAccountActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), CompositeSpecialistAccountActivity.class);
                    }
                    Intent pushService = new Intent(LoginFailedActivity.this, PushService.class);
                    startService(pushService);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    stopWaiting();
                    finish();
                } else {
                    // reload activity
                    Intent intent = new Intent(application, LoginFailedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Starting a new copy of this screen and finishing the current one brings back
                    // a freshly inflated form for another try.
                    startActivity(intent);
                    stopWaiting();
                    finish();
                }
            }
        };
        // attach action
        buttonLogin.setOnClickListener(loginButtonListener);
        // internet check
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo         networkInfo         = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network; a network that is still connecting
        // counts as connected.
        if (null != networkInfo)
            isConnected = networkInfo.isConnectedOrConnecting();
        // This check runs after the listener is attached, so being offline only shows a dialog and
        // the button stays usable.
        if (!isConnected) {
            Utils.promptDialog(getString(R.string.internet_disconnected_title), getString(R.string.internet_disconnected_message));
        }
    }


    /**
     * Opens the page from URLs.passwordRecovery() in whichever app handles ACTION_VIEW. Either
     * Wi-Fi or mobile data is enough to go on; with neither, only a dialog is shown.
     */
    public void sendNewPassword(View view) {
        ConnectivityMonitor connectivityMonitor = new ConnectivityMonitor(this);
        if (!connectivityMonitor.isWifiConnected() && !connectivityMonitor.isDataTransferConnected()) {
            Utils.promptDialog(getString(R.string.internet_disconnected_title), getString(R.string.internet_disconnected_message));
        } else {
            String url = URLs.passwordRecovery();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

}
