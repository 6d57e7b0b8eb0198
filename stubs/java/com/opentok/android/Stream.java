// Stand-in for the OpenTok Android SDK (not served by any registry): a media stream published to
// a session by one connection. The stand-in makes up no streams of its own.
package com.opentok.android;

public class Stream {

    public enum StreamVideoType {
        CAMERA,
        SCREEN
    }

    private String streamId;
    private Connection connection;

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }
}
