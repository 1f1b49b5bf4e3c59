/*
 * A DTException subtype for data errors; each of its no-arg, message, cause and message-plus-cause
 * constructors forwards to the superclass.
 */
package com.brivoto.dt.core.exceptions;

public class DTDataException extends DTException {

  private static final long serialVersionUID = -1;


  public DTDataException() { }

  public DTDataException(String message) { super(message); }
  
  public DTDataException(Throwable cause) { super(cause); }

  public DTDataException(String message, Throwable cause){
    super(message, cause);
  }
}
