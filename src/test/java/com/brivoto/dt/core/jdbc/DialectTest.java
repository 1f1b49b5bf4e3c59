/*
 * Checks that each database dialect builds the expected connection URLs, quoted column names,
 * date-format patterns and paging SQL, and for MySQL and Oracle runs that SQL over a live
 * connection. The shared helper writesPagesAndReadsBack takes an open statement on a dialect_t
 * table the caller has just created, and drops the table at the end. The SQL Server test only
 * compares strings and opens no connection.
 */
package com.brivoto.dt.core.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivoto.dt.core.TestDb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DialectTest {

    @Test
    public void mysqlDialectSqlRunsOnTheServer() throws Exception {
        Dialect dialect = DialectFactory.getInstance("MySql");
        String url = dialect.getLinkUrl(TestDb.HOST, TestDb.PORT, TestDb.NAME);
        // Only the prefix is fixed; the MySQL URL carries connection parameters after the "?",
        // which the test leaves open.
        assertTrue(url, url.startsWith("jdbc:mysql://" + TestDb.HOST + ":" + TestDb.PORT + "/" + TestDb.NAME + "?"));
        assertEquals("%Y-%m-%d %H:%i:%s", dialect.convertDatePattern("yyyy-MM-dd HH:mm:ss"));
        // Trace: EEE becomes %a, d %e, MMM %b, yyyy %Y, H %k, mm %i, ss %s, SSS %f, hh %h and EEEE
        // %W, so the long and short forms of one letter map apart.
        assertEquals("%a %e %b %Y %k:%i:%s.%f %h %W", dialect.convertDatePattern("EEE d MMM yyyy H:mm:ss.SSS hh EEEE"));
        assertEquals("\"*\"", dialect.getColumnName("*"));
        // The MySQL limit clause takes the offset first and then the count, so offset 4 with 2
        // rows gives "limit 4,2".
        assertEquals("select a from t limit 4,2", dialect.getLimitString("select a from t", 4, 2));

        try (Connection connection = DriverManager.getConnection(url, TestDb.USER, TestDb.PASSWORD);
                Statement statement = connection.createStatement()) {
            // The drop comes first so that a table left by an earlier run does not break the
            // create.
            statement.execute("drop table if exists dialect_t");
            statement.execute("create table dialect_t(id int, name varchar(20), d datetime)");
            writesPagesAndReadsBack(dialect, statement, "dd MMM yyyy hh:mm:ss a", "05 Mar 2024 01:45:07 PM");
        }
    }

    @Test
    public void oracleDialectSqlRunsOnTheStandIn() throws Exception {
        Dialect dialect = DialectFactory.getInstance("Oracle");
        assertEquals("jdbc:oracle:thin:@db1:1521:orcl", dialect.getLinkUrl("db1", "1521", "orcl"));
        assertEquals("\"*\"", dialect.getColumnName("*"));
        // A null pattern yields the dialect's default full date-time format.
        assertEquals("YYYY-MM-DD HH24:MI:SS", dialect.convertDatePattern(null));
        assertEquals("DY DD MON YYYY HH24:MI:SS.FF3", dialect.convertDatePattern("E dd MMM yyyy H:mm:ss.SSS"));

        // Loads the driver the dialect names so DriverManager can resolve the URL built next; this
        // connection passes no user or password.
        Class.forName(dialect.getDriverClass());
        try (Connection connection = DriverManager.getConnection(dialect.getLinkUrl(TestDb.HOST, "1521", "dialect"));
                Statement statement = connection.createStatement()) {
            statement.execute("create table dialect_t(id number, name varchar2(20), d date)");
            writesPagesAndReadsBack(dialect, statement, "dd/MM/yyyy H:mm:ss", "05/03/2024 13:45:07");
        }
    }

    /** Writes dialect_t(id, name, d) rows 1 to 7, then reads page 2 of 3 and row 1 back. */
    static void writesPagesAndReadsBack(Dialect dialect, Statement statement, String pattern, String date)
            throws SQLException {
        // Type "5" is used for the date column: getColumnValue turns the text into a SQL literal
        // parsed with the pattern, and getColumnFormat below formats column d with the same
        // pattern, so the round trip must give back the same text.
        String value = dialect.getColumnValue("5", pattern, date);
        for (int id = 1; id <= 7; id++) {
            // Type "0" with "it's" checks that the embedded quote survives, because the insert is
            // built by concatenating strings.
            statement.execute("insert into dialect_t values(" + id + "," + dialect.getColumnValue("0", null, "it's")
                    + "," + value + ")");
        }

        List<Integer> page = new ArrayList<>();
        // Page 2 with size 3 over ids 1 to 7 skips 1 to 3 and yields 4, 5 and 6.
        try (ResultSet rs = statement.executeQuery(dialect.getPageSql("select id from dialect_t order by id", 2, 3))) {
            while (rs.next()) {
                page.add(rs.getInt(1));
            }
        }
        assertEquals(Arrays.asList(4, 5, 6), page);

        String format = dialect.getColumnFormat("5", pattern, "d");
        try (ResultSet rs = statement.executeQuery("select name, " + format + " from dialect_t where id = 1")) {
            rs.next();
            assertEquals("it's", rs.getString(1));
            assertEquals(date, rs.getString(2));
        }
        statement.execute("drop table dialect_t");
    }

    @Test
    public void sqlServerDialectPagesByRowNumberAndHasNoLimit() {
        // The "Microsoft SQL Server" and SqlServer2005 types differ in URL scheme but both use the
        // ";DatabaseName=" form.
        assertEquals("jdbc:microsoft:sqlServer://db1:1433;DatabaseName=sales",
                DialectFactory.getInstance("Microsoft SQL Server").getLinkUrl("db1", "1433", "sales"));
        Dialect dialect = DialectFactory.getInstance("SqlServer2005");
        assertEquals("jdbc:sqlserver://db1:1433;DatabaseName=sales", dialect.getLinkUrl("db1", "1433", "sales"));
        // Page 2 with size 10 becomes ROW_NUMBER between 11 and 20, that is (2-1)*10+1 up to 2*10.
        assertEquals("select * from (select ROW_NUMBER() OVER(ORDER BY Id asc) as '_rownum_', * from (select Id from t)"
                + " as _T1_) as _T2_ where _rownum_ between 11 and 20", dialect.getPageSql("select Id from t", 2, 10));
        assertFalse(dialect.supportsLimitOffset());
        // Without limit/offset support this dialect returns null instead of limit SQL, so paging
        // has to go through getPageSql.
        assertNull(dialect.getLimitString("select Id from t", 0, 10));
        // In this dialect date values and date formats pass through unchanged, and column names
        // are not quoted.
        assertEquals("2024-03-05", dialect.getColumnValue("5", "yyyy-MM-dd", "2024-03-05"));
        assertEquals("d", dialect.getColumnFormat("5", "yyyy-MM-dd", "d"));
        assertEquals("*", dialect.getColumnName("*"));
        assertEquals("yyyy-MM-dd", dialect.convertDatePattern("yyyy-MM-dd"));
    }
}
