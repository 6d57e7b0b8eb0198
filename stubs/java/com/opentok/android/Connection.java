// Stand-in for the OpenTok Android SDK (not served by any registry): a party's connection to a
// session, with the data it joined with.
package com.opentok.android;

public class Connection {
    private String connectionId;
    private String data;

    public String getConnectionId() {
        return connectionId;
    }

    public String getData() {
        return data;
    }
}
