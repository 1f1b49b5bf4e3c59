/*
 * Callback run against a plain Statement, returning its result or throwing SQLException.
 */
package com.brivoto.dt.core.jdbc.support;

import java.sql.SQLException;
import java.sql.Statement;

public interface StatementCallback<T> {
	
	T doInStatement(Statement stmt) throws SQLException;
	    
}
