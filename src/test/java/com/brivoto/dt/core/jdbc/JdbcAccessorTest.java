/*
 * Exercises JdbcAccessor against the MySQL test database: plain and parameterised updates, inserts
 * that return generated keys, batches, cached and uncached queries, procedure calls, and getting
 * accessors from the service cache. Before each test acc_t is dropped and recreated with an
 * auto-increment id, so ids start at 1 and every test begins with an empty table. The accessor
 * field is replaced in each test, and only the second accessor opened in the rollback test is
 * closed explicitly.
 */
package com.brivoto.dt.core.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivoto.dt.core.TestDb;
import com.brivoto.dt.core.cache.DataSourceCache;
import com.brivoto.dt.core.exceptions.DTDBException;
import com.brivoto.dt.core.jdbc.utils.ColumnMeta;
import com.brivoto.dt.core.jdbc.utils.DbNodeMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class JdbcAccessorTest {

    /**
     * Built by the MySQL dialect, so accessors created from this URL detect MySQL as their
     * dialect.
     */
    static final String URL = new MysqlDialect().getLinkUrl(TestDb.HOST, TestDb.PORT, TestDb.NAME);

    JdbcAccessor accessor;

    @Before
    public void createTable() throws Exception {
        accessor = new JdbcAccessor(URL, TestDb.USER, TestDb.PASSWORD);
        accessor.update("drop table if exists acc_t");
        accessor.update("create table acc_t(id int auto_increment primary key, name varchar(20), n int)");
    }

    /**
     * One batch row keyed by column name; batchUpdate picks the values out by the names it is
     * given, in that order.
     */
    static Map<String, Object> row(String name, int n) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", name);
        row.put("n", n);
        return row;
    }

    @Test
    public void updatesAndQueriesWithAndWithoutTheCache() throws Exception {
        assertEquals(1, accessor.update("insert into acc_t(name, n) values(?, ?)", "a", 1));
        // The callback binds both placeholders; the returned id is 2 because row "a" took id 1 in
        // the fresh table.
        Long id = accessor.insertAndReturnId("insert into acc_t(name, n) values(?, ?)", ps -> {
            ps.setString(1, "b");
            ps.setInt(2, 2);
        });
        assertEquals(Long.valueOf(2), id);
        List<Map> rows = Arrays.asList(row("c", 3), row("d", 4));
        // The names "name" and "n" choose each map's values for placeholders 1 and 2, and the
        // result counts the rows written.
        assertEquals(2, accessor.batchUpdate("insert into acc_t(name, n) values(?, ?)", rows, "name", "n"));
        // Plain statements run in order within one batch, so the update sees the row inserted just
        // before it and n becomes 50.
        accessor.batchUpdate(Arrays.asList("insert into acc_t(name, n) values('e', 5)",
                "update acc_t set n = n * 10 where name = 'e'"));

        Object[] args = {"b"};
        String nameSql = "select n from acc_t where name = ?";
        // The trailing true asks for a cached result; this first call stores it under this SQL and
        // argument list.
        assertEquals(2, ((Number) accessor.queryForObject(nameSql, args, true)).intValue());
        assertEquals("b", accessor.queryForMap("select name from acc_t where id = ?", new Object[] {id}, true).get("name"));
        assertEquals(5, accessor.queryForList("select * from acc_t", null, true).size());
        assertEquals(50, accessor.queryForInt("select n from acc_t where name = ?", "e"));

        // These writes do not touch the cache: later cached reads return n 2 and five rows, while
        // uncached reads see n 20 and four rows after the delete.
        accessor.update("update acc_t set n = 20 where name = ?", "b");
        accessor.update("delete from acc_t where name = ?", "e");
        assertEquals(2, ((Number) accessor.queryForObject(nameSql, args, true)).intValue());
        assertEquals(20, ((Number) accessor.queryForObject(nameSql, args, false)).intValue());
        assertEquals(5, accessor.queryForList("select * from acc_t", null, true).size());
        assertEquals(4, accessor.queryForList("select * from acc_t").size());

        // argument lists that run together to the same text are cached apart
        String concat = "select concat(?, '/', ?)";
        // "ab" plus "c" and "a" plus "bc" both join to "abc", so a cache key built by plain
        // joining would hand the second call the first call's result.
        assertEquals("ab/c", accessor.queryForObject(concat, new Object[] {"ab", "c"}, true));
        assertEquals("a/bc", accessor.queryForObject(concat, new Object[] {"a", "bc"}, true));
    }

    @Test
    public void aFailedBatchIsRolledBackAndAFailedSequenceReadIsAnError() throws Exception {
        try {
            // The second statement names a table that does not exist, so the batch fails after its
            // first insert has run.
            accessor.batchUpdate(Arrays.asList("insert into acc_t(name, n) values('x', 1)", "insert into acc_none values(1)"));
            fail("a statement of the batch fails");
        } catch (DTDBException expected) {
        }
        accessor.update("insert into acc_t(name, n) values(?, ?)", "y", 2);
        // A separate connection sees only committed rows; finding just "y" shows that the batch's
        // "x" was rolled back and that the later single update was committed.
        JdbcAccessor other = new JdbcAccessor(URL, TestDb.USER, TestDb.PASSWORD);
        List<Map<String, Object>> committed = other.queryForList("select name from acc_t");
        other.closeConnection();
        assertEquals(1, committed.size());
        assertEquals("y", committed.get(0).get("name"));

        try {
            // MySQL has no sequence by this name, and the accessor reports the failure as
            // DTDBException.
            accessor.getSequenceNext("acc_no_sequence");
            fail("there is no such sequence");
        } catch (DTDBException expected) {
        }
    }

    @Test
    public void dbNodeMapFieldsAndRetrievedValuesMakeSqlThatRuns() throws Exception {
        accessor.update("insert into acc_t(name, n) values(?, ?)", "a", 1);
        accessor.update("insert into acc_t(name, n) values(?, ?)", "b", 2);
        DbNodeMap map = new DbNodeMap();
        map.setTableName("acc_t");
        ColumnMeta name = new ColumnMeta();
        name.setName("name");
        map.setSelectCols(name);
        // A ColumnMeta with no name is added too, and the generated field list must still give SQL
        // that runs.
        map.setSelectCols(new ColumnMeta());
        map.setRetriveDataList(accessor.queryForList("select name from acc_t"));

        // The retrieved names "a" and "b" become the values of the in-list through
        // getRetriveFieldDataValues with type "0", so both rows match.
        String sql = "select " + map.getFieldSql() + " from acc_t " + map.getTableNameAlias() + " where "
                + map.getTableNameAlias() + ".name in (" + map.getRetriveFieldDataValues("name", "0") + ")";

        assertEquals(2, accessor.queryForList(sql).size());
    }

    @Test
    public void executesAProcedureThatReturnsAResultSet() throws Exception {
        accessor.update("insert into acc_t(name, n) values(?, ?)", "a", 7);
        accessor.update("drop procedure if exists acc_p");
        accessor.update("create procedure acc_p() select name, n from acc_t");

        // The result map holds the procedure's row under "ResultSet" as a map from column name to
        // value; both an empty array and null work for a procedure without parameters.
        Map out = accessor.executeProcedure("acc_p", new Object[0]);

        Map<String, Object> expected = new HashMap<>();
        expected.put("name", "a");
        expected.put("n", 7);
        assertEquals(expected, out.get("ResultSet"));
        assertEquals(expected, accessor.executeProcedure("acc_p", null).get("ResultSet"));
    }

    @Test
    public void anInOutProcedureArgumentIsSentAndReadBack() throws Exception {
        accessor.update("drop procedure if exists acc_inout");
        accessor.update("create procedure acc_inout(inout n int) set n = n + 1");

        Map out = accessor.executeProcedure("acc_inout", new Object[] {41});

        // The inout value comes back under the parameter's name, as the string "42" rather than a
        // number.
        assertEquals("42", out.get("n"));
    }

    @Test
    public void accessorsFromTheServiceCacheAndFromAUrl() throws Exception {
        JdbcAccessor cached = DataSourceCache.getJdbcAccessor(TestDb.mysqlService("accessor-test"));
        // Two lookups for the same service give back the very same accessor instance.
        assertSame(cached, DataSourceCache.getJdbcAccessor(TestDb.mysqlService("accessor-test")));
        assertEquals(TestDb.NAME, cached.getDbName());
        // JdbcTemplateAccessor picks its dialect from the URL alone.
        assertTrue(new JdbcTemplateAccessor(URL, TestDb.USER, TestDb.PASSWORD).getDialect() instanceof MysqlDialect);

        try {
            // An unknown dbType fails with the same fixed message whether the accessor comes from
            // the service cache or from a URL.
            DataSourceCache.getJdbcAccessor(TestDb.service("no-dialect", "Informix", TestDb.HOST, TestDb.PORT,
                    TestDb.NAME, TestDb.USER, TestDb.PASSWORD));
            fail("an unknown dbType has no dialect");
        } catch (DTDBException expected) {
            assertEquals("JdbcAccessor:[dbType]配置不正确|或者未配置", expected.getMessage());
        }
        try {
            new JdbcAccessor("jdbc:informix-sqli://" + TestDb.HOST + ":9088/stores", TestDb.USER, TestDb.PASSWORD);
            fail("an unknown URL has no dialect");
        } catch (DTDBException expected) {
            assertEquals("JdbcAccessor:[dbType]配置不正确|或者未配置", expected.getMessage());
        }
    }
}
