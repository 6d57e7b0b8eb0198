// Stand-in for the Hydna realtime channel client (not served by any registry): an event on a
// channel (open, data or signal) carrying its text payload.
package com.hydna;

public class ChannelEvent {
    private final String data;

    public ChannelEvent(String data) {
        this.data = data;
    }

    /**
     * The payload of the frame, unescaped; for the open event, the path that was opened.
     */
    public String getString() {
        return data;
    }
}
