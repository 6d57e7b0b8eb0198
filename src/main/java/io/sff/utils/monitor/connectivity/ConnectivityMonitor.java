/*
 * Wraps a connectivity receiver for one context. The constructor builds the receiver and a filter
 * for connectivity broadcasts. start and stop register and unregister the receiver with the
 * context, and listeners added here are notified on each broadcast received while it is
 * registered. The status queries ask the receiver to re-read the system state, log the result, and
 * turn any failure into false.
 */
package io.sff.utils.monitor.connectivity;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import io.sff.utils.Guard;

public class ConnectivityMonitor{

  private static final String LOGTAG = "ConnectivityMonitor";

  private Context context;

  private ConnectivityReceiver connectivityReceiver;
  private IntentFilter intentFilter;

  public ConnectivityMonitor(Context context){
    this.context = context;
    this.init();
  }

  private void init(){
    this.intentFilter = new IntentFilter();
    this.intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    this.connectivityReceiver = new ConnectivityReceiver(this.context);
  }

  public void start(){
    // Until this runs, no broadcasts reach the receiver, so listeners are not called.
    this.context.registerReceiver(this.connectivityReceiver, this.intentFilter);
  }

  public void stop(){
    try{
      // Unregistering a receiver that is not registered throws IllegalArgumentException, for
      // example stop before start or a second stop; it is logged, not rethrown.
      this.context.unregisterReceiver(this.connectivityReceiver);
    }
    catch(IllegalArgumentException e){
      Log.wtf(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
    }
  }

  public boolean isWifiConnected(){
    boolean status = false;
    // Each query re-reads the system status through the receiver; an exception there is logged and
    // the method returns false.
    try{
      status = this.connectivityReceiver.isWifiConnected(this.context);
    }
    catch(Exception e){
      Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
    }
    Log.i(LOGTAG, "wifi connected: " + status);
    return status;
  }

  public boolean isDataTransferConnected(){
    boolean status = false;
    try{
      status = this.connectivityReceiver.isDataTransferConnected(this.context);
    }
    catch(Exception e){
      Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
    }
    Log.i(LOGTAG, "data transfer connected: " + status);
    return status;
  }

  public boolean isBluetoothConnected(){
    boolean status = false;
    try{
      status = this.connectivityReceiver.isBluetoothConnected(this.context);
    }
    catch(Exception e){
      Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
    }
    Log.i(LOGTAG, "bluetooth connected: " + status);
    return status;
  }

  /**
   * Listeners can be added before or after start, but they only hear broadcasts while the receiver
   * is registered.
   */
  public void addConnectivityListener(ConnectivityListener connectivityListener){
    this.connectivityReceiver.addConnectivityListener(connectivityListener);
  }

  public void removeConnectivityListener(ConnectivityListener connectivityListener){
    this.connectivityReceiver.removeConnectivityListener(connectivityListener);
  }
}
