/*
 * Enumerates data-source formats, each with a name, an integer index and a description. The int
 * constants repeat those indexes for places that need a plain int. Each lookup scans values() in
 * order and returns null when no index matches.
 */
package com.brivoto.dt.core.config;

public enum DataFormatEnum {
  
  NOTDATA("not-data", 0, "无数据"),
  JSONSTRING("json-string", 1, "json字符串"),
  XMLSTRING("xml-string", 2,"xml字符串"),
  EXCELFILE("excel-file", 3, "excel文件"),
  CVSFILE("cvs-file", 4, "cvs&txt文件"),
  JSONFILE("json-file", 5, "json文件"),
  XMLFILE("xml-file", 6, "xml文件"),
  SQLQUERY("sql-query", 7,"sql语句查询");
  public static final int NotData= 0;
  public static final int JsonString = 1;
  public static final int XmlString = 2;
  public static final int ExcelFile = 3;
  public static final int CvsFile = 4;
  public static final int JsonFile = 5;
  public static final int XmlFile = 6;
  public static final int sqlQuery = 7;
  
  private String name;
  private int index;
  private String memo;

  private DataFormatEnum(String name, int index, String memo) {
    this.name = name;
    this.index = index;
    this.memo = memo;
  }

  public String getName() {
    return name;
  }

  public int getIndex() {
    return index;
  }
  // 普通方法
  public static String getDataFormatById(int index) {
    for (DataFormatEnum c : DataFormatEnum.values()) {
      if (c.getIndex() == index) {
        return c.name;
      }
    }
    return null;
  }

  /**
   * Same scan as getDataFormatById, but returns the constant itself; for example, 7 gives SQLQUERY
   * and 9 gives null.
   */
  public static DataFormatEnum getDataFormatEnumById(int index) {
    for (DataFormatEnum c : DataFormatEnum.values()) {
      if (c.getIndex() == index) {
        return c;
      }
    }
    return null;
  }

  /**
   * Only indexes 3 to 6 count as files; SQLQUERY (7), the two string formats and NOTDATA all
   * return false.
   */
  public static boolean isFile(int index) {
    if (index == EXCELFILE.index || index == CVSFILE.index || index == JSONFILE.index|| index == XMLFILE.index) {
      return true;
    }
    return false;
  }

  public static boolean isNotData(int index) {
    if (index == NOTDATA.index) {
      return true;
    }
    return false;
  }

  public String getMemo() {
    return memo;
  }
}
