/*
 * Maps the first row of a result set by column label. getRowMap is package-level, so
 * ListValueResultSet builds each of its rows the same way.
 */
package com.brivoto.dt.core.jdbc.support;

import com.brivoto.dt.core.jdbc.JdbcAccessor;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The first row as column label to value, or null when there is no row.
 */
public class MapValueResultSet implements ResultSetPrepare<Map<String, Object>> {

	@Override
	public Map<String, Object> makeResult(ResultSet rs) throws SQLException {
		// The cursor moves only once; any later rows stay unread.
		if (rs.next()) {
			return getRowMap(rs);
		}
		return null;
	}

	static Map<String, Object> getRowMap(ResultSet rs) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		// A LinkedHashMap keeps the select's column order; labels rather than names are the keys,
		// so aliases are used, and a repeated label keeps the last column's value.
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			// JDBC columns are numbered from 1.
			row.put(metaData.getColumnLabel(i), JdbcAccessor.getResultSetValue(rs, i));
		}
		return row;
	}
}
