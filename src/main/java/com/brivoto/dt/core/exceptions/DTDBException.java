/*
 * A DTException subtype for database errors, with the four usual constructors that pass straight
 * to the superclass.
 */
package com.brivoto.dt.core.exceptions;

public class DTDBException extends DTException {

  private static final long serialVersionUID = -1;

  public DTDBException() { }

  public DTDBException(String message) { super(message); }
  
  public DTDBException(Throwable cause) { super(cause); }

  public DTDBException(String message, Throwable cause){
    super(message, cause);
  }
}
