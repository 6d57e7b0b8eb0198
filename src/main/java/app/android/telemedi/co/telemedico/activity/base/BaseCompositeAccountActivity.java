/*
 * Account-area activity in which the back key becomes a logout gesture. A second press within one
 * second opens a logout confirmation dialog. Confirming it logs out of Facebook, clears stored
 * login settings, shuts down push handling and the API, then leaves the screen.
 */
package app.android.telemedi.co.telemedico.activity.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.Preferences;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

public class BaseCompositeAccountActivity extends BaseActionBarActivity {
    /**
     * Set by each back press and cleared by a delayed task backClickDelay milliseconds later.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private long backClickDelay = 1000;

    @Override
    public void onBackPressed() {

        // Example: a press at 0 ms sets the flag and shows the prompt. A press at 600 ms finds the
        // flag set and opens the dialog. After 1000 ms the delayed task resets it. The second
        // press still shows the prompt and schedules its own reset.
        if (doubleBackToExitPressedOnce) { //wenn back button segudido das mal gedrückt wurde
            showClosedConsultDialog();
        }
        this.doubleBackToExitPressedOnce = true;
        Utils.prompt(getString(R.string.press_double_back_to_logout), Toast.LENGTH_SHORT);

        // The Handler is bound to the calling UI thread, so the reset also runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, backClickDelay);


    }

    public void showClosedConsultDialog() {
        Log.i(LOGTAG, "showClosedConsultDialog");
        // Built on the current activity's UI thread; with no current activity, no dialog appears.
        // The dialog cannot be cancelled, so it closes only through OK or Cancel.
        if (application != null && application.getCurrentActivity() != null) {
            application.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = BaseCompositeAccountActivity.this.getString(R.string.logout_confirmation_message);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            new ContextThemeWrapper(BaseCompositeAccountActivity.this, R.style.progressDialog_base));
                    alertDialog.setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.logout_confirmation_title)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    onLogout(null);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            })
                            .create()
                            .show();
                }
            });
        }
    }

    public void onLogout(View v) {
        // The progress dialog stays up until the base class's onDestroy dismisses it.
        startWaiting("Logging out...");


        OnLogoutListener onLogoutListener = new OnLogoutListener() {

            @Override
            public void onLogout() {
                Log.i(LOGTAG, "You are logged out");
            }

            @Override
            public void onThinking() {
            }

            @Override
            public void onException(Throwable throwable) {
            }

            @Override
            public void onFail(String reason) {
            }
        };

        // The listener only logs success. Failures and exceptions are dropped, and the local
        // logout continues either way.
        SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance(this);
        mSimpleFacebook.logout(onLogoutListener);

        // Clears the stored role and turns off both autologin preferences.
        Preferences.removeUserRole();
        Preferences.saveAutologin(false);
        Preferences.saveFacebookAutologin(false);
        if (pushService != null) {
            pushService.closeListener();
            pushService.alertsNotificationCancel();

        }
        Intent myIntent = new Intent(BaseCompositeAccountActivity.this, PushService.class);
        stopService(myIntent);
        if (api != null) {
            api.close();
        }
        // Calls the inherited back handling directly, bypassing this class's double-press check,
        // so the screen closes.
        super.onBackPressed();


    }
}
