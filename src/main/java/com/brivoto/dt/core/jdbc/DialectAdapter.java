/*
 * Shared dialect behaviour built on two abstract hooks. getKeyWord feeds isKeyWord, which
 * getColumnName uses to decide on quoting, and the placeholder form of getLimitString backs the
 * numeric form. supportsLimitOffset simply follows supportsLimit.
 */
package com.brivoto.dt.core.jdbc;

import com.brivoto.dt.core.utils.StringUtil;

/**
 * 方言的公共部分：关键字判断、表名与字段名、limit语句
 */
public abstract class DialectAdapter implements Dialect {

	/**
	 * 数据库关键字
	 */
	public abstract String[] getKeyWord();

	/**
	 * 将查询语句加上limit，偏移量与条数在语句中以给定的占位符出现
	 */
	public abstract String getLimitString(String sql, int offset, String offsetPlaceholder, int limit, String limitPlaceholder);

	@Override
	public boolean isKeyWord(String word) {
		for (String keyWord : getKeyWord()) {
			// Only the word is trimmed, and case is ignored; a null word throws
			// NullPointerException at trim.
			if (keyWord.equalsIgnoreCase(word.trim())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getTableName(String userName, String tableName) {
		// An empty table gives null; an empty user gives the bare table, otherwise the result is
		// "user.table".
		if (StringUtil.isEmpty(tableName)) {
			return null;
		}
		if (StringUtil.isEmpty(userName)) {
			return tableName;
		}
		return userName + "." + tableName;
	}

	@Override
	public String getColumnName(String columnName) {
		if (StringUtil.isEmpty(columnName)) {
			return null;
		}
		if (isKeyWord(columnName)) {
			// A keyword column is trimmed and wrapped in double quotes: with Oracle's list, "*"
			// becomes "\"*\"".
			columnName = "\"" + columnName.trim() + "\"";
		}
		return columnName;
	}

	@Override
	public boolean supportsLimitOffset() {
		return supportsLimit();
	}

	/**
	 * The offset and limit are written into the SQL as numbers.
	 */
	@Override
	public String getLimitString(String sql, int offset, int limit) {
		// For example, offset 40 and limit 20 pass the text "40" and "20" as the two placeholders.
		return getLimitString(sql, offset, String.valueOf(offset), limit, String.valueOf(limit));
	}
}
