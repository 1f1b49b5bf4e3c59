/*
 * Declares a database access contract: queries, batch update, sequence lookup and access to the
 * Dialect in use, with each data method declared to throw DTDBException.
 */
package com.brivoto.dt.core.jdbc;

import com.brivoto.dt.core.exceptions.DTDBException;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public interface JdbcOperations {

    public int[] batchUpdate(String sql, BatchPreparedStatementSetter pss) throws DTDBException;
    public Object queryForObject(String sql) throws DTDBException;
    public Map<String, Object> queryForMap(String sql) throws DTDBException;
    public List<Map<String, Object>> queryForList(String sql) throws DTDBException;
    /**
     * The varargs values bind to the statement's placeholders in order.
     */
    public long queryForLong(String sql, Object... args) throws DTDBException;
    public int queryForInt(String sql, Object... args) throws DTDBException;
    /**
     * Returns a boxed Long, so an implementation can report no value as null.
     */
    public Long getSequenceNext(String sequenceName) throws DTDBException;
    public Dialect getDialect();
}
