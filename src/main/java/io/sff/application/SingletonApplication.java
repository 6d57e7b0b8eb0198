/*
 * Gives static access to the running application: onCreate stores the instance, and both i() and
 * getInstance() return it, null until onCreate has run.
 */
package io.sff.application;

import android.app.Application;

public class SingletonApplication
extends Application{

  protected static SingletonApplication instance = null;
  
  public static SingletonApplication i(){
    return getInstance();
  }

  public static SingletonApplication getInstance(){
    return SingletonApplication.instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SingletonApplication.instance = this;
  }
}
