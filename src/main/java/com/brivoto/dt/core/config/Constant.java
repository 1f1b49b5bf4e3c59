/*
 * Holds shared settings. Three row-set values are read once from JVM system properties when the
 * class loads, and toInt falls back to the default when a property is absent or not a valid
 * integer.
 */
package com.brivoto.dt.core.config;

import java.io.File;

public class Constant {
  public static final int ROWS_IN_ROWSET = toInt(System.getProperty("ROWS_IN_ROWSET"), 10000);
  public static final int ROWSET_GET_TIMEOUT = toInt(System.getProperty("ROWSET_GET_TIMEOUT"), 50);
  public static final int ROWSET_PUT_TIMEOUT = toInt(System.getProperty("ROWSET_PUT_TIMEOUT"), 50);

  public static final String ROOT_PARENT_ID = "0";
  public static int ROOT_LEVEL = 1;
  public static String XPATH_SYMBOL = ".";
  public static final String FILE_SEPARATOR = File.separator;
  public static final String ORDER_SYMBOL = "-";

  public static String RESOURSE_DOMAIN_KEY = "dt";



  /**
   * Returns def when str is null, non-numeric or outside the int range, because Integer.parseInt
   * throws NumberFormatException in each case; for example, toInt("abc", 50) gives 50.
   */
  public static int toInt(String str, int def) {
      int retval;

      try {
        retval = Integer.parseInt(str);
      } catch (Exception e) {
        retval = def;
      }
      return retval;
    }
  

}
