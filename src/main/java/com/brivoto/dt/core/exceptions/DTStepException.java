/*
 * Adds no state of its own; the four constructors forward their message and cause to DTException,
 * so callers can catch step failures by type.
 */
package com.brivoto.dt.core.exceptions;

/**
 * 执行步骤时所抛出的异常
 */
public class DTStepException extends DTException {

  private static final long serialVersionUID = -1;


  public DTStepException() { }

  public DTStepException(String message) { super(message); }
  
  public DTStepException(Throwable cause) { super(cause); }

  public DTStepException(String message, Throwable cause){
    super(message, cause);
  }
}
