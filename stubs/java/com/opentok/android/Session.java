// Stand-in for the OpenTok Android SDK (not served by any registry): a video-call session. No
// service is reached: connect and disconnect report to the session listener on the main thread,
// publish and subscribe only need the session connected, and no other party's stream is ever
// made up.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener sessionListener;
    private boolean connecting;
    private boolean connected;

    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    /**
     * No stream is ever made up, so its properties never change.
     */
    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
    }

    /**
     * Nothing is archived here.
     */
    public void setArchiveListener(ArchiveListener listener) {
    }

    /**
     * Reports onConnected on the main thread, or onError when there is no session id or token.
     * Throws IllegalStateException when already connected or connecting.
     */
    public synchronized void connect(String token) {
        if (connecting || connected) {
            throw new IllegalStateException("Session is already connected");
        }
        if (sessionId == null || sessionId.isEmpty() || token == null || token.isEmpty()) {
            postError("No session id or token to connect with");
            return;
        }
        connecting = true;
        handler.post(() -> {
            synchronized (this) {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
            }
            tell(listener -> listener.onConnected(this));
        });
    }

    /**
     * When the session was connected, reports onDisconnected on the main thread.
     */
    public synchronized void disconnect() {
        boolean wasConnected = connected;
        connecting = false;
        connected = false;
        if (wasConnected) {
            handler.post(() -> tell(listener -> listener.onDisconnected(this)));
        }
    }

    /**
     * Once connected, publishing sends nothing in this stub, unlike the OpenTok SDK, which streams
     * the publisher's camera and microphone to the session.
     */
    public synchronized void publish(Publisher publisher) {
        if (!connected) {
            postError("Session is not connected");
        }
    }

    /**
     * Once connected, subscribing plays nothing in this stub, unlike the OpenTok SDK, which plays
     * the other party's stream.
     */
    public synchronized void subscribe(Subscriber subscriber) {
        if (!connected) {
            postError("Session is not connected");
        }
    }

    /**
     * No media runs, so there is nothing to pause.
     */
    public void onPause() {
    }

    /**
     * No media runs, so there is nothing to resume.
     */
    public void onResume() {
    }

    private void postError(String message) {
        handler.post(() -> tell(listener -> listener.onError(this, new OpentokError(message))));
    }

    /**
     * Hands the call to the session listener set now, if any; run on the main thread.
     */
    private void tell(Consumer<SessionListener> call) {
        SessionListener listener;
        synchronized (this) {
            listener = sessionListener;
        }
        if (listener != null) {
            call.accept(listener);
        }
    }
}
