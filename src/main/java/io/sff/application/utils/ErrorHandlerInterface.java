/*
 * Callback that receives each uncaught exception before normal crash handling continues.
 */
package io.sff.application.utils;

public interface ErrorHandlerInterface{

  public void exception(Throwable throwable);
}
