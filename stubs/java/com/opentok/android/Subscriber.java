// Stand-in for the OpenTok Android SDK (not served by any registry): the playback of another
// party's stream. No video is decoded: its view is a plain solid view, and the audio and style
// settings change nothing.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Subscriber {
    private final Stream stream;
    private final View view;

    public Subscriber(Context context, Stream stream) {
        this.stream = stream;
        view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    public void setStyle(String key, String value) {
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
    }
}
