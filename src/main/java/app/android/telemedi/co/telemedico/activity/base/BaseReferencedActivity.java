/*
 * Base for screens that keep the application's current-activity pointer pointing at themselves
 * while started and show a blocking wait dialog. onCreate and onStart register this screen, and
 * onStop and onDestroy clear the pointer only while it still names this screen. startWaiting and
 * stopWaiting share the one progressDialog field.
 */
package app.android.telemedi.co.telemedico.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.application.App;

import io.sff.activity.GoogleAnalyticsTrackedActivity;

/**
 * Base of the screens without an action bar: keeps the application reference, registers itself as
 * the current activity and shows the waiting dialog.
 */
public class BaseReferencedActivity extends GoogleAnalyticsTrackedActivity {

    protected App application;
    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGTAG = "BaseReferencedActivity";
        application = ((App) getApplicationContext());
        application.setCurrentActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers again on each start, so a screen that comes back into view becomes current
        // once more.
        application.setCurrentActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When one screen opens another, the new one's onStart runs before this onStop, so
        // clearing has to check identity first.
        clearReferences();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        // Dismisses any open dialog before the window is destroyed, so it does not outlive this
        // screen.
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
        // Only one dialog at a time: an open one is dismissed before it is replaced.
        stopWaiting();

        if (message == null || message.isEmpty()) {
            // A null or empty message falls back to the R.string.waiting text.
            message = getResources().getString(R.string.waiting);
        }

        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.progressDialog_base));
        // The user cannot dismiss it; only stopWaiting closes it.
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
}
