/*
 * Sends a Hydna channel exception to ACRA as a silent report, tagged with the connectivity state
 * read from the given monitor, or with a marker when no monitor was passed.
 */
package app.android.telemedi.co.telemedico.util;

import com.hydna.ChannelException;

import io.sff.utils.monitor.connectivity.ConnectivityMonitor;

import org.acra.ACRA;

public class AcraHelper {

    /**
     * Log exception silently
     *
     * @param exception     Hydna protocol exception
     * @param monitor       connectivity monitor
     */
    public static void hydnaChannelException(ChannelException exception, ConnectivityMonitor monitor) {
        // The flags are stored as custom data before the exception is handed over, so the report
        // built from it carries them.
        if (monitor != null) {
            // extract connectivity status
            final boolean dataTransferConnected = monitor.isDataTransferConnected();
            final boolean wifiConnected = monitor.isWifiConnected();
            // acra hook
            ACRA.getErrorReporter().putCustomData("DATA_TRANSFER_CONNECTED", String.valueOf(dataTransferConnected));
            ACRA.getErrorReporter().putCustomData("WIFI_CONNECTED", String.valueOf(wifiConnected));
            ACRA.getErrorReporter().handleSilentException(exception);
        } else {
            // Without a monitor no connectivity state can be read, so only this marker is
            // attached.
            ACRA.getErrorReporter().putCustomData("MONITOR", "WAS NULL");
            ACRA.getErrorReporter().handleSilentException(exception);
        }
    }
}
