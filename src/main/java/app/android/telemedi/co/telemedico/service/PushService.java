/*
 * Runs a long-lived Android service that keeps one Hydna channel open and reacts to consultation
 * signals arriving on it. onCreate builds the channel listener, the connectivity monitor, the
 * helper and the locks, and onStartCommand starts the monitor. The monitor's callback then either
 * creates the channel and connects it, or closes it when there is no network or no user. Incoming
 * keep_alive echoes trim the channel's keep-alive queue, and other signals go to PushHelper or are
 * queued in requestSignals. The channel field is read and replaced from the listener callbacks,
 * the keep-alive worker and the timer thread.
 */
package app.android.telemedi.co.telemedico.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.URLs;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.channels.ChannelListener;
import app.android.telemedi.co.telemedico.channels.HydnaChannel;
import app.android.telemedi.co.telemedico.channels.utils.HydnaHelper;
import app.android.telemedi.co.telemedico.domain.AliveObject;
import app.android.telemedi.co.telemedico.domain.SignalObject;
import app.android.telemedi.co.telemedico.service.events.HydnaStatusEvent;
import app.android.telemedi.co.telemedico.service.utils.WakeLockManager;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.AcraHelper;
import app.android.telemedi.co.telemedico.util.JSONParser;

import com.hydna.ChannelEvent;
import com.hydna.ChannelException;

import de.greenrobot.event.EventBus;

import io.sff.utils.WorkerThread;
import io.sff.utils.monitor.connectivity.ConnectivityListener;
import io.sff.utils.monitor.connectivity.ConnectivityMonitor;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PushService extends Service {

    private static final String LOGTAG = PushService.class.getName();

    /**
     * Set in onCreate and cleared in onDestroy only while shouldReconnectToHydna is true, so after
     * a logout-driven stop it keeps pointing at the destroyed service.
     */
    private static PushService instance = null;

    /**
     * Helpers.
     */
    private PushHelper pushHelper = null;
    private WakeLockManager wakeLockManager = null;
    private ConnectivityMonitor monitor;
    /**
     * Consultation requests queued while alertFlag is false; created in onCreate, filled in
     * onMessage and emptied by alertsNotificationCancel.
     */
    List<SignalObject> requestSignals = null;

    private WorkerThread keepAliveThread;

    /**
     * Hydna channel listener
     */
    private ChannelListener listener;

    /**
     * Chooses in onMessage between handing each signal to pushHelper (true) and queueing matching
     * consultation requests (false); changed through enableAlert.
     */
    private Boolean alertFlag = true;

    private boolean callAcceptedByThisInstance = false;

    /**
     * Hash is needed for reconnecting to Hydna consult channel.
     */
    private String hash;

    /**
     * Hydna connection
     */
    private HydnaChannel channel;

    /**
     * Whether the channels should be reconnected when the Hydna channel is set up again.
     */
    boolean shouldReconnectToHydna = true;

    protected App app;

    /**
     * Assigned in onCreate, so status events can only be posted once the service has been created.
     */
    private EventBus eventBus;

    /**
     * Holds the delayed reconnect scheduled during an active consultation; cancelled when the
     * network drops and in onDestroy.
     */
    private Timer timer = new Timer();

    public static PushService i() {
        return getInstance();
    }

    /**
     * startService is asynchronous, so the call that starts the service still returns null, and
     * instance is only set once onCreate runs; callers must handle null. Nothing is started while
     * no user is logged in, and failures are logged locally and sent through the API.
     */
    public static PushService getInstance() {
        try {
            if (instance == null && User.i() != null) {
                Context c = App.i();
                Intent intent = new Intent(c, PushService.class);
                c.startService(intent);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
            API.i().log(Utils.getLogPreamble() + "\n" + Utils.getStackTrace(e));
        }

        return instance;
    }

    public List<SignalObject> getRequestSignals() {
        return requestSignals;
    }

    /**
     * Needs onCreate to have run, since both pushHelper and requestSignals are created there.
     */
    public void alertsNotificationCancel() {
        pushHelper.alertsNotificationCancel();
        requestSignals.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, and the monitor is only started later in onStartCommand, so the listener and
        // helpers exist before any connectivity callback can create a channel.
        instance = this;
        this.app = (App)getApplicationContext();
        setupHydnaListener();
        setupConnectivityMonitor();
        pushHelper = new PushHelper(this);
        requestSignals = new LinkedList<SignalObject>();
        wakeLockManager = new WakeLockManager(App.i());
        // Both locks are held for the whole life of the service and released in onDestroy.
        wakeLockManager.acquireWiFiLock();
        wakeLockManager.acquirePartialWakeLock();
        eventBus = EventBus.getDefault();
    }

    /**
     * Setup connection listener
     */
    private ChannelListener setupHydnaListener() {
        final String LOGTAG = PushService.LOGTAG + ".setupHydnaListener";
        // One listener serves every channel: setupHydnaChannel passes this field to each new
        // HydnaChannel.
        listener = new ChannelListener() {
            @Override
            public void onConnect(ChannelEvent event) {
                Log.i(LOGTAG, "Connected, starting listening to channel");
                postHydnaStatusEvent();
                // Each successful connect resumes the keep-alive worker, creating it if onError or
                // refreshHydna discarded the previous one.
                setupKeepAlive();
            }

            @Override
            public void onMessage(ChannelEvent event) {
                Log.i(LOGTAG, "Received event from channel");

                JSONObject stringJSON = null;
                try {
                    // Non-JSON payloads and parse failures leave stringJSON null, so the message
                    // is dropped.
                    if (JSONParser.isJSONObject(event.getString())) {
                        stringJSON = new JSONObject(event.getString());
                    }
                    else {
                        Log.i(LOGTAG, "Is not JSON object");
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
                }

                if (stringJSON != null) {
                    String type = stringJSON.optString("type", "empty"); // "empty" if the packet has no type
                    if (type.equals("keep_alive")) {
                        AliveObject aliveObject = JSONParser.getAliveObject(stringJSON);
                        try {
                            // Only echoes of keep-alives sent by this device for this user are
                            // matched; the worker restarts the channel when this queue reaches
                            // KEEP_ALIVE_MAX_SIZE, so matched echoes keep it below that.
                            if (aliveObject.device.equals(Utils.getLogPreamble())
                                    && aliveObject.userId == User.i().getObject().id) {
                                if (channel != null) channel.pollTillKeepAliveElementRemovedOrEndOfQueue(aliveObject.hashCode());
                            }
                        } catch (NullPointerException e) {
                            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
                        }
                    }
                    else {
                        SignalObject signal = JSONParser.getSignal(stringJSON);
                        // With alerts disabled, only consult_request signals in one of the user's
                        // languages are queued; every other signal is dropped.
                        if(alertFlag) {
                            pushHelper.handleSignal(channel, signal);
                        }
                        else {
                            if (signal.type.equals("consult_request") && User.i().getObject().hasLanguage(signal.language)) {
                                requestSignals.add(signal);

                                // Minimized means the app has no current activity, so a
                                // notification is shown instead of a dialog.
                                if (isMinimized()) {
                                    pushHelper.alertsNotification();
                                } else {
                                    pushHelper.showRequestSignalsDialog();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onClose() {
                Log.i(LOGTAG, "Channel is now closed");
                // Pauses the worker without ending its thread, so the next onConnect resumes the
                // same thread through doWork.
                if (keepAliveThread != null) keepAliveThread.dontWork();
                postHydnaStatusEvent();
            }

            @Override
            public void onEndSignal() {
                Log.i(LOGTAG, "on Hydna channel end signal");
            }

            @Override
            public void onError(ChannelException error) {
                Log.i(LOGTAG, "on Hydna channel error");

                // The thread is stopped and dropped so the next onConnect creates a fresh worker.
                if (keepAliveThread != null) {
                    keepAliveThread.forcedStop();
                    keepAliveThread = null;
                }

                if (monitor != null) {
                    // The channel is rebuilt only while a network is up; otherwise the
                    // connectivity callback reconnects once the network returns.
                    if (monitor.isWifiConnected() || monitor.isDataTransferConnected()) {
                        AcraHelper.hydnaChannelException(error, monitor);
                        refreshHydna();
                    }
                }
            }
        };

        return listener;
    }

    /**
     * Called from the error callback and from the keep-alive worker's thread. Order: stop the
     * worker, close and null the channel, report the status, create a new channel, then reconnect
     * if still wanted.
     */
    public void refreshHydna() {
        if (keepAliveThread != null) {
            keepAliveThread.forcedStop();
            keepAliveThread = null;
        }
        forceCloseHydna();
        postHydnaStatusEvent();
        setupHydnaChannel();
        reconnectToHydnaIfNecessary();
    }

    private void setupKeepAlive() {
        Log.i(LOGTAG, "setupKeepAlive");
        // Each round calls the API keep-alive and sends a keep-alive on the channel, then restarts
        // the channel if too many are still queued.
        Runnable keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                API.getInstance().keepAlive();
                // The channel is read once: forceCloseHydna may null the field meanwhile on
                // another thread, and a round without a channel sends nothing.
                final HydnaChannel channel = PushService.this.channel;
                HydnaHelper.sendKeepAlive(channel);

                // With no channel the size counts as 0, so a missing channel never triggers a
                // refresh.
                int queueSize = channel == null ? 0 : channel.getKeepAliveQueue().size();
                if(queueSize >= HydnaChannel.KEEP_ALIVE_MAX_SIZE) {
                    // restart
                    refreshHydna();
                }
            }
        };

        // The worker is created paused with a 12000 delay and started once; later connects reuse
        // it and only call doWork.
        if (keepAliveThread == null) {
            keepAliveThread = new WorkerThread(keepAliveRunnable);
            keepAliveThread.dontWork();
            keepAliveThread.setDelay(12000);
            keepAliveThread.start();
        }
        keepAliveThread.doWork();
    }

    private void setupConnectivityMonitor() {
        Log.i(LOGTAG, "setupConnectivityMonitor");
        ConnectivityListener connectivityListener = new ConnectivityListener() {
            @Override
            public void statusChanged() {
                Log.i(LOGTAG, "Connectivity statusChanged");
                // Without a logged in user, wait a moment before checking the state again
                if (User.i() == null) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                // Parsed as (no wifi and no data) or no user. Example: wifi off, data on, user
                // present gives false and reconnects; wifi and data both off tears the channel
                // down.
                if (!monitor.isWifiConnected() && !monitor.isDataTransferConnected() || User.i() == null) {
                    Log.i(LOGTAG, "No network detected");
                    // Drops any delayed reconnect that is still pending.
                    timer.cancel();
                    // a cancelled Timer cannot schedule again
                    timer = new Timer();
                    Log.i(LOGTAG, "keepAliveThread is null: " + String.valueOf(keepAliveThread == null));
                    if (keepAliveThread != null) {
                        keepAliveThread.dontWork();
                    }
                    forceCloseHydna();
                    postHydnaStatusEvent();
                }
                else {
                    Log.i(LOGTAG, "We are teh connected to Internets, rielieze zi Cracken!");
                    // During an active consultation the reconnect runs 10000 ms later on the timer
                    // thread instead of in this callback.
                    if (User.i().hasActiveConsultation()) {
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                setupHydnaChannel();
                                reconnectToHydnaIfNecessary();
                            }
                        }, 10000); // wait ten seconds if connected during client consultation
                    }
                    else {
                        setupHydnaChannel();
                        reconnectToHydnaIfNecessary();
                    }
                }
            }
        };

        Log.i(LOGTAG, "Monitor is null: " + String.valueOf(monitor == null));
        // onStartCommand can run several times, so the monitor and its listener are created only
        // once.
        if (monitor == null) {
            Log.i(LOGTAG, "Setup new monitor object and add listener to it");
            monitor = new ConnectivityMonitor(this);
            monitor.addConnectivityListener(connectivityListener);
        }
    }

    /**
     * Both calls check the user's role, so at most one connects: specialists join the consultants
     * channel, clients join the consult channel for the stored hash.
     */
    private void reconnectToHydnaIfNecessary() {
        Log.i(LOGTAG, "Should reconnect to Hydna: " + String.valueOf(shouldReconnectToHydna));
        if (shouldReconnectToHydna) {
            startListeningToAlerts();
            startListeningForConsultAccept(hash);
        }
    }

    /**
     * Listeners are detached before the forced close, and the field is nulled whether or not a
     * channel existed.
     */
    private void forceCloseHydna() {
        Log.i(LOGTAG, "channel is null: " + String.valueOf(channel == null));
        if (channel != null) {
            Log.i(LOGTAG, "Force close channel");
            channel.removeListeners();
            channel.forceClose();
        }
        Log.i(LOGTAG, "Null the channel");
        channel = null;
    }

    private void postHydnaStatusEvent() {
        Log.i(LOGTAG, "postHydnaStatusEvent");
        HydnaStatusEvent hydnaStatusEvent = new HydnaStatusEvent();
        eventBus.post(hydnaStatusEvent);
    }

    /**
     * Keeps an existing channel, so repeated connectivity changes do not create duplicates.
     */
    private void setupHydnaChannel() {
        Log.i(LOGTAG, "setupHydnaChannel");
        final String LOGTAG = PushService.LOGTAG + ".setupHydnaChannel";

        Log.i(LOGTAG, "Channel is null: " + String.valueOf(channel == null));
        if (channel != null) {
            Log.i(LOGTAG, "Already created, do not setup new channel");
        }
        else {
            Log.i(LOGTAG, "Setup new channel object and add listener to it");
            channel = new HydnaChannel(listener);
        }
    }

    /**
     *
     * @return The return value indicates what semantics the system
     * should use for the service's current started state.
     * It may be one of the constants associated with the
     * START_CONTINUATION_MASK bits.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed for memory; each
        // start command starts the monitor again.
        monitor.start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use getInstance instead.
        return null;
    }


    /**
     * This channel is listening for Client consultation request.
     * Hash is not present in this case.
     */
    public void startListeningToAlerts() {
        Log.i(LOGTAG, "startListeningToAlerts");
        Log.i(LOGTAG, "User is null: " + String.valueOf(User.i() == null));
        // Only specialists connect here, and only when a channel already exists; otherwise the
        // flag alone lets a later reconnectToHydnaIfNecessary do it.
        if(User.i() != null) {
            if (User.i().isSpecialist()) {
                Log.i(LOGTAG, "User is specialist, sets shouldReconnectToHydna to true");
                shouldReconnectToHydna = true;
                Log.i(LOGTAG, "Channel is null: " + String.valueOf(channel == null));
                if (channel != null) {
                    channel.gracefullConnect(URLs.hydnaConsultantsChannel(), 7);
                }
            }
        }
    }

    /**
     * Returns true for a client with a non-empty hash even without a channel, because the stored
     * hash is reused by reconnectToHydnaIfNecessary once a channel is created. Returns false for
     * non-clients or a null or empty hash, leaving the stored hash unchanged.
     */
    public boolean startListeningForConsultAccept(String hash) {
        Log.i(LOGTAG, "startListeningForConsultAccept");
        Log.i(LOGTAG, "User is null: " + String.valueOf(User.i() == null));
        if(User.i() != null) {
            if (User.i().isClient()) {
                Log.i(LOGTAG, "User is client, sets shouldReconnectToHydna to true");
                shouldReconnectToHydna = true;
                if (hash != null && !hash.isEmpty()) {
                    Log.i(LOGTAG, "Consultation hash is present (not null)");
                    this.hash = hash;
                    Log.i(LOGTAG, "Channel is null: " + String.valueOf(channel == null));
                    if (channel != null) {
                        channel.gracefullConnect(URLs.hydnaConsulChannel() + hash, 7);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The handler is attached only to the current channel; a new channel from refreshHydna or a
     * reconnect gets only the service's own listener.
     */
    public boolean addHydnaListener(ChannelListener handler) {
        if (channel != null) {
            channel.addListener(handler);
            return true;
        }

        return false;
    }

    /**
     * @return whether the channel exists and is connected
     */
    public boolean isListening() {
        if (channel != null) {
            Log.i(LOGTAG, "Is (connected) listening to channel: " + String.valueOf(channel.isConnected()));
        }
        else {
            Log.i(LOGTAG, "Channel is null");
        }

        // False both when no channel exists and when it exists but is not connected.
        return (channel != null) && channel.isConnected();
    }

    public void closeListener() {
        Log.i(LOGTAG, "closeListener - closing channel");

        // Cleared so no later reconnect reopens the channels; the channel object itself is kept,
        // not nulled.
        shouldReconnectToHydna = false;
        if (channel != null) {
            channel.gracefullClose();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(LOGTAG, "onDestroy");

        // Stopped by the system, the service is forgotten, so the next getInstance starts it again.
        // At logout the listener was closed first: it is kept, so nothing restarts it for the
        // logged-out user.
        if (shouldReconnectToHydna) {
            // This check must come before closeListener, which clears the flag.
            instance = null;
        }
        closeListener();
        pushHelper.alertsNotificationCancel();
        stopKeepAlive();
        wakeLockManager.releaseWiFiLock();
        wakeLockManager.releasePartialWakeLock();
        monitor.stop();
        // A reconnect scheduled during a consultation must not open a channel for a stopped service.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Unlike the forced stops in onError and refreshHydna, this stops the worker gracefully.
     */
    private void stopKeepAlive() {
        Log.i(LOGTAG, "stopKeepAlive");
        if (keepAliveThread != null) {
            keepAliveThread.gracefullStop();
            keepAliveThread = null;
        }
    }

    /**
     * Asks the API to cancel the client's consultation request.
     * @param hash consultation hash
     * @return true if the user is a client and the request was sent
     */
    public boolean cancelRequestConsulation(String hash) {
        // Returns true for any client even when the API call threw, since the exception is only
        // logged.
        Log.i(LOGTAG, "cancelRequestConsultation");
        if (User.i() != null && User.i().isClient()) {
            try {
                API.i().cancelConsultation(hash);
            } catch (Exception e) {
                Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
            }

            return true;
        }

        return false;
    }

    /**
     * Sets whether incoming signals are handled directly or queued as consultation requests.
     * @param isAlertChecked new alert flag
     */
    public void enableAlert(boolean isAlertChecked) {
        Log.i(LOGTAG, "enableAlert() - alertFlag set to true");

        alertFlag = isAlertChecked;
    }

    /**
     * Both the flag and a connected channel are needed for true.
     */
    public boolean isAlertEnabled() {
        Log.i(LOGTAG, "Alert flag status: " + alertFlag);
        return alertFlag && isListening();
    }

    public boolean isMinimized() {
        // An app without a current activity counts as minimized.
        return App.i().getCurrentActivity() == null;
    }

    public PushHelper getHelper() {
        return pushHelper;
    }

    public boolean isCallAcceptedByThisInstance() {
        return callAcceptedByThisInstance;
    }

    public void setCallAcceptedByThisInstance() {
        callAcceptedByThisInstance = true;
    }

    public void clearCallAcceptedByThisInstance() {
        callAcceptedByThisInstance = false;
    }
}
