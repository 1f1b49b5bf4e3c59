/*
 * Returns the first column of the first row through JdbcAccessor.getResultSetValue, or null when
 * the result set has no rows.
 */
package com.brivoto.dt.core.jdbc.support;

import com.brivoto.dt.core.jdbc.JdbcAccessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SingleValueResultSet<T> implements ResultSetPrepare<T> {

	@Override
	public T makeResult(ResultSet rs) throws SQLException {
		rs.getMetaData();
		
		T result = null;
		if(rs.next()){
			result = (T) JdbcAccessor.getResultSetValue(rs, 1);
		}		
		return result;
	}
}
