/*
 * A DTException that keeps the request data of a failed access and also embeds that data in its
 * message.
 */
package com.brivoto.dt.core.exceptions;

public class DataAccessException extends DTException {
  private String accessData;

  public DataAccessException() { }

  public DataAccessException(String accessData, String message) {
    this(accessData, message, null);
  }

  public DataAccessException(String accessData, Throwable cause) {
    this(accessData, "访问异常",cause);
  }
  public DataAccessException(String accessData, String message, Throwable cause) {
    // For example, accessData "id=3" with message "timeout" gives "timeout，请求参数:[id=3]".
    super(String.format("%s，请求参数:[%s]", message,accessData), cause);
    this.accessData = accessData;
  }

   public String getAccessData() {
    return accessData;
  }
}
