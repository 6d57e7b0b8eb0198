/*
 * Passes an uncaught exception to each registered listener in registration order, then to
 * whichever default handler existed when this object was built.
 */
package io.sff.application.utils;

import java.util.ArrayList;
import java.util.List;

public class CustomUncaughtExceptionHandler
implements Thread.UncaughtExceptionHandler{

  /**
   * Static, so every instance shares the same listeners; registering through one handler affects
   * all of them.
   */
  private static List<ErrorHandlerInterface> errorHandlerList = new ArrayList<ErrorHandlerInterface>();

  private Thread.UncaughtExceptionHandler defaultHandler;

  public CustomUncaughtExceptionHandler(){
    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    for(ErrorHandlerInterface errorHandler : errorHandlerList){
    	errorHandler.exception(throwable);
    }
    // Forwarding to the saved handler keeps the platform's normal crash behaviour after the
    // listeners have run.
    this.defaultHandler.uncaughtException(thread, throwable);
  }
  
  public void registerHandler(ErrorHandlerInterface handler) {
    errorHandlerList.add(handler);
  }
  
  public void clearHandlers(ErrorHandlerInterface handler) {
    errorHandlerList.clear();
  }
}
