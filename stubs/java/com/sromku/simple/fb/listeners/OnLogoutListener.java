// Stand-in for the Simple Facebook sign-in library (not served by any registry): the callbacks
// of a sign-out.
package com.sromku.simple.fb.listeners;

public interface OnLogoutListener {
    void onLogout();

    void onThinking();

    void onException(Throwable throwable);

    void onFail(String reason);
}
