/*
 * MySQL flavour of the dialect layer: it builds the JDBC URL, wraps queries for paging with LIMIT,
 * turns typed values and columns into SQL text, and reads procedure arguments from
 * information_schema. Any text put inside a quoted literal goes through escapeLiteral first. Date
 * handling passes through convertDatePattern, so getColumnValue and getColumnFormat share the same
 * default pattern when no format is given.
 */
package com.brivoto.dt.core.jdbc;

import com.brivoto.dt.core.config.DataTypeEnum;
import com.brivoto.dt.core.utils.StringUtil;
import com.brivoto.dt.core.utils.date.DatePatternToken;

public class MysqlDialect extends DialectAdapter {
	@Override
	public String getDriverClass() {
		return "com.mysql.cj.jdbc.Driver";
	}
	
	@Override
	public String getLinkUrl(String ip, String port, String dbName) {
		// The URL fixes the server time zone to UTC and the character set to UTF-8, turns SSL off,
		// and sets rewriteBatchedStatements so the driver can send a JDBC batch as fewer
		// statements.
		return "jdbc:mysql://" + ip + ":" + port + "/" + dbName + "?serverTimezone=UTC&characterEncoding=utf-8&rewriteBatchedStatements=true&useSSL=false";
	}

	@Override
	public String getSequenceNext(String sequenceName) {
		// MySQL has no sequence objects, so the next value is read by calling a stored function
		// named _nextval with the sequence name as a string literal.
		return "SELECT _nextval('" + sequenceName + "')";
	}

	@Override
	public String getCurrentTime() {
		return "now()";
	}

	private String[] keyWord = { "*" };

	@Override
	public String[] getKeyWord() {
		return keyWord;
	}

	@Override
	public String getPageSql(String sql, int pageNo, int pageSize) {
		// pageNo is 1-based. Page 3 with pageSize 20 gives start 40, and "limit 40,20" returns
		// rows 41 to 60. Wrapping the query in a derived table lets a query that already has its
		// own ORDER BY or LIMIT be paged.
		int start = (pageNo - 1) * pageSize;
		return "select * from (" + sql + ") t limit " + start + "," + pageSize;
	}

	@Override
	public String getSubQueryPageSql(String sql, int pageNo, int pageCount) {
		return getPageSql(sql, pageNo, pageCount);
	}

	@Override
	public String convertDatePattern(String format) {
		if (StringUtil.isEmpty(format)) {
			// The default pattern covers the full date and time; in MySQL %i is minutes and %S is
			// seconds.
			return "%Y-%m-%d %H:%i:%S";
		}
		return DatePatternToken.getPattern(format, DialectFactory.DatabaseProductsEnum.MYSQL.name);
	}

	@Override
	public String getProcArgumentsSQL(String user, String procName) {
		// The procedure's arguments in order, as NAME, TYPE and IN_OUT ("IN", "OUT" or "IN/OUT").
		return "select PARAMETER_NAME as NAME, DATA_TYPE as TYPE, replace(PARAMETER_MODE, 'INOUT', 'IN/OUT') as IN_OUT"
				+ " from information_schema.PARAMETERS where SPECIFIC_SCHEMA = database() and ROUTINE_TYPE = 'PROCEDURE'"
				+ " and SPECIFIC_NAME = '" + escapeLiteral(procName) + "' order by ORDINAL_POSITION";
	}

	@Override
	public String getColumnValue(String dataType, String format, String value) {
		// Numeric types go in unquoted, DATE becomes a STR_TO_DATE call, and string-like types are
		// quoted. Any other type is returned unchanged.
		switch (dataType) {
		case DataTypeEnum.DOUBLE:
		case DataTypeEnum.INTEGER:
		case DataTypeEnum.FLOAT:
		case DataTypeEnum.LONG:
			return value;
		case DataTypeEnum.DATE:
			String valformat = convertDatePattern(format);
			// A value starting with ":" is left unquoted, so ":start" stays as it is. Any other
			// value becomes an escaped literal: "a'b" with no format gives
			// STR_TO_DATE('a''b','%Y-%m-%d %H:%i:%S').
			if (!value.startsWith(":")) {
				value = "'" + escapeLiteral(value) + "'";
			}
			return "STR_TO_DATE(" + value + ",'" + escapeLiteral(valformat) + "')";
		case DataTypeEnum.STRING:
		case DataTypeEnum.BOOLEAN:
		case DataTypeEnum.CHAR:
			if (!value.startsWith(":")) {
				value = "'" + escapeLiteral(value) + "'";
			}
			return value;
		default:
			return value;
		}
	}

	@Override
	public String getColumnFormat(String dataType, String format, String columnName) {
		// The name goes through getColumnName first. Only DATE columns change: they are rendered
		// as text by DATE_FORMAT, using the same pattern conversion as getColumnValue.
		columnName = getColumnName(columnName);
		switch (dataType) {
		case DataTypeEnum.DATE:
			String valformat = convertDatePattern(format);
			return "DATE_FORMAT(" + columnName + ",'" + escapeLiteral(valformat) + "')";
		case DataTypeEnum.DOUBLE:
		case DataTypeEnum.INTEGER:
		case DataTypeEnum.STRING:
		case DataTypeEnum.BOOLEAN:
		case DataTypeEnum.LONG:
		case DataTypeEnum.FLOAT:
		case DataTypeEnum.CHAR:
		default:
			return columnName;
		}
	}

	/**
	 * Backslashes are doubled and single quotes are doubled, so a'b\c becomes a''b\\c. Null passes
	 * through as null.
	 */
	private static String escapeLiteral(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public boolean supportsLimit() {
		return true;
	}

	@Override
	public boolean supportsLimitOffset() {
		return true;
	}

	@Override
	public String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
		// The numeric offset and limit are ignored. Only the two placeholder strings are used, in
		// MySQL's "offset,count" order.
		return sql + " limit " + offsetPlaceholder + "," + limitPlaceholder;
	}
}
