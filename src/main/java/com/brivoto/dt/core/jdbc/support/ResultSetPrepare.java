/*
 * Converts a ResultSet into a single result object of type T.
 */
package com.brivoto.dt.core.jdbc.support;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetPrepare <T> {
	public T makeResult(ResultSet rs) throws SQLException;   
}
