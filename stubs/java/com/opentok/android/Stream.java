// Stand-in for the OpenTok Android SDK (not served by any registry): a media stream published to
// a session by one connection. The stand-in makes up no streams of its own.
package com.opentok.android;

public class Stream {

    public enum StreamVideoType {
        CAMERA,
        SCREEN
    }

    private final String streamId;
    private final Connection connection;

    public Stream(String streamId, Connection connection) {
        this.streamId = streamId;
        this.connection = connection;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }
}
