package com.brivoto.dt.core.exceptions;

/**
 * 异常堆栈工具。
 */
public class StackTrace {

  /**
   * Returns the message of the innermost cause, so a wrapped SQLException reads as the database's
   * own words; a cause without a message gives its class name.
   */
  public static String getMessage(Throwable e) {
    // A null e throws NullPointerException; a cause equal to itself ends the walk.
    Throwable root = e;
    while (root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }
    return root.getMessage() != null ? root.getMessage() : root.toString();
  }
}
