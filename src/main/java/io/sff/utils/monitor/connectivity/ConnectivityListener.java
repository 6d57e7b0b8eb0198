/*
 * Callback told that network status changed, without saying what changed.
 */
package io.sff.utils.monitor.connectivity;

public interface ConnectivityListener{

  public abstract void statusChanged();
}
