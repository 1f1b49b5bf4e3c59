/*
 * Oracle dialect covering the driver and thin URL, sequence and current-time SQL, paging by a
 * nested ROWNUM query, date columns through TO_DATE and TO_CHAR, and a lookup of a standalone
 * procedure's arguments. getPageSql turns a 1-based page into an offset and ends in
 * getLimitString. getColumnValue and getColumnFormat both build their date pattern with
 * convertDatePattern and quote text with toStringLiteral, so a column is written and read in the
 * same pattern.
 */
package com.brivoto.dt.core.jdbc;

import com.brivoto.dt.core.config.DataTypeEnum;
import com.brivoto.dt.core.utils.StringUtil;
import com.brivoto.dt.core.utils.date.DatePatternToken;

public class OracleDialect extends DialectAdapter {
	@Override
	public String getDriverClass() {
		return "oracle.jdbc.OracleDriver";
	}

	@Override
	public String getLinkUrl(String ip, String port, String dbName) {
		return "jdbc:oracle:thin:@" + ip + ":" + port + ":" + dbName;
	}

	@Override
	public String getSequenceNext(String sequenceName) {
		return "select " + sequenceName + ".nextval from dual";
	}

	@Override
	public String getCurrentTime() {
		return "sysdate";
	}

	/**
	 * The keyword list holds only "*", so getColumnName quotes no other column name.
	 */
	private String[] keyWord = { "*" };

	@Override
	public String[] getKeyWord() {
		return keyWord;
	}

	@Override
	public String getPageSql(String sql, int pageNo, int pageSize) {
		// Pages are 1-based: pageNo 3 with pageSize 20 gives rows 41 to 60.
		int start = (pageNo - 1) * pageSize;
		return getLimitString(sql, start, pageSize);
	}

	@Override
	public String getSubQueryPageSql(String sql, int pageNo, int pageCount) {
		// Sub-query paging is the same as ordinary paging for this dialect.
		return getPageSql(sql, pageNo, pageCount);
	}

	@Override
	public String convertDatePattern(String format) {
		if (StringUtil.isEmpty(format)) {
			return "YYYY-MM-DD HH24:MI:SS";
		}
		// An empty format falls back to a full date-time pattern; any other format is translated
		// token by token for the Oracle product name.
		return DatePatternToken.getPattern(format, DialectFactory.DatabaseProductsEnum.ORACLE.name);
	}

	/**
	 * The procedure's arguments in order, as NAME, TYPE and IN_OUT ("IN", "OUT" or "IN/OUT").
	 */
	@Override
	public String getProcArgumentsSQL(String user, String procName) {
		// Both names are literal-quoted and upper-cased by Oracle. A null PACKAGE_NAME keeps only
		// standalone procedures, and DATA_LEVEL 0 drops the members of composite argument types.
		return "select ARGUMENT_NAME as NAME, DATA_TYPE as TYPE, IN_OUT from all_arguments"
				+ " where OWNER = upper(" + toStringLiteral(user) + ") and OBJECT_NAME = upper("
				+ toStringLiteral(procName) + ") and PACKAGE_NAME is null and DATA_LEVEL = 0 order by POSITION";
	}

	@Override
	public String getColumnValue(String dataType, String format, String value) {
		// A null dataType throws NullPointerException in the switch; a null value throws at
		// startsWith in the DATE and text branches.
		switch (dataType) {
		case DataTypeEnum.DOUBLE:
		case DataTypeEnum.INTEGER:
		case DataTypeEnum.FLOAT:
		case DataTypeEnum.LONG:
			// Numeric values are inserted as given, unquoted.
			return value;
		case DataTypeEnum.DATE:
			// A value starting with ":" is a named bind placeholder and stays unquoted.
			if (!value.startsWith(":")) {
				value = toStringLiteral(value);
			}
			// For example, value ":d" with an empty format gives TO_DATE(:d,'YYYY-MM-DD
			// HH24:MI:SS').
			return "TO_DATE(" + value + "," + toStringLiteral(convertDatePattern(format)) + ")";
		case DataTypeEnum.STRING:
		case DataTypeEnum.BOOLEAN:
		case DataTypeEnum.CHAR:
			if (!value.startsWith(":")) {
				value = toStringLiteral(value);
			}
			return value;
		default:
			// Any other type passes through unchanged.
			return value;
		}
	}

	@Override
	public String getColumnFormat(String dataType, String format, String columnName) {
		columnName = getColumnName(columnName);
		if (DataTypeEnum.DATE.equals(dataType)) {
			// Dates are read back as text in the same pattern that getColumnValue uses to parse
			// them.
			return "TO_CHAR(" + columnName + "," + toStringLiteral(convertDatePattern(format)) + ")";
		}
		return columnName;
	}

	private static String toStringLiteral(String value) {
		// Single quotes are doubled, so "it's" becomes 'it''s'; a null value becomes the literal
		// 'null' through String.valueOf.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	@Override
	public boolean supportsLimit() {
		return true;
	}

	/**
	 * For example, offset 40 and limit 20 give an inner filter of rownum <= 40 + 20 and an outer
	 * filter of rownum_ > 40, which is rows 41 to 60.
	 */
	@Override
	public String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
		// ROWNUM is numbered before the outer filter, so the inner query keeps the first
		// offset + limit rows and the outer one drops the first offset of them.
		return "select * from (select row_.*, rownum rownum_ from (" + sql + ") row_ where rownum <= "
				+ offsetPlaceholder + " + " + limitPlaceholder + ") where rownum_ > " + offsetPlaceholder;
	}
}
