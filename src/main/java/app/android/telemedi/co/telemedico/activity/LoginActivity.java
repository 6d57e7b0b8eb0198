/*
 * Signs a user in with saved or typed credentials or with a Facebook session, then sends them to
 * the client or specialist account screen and starts PushService. onCreate sends the user to the
 * intro screen until a first-run flag is stored and fills the form from Preferences. When
 * autologin is stored and a network is present, it calls onLogin or onFacebookLogin itself. Both
 * sign-in paths end in the same branch on User.isClient(), but password success saves credentials,
 * autologin and role, while Facebook success saves only the Facebook autologin flag.
 * SimpleFacebook is fetched in onResume and onFacebookLogin and needs activity results forwarded
 * to finish its login flow.
 */
package app.android.telemedi.co.telemedico.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.AnalyticsDescriptionInterface;
import app.android.telemedi.co.telemedico.activity.base.BaseReferencedActivity;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.CredentialsObject;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.listeners.OnLoginListener;

public class LoginActivity extends BaseReferencedActivity implements AnalyticsDescriptionInterface {

    /**
     * Analytics label returned by getAnalyticsDescription; it stays null until onCreate sets it.
     */
    protected String analyticsDescrition;
    /** Edit text reference for password edit */
    private EditText editPassword;
    /** Edit text reference for login edit */
    private EditText editLogin;
    /**
     * Facebook helper bound to this activity; it is refreshed in onResume and onFacebookLogin and
     * read by onActivityResult and the login listener.
     */
    private SimpleFacebook simpleFacebook;

    @Override
    public String getAnalyticsDescription() {
        return analyticsDescrition;
    }


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOGTAG = "LoginActivity";
        analyticsDescrition = "Login view";

        // first run check
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The flag defaults to false, so a device that never stored it counts as a first run and
        // is sent to the intro.
        boolean             firstRun = settings.getBoolean("firstRun", false);
        if (false == firstRun) {
            Intent introIntent = new Intent(this, CompositeIntroActivity.class);
            startActivity(introIntent);
            // finish() does not end onCreate; the code below still runs, and isFinishing() reports
            // true from here on.
            finish();
        }
        setContentView(R.layout.activity_login);
        Preferences.convertToSecurePassword();
        // EditBox ref
        editLogin    = (EditText) findViewById(R.id.editLogin);
        editPassword = (EditText) findViewById(R.id.editPassword);

        // A null NetworkInfo means there is no active network, so isConnected stays false; a
        // network that is still connecting already counts as connected.
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo                 = connectivityManager.getActiveNetworkInfo();
        if (null != networkInfo)
            isConnected = networkInfo.isConnectedOrConnecting();

        if (Preferences.hasCredentials()) {
            CredentialsObject credentials = Preferences.readCredentials();
            if (null != editLogin) {
                editLogin.setText(credentials.getUserName());
                editLogin.invalidate();
            }
            if (null != editPassword) {
                editPassword.setText(credentials.getPassword());
                editPassword.invalidate();
            }
            // onLogin ignores its View argument, so null is passed to reuse the button handler;
            // autologin needs both the stored flag and a network.
            if (Preferences.readAutologin() && isConnected)
                onLogin(null);
        }


        // This check is separate from the password branch; with both autologins enabled it is
        // skipped once the password login has left this screen.
        if (!isFinishing() && Preferences.hasFacebookAutologin() && Preferences.readFacebookAutologin()
                && isConnected) //we need internet connection
            onFacebookLogin(null);

        // Being offline only shows a dialog; the form stays usable.
        if (!isConnected) {
            Utils.promptDialog(getString(R.string.internet_disconnected_title), getString(R.string.internet_disconnected_message));
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Button handler for password sign-in; the view is not used. It reads the form and calls
     * User.login; on success it stores the credentials and the autologin flag so the next onCreate
     * can sign in unattended. Every outcome leaves this screen: success goes to the account screen
     * for the user's role, failure to LoginFailedActivity.
     */
    public void onLogin(View view) {
        startWaiting();

        String login    = "";
        String password = "";
        try {
            login    = editLogin.getText().toString();
            password = editPassword.getText().toString();
        } catch (NullPointerException e) {
            Log.e(getClass().getName(), Guard.g(e.getLocalizedMessage()));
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
            // Clients get the user account screen; every other role goes to the specialist screen.
            if (user.isClient()) {
                intent = new Intent(application, CompositeUserAccountActivity.class);
            } else {
                intent = new Intent(application, CompositeSpecialistAccountActivity.class);
            }
            // PushService is started only after a successful login, before the account screen
            // opens.
            Intent pushService = new Intent(LoginActivity.this, PushService.class);
            startService(pushService);
            // CLEAR_TOP removes activities above an existing copy of the target in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // On failure, LoginFailedActivity takes over the retry, and finish() removes this
            // screen so back does not return here.
            Intent intent = new Intent(application, LoginFailedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
   }



    /**
     * Facebook button handler, also called by autologin with a null view. The configuration is
     * built and set globally before getInstance, so the helper uses these permissions and this app
     * id. With a live session the token is used at once; otherwise login(listener) runs, and the
     * listener goes on with the token once the session reports a login.
     */
    public void onFacebookLogin(View view) {
        // This local name shadows the field so the listener's log lines carry the method suffix.
        String     LOGTAG  = this.LOGTAG + ".onFacebookLogin";
        startWaiting();
        /* login part */
        // create permissions array
        Permission[] permissions = new Permission[] {
                Permission.PUBLIC_PROFILE,
                Permission.EMAIL,
        };
        // create configuration
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId(App.i().getResources().getString(R.string.fb_app_id))
                .setNamespace("telmedicin")
                .setPermissions(permissions)
                .build();
        // set configuration
        SimpleFacebook.setConfiguration(configuration);
        // create listener
        final OnLoginListener onLoginListener = new OnLoginListener() {
            @Override
            public void onLogin() {
                Log.i(LOGTAG, "Logged in");
                // The token is read only when the session reports a login.
                if (simpleFacebook.isLogin())
                    loginWithFacebook(simpleFacebook.getSession().getAccessToken());
            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {
                // Declined permissions are only logged; no screen changes.
                Log.w(LOGTAG, String.format("You didn't accept %s permissions", type.name()));
            }

            @Override
            public void onThinking() {
            }

            @Override
            public void onException(Throwable throwable) {
                // Ends the wait state and keeps this screen open with an error dialog.
                stopWaiting();
                Utils.promptDialog(getString(R.string.fb_login_fail_title), getString(R.string.fb_login_fail_message));
            }

            @Override
            public void onFail(String reason) {
                // Opens the password failure screen on top; unlike onLogin, this activity is not
                // finished.
                Intent intent = new Intent(getApplicationContext(), LoginFailedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
        // login logic here
        simpleFacebook = SimpleFacebook.getInstance(this);
        if (simpleFacebook.isLogin())
            loginWithFacebook(simpleFacebook.getSession().getAccessToken());
        else
            simpleFacebook.login(onLoginListener);
    }

    /**
     * Handles linked in login button press
     * @param view the pressed button
     */
    public void onLinkedInLogin(View view) {
    }

    /**
     * Signs in to the app's backend with the Facebook access token. Success saves only the
     * Facebook autologin flag, which onCreate reads on the next start, then follows the same role
     * routing and PushService start as onLogin. Failure stays on this screen with an error dialog
     * instead of opening LoginFailedActivity.
     */
    private void loginWithFacebook(String fbAccessToken) {
        User user = User.login(fbAccessToken);
        if (null != user && user.isAuthenticated()) {
            // enable autologin
            Preferences.saveFacebookAutologin(true);
            // switch activities
            Intent intent;
            if (user.isClient()) {
                intent = new Intent(application, CompositeUserAccountActivity.class);
            } else {
                intent = new Intent(application, CompositeSpecialistAccountActivity.class);
            }
            Intent pushService = new Intent(LoginActivity.this, PushService.class);
            startService(pushService);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            String fbLoginFailTilte = application.getResources().getString(R.string.fb_login_fail_title);
            String fbLoginFailMessage = application.getResources().getString(R.string.fb_login_fail_message);
            // The wait state is ended before the dialog so the form can be used again.
            stopWaiting();
            Utils.promptDialog(fbLoginFailTilte, fbLoginFailMessage);
        }
    }

    /**
     * Handles register button press
     * @param view the pressed button
     */
    public void onRegister(View view) {
        // This activity is not finished, so back from registration returns here.
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the helper to this activity on each resume; stopWaiting then ends any wait state
        // left by a login started before the user left.
        simpleFacebook = SimpleFacebook.getInstance(this);
        stopWaiting();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed to SimpleFacebook first so the login flow started by login(listener) can
        // complete.
        simpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        // Closes this activity directly rather than through the default back handling.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The login and password text is read before the layout is replaced, because
        // setContentView discards the old views.
        super.onConfigurationChanged(newConfig);
        // correct behaviour for landscape mode
        String login    = editLogin.getText().toString();
        String password = editPassword.getText().toString();
        setContentView(R.layout.activity_login);
        // The old references point to discarded views, so both fields are looked up again before
        // the saved text is written back into them.
        editLogin    = (EditText) findViewById(R.id.editLogin);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editLogin.setText(login);
        editPassword.setText(password);
    }
}
