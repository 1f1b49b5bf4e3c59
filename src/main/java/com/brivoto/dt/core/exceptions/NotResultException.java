/*
 * A DTException with only message and message-plus-cause constructors; it has no no-arg form.
 */
package com.brivoto.dt.core.exceptions;

public class NotResultException extends DTException {
  public NotResultException(String msg){
    super(msg);
  }
  
  public NotResultException(String msg, Throwable cause){
    super(msg, cause);
  }
}
