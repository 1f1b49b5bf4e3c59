/*
 * Base for database-specific helpers that run DDL through a JdbcAccessor taken from
 * DataSourceCache for a service. getInstance reads the database type from the service config and
 * picks a subclass. Only the Oracle type yields a helper here; SQL Server, MySQL and any other
 * type yield null.
 */
package com.brivoto.dt.core.jdbc.sql;

import com.brivoto.dt.core.bean.ServiceInfoExt;
import com.brivoto.dt.core.cache.DataSourceCache;
import com.brivoto.dt.core.config.StepAttributes;
import com.brivoto.dt.core.exceptions.DTDBException;
import com.brivoto.dt.core.jdbc.JdbcAccessor;

public abstract class DBHelper {
  
  
  /**
   * Filled by the constructor. The constructor does not assign the service field, which stays null
   * until setService is called.
   */
  protected JdbcAccessor jdbcAccessor = null;
  protected ServiceInfoExt service = null;
  
  protected DBHelper(ServiceInfoExt service) throws DTDBException{
    jdbcAccessor = DataSourceCache.getJdbcAccessor(service);
  }

  /**
   * 创建表
   * @param service
   * @param tableInfo
   * @return
   */
  public abstract ResultData createTable(ServiceInfoExt service, TableInfo tableInfo) throws DTDBException;
  
  public void setService(ServiceInfoExt service){
    this.service = service;
  }
  
  /**
   * The display names are what getInstance compares against the configured type, ignoring case.
   */
  public enum DatabaseProductsEnum{
    MYSQL("MySql"), MICROSOFT_SQL_SERVER("Microsoft SQL Server"), ORACLE("Oracle"), APACHE_DERBY("Apache Derby"), DB2("DB2"), POSTGRESQL("PostgreSQL"), SYBASE("Sybase");
    String name = "";
    private DatabaseProductsEnum(String name){
      this.name = name; 
    }
  }
  
  public static DBHelper getInstance(ServiceInfoExt service) throws DTDBException{
    // A configured value of "oracle" matches ORACLE. "SqlServer2005" is accepted as an extra SQL
    // Server spelling, but that branch still returns null.
    String dbType = (String) service.getServiceConfigMap().get(StepAttributes.key_dbType);
    if(dbType.equalsIgnoreCase(DatabaseProductsEnum.ORACLE.name)){
      return new OracleDBHelper(service);
    }
    else if(dbType.equalsIgnoreCase(DatabaseProductsEnum.MICROSOFT_SQL_SERVER.name) || "SqlServer2005".equalsIgnoreCase(dbType)){
      return null;
    }
    else if(dbType.equalsIgnoreCase(DatabaseProductsEnum.MYSQL.name)){
      return null;
    }
    return null;
  }
}
