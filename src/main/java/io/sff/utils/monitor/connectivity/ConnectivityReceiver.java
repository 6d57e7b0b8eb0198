/*
 * Broadcast receiver that caches whether Wi-Fi, mobile data and Bluetooth networks are connected,
 * and tells listeners on each connectivity broadcast. Every broadcast and every status query
 * re-reads the state from the system connectivity service before answering, so the cached flags
 * reflect the latest call. Listeners are kept in insertion order without duplicates and are
 * notified after the flags are refreshed.
 */
package io.sff.utils.monitor.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedList;

public class ConnectivityReceiver
extends BroadcastReceiver{

  private boolean isWifiConnected = false;

  private boolean isDataTransferConnected = false;

  private boolean isBluetoothConnected = false;

  private LinkedList<ConnectivityListener> connectivityListeners;

  public ConnectivityReceiver(Context context){
    super();
    // Sets the flags from the current system state right away; getStatus does not use the listener
    // list, so it can run before the list exists.
    this.getStatus(context);
    this.connectivityListeners = new LinkedList<ConnectivityListener>();
  }

  @Override
  public void onReceive(Context context, Intent intent){
    this.getStatus(context);
    // Iterates over a copy, so a listener may add or remove listeners from inside statusChanged.
    for(ConnectivityListener listener : new LinkedList<ConnectivityListener>(this.connectivityListeners)){
    	listener.statusChanged();
    }
  }

  /**
   * When the system returns no network info for a type, the previous flag is kept rather than
   * reset, so a type never reported stays false.
   */
  private void getStatus(Context context){
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if(wifiInfo != null)this.isWifiConnected = wifiInfo.isConnected();

    NetworkInfo dataTransferInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if(dataTransferInfo != null)this.isDataTransferConnected = dataTransferInfo.isConnected();

    NetworkInfo bluetoothInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
    if(bluetoothInfo != null)this.isBluetoothConnected = bluetoothInfo.isConnected();
  }

  public boolean isWifiConnected(Context context){
    this.getStatus(context);
    return this.isWifiConnected;
  }

  public boolean isDataTransferConnected(Context context){
    this.getStatus(context);
    return this.isDataTransferConnected;
  }

  public boolean isBluetoothConnected(Context context){
    this.getStatus(context);
    return this.isBluetoothConnected;
  }

  public void addConnectivityListener(ConnectivityListener connectivityListener){
    // contains compares with equals, so adding the same listener twice keeps a single entry and
    // one remove call drops it.
    if(!this.connectivityListeners.contains(connectivityListener)){
	    this.connectivityListeners.add(connectivityListener);
    }
  }

  public void removeConnectivityListener(ConnectivityListener connectivityListener){
    this.connectivityListeners.remove(connectivityListener);
  }
}
