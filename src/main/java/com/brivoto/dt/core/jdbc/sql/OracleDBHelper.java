/*
 * Creates an Oracle table from a TableInfo in up to three batches, run in order: the table with
 * its column comments, then key constraints, then sequences. An existing table, or the first batch
 * that fails, ends the call with code 0 and a note. Each successful step appends its SQL to the
 * note. The service parameter of createTable is not used; statements go through the accessor set
 * up by the constructor.
 */
package com.brivoto.dt.core.jdbc.sql;

import com.brivoto.dt.core.bean.ServiceInfoExt;
import com.brivoto.dt.core.exceptions.DTDBException;

import java.util.ArrayList;
import java.util.List;

public class OracleDBHelper extends DBHelper {
  
  public OracleDBHelper(ServiceInfoExt service) throws DTDBException{
    super(service);
  }

  @Override
  public ResultData createTable(ServiceInfoExt service, TableInfo tableInfo) throws DTDBException{
    ResultData resultData = new ResultData();
    String sql = OracleSqlUtil.getExistTableSql(tableInfo.getDbName());
    // A count above 0 means the table exists, so no DDL runs and only code 0 and a note are
    // returned.
    int count = jdbcAccessor.queryForInt(sql);
    if (count > 0) {
      resultData.setCode(0);
      resultData.setNote("[" + tableInfo.getDbName() + "]已存在！");
      return resultData;
    }
    List<String> sqlList = new ArrayList<String>();
    // The CREATE TABLE comes first because the comment statements refer to the table.
    sqlList.add(OracleSqlUtil.createTableSql(tableInfo));
    List<String> comments = OracleSqlUtil.getComments(tableInfo);
    if (comments.size() > 0) {
      for (String cs : comments) {
        sqlList.add(cs);
      }
    }
    try {
      System.out.println(sqlList);
      // If this batch fails, the method returns at once and the key and sequence steps never run.
      jdbcAccessor.batchUpdate(sqlList);
      resultData.setNote(
          "创建表[" + tableInfo.getDbName() + "]成功。\n" + sqlList + "\n");
    } catch (Exception ex) {
      resultData.setCode(0);
      resultData.setNote(
          "创建表[" + tableInfo.getDbName() + "]失败，sql：" + sqlList + "; 错误信息" + ex);
      return resultData;
    }

    // A fresh list keeps the table DDL from being sent again with the key statements.
    sqlList = new ArrayList<String>();
    List<String> columnPK = OracleSqlUtil.getColumnPK(tableInfo);
    // With no key statements this step is skipped, and so is its note.
    if (columnPK.size() > 0) {
      for (String pks : columnPK) {
        sqlList.add(pks);
      }
      try {
        System.out.println(sqlList);
        jdbcAccessor.batchUpdate(sqlList);
        resultData.setNote(resultData.getNote() + "创建主外键成功。\n" + sqlList + "\n");
      } catch (Exception ex) {
        resultData.setCode(0);
        resultData.setNote(resultData.getNote() + "创建主外键失败[" + tableInfo.getDbName() + "]，sql：" + sqlList + "; 错误信息" + ex);
        // Returning here leaves the table and its comments in place; only the later steps are
        // skipped.
        return resultData;
      }
    }

    sqlList = new ArrayList<String>();
    List<String> createSequences = OracleSqlUtil.createSequence(tableInfo);
    // Sequences are created last, after the table and keys exist.
    if (createSequences.size() > 0) {
      for (String seq : createSequences) {
        sqlList.add(seq);
      }
      try {
        System.out.println(sqlList);
        jdbcAccessor.batchUpdate(sqlList);
        resultData.setNote(resultData.getNote() + "创建序列成功。\n" + sqlList + "\n");
      } catch (Exception ex) {
        resultData.setCode(0);
        resultData.setNote(resultData.getNote() + "创建序列失败[" + tableInfo.getDbName() + "]，sql：" + sqlList + "; 错误信息" + ex);
        return resultData;
      }
    }

    // On full success the code is never set here, so it keeps whatever ResultData starts with.
    return resultData;

  }
  
  
  /**
   * Ignores both arguments and always returns false.
   */
  public boolean createSequence(ServiceInfoExt service, String sequenceName) throws DTDBException{
    return false;
  }
}
