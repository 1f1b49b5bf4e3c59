/*
 * Picks a Dialect implementation from a database product name. It also lists which products are
 * treated as supporting stored procedures and functions. Both lists are built from the nested
 * enum's display names, and getInstance uses the same names as match keys.
 */
package com.brivoto.dt.core.jdbc;

import java.util.Arrays;
import java.util.List;

/**
 * 添加和获取其他Dialect对象
 */
public class DialectFactory {
  
  /**
   * The name field is package-private so the static lists can read the display strings directly.
   */
  public static enum DatabaseProductsEnum {
    MYSQL("MySql"), MICROSOFT_SQL_SERVER("Microsoft SQL Server"), ORACLE("Oracle"), APACHE_DERBY("Apache Derby"), DB2("DB2"), POSTGRESQL("PostgreSQL"), SYBASE("Sybase");

    String name;

    private DatabaseProductsEnum(String name) {
      this.name = name;
    }
  }

  /**
   * 支持存储过程的数据库
   */
  public static final List<String> supportedDatabaseProductsForProcedures = Arrays.asList(
          DatabaseProductsEnum.MYSQL.name,
          DatabaseProductsEnum.MICROSOFT_SQL_SERVER.name,
          DatabaseProductsEnum.ORACLE.name,
          DatabaseProductsEnum.APACHE_DERBY.name,
          DatabaseProductsEnum.DB2.name,
          DatabaseProductsEnum.POSTGRESQL.name,
          DatabaseProductsEnum.SYBASE.name);

  /**
   * 支持函数的数据库
   */
  public static final List<String> supportedDatabaseProductsForFunctions = Arrays.asList(
          DatabaseProductsEnum.MYSQL.name,
          DatabaseProductsEnum.MICROSOFT_SQL_SERVER.name,
          DatabaseProductsEnum.ORACLE.name,
          DatabaseProductsEnum.POSTGRESQL.name);

  /**
   * Matches case-insensitively: "oracle" gives OracleDialect, and "mysql" gives MysqlDialect. The
   * SQL Server product name or "SqlServer2005" gives a SqlServerDialect built with the name as
   * passed. A null name throws NullPointerException, because equalsIgnoreCase is called on it
   * first.
   */
  public static Dialect getInstance(String databaseProductName) {
    Dialect provider = null;
    // oracle 数据库
    if (databaseProductName.equalsIgnoreCase(DatabaseProductsEnum.ORACLE.name)) {
      provider = new OracleDialect();
    } else if (databaseProductName
            .equalsIgnoreCase(DatabaseProductsEnum.MICROSOFT_SQL_SERVER.name)
            || "SqlServer2005".equalsIgnoreCase(databaseProductName)) {
      // sqlServer 数据库
      provider = new SqlServerDialect(databaseProductName);
    } else if (databaseProductName.equalsIgnoreCase(DatabaseProductsEnum.MYSQL.name)) {
      // mysql 数据库
      provider = new MysqlDialect();
    }
    // Null for any other name, including Derby, DB2, PostgreSQL and Sybase, so callers must handle
    // a missing dialect.
    return provider;
  }
  
  
}
