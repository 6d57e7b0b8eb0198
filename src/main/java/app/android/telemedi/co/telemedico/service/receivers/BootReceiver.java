/*
 * Reacts to a broadcast by logging the saved user in and starting PushService. It does so only
 * when the device has an active or connecting network and the stored preferences allow an
 * automatic login.
 */
package app.android.telemedi.co.telemedico.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.CredentialsObject;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;

/**
 * This receiver is responsible to start the push service in background.
 * registers a push service.
 */

public class BootReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();


        // Because readAutologin must be true, the Facebook flag alone never qualifies. The stored
        // role must also exceed User.TYPE_PATIENT, where -1 means no role was saved, and an
        // encoded credentials entry must exist.
        if (
                isConnected &&
                        (Preferences.readAutologin() || Preferences.readFacebookAutologin()) &&
                        Preferences.readUserRole() > User.TYPE_PATIENT &&
                        Preferences.readAutologin() &&
                        isConnected &&
                        Preferences.hasCredentials()
                )
        {
            CredentialsObject co = Preferences.readCredentials();
            // Logs in with the decoded stored credentials, which are empty strings if decoding
            // failed.
            User.login(co.getUserName(), co.getPassword());
            Intent i = new Intent(context, PushService.class);
            context.startService(i);
        }
    }
}
