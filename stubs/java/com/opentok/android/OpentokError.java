// Stand-in for the OpenTok Android SDK (not served by any registry): an error reported to
// Session.SessionListener.onError.
package com.opentok.android;

public class OpentokError {
    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
