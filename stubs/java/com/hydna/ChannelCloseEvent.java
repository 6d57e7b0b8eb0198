// Stand-in for the Hydna realtime channel client (not served by any registry): the event given
// to Channel.onClose, telling whether the channel was lost through an error and why.
package com.hydna;

public class ChannelCloseEvent extends ChannelEvent {
    private final boolean hadError;

    public ChannelCloseEvent(boolean hadError, String reason) {
        super(reason);
        this.hadError = hadError;
    }

    /**
     * True when the connection was lost, false when close() ended it.
     */
    public boolean hadError() {
        return hadError;
    }

    public String getReason() {
        return getString();
    }
}
