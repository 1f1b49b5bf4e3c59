package com.brivoto.dt.core.jdbc.support;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every row as a map of column label to value; an empty list when there is no row.
 */
public class ListValueResultSet implements ResultSetPrepare<List<Map<String, Object>>> {

	@Override
	public List<Map<String, Object>> makeResult(ResultSet rs) throws SQLException {
		// Rows keep result-set order, each row keeps column order, and the result set stays open
		// for its owner.
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		while (rs.next()) {
			rows.add(MapValueResultSet.getRowMap(rs));
		}
		return rows;
	}
}
