/*
 * Turns a null string into an empty one, so the result can be passed to logging.
 */
package io.sff.utils;

public class Guard{

  public static String g(String str){
    return str != null ? str : "";
  }
}
