/*
 * Holds the string keys used to look up step attributes: database connection keys, a URL and
 * connection timeout, web-service request keys, and a Java code key.
 */
package com.brivoto.dt.core.config;

public class StepAttributes {


  /**
   * All fields are public static and non-final, so any caller can reassign a key at runtime.
   */
  public static String key_jdbcUrl = "jdbcUrl";
  public static String key_user = "user";
  public static String key_pwd = "pwd";
  public static String key_port = "port";
  public static String key_ip = "ip";
  public static String key_dbName = "dbName";
  public static String key_dbType = "dbType";
  
  public static String url = "url";
  public static String connectionTimeout = "connectionTimeout";


  //webService
  public static String requestSoap = "requestSoap";
  public static String methodName = "methodName";
  public static String nameSpace = "nameSpace";
  public static String soapVersion = "soapVersion";
  public static String soapVersion11 = "SOAP11";
  public static String soapVersion12 = "SOAP12";
  
  //javaCode
  public static String javaCode = "javaCode";
  
 
}
