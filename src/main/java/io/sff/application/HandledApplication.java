/*
 * Installs a crash handler as the process-wide default when the application starts.
 */
package io.sff.application;

import io.sff.application.utils.CustomUncaughtExceptionHandler;

public class HandledApplication
extends SingletonApplication{

  private CustomUncaughtExceptionHandler customUncaughtExceptionHandler;

  @Override
  public void onCreate() {
    super.onCreate();
    // The handler is built before it is installed, so its constructor records the previous default
    // handler, which it forwards to after its own listeners.
    this.customUncaughtExceptionHandler = new CustomUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this.customUncaughtExceptionHandler);
  }

  public CustomUncaughtExceptionHandler getUncaughtExceptionHandler(){
    return this.customUncaughtExceptionHandler;
  }
}
