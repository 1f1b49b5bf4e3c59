/*
 * Maps integer codes to SQL aggregate function names and wraps a field name in the matching call.
 */
package com.brivoto.dt.core.jdbc;

import com.brivoto.dt.core.utils.StringUtil;

public enum AggregateTypeEnum {
  MIN("min",4), COUNT("count",1), MAX("max",3), SUM("sum",2), AVG("avg",5);
  private String funName;
  private int index;
  private AggregateTypeEnum(String funName, int index){
    this.funName = funName;
    this.index = index;
  }
  public String getFunName() {
    return funName;
  }
  public int getIndex() {
    return index;
  }
  
  /**
   * Returns fieldName unchanged when StringUtil.isEmpty reports it empty or no code matches; for
   * example, (2, "amt") gives "sum(amt)" and (9, "amt") gives "amt".
   */
  public static String getFunWrapper(int index, String fieldName ){
    if(StringUtil.isEmpty(fieldName))
      return fieldName;
    for (AggregateTypeEnum c : AggregateTypeEnum.values()) {
      if (index == c.getIndex()) {
          return c.getFunName()+"("+fieldName+")";
      }
    }
    return fieldName;
  }
}
