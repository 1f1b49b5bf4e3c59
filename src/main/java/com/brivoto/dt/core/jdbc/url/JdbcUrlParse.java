package com.brivoto.dt.core.jdbc.url;

import com.brivoto.dt.core.jdbc.Dialect;
import com.brivoto.dt.core.jdbc.DialectFactory;

/**
 * 由JDBC连接地址得到驱动类与数据库类型
 */
public class JdbcUrlParse {

  /**
   * URL prefix (lower case) and the product name DialectFactory takes; each dialect's getLinkUrl
   * starts with one of them.
   */
  private static final String[][] URL_DB_TYPES = {
          {"jdbc:mysql:", "MySql"},
          {"jdbc:oracle:", "Oracle"},
          {"jdbc:microsoft:sqlserver:", "Microsoft SQL Server"},
          {"jdbc:sqlserver:", "SqlServer2005"}};

  /**
   * The driver class named by the URL's dialect, or null for a URL no dialect knows.
   */
  public static String getDriverClassName(String url) {
    Dialect dialect = DialectFactory.getInstance(getDbType(url, null));
    return dialect == null ? null : dialect.getDriverClass();
  }

  /**
   * The product name for the URL; for a URL no dialect knows, its subprotocol, a name
   * DialectFactory has no dialect for.
   */
  public static String getDbType(String url, String driverClassName) {
    // A null url throws NullPointerException; prefixes are matched on the lower-cased URL, so case
    // does not matter.
    String lowerUrl = url.toLowerCase();
    for (String[] urlDbType : URL_DB_TYPES) {
      if (lowerUrl.startsWith(urlDbType[0])) {
        return urlDbType[1];
      }
    }
    return lowerUrl.replaceFirst("^jdbc:([^:]*):.*", "$1");
  }
}
