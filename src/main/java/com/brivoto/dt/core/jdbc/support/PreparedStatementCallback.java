/*
 * Callback run against a PreparedStatement, returning its result or throwing SQLException or
 * DTDBException.
 */
package com.brivoto.dt.core.jdbc.support;

import com.brivoto.dt.core.exceptions.DTDBException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedStatementCallback<T> {

	T doInPreparedStatement(PreparedStatement ps) throws SQLException,DTDBException;

	
}
