/*
 * Holds two system locks per instance, a high-performance Wi-Fi lock and a partial CPU wake lock,
 * and offers static helpers that toggle the keep-screen-on flag of an Activity window. Each
 * acquire call first releases the lock of that kind this instance holds, then creates and acquires
 * a fresh one, so an instance holds at most one lock of each kind. A SecurityException on acquire
 * is logged rather than thrown, which leaves an unheld lock that the has methods report as false.
 */
package app.android.telemedi.co.telemedico.service.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import app.android.telemedi.co.telemedico.api.Guard;

public class WakeLockManager
{

    public static final String LOGTAG = "WakeLockManager";

    public static final String WIFI_LOCK_NAME = "WakeLockManager.WiFiLock";
    public static final String WAKE_LOCK_NAME = "WakeLockManager.PartialWakeLock";

    /**
     * System services are fetched once at construction and reused for every lock created later.
     */
    private WifiManager wifiManager;
    private PowerManager powerManager;

    /**
     * Null until the first acquire, and null again after a held lock is released.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock partialWakeLock;

    public WakeLockManager(Context appContext)
    {
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
    }

    public void acquireWiFiLock()
    {
        // Each call creates a new lock; one held from an earlier call is released first.
        releaseWiFiLock();
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK_NAME);
        try
        {
            wifiLock.acquire();
        } catch (SecurityException e)
        {
            // The failure is not rethrown, so callers learn of it only through hasWiFiLock
            // returning false.
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
        }
    }

    public void releaseWiFiLock()
    {
        // A lock that is not held is neither released nor cleared, so the reference can stay
        // non-null.
        if (wifiLock != null && wifiLock.isHeld())
        {
            wifiLock.release();
            wifiLock = null;
        }
    }

    public boolean hasWiFiLock()
    {
        boolean status = false;
        if (wifiLock != null)
            status = wifiLock.isHeld();
        return status;
    }

    public void acquirePartialWakeLock()
    {
        // Like the Wi-Fi lock, each call creates a new lock and releases any earlier one first.
        releasePartialWakeLock();
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
        try
        {
            partialWakeLock.acquire();
        } catch (SecurityException e)
        {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
        }
    }

    public void releasePartialWakeLock()
    {
        if (partialWakeLock != null && partialWakeLock.isHeld())
        {
            partialWakeLock.release();
            partialWakeLock = null;
        }
    }

    public boolean hasPartialWakeLock()
    {
        boolean status = false;
        if (partialWakeLock != null)
            status = partialWakeLock.isHeld();
        return status;
    }

    public static void acquireWakeLock(Activity activity)
    {
        // The flag is not counted: adding it twice and clearing it once turns it off.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void releaseWakeLock(Activity activity)
    {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static boolean hasWakeLock(Activity activity)
    {
        Window w = activity.getWindow();
        // Reads the flag bit from the window's current layout attributes.
        return (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
