// Stand-in for the Hydna realtime channel client (not served by any registry): the error raised
// when a channel can't be opened, written to or closed.
package com.hydna;

public class ChannelException extends Exception {

    public ChannelException(String message) {
        super(message);
    }

    public ChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
