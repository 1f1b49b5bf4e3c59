/*
 * A DTException subtype for HTTP errors; it adds no state, and each constructor passes its message
 * and cause to the superclass.
 */
package com.brivoto.dt.core.exceptions;

public class DTHttpException extends DTException {

  private static final long serialVersionUID = -1;

  public DTHttpException() { }

  public DTHttpException(String message) { super(message); }
  
  public DTHttpException(Throwable cause) { super(cause); }

  public DTHttpException(String message, Throwable cause){
    super(message, cause);
  }
}
