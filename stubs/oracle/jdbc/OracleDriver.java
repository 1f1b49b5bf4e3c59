/*
 * STAND-IN for the Oracle JDBC driver and an Oracle server, compiled into the tests only: no
 * Oracle server runs here. It answers OracleDialect's thin URLs (jdbc:oracle:thin:@host:port:db)
 * with an in-memory H2 database in Oracle mode named after db, and gives that database the
 * Oracle dictionary views that OracleSqlUtil and OracleDialect query (user_tables and
 * all_arguments, whose procedures are never in a package and have only level-0 arguments),
 * built over H2's INFORMATION_SCHEMA. Host and port are not used. Unlike Oracle,
 * H2 adds a primary key only on columns declared not null.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    private static final String URL_PREFIX = "jdbc:oracle:thin:@";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String dbName = url.substring(url.lastIndexOf(':') + 1);
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + dbName + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
        try (Statement statement = connection.createStatement()) {
            statement.execute("create view if not exists user_tables as select TABLE_NAME from INFORMATION_SCHEMA.TABLES"
                    + " where TABLE_SCHEMA = CURRENT_SCHEMA and TABLE_TYPE = 'BASE TABLE'");
            statement.execute("create view if not exists all_arguments as select s.SCHEMA_OWNER as OWNER,"
                    + " r.ROUTINE_NAME as OBJECT_NAME, p.PARAMETER_NAME as ARGUMENT_NAME, p.DATA_TYPE,"
                    + " p.PARAMETER_MODE as IN_OUT, p.ORDINAL_POSITION as POSITION,"
                    + " cast(null as varchar) as PACKAGE_NAME, 0 as DATA_LEVEL"
                    + " from INFORMATION_SCHEMA.PARAMETERS p"
                    + " join INFORMATION_SCHEMA.ROUTINES r on r.SPECIFIC_SCHEMA = p.SPECIFIC_SCHEMA and r.SPECIFIC_NAME = p.SPECIFIC_NAME"
                    + " join INFORMATION_SCHEMA.SCHEMATA s on s.SCHEMA_NAME = r.ROUTINE_SCHEMA");
        }
        return connection;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // This stub reports a fixed version of 0, unlike the Oracle driver, which reports its own
        // release number.
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
