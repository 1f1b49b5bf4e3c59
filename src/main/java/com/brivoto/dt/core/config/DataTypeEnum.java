/*
 * Enumerates field data types keyed by the string codes "0" to "9", with String constants that
 * mirror each code. The is* predicates compare a caller's code against a constant's index, and
 * isCollection combines two of them.
 */
package com.brivoto.dt.core.config;

public enum DataTypeEnum {
  /** 字符串类型 */
  String("string", "0"),
  /** 数字类型 */
  Integer("integer", "1"),
  /** 布尔类型 */
  Boolean("boolean", "2"),
  /** 对象类型 */
  Object("object", "3"),
  /** 数组类型 */
  Array("array", "4"),
  /** 日期类型 */
  Date("date", "5"),
  /** char类型 */
  Char("char", "6"),
  /** double类型 */
  Double("double", "7"),
  /** long类型 */
  Long("long", "8"),
  /** float类型 */
  Float("float", "9");
  /**
   * These mirror each constant's index, so DataTypeEnum.ARRAY equals Array.getIndex() and callers
   * can compare codes without an enum instance.
   */
  public static final String STRING = "0";
  public static final String INTEGER = "1";
  public static final String BOOLEAN = "2";
  public static final String OBJECT = "3";
  public static final String ARRAY = "4";
  public static final String DATE = "5";
  public static final String CHAR = "6";
  public static final String DOUBLE= "7";
  public static final String LONG= "8";
  public static final String FLOAT= "9";

 
  /**
   * Both fields are strings here, unlike the int index in DataFormatEnum.
   */
  private String name;
  private String index;

  private DataTypeEnum(String name, String index) {
    this.name = name;
    this.index = index;
  }

  public String getName() {
    return name;
  }

  public String getIndex() {
    return index;
  }
  /**
   * Turns the int into its decimal text before matching, so 7 returns "double" and any value
   * outside 0 to 9 returns null.
   */
  public static String getDataTypeById(int index){
    for (DataTypeEnum c : DataTypeEnum.values()) {
        // the constant named String hides java.lang.String here
        if (c.getIndex().equals(java.lang.String.valueOf(index))) {
            return c.name;
        }
    }
    return null;
  }

  
  /**
   * Each predicate calls equals on dataType, so a null argument throws NullPointerException.
   */
  public static boolean isArray(String dataType) {
    if (dataType.equals(DataTypeEnum.Array.getIndex())) {
      return true;
    }
    return false;
  }
  
  public static boolean isString(String dataType) {
    if (dataType.equals(DataTypeEnum.String.getIndex())) {
      return true;
    }
    return false;
  }
  
  /**
   * Accepts only the double ("7") and integer ("1") codes; long ("8") and float ("9") return
   * false.
   */
  public static boolean isNumber(String dataType) {
    if (dataType.equals(DataTypeEnum.Double.getIndex())||dataType.equals(DataTypeEnum.Integer.getIndex())) {
      return true;
    }
    return false;
  }
  
  public static boolean isObject(String dataType) {
    if (dataType.equals(DataTypeEnum.Object.getIndex())) {
      return true;
    }
    return false;
  }
  
  /**
   * True for the array ("4") or object ("3") code.
   */
  public static boolean isCollection(String dataType) {
    
    if (isArray(dataType)||isObject(dataType)) {
      return true;
    }
    return false;
  }
}
