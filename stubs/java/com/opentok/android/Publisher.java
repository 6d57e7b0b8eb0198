// Stand-in for the OpenTok Android SDK (not served by any registry): the local camera and
// microphone published to a session. No camera is used: its view is a plain solid view, darker
// with video off, and the audio and camera settings are kept as state.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Publisher {
    private final View view;
    private boolean publishAudio = true;
    private int cameraIndex = 0;

    public Publisher(Context context, String name) {
        view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
    }

    public View getView() {
        return view;
    }

    /**
     * The style is ignored in this stub, unlike the OpenTok SDK, which applies it.
     */
    public void setStyle(String key, String value) {
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        view.setBackgroundColor(publishVideo ? Color.DKGRAY : Color.BLACK);
    }

    /**
     * Switches between the front (0) and back (1) camera.
     */
    public void swapCamera() {
        cameraIndex = 1 - cameraIndex;
    }

    public int getCameraId() {
        return cameraIndex;
    }
}
