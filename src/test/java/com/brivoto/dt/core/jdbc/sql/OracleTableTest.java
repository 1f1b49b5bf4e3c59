/*
 * Builds table descriptions in code, has DBHelper create them through the Oracle service, and
 * checks the result through JDBC metadata, inserts, constraint failures and the sequence. It also
 * checks that the statements from OracleSqlUtil.getModifySql alter an existing table, and that
 * executeProcedure calls a database alias backed by the static repeat method. Tables made here are
 * not dropped, and the second create of ORA_ITEM within the same test depends on that.
 */
package com.brivoto.dt.core.jdbc.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivoto.dt.core.TestDb;
import com.brivoto.dt.core.bean.ServiceInfoExt;
import com.brivoto.dt.core.cache.DataSourceCache;
import com.brivoto.dt.core.exceptions.DTDBException;
import com.brivoto.dt.core.jdbc.JdbcAccessor;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;
import org.junit.Test;

/**
 * Oracle table creation and procedure calls, on the Oracle stand-in in stubs/.
 */
public class OracleTableTest {

    /**
     * One service description shared by all tests, so they all resolve the same helper settings
     * and accessor.
     */
    static final ServiceInfoExt ORACLE = TestDb.service("oracle-test", "Oracle", "localhost", "1521", "orcl", "dt", "dt");

    /**
     * Each column's mark is its name in lower case, which is what the REMARKS check below reads
     * back.
     */
    static ColumnInfo column(String dbName, String jdbcType, int length, int precision, int scale) {
        ColumnInfo column = new ColumnInfo();
        column.setDbName(dbName);
        column.setJdbcType(jdbcType);
        column.setLength(length);
        column.setPrecision(precision);
        column.setScale(scale);
        column.setMark(dbName.toLowerCase());
        return column;
    }

    static TableInfo table(String dbName, ColumnInfo... columns) {
        TableInfo table = new TableInfo();
        table.setDbName(dbName);
        table.setMark(dbName.toLowerCase());
        table.setColumnInfos(new ArrayList<>(Arrays.asList(columns)));
        return table;
    }

    static TableInfo parentTable() {
        ColumnInfo id = column("ID", "INTEGER", 0, 10, 0);
        id.setPk(true);
        id.setNotNull(true);
        // ID is the key that ORA_ITEM's PARENT_ID references, so this table has to be created
        // first.
        return table("ORA_PARENT", id, column("NAME", "VARCHAR", 20, 0, 0));
    }

    static TableInfo itemTable() {
        ColumnInfo id = column("ID", "BIGINT", 0, 12, 0);
        id.setPk(true);
        id.setNotNull(true);
        ColumnInfo parentId = column("PARENT_ID", "INTEGER", 0, 10, 0);
        parentId.setForeignTable("ORA_PARENT");
        parentId.setForeginField("ID");
        ColumnInfo state = column("STATE", "VARCHAR", 10, 0, 0);
        // The default is given as SQL text with its quotes, so an insert that leaves STATE out
        // stores new.
        state.setDefaulted("'new'");
        // Covers the mapped jdbcTypes; for example STRING with length 5000 comes back as a large
        // character object, and FLOAT with precision 8 and scale 2 as a numeric column.
        TableInfo item = table("ORA_ITEM", id, parentId, state, column("PRICE", "FLOAT", 0, 8, 2),
                column("RATE", "DOUBLE", 0, 12, 4), column("TOTAL", "LONG", 0, 18, 0),
                column("BODY", "STRING", 5000, 0, 0), column("CREATED", "TIMESTAMP", 0, 0, 0),
                column("NOTE", "CLOB", 0, 0, 0), column("DATA", "BLOB", 0, 0, 0));
        // Creating the table also creates this sequence, which getSequenceNext reads below.
        item.setSequences(Arrays.asList("SEQ_ORA_ITEM"));
        return item;
    }

    static Map<String, String> columns(JdbcAccessor accessor, String table) throws Exception {
        Map<String, String> columns = new HashMap<>();
        try (ResultSet rs = accessor.getConnection().getMetaData().getColumns(null, null, table, null)) {
            while (rs.next()) {
                // Each column maps to "type/remarks", so one string checks both the type created
                // and the comment set.
                columns.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME") + "/" + rs.getString("REMARKS"));
            }
        }
        return columns;
    }

    @Test
    public void createTableMakesTheTableItsKeysCommentsAndSequence() throws Exception {
        DBHelper helper = DBHelper.getInstance(ORACLE);
        JdbcAccessor accessor = DataSourceCache.getJdbcAccessor(ORACLE);
        // Code 1 means success; code 0 means failure, with the reason in the note.
        assertEquals(1, helper.createTable(ORACLE, parentTable()).getCode());

        ResultData created = helper.createTable(ORACLE, itemTable());

        assertEquals(created.getNote(), 1, created.getCode());
        Map<String, String> columns = columns(accessor, "ORA_ITEM");
        // Ten columns, one for each ColumnInfo given.
        assertEquals(10, columns.size());
        assertEquals("NUMERIC/price", columns.get("PRICE"));
        assertEquals("CHARACTER VARYING/state", columns.get("STATE"));
        assertEquals("CHARACTER LARGE OBJECT/body", columns.get("BODY"));
        assertEquals("TIMESTAMP/created", columns.get("CREATED"));
        assertEquals("BINARY LARGE OBJECT/data", columns.get("DATA"));
        accessor.update("insert into ORA_PARENT(ID, NAME) values(1, 'p')");
        // Only ID and PARENT_ID are given, so STATE takes its default; PARENT_ID 1 matches the
        // parent row just inserted.
        accessor.update("insert into ORA_ITEM(ID, PARENT_ID) values(1, 1)");
        assertEquals("new", accessor.queryForObject("select STATE from ORA_ITEM where ID = 1"));
        for (String refused : new String[] {"insert into ORA_ITEM(ID, PARENT_ID) values(1, 1)",
                "insert into ORA_ITEM(ID, PARENT_ID) values(2, 9)"}) {
            try {
                accessor.update(refused);
                fail(refused);
            } catch (DTDBException expected) {
                // the primary key refuses a repeated ID, the foreign key an unknown PARENT_ID
            }
        }
        // The new sequence starts at 1 and steps by 1.
        assertEquals(Long.valueOf(1), accessor.getSequenceNext("SEQ_ORA_ITEM"));
        assertEquals(Long.valueOf(2), accessor.getSequenceNext("SEQ_ORA_ITEM"));

        ResultData again = helper.createTable(ORACLE, itemTable());
        assertEquals(0, again.getCode());
        // Creating a table that already exists is refused with code 0 and a fixed message.
        assertEquals("[ORA_ITEM]已存在！", again.getNote());

        // Two columns both named A make the create fail, and the note then carries the SQL that
        // was tried, showing VARCHAR with length 5 turned into VARCHAR2(5).
        ResultData refused = helper.createTable(ORACLE, table("ORA_TWICE", column("A", "VARCHAR", 5, 0, 0),
                column("A", "VARCHAR", 5, 0, 0)));
        assertEquals(0, refused.getCode());
        assertTrue(refused.getNote(), refused.getNote().contains("create table ORA_TWICE( A VARCHAR2(5),A VARCHAR2(5) )"));
    }

    @Test
    public void modifySqlChangesATypeAndAddsAColumn() throws Exception {
        JdbcAccessor accessor = DataSourceCache.getJdbcAccessor(ORACLE);
        TableInfo old = table("ORA_MODIFY", column("CODE", "VARCHAR", 10, 0, 0), column("AMOUNT", "INTEGER", 0, 6, 0));
        // a table and a column without a comment
        old.setMark(null);
        old.getColumnInfos().get(0).setMark(null);
        assertEquals(1, DBHelper.getInstance(ORACLE).createTable(ORACLE, old).getCode());
        TableInfo changed = table("ORA_MODIFY", column("CODE", "VARCHAR", 40, 0, 0), column("AMOUNT", "INTEGER", 0, 6, 0),
                column("ADDED", "DOUBLE", 0, 10, 2));

        // getModifySql compares the new description with the old one: CODE widens from 10 to 40,
        // AMOUNT is unchanged and ADDED is new.
        List<String> sqls = OracleSqlUtil.getModifySql(changed, old);
        // Checks that the unchanged AMOUNT column adds no empty statement to the list sent as a
        // batch.
        assertFalse(sqls.toString(), sqls.contains(""));
        accessor.batchUpdate(sqls);

        Map<String, String> columns = columns(accessor, "ORA_MODIFY");
        assertEquals("NUMERIC/added", columns.get("ADDED"));
        // The 22-character code only fits after the widening, and ADDED takes a value, so both
        // changes took effect.
        accessor.update("insert into ORA_MODIFY(CODE, ADDED) values(?, ?)", "a code longer than ten", 1.5);
    }

    /** The procedure behind the H2 alias ORA_REPEAT: its text the given number of times. */
    public static ResultSet repeat(Integer times, String text) {
        // One VARCHAR column, TEXT, up to 200 long.
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("TEXT", Types.VARCHAR, 200, 0);
        // A null text gives a result set with no rows; otherwise there is exactly one row.
        if (text != null) {
            StringBuilder repeated = new StringBuilder();
            for (int i = 0; i < times; i++) {
                repeated.append(text);
            }
            rs.addRow(repeated.toString());
        }
        return rs;
    }

    @Test
    public void executeProcedureReadsTheArgumentsAndCallsIt() throws Exception {
        JdbcAccessor accessor = DataSourceCache.getJdbcAccessor(ORACLE);
        // "if not exists" lets the alias survive repeated runs; the alias points to the repeat
        // method by the class's full name.
        accessor.update("create alias if not exists ORA_REPEAT for '" + OracleTableTest.class.getName() + ".repeat'");

        // The arguments bind in order, so times is 3 and text is "ab".
        Map out = accessor.executeProcedure("ORA_REPEAT", new Object[] {3, "ab"});

        // repeat returns one row, and executeProcedure hands it back under "ResultSet" as a map
        // from column name to value.
        assertEquals("ababab", ((Map) out.get("ResultSet")).get("TEXT"));
    }
}
