package com.brivoto.dt.core.jdbc;

/**
 * 方言的公共部分：关键字判断与limit语句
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
			if (keyWord.equalsIgnoreCase(word.trim())) {
				return true;
			}
		}
		return false;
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
		return getLimitString(sql, offset, String.valueOf(offset), limit, String.valueOf(limit));
	}
}
