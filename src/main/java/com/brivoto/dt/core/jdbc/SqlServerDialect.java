/*
 * SQL Server flavour of the dialect layer. It picks a JDBC URL prefix from the product name given
 * to the constructor and pages with ROW_NUMBER. Most of its other hooks return their input
 * unchanged, an empty string or null, and supportsLimit reports false, so getLimitString returns
 * null.
 */
package com.brivoto.dt.core.jdbc;

public class SqlServerDialect extends DialectAdapter {
	@Override
	public String getDriverClass() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	private String databaseProductName;

	public SqlServerDialect(String databaseProductName) {
		this.databaseProductName = databaseProductName;
	}

	@Override
	public String getLinkUrl(String ip, String port, String dbName) {
		// The product name is compared case-insensitively with "Microsoft SQL Server". A match
		// gets the jdbc:microsoft:sqlServer prefix; any other name gets jdbc:sqlserver.
		if (databaseProductName.equalsIgnoreCase(DialectFactory.DatabaseProductsEnum.MICROSOFT_SQL_SERVER.name)) {
			return "jdbc:microsoft:sqlServer://" + ip + ":" + port + ";DatabaseName=" + dbName;
		}
		return "jdbc:sqlserver://" + ip + ":" + port + ";DatabaseName=" + dbName;
	}

	@Override
	public String getSequenceNext(String sequenceName) {
		// There is no sequence or current-time expression; both methods return an empty string.
		return "";
	}

	@Override
	public String getCurrentTime() {
		return "";
	}

	@Override
	public String getTableName(String userName, String tableName) {
		return tableName;
	}

	private String[] keyWord = { "*" };

	@Override
	public String[] getKeyWord() {
		return keyWord;
	}

	@Override
	public String getPageSql(String sql, int pageNo, int pageSize) {
		// Rows are numbered in order of a column named Id, so the wrapped query must return a
		// column called Id. Page 3 of size 20 gives start 41 and end 60.
		int end = pageNo * pageSize;
		// ROW_NUMBER starts at 1 and BETWEEN is inclusive
		int start = (pageNo - 1) * pageSize + 1;
		return "select * from (select ROW_NUMBER() OVER(ORDER BY Id asc) as '_rownum_', * from (" + sql + ") as _T1_) as _T2_ where _rownum_ between " + start + " and " + end;
	}

	@Override
	public String getSubQueryPageSql(String sql, int pageNo, int pageCount) {
		return getPageSql(sql, pageNo, pageCount);
	}

	@Override
	public String convertDatePattern(String format) {
		return format;
	}

	@Override
	public String getProcArgumentsSQL(String user, String procName) {
		// No procedure-argument query is provided, so this returns null.
		return null;
	}

	@Override
	public String getColumnValue(String dataType, String format, String value) {
		// Values and column formats pass through unchanged, and no date pattern conversion is
		// applied.
		return value;
	}

	@Override
	public String getColumnFormat(String dataType, String format, String columnName) {
		return columnName;
	}

	@Override
	public String getColumnName(String columnName) {
		return columnName;
	}

	@Override
	public boolean supportsLimit() {
		return false;
	}

	@Override
	public String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder) {
		return null;
	}

}
