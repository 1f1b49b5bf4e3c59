/*
 * Static mappings between Oracle column types, JDBC type names and Java type names. They choose
 * numeric types from precision and scale, and character types from length. Any type that is not
 * recognised falls back to a fixed default: VARCHAR, DATE or String.
 */
package com.brivoto.dt.core.jdbc.sql;

public class JdbcTypeUtil {
  /**
   * 根据Oracle字段类型获取jdbcType
   * 
   * @param OracleType
   * @param precision
   * @param scale
   * @return
   */
  public static String getJdbcTypeByOracle(String OracleType, int precision, int scale) {
    // Matching is exact and case-sensitive, so "number" or any unlisted type falls back to
    // VARCHAR.
    String type = "VARCHAR";
    if (OracleType.equals("NUMBER")) {
      // With scale above 0 the type is FLOAT up to precision 9 and DOUBLE above it. Otherwise it
      // is INTEGER up to 9 and BIGINT above. NUMBER(12,2) maps to DOUBLE and NUMBER(8,0) to
      // INTEGER.
      if (scale > 0) {
        type = "FLOAT";
        if (precision > 9)
          type = "DOUBLE";
      } else {
        type = "INTEGER";
        if (precision > 9)
          type = "BIGINT";
      }
    } else if (OracleType.equals("DATE")) {
      type = "DATE";
    } else if (OracleType.equals("TIMESTAMP")) {
      type = "TIMESTAMP";
    } else if (OracleType.equals("CLOB")) {
      type = "CLOB";
    } else if (OracleType.equals("BLOB")) {
      type = "BLOB";
    }
    return type;
  }

  /**
   * 根据JdbcType获取Oracle字段类型
   * 
   * @param JdbcType
   * @param length
   * @param precision
   * @param scale
   * @return
   */
  public static String getOracleTypeByJdbcType(String JdbcType, int length, int precision, int scale) {
    String type = "DATE";
    // The input is upper-cased, so matching ignores case. Unlisted names, DATE among them, keep
    // the DATE default.
    JdbcType = JdbcType.toUpperCase();
    if (JdbcType.equals("FLOAT") || JdbcType.equals("DOUBLE")) {
      // DOUBLE with precision 10 and scale 2 gives NUMBER(10,2). The integer types drop the scale.
      type = "NUMBER(" + precision + "," + scale + ")";
    } else if (JdbcType.equals("BIGINT") || JdbcType.equals("INTEGER") || JdbcType.equals("LONG")) {
      type = "NUMBER(" + precision + ")";
    } else if (JdbcType.equals("VARCHAR") || JdbcType.equals("STRING")) {
      type = "VARCHAR2(" + length + ")";
      // Lengths above 4000 switch to CLOB: length 5000 gives CLOB, while 4000 gives
      // VARCHAR2(4000).
      if (length > 4000) {
        type = "CLOB";
      }
    } else if (JdbcType.equals("TIMESTAMP")) {
      // TIMESTAMP becomes Oracle DATE here, whereas getJdbcTypeByOracle maps Oracle TIMESTAMP to
      // TIMESTAMP.
      type = "DATE";
    } else if (JdbcType.equals("CLOB")) {
      type = "CLOB";
    } else if (JdbcType.equals("BLOB")) {
      type = "BLOB";
    }
    return type;
  }

  /**
   * 根据JdbcType获取Java字段类型
   * 
   * @param JdbcType
   * @return
   */
  public static String getJavaBeanByJdbcType(String JdbcType) {
    String type = "String";
    // The input is upper-cased before matching. FLOAT and DOUBLE both map to Double, DATE and
    // TIMESTAMP to Date, and every other name, CLOB included, to String.
    JdbcType = JdbcType.toUpperCase();
    if (JdbcType.equals("FLOAT") || JdbcType.equals("DOUBLE")) {
      type = "Double";
    } else if (JdbcType.equals("INTEGER")) {
      type = "Integer";
    } else if (JdbcType.equals("BIGINT")) {
      type = "Long";
    } else if (JdbcType.equals("DATE") || JdbcType.equals("TIMESTAMP")) {
      type = "Date";
    } else if (JdbcType.equals("CLOB")) {
      type = "String";
    } else {
      type = "String";
    }
    return type;
  }
  
}
