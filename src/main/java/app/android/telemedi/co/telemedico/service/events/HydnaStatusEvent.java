package app.android.telemedi.co.telemedico.service.events;

/**
 * POJO for HydnaStatusEvents
 * this class transport the status of the hydna connection via event bus
 *
 */
public class HydnaStatusEvent {

    /**
     * Holds CONNECTED or DISCONNECTED when built with the one-argument constructor. It stays null
     * when the no-argument constructor is used.
     */
    String type;
    public static final String CONNECTED = "CONNECTED";
    public static final String DISCONNECTED = "DISCONNECTED";

    /**
     * No argument constructor for libraries
     */
    public HydnaStatusEvent() {
    }

    public HydnaStatusEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
