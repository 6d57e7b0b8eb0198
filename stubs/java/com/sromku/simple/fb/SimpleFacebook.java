// Stand-in for the Simple Facebook sign-in library (not served by any registry): the sign-in
// service. No session is ever open here: login reports a failure, logout reports done.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;

public class SimpleFacebook {
    private static final SimpleFacebook instance = new SimpleFacebook();
    private static SimpleFacebookConfiguration configuration;

    /**
     * An open sign-in session; none is ever made by the stand-in.
     */
    public static final class Session {
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }

    private SimpleFacebook() {
    }

    public static void setConfiguration(SimpleFacebookConfiguration config) {
        configuration = config;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        return instance;
    }

    public boolean isLogin() {
        return false;
    }

    /**
     * Always null: no session is open.
     */
    public Session getSession() {
        return null;
    }

    /**
     * Reports the failure on the calling thread: no sign-in service can be reached.
     */
    public void login(OnLoginListener listener) {
        if (configuration == null) {
            listener.onFail("Sign-in is not configured");
        } else {
            listener.onFail("Sign-in service is not available");
        }
    }

    /**
     * No session is open, so the user is signed out at once.
     */
    public void logout(OnLogoutListener listener) {
        listener.onLogout();
    }

    /**
     * No sign-in screen is ever started, so no result belongs to this service.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
