/*
 * Builds Oracle DDL text from TableInfo and ColumnInfo descriptions. It produces a create table
 * statement, primary and foreign key constraints added by alter table, table and column comments,
 * sequences, and the alter statements that turn an old table description into a new one. Column
 * types come from JdbcTypeUtil.getOracleTypeByJdbcType, and comment text is quoted through
 * toStringLiteral. Statements are returned without terminators. CreateSql joins the create,
 * constraint, comment and sequence statements in that order, because the constraints and comments
 * need the table to exist first.
 */
package com.brivoto.dt.core.jdbc.sql;

import com.brivoto.dt.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class OracleSqlUtil {

	/**
	 * Builds one statement by joining each column's definition with commas inside parentheses.
	 * Keys and comments are left to getColumnPK and getComments.
	 */
	public static String createTableSql(TableInfo table) {
		StringBuffer sb = new StringBuffer();
		StringBuffer sbcol = new StringBuffer();
		sb.append("create table ");
		sb.append(table.getDbName());
		sb.append("( ");
		for (ColumnInfo column : table.getColumnInfos()) {
			sbcol.append(getColumnSql(column));
			sbcol.append(",");
		}
		// Cuts the comma the loop leaves after the last column. The table needs at least one
		// column, or the substring end becomes -1.
		sb.append(sbcol.substring(0, sbcol.length() - 1));
		sb.append(" )");
		return sb.toString();
	}
	/**
	 * 创建序列
	 * @param table
	 * @return
	 */
	public static List<String> createSequence(TableInfo table){
		List<String> list = new ArrayList<String>();
		// A null sequence list yields an empty list, and null names inside the list are skipped.
		if(table.getSequences() == null)return list;
		for(String seq:table.getSequences()){
			if(seq!=null) {
				// Every sequence gets the same fixed range and step: start with 1, increment by 1,
				// caching 20 values.
				seq ="create sequence "+seq+" minvalue 1 maxvalue 999999999999999 start with 1 increment by 1 cache 20";
				list.add(seq);
			}
		}
		return list;
	}

	/**
	 * Produces "name type [default value] [not null]". The default text is inserted as given, so
	 * it must already be valid SQL; a string default, for example, needs its own quotes.
	 */
	private static String getColumnSql(ColumnInfo column) {
		String colSql = column.getDbName() + " " + JdbcTypeUtil.getOracleTypeByJdbcType(column.getJdbcType(), column.getLength(), column.getPrecision(),column.getScale());
		if (!StringUtil.isEmpty(column.getDefaulted())) {
			colSql += " default " + column.getDefaulted();
		}
		if (column.getNotNull()) {
			colSql += " not null ";
		}
		return colSql;
	}

	/**
	 * Returns one foreign key statement per non-key column that has a foreign table, in column
	 * order, then at most one primary key statement listing every key column. A key column never
	 * gets a foreign key statement here.
	 */
	public static List<String> getColumnPK(TableInfo table) {
		List<String> sqls = new ArrayList<String>();
		String pks = "";
		for (ColumnInfo column : table.getColumnInfos()) {
			if (column.getPk()) {
				// Key names collect with a trailing comma, e.g. "ID,CODE,", which is trimmed
				// before use.
				pks += column.getDbName() + ",";
			}else{
				//外键约束
				if (column.getForeignTable()!=null&&column.getForeignTable().length()>0){
					StringBuffer fnsb =new StringBuffer();
					fnsb.append(" ALTER TABLE ");
					fnsb.append(table.getDbName().toUpperCase());
					fnsb.append(" ADD CONSTRAINT ");
					// The constraint is named FK_ plus the column name, which is the name
					// getModifySql uses when it drops the constraint.
					fnsb.append(" FK_"+column.getDbName());
					fnsb.append(" FOREIGN KEY ("+column.getDbName().toUpperCase()+") ");
					fnsb.append(" REFERENCES "+column.getForeignTable()+"("+column.getForeginField()+")");
					sqls.add(fnsb.toString());
				}
			}
		}
		if (!StringUtil.isEmpty(pks)) {
			StringBuffer pksb = new StringBuffer();
			pksb.append(" ALTER TABLE ");
			pksb.append(table.getDbName().toUpperCase());
			pksb.append(" ADD CONSTRAINT ");
			// The composite key is named PK_ plus the upper-cased table name. For table orders
			// with key columns id and code this gives PK_ORDERS ... PRIMARY KEY (ID,CODE).
			pksb.append("PK_" + table.getDbName().toUpperCase());
			pksb.append(" PRIMARY KEY (");
			pksb.append(pks.substring(0, pks.length() - 1).toUpperCase());
			pksb.append(")");
			sqls.add(pksb.toString());
		}
		return sqls;
	}
	/**
	 * Builds the single-column constraint for one column. It is a primary key named PK_ plus the
	 * column's name, or a foreign key when both the foreign table and the foreign field are set.
	 * Otherwise it returns an empty string, which the add-column path in getModifySql checks for.
	 */
	private static String getPFsql(String tablename,ColumnInfo column){
		tablename = tablename.toUpperCase();
		StringBuffer pfsb =new StringBuffer();
		if (column.getPk()){
			pfsb.append(" ALTER TABLE ");
			pfsb.append(tablename);
			pfsb.append(" ADD CONSTRAINT ");
			pfsb.append("PK_" + column.getName());
			pfsb.append(" PRIMARY KEY (");
			pfsb.append(column.getDbName().toUpperCase());
			pfsb.append(")");
		}else{
			if (!StringUtil.isEmpty(column.getForeignTable())
					&&!StringUtil.isEmpty(column.getForeginField())){
				pfsb.append(" ALTER TABLE ");
				pfsb.append(tablename);
				pfsb.append(" ADD CONSTRAINT ");
				pfsb.append(" FK_"+column.getDbName());
				pfsb.append(" FOREIGN KEY ("+column.getDbName().toUpperCase()+") ");
				pfsb.append(" REFERENCES "+column.getForeignTable()+"("+column.getForeginField()+")");
			}
		}
		return pfsb.toString();
	}
	/**
	 * 添加注释
	 **/
	public static List<String> getComments(TableInfo table) {
		List<String> sqls = new ArrayList<String>();
		// A null or empty table mark produces no table comment. Columns are likewise skipped when
		// their mark is null or empty.
		if (table.getMark() != null && table.getMark().length() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append(" comment on table ");
			sb.append(table.getDbName());
			sb.append(" is ");
			sb.append(toStringLiteral(table.getMark()));
			sqls.add(sb.toString());
		}
		for (ColumnInfo column : table.getColumnInfos()) {
			StringBuffer sb = new StringBuffer();
			if (column.getMark() != null && column.getMark().length() > 0) {
				sb.append(" comment on column ");
				sb.append(table.getDbName() + "." + column.getDbName());
				sb.append(" is ");
				sb.append(toStringLiteral(column.getMark()));
				sqls.add(sb.toString());
			}
		}
		return sqls;
	}
	/***
	 * 获取修改信息
	 * @param newTable
	 * @param oldTable
	 * @return
	 */
	public static List<String> getModifySql(TableInfo newTable, TableInfo oldTable) {
		// Compares the new description with the old one column by column, matched by database
		// name, and returns statements in the order they must run. Columns found only in oldTable
		// produce nothing.
		List<String> sqls = new ArrayList<String>();

		if (!StringUtil.isEquals(newTable.getMark(), oldTable.getMark())) {
			String sql = " comment on table " + newTable.getDbName() + " is " + toStringLiteral(newTable.getMark());
			sqls.add(sql);
		}
		for (ColumnInfo newc : newTable.getColumnInfos()) {
			ColumnInfo oldc = oldTable.getColumnInfoByDbName(newc.getDbName());
			String sql = "";
			if (oldc != null) {
				// Length alone triggers a modify only when the new precision is 0. Old length 50
				// and new length 100, both with precision 0, gives a modify; the same length
				// change with precision 10 on both sides and equal scale does not.
				if (!oldc.getJdbcType().equals(newc.getJdbcType())
						|| (oldc.getLength() != newc.getLength()&&newc.getPrecision()==0)
						|| oldc.getPrecision() != newc.getPrecision()
						|| oldc.getScale() != newc.getScale()) {
					sql = "alter table " + newTable.getDbName() + " modify " + newc.getDbName() + " " + JdbcTypeUtil.getOracleTypeByJdbcType(newc.getJdbcType(), newc.getLength(), newc.getPrecision(),newc.getScale());
					sqls.add(sql);
				}
				if (!StringUtil.isEquals(oldc.getMark(), newc.getMark())) {
					String coms = " comment on column " + newTable.getDbName() + "." + newc.getDbName() + " is " + toStringLiteral(newc.getMark());
					sqls.add(coms);
				}
				// Because && binds tighter than ||, this fires when the column becomes a key, or
				// when a foreign field appears where the old one was empty.
				if ((!oldc.getPk() && newc.getPk())
						|| StringUtil.isEmpty(oldc.getForeginField())
						&& !StringUtil.isEmpty(newc.getForeginField())){
					sqls.add(getPFsql(newTable.getDbName(), newc));
				}
				if (!StringUtil.isEmpty(oldc.getForeginField())
						&&!StringUtil.isEmpty(newc.getForeginField())
						&&(!oldc.getForeginField().equals(newc.getForeginField())
								||!oldc.getForeignTable().equals(newc.getForeignTable()))){
					// The old foreign key is dropped by its FK_ name before the replacement is
					// added, since Oracle rejects a second constraint with the same name.
					String dropFK = "alter table "+ newTable.getDbName()+" drop constraint FK_"+newc.getDbName();
					sqls.add(dropFK);
					sqls.add(getPFsql(newTable.getDbName(), newc));
				}
			} else {
				// New columns are added with their type only, with no default or not null. Each is
				// then given a comment and, if it is a key or foreign key, its constraint.
				sql = "alter table " + newTable.getDbName() + " add " + newc.getDbName() + " " + JdbcTypeUtil.getOracleTypeByJdbcType(newc.getJdbcType(), newc.getLength(), newc.getPrecision(),newc.getScale());
				sqls.add(sql);
				// The comment is written even when the mark is null, and String.valueOf turns a
				// null mark into the text null.
				String coms = " comment on column " + newTable.getDbName() + "." + newc.getDbName() + " is " + toStringLiteral(newc.getMark());
				sqls.add(coms);
				// 普通列没有主外键约束语句
				sql = getPFsql(newTable.getDbName(), newc);
				if (!StringUtil.isEmpty(sql)) {
					sqls.add(sql);
				}
			}
		}

		return sqls;
	}

	/**
	 * Wraps the value in single quotes and doubles any quote inside, so it's becomes 'it''s'.
	 */
	private static String toStringLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * The count query reads user_tables, so it only sees tables owned by the connected schema.
	 * Both sides are upper-cased, so the match ignores case.
	 */
	public static String getExistTableSql(String tableName) {
		// 转义单引号，防止拼接出错
		return "select count(0) from user_tables a where upper(a.TABLE_NAME) = '" + tableName.toUpperCase().replace("'", "''") + "'";
	}

	/**
	 * Needs an instance, unlike the static builders. Each statement is ended by a semicolon and
	 * newline, and empty lists add nothing.
	 */
	public String CreateSql(TableInfo table) {
		String createTable = createTableSql(table);
		List<String> columnPK = getColumnPK(table);
		List<String> comments = getComments(table);
		List<String> createSequences=createSequence(table);
		StringBuffer sqlsbuf = new StringBuffer(createTable + ";\n");
		if (columnPK.size() > 0) {
			for (String pks : columnPK) {
				sqlsbuf.append(pks).append(";\n");
			}
		}
		if (comments.size() > 0) {
			for (String cs : comments) {
				sqlsbuf.append(cs).append(";\n");
			}
		}
		if(createSequences.size()>0){
			for(String seq:createSequences){
				sqlsbuf.append(seq).append(";\n");
			}
		}
		return sqlsbuf.toString();
	}
}
