package com.brivoto.dt.core.jdbc;

/**
 * 数据库类型 Dialect 
 * 提供对各个不同类型的数据库方言的支持
 */
public interface Dialect {
  /**
   * JDBC driver class name for this database.
   */
  public String getDriverClass();
  
  /**
   * 获取数据库连接地址
   * @param ip
   * @param port
   * @param dbName
   * @return
   */
  public String getLinkUrl(String ip, String port, String dbName);

  /**
   * 获取数据库序列
   * @param sequenceName
   * @return
   */
  public String getSequenceNext(String sequenceName);

  /**
   * 获取当前时间
   * @return
   */
  public String getCurrentTime();
  
  /**
   * 判断是否是关键字
   * 
   * @param word
   * @return
   */
  public boolean isKeyWord(String word);

  /**
   * 获取 schemaName 包装 tableName 后的表名或视图名
   * 
   * @param schemaName
   * @param tableName
   * @return
   */
  public String getTableName(String schemaName, String tableName);
  
  /**
   * 将 普通的查询语句 添加分页支持
   * @param sql 使用占位符查询的sql语句
   * @param pageNo
   * @param pageSize
   * @return 最外层添加分页后的sql语句
   */
  public String getPageSql(String sql, int pageNo, int pageSize);
  
  /**
   * 将sql语句包装成子查询，即在最外层包被上查询记录的sql语句
   * @param sql 使用占位符查询的sql语句
   * @param pageNo
   * @param pageSize
   * @return 最外层添加获取记录的sql语句后的语句
   */
  public String getSubQueryPageSql(String sql, int pageNo, int pageSize);

  /**
   * 将日期格式转换成使用占位符的sql语句
   * @param pattern
   * @return
   */
  public String convertDatePattern(String pattern);

  /**
   * 获取存储过程相关的执行语句
   * @param procName
   * @param schemaName
   * @return
   */
  public String getProcArgumentsSQL(String procName, String schemaName);

  /**
   * 获取字段名两边加上分隔符
   * @param columnName
   * @return
   */
  public String getColumnName(String columnName);
  /**
   * Value and format strings for a column of the given table.
   */
  public String getColumnValue(String tableName, String columnName, String value);
  public String getColumnFormat(String tableName, String columnName, String value);

  /**
   * 判断方言对象是否含有limit功能
   * @return
   */
  public boolean supportsLimit();

    /**
     * 判断方言对象是否含有limit offset功能
     * @return
     */
    public boolean supportsLimitOffset();
    /**
     * 将 普通的查询语句 添加分页支持
     * @param sql 使用占位符查询的sql语句
     * @param offset
     * @param limit
     * @return 最外层添加分页后的sql语句
     */
  public String getLimitString(String sql, int offset, int limit);
  
  
  
}
