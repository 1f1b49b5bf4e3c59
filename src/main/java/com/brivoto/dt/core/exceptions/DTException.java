/*
 * A checked exception. Each of its four constructors passes its message and cause unchanged to
 * Exception.
 */
package com.brivoto.dt.core.exceptions;

/**
 * 所有业务异常的基类。
 */
public class DTException extends Exception {

  private static final long serialVersionUID = -1;

  public DTException() { }

  public DTException(String message) { super(message); }

  public DTException(Throwable cause) { super(cause); }

  public DTException(String message, Throwable cause){
    super(message, cause);
  }
}
