/*
 * Wraps one JDBC connection and runs queries, updates, batches, generated-key inserts and
 * stored-procedure calls on it. The connection is opened either from a URL or from host, port and
 * database name through a dialect. Every statement path gets the connection through getConnection,
 * which stamps the last-use time, and runs inside executeStatement or executePreparedStatement,
 * which create, clear and close the statement and turn SQLException into DTDBException. Queries go
 * through queryVal, which picks a plain statement when args is null and a prepared one otherwise,
 * and hands the ResultSet to a ResultSetPrepare that shapes it into a single value, a map or a
 * list. The isCache variants read results through DataCache.cacheRepository under a key built from
 * the SQL and its arguments, while procedure parameter definitions live in a static map shared by
 * all instances.
 */
package com.brivoto.dt.core.jdbc;

import com.brivoto.dt.core.cache.DataCache;
import com.brivoto.dt.core.exceptions.DTDBException;
import com.brivoto.dt.core.exceptions.NotResultException;
import com.brivoto.dt.core.jdbc.support.ListValueResultSet;
import com.brivoto.dt.core.jdbc.support.MapValueResultSet;
import com.brivoto.dt.core.jdbc.support.ResultSetPrepare;
import com.brivoto.dt.core.jdbc.support.SingleValueResultSet;
import com.brivoto.dt.core.jdbc.url.JdbcUrlParse;
import com.brivoto.dt.core.utils.CommonsUtil;
import com.brivoto.dt.core.utils.StringUtil;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.StatementCallback;

public class JdbcAccessor implements JdbcOperations{

    /**
     * Used only by executeProcedure; the other paths print stack traces instead of logging.
     */
    private Logger log = LoggerFactory.getLogger(JdbcAccessor.class);
    /**
     * Maps a procedure name to its list of argument-definition rows from the dialect's argument
     * query. Being static, one map serves every instance in the JVM, whatever database or user
     * loaded the entry; executeProcedure casts each row to Map.
     */
    private static Map proDefine = new HashMap();
    /**
     * The one connection every method uses; closeConnection sets it to null, which isClose then
     * reports as closed.
     */
    private Connection connection;

    /**
     * Chosen from the database type; supplies the driver class, link URL, sequence SQL and
     * procedure-argument SQL.
     */
    private Dialect dialect;

    /**
     * Refreshed by each getConnection call, so it tracks the last statement run through this
     * accessor; commit and rollback read the field directly and do not refresh it.
     */
    private long lastUseTimeMillis = 0;

    /**
     * Set once, to the same instant as lastUseTimeMillis, when a constructor has opened the
     * connection.
     */
    private long startTimeMillis = 0;

    /**
     * Passed to the dialect as the owner when procedure arguments are looked up.
     */
    private String user;
    private String password;
    /**
     * Filled by the URL constructor from the parsed URL and compared by isDbType.
     */
    private String dbType;
    /**
     * The catalog the connection reports right after connecting, not a name passed in.
     */
    private String dbName;

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getLastUseTimeMillis() {
        return lastUseTimeMillis;
    }

    /**
     * Derives the driver class from the URL, then the database type from the URL and that class. A
     * dialect must exist for that type before anything is loaded, so an unknown type throws
     * DTDBException with no connection opened. Class.forName loads the driver so DriverManager can
     * find it, and driver or SQL failures are printed and rethrown as DTDBException.
     */
    public JdbcAccessor(String url, String user, String password) throws DTDBException {
        try {
            this.user = user;
            this.password = password;
            String rawDriverClassname = JdbcUrlParse.getDriverClassName(url);
            dbType = JdbcUrlParse.getDbType(url, rawDriverClassname);
            this.dialect = DialectFactory.getInstance(dbType);
            if (dialect == null) {
                throw new DTDBException("JdbcAccessor:[dbType]配置不正确|或者未配置");
            }
            Class.forName(rawDriverClassname);
            connection = DriverManager.getConnection(url, user, password);
            dbName = connection.getCatalog();
            lastUseTimeMillis = startTimeMillis = System.currentTimeMillis();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new DTDBException(e);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DTDBException(e);
        }
    }

    /**
     * Builds the link URL through the dialect from ip, port and dbName and loads the dialect's
     * driver class; an unknown dbType throws DTDBException before any connection attempt. The
     * dbName given here only shapes the URL, while the stored dbName is read back from the
     * connection's catalog.
     */
    public JdbcAccessor(String dbType,String ip, String  port, String  dbName, String user, String password) throws DTDBException {
        try {
            this.user = user;
            this.password = password;
            this.dialect = DialectFactory.getInstance(dbType);
            if (dialect == null) {
                throw new DTDBException("JdbcAccessor:[dbType]配置不正确|或者未配置");
            }
            String linkUrl = dialect.getLinkUrl(ip, port, dbName);
            Class.forName(dialect.getDriverClass());
            connection = DriverManager.getConnection(linkUrl, user, password);
            this.dbName = connection.getCatalog();
            lastUseTimeMillis = startTimeMillis = System.currentTimeMillis();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new DTDBException(e);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DTDBException(e);
        }
    }

    /**
     * True when no connection is held or the driver says it is closed. If isClosed itself throws,
     * the error is printed and false is returned, so a connection whose state cannot be read
     * counts as open.
     */
    public boolean isClose() {
        if(connection == null){
            return true;
        }
        try {
            return connection.isClosed();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each statement path fetches the connection here, which is what keeps lastUseTimeMillis
     * current.
     */
    public Connection getConnection() {
        lastUseTimeMillis = System.currentTimeMillis();
        return connection;
    }
    /**
     * Swaps the held connection without closing the old one and without touching either timestamp.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns without doing anything while auto-commit is on, so callers can commit
     * unconditionally; otherwise commits the current transaction.
     */
    public void commit() throws SQLException {
        if(connection.getAutoCommit()){
            return;
        }
        connection.commit();
    }

    /**
     * Rolls back without checking auto-commit; under JDBC a rollback while auto-commit is on
     * throws SQLException.
     */
    public void rollback() throws SQLException {
        connection.rollback();
    }

    /**
     * The only synchronized method here; the driver's SQLException is printed and wrapped in
     * DTDBException.
     */
    public synchronized void setAutoCommit(boolean autoCommitFlag) throws DTDBException {
        try {
            connection.setAutoCommit(autoCommitFlag);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DTDBException(e);
        }
    }

    /**
     * Builds the key for the isCache queries; with null or empty args the key is the SQL itself,
     * which may be null. For example, SQL "select a from t where id=? and k=?" with args {42,
     * null} gives the SQL followed by "|2:42|-", since "42" has length 2.
     */
    private  String getCacheKey(String sql, Object[] args) {
        if (args != null && args.length > 0) {
            StringBuffer key = new StringBuffer();
            // An empty SQL is left out, so the key then starts with the first argument marker.
            if (!StringUtil.isEmpty(sql)) {
                key.append(sql);
            }
            // Each argument is written with its length, and a null as "-", so that no two argument
            // lists give the same key.
            for(int i = 0;i<args.length;i++){
                Object arg = args[i];
                if (arg != null) {
                    key.append("|").append(arg.toString().length()).append(":").append(arg.toString());
                } else {
                    key.append("|-");
                }
            }
            return key.toString();
        } else {
            return sql;
        }
    }

    /**
     * Closing clears the field so isClose returns true afterwards; if close fails, the error is
     * printed and the field keeps the connection.
     */
    public void closeConnection() {
        try {
            if(connection != null){
                connection.close();
                connection = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any Throwable from close is printed and not rethrown, so calling this from a finally block
     * cannot replace an exception already in flight.
     */
    public void closeStatement(Statement stmt) {
        try {
            if(stmt != null){
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same quiet-close rule as closeStatement; a null result set is ignored.
     */
    public void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Prepares sql on the held connection, hands the statement to the callback and returns what
     * the callback returns. On SQLException the parameters are cleared, the error printed and
     * rethrown as DTDBException, while runtime exceptions from the callback pass through
     * unwrapped. The statement is closed in finally, so a callback must finish with any ResultSet
     * before it returns.
     */
    protected <T> T executePreparedStatement(String sql,PreparedStatementCallback<T> action) throws DTDBException {
        Connection con = getConnection();
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
            return action.doInPreparedStatement(ps);
        }
        catch (SQLException e) {
            e.printStackTrace();
            try {
                if (ps != null) {
                    ps.clearParameters();
                }
            }
            catch (SQLException e1) {}
            throw new DTDBException(e);
        }
        finally {
            // Clearing again here covers the success path; a failure while clearing is ignored so
            // it cannot mask the result or the first exception.
            try {
                if (ps != null) {
                    ps.clearParameters();
                }
            }
            catch (SQLException e) {}

            //关闭
            closeStatement(ps);
            ps = null;
        }
    }

    /**
     * Statement counterpart of executePreparedStatement: it creates a plain Statement, runs the
     * callback, wraps SQLException in DTDBException and closes the statement in finally.
     */
    protected <T> T executeStatement(StatementCallback<T> action)throws DTDBException {
        Connection con = getConnection();
        Statement ps = null;
        try {
            ps = con.createStatement();
            return action.doInStatement(ps);
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new DTDBException(e);
        }
        finally {
            //关闭
            closeStatement(ps);
            ps = null;
        }
    }
    /**
     * Set the value for a parameter, choosing the setter by the Java type of the value.
     */
    protected static void setValue(PreparedStatement ps, int paramIndex, Object inValue) throws SQLException {
        // java.sql.Date, Time and Timestamp all extend java.util.Date, so they are told apart
        // inside the Date branch; any other java.util.Date is bound as an SQL DATE built from its
        // milliseconds.
        if (inValue instanceof BigDecimal) {
            ps.setBigDecimal(paramIndex, (BigDecimal) inValue);
        } else if (inValue instanceof Date) {
            if (inValue instanceof java.sql.Date) {
                ps.setDate(paramIndex, (java.sql.Date) inValue);
            } else if (inValue instanceof Time) {
                ps.setTime(paramIndex, (Time) inValue);
            } else if (inValue instanceof Timestamp) {
                ps.setTimestamp(paramIndex, (Timestamp) inValue);
            } else {
                ps.setDate(paramIndex, new java.sql.Date(((Date) inValue).getTime()));
            }
        } else if (inValue instanceof Calendar) {
            // A Calendar is bound as a DATE with the calendar passed to the driver, which then
            // uses that calendar's time zone to build the value.
            Calendar cal = (Calendar) inValue;
            ps.setDate(paramIndex, new java.sql.Date(cal.getTime().getTime()), cal);
        } else {
            // Everything else, null included, goes to setObject, and the driver picks the SQL
            // type.
            ps.setObject(paramIndex, inValue);
        }
    }

    /**
     * Runs sql on a plain Statement with no parameters and lets rsExtractor build the result while
     * the ResultSet is open; the ResultSet is closed before executeStatement closes the statement.
     * A failure prints the SQL to standard output and is rethrown as a new SQLException, which
     * executeStatement then wraps in DTDBException.
     */
    protected <T> T query(final String sql, final ResultSetPrepare<T> rsExtractor) throws DTDBException {
        StatementCallback<T> callback = new StatementCallback<T>() {
            @Override
            public T doInStatement(Statement stmt) throws SQLException {
                ResultSet rs = null;
                try {
                    rs = stmt.executeQuery(sql);
                    return rsExtractor.makeResult(rs);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                    System.out.println("->sql<-- " + sql);
                    throw new SQLException(e);
                }
                finally {
                    closeResultSet(rs);
                }
            }
        };

        return executeStatement(callback);

    }

    /**
     * Binds args in order to positions 1..n through setValue, so args[0] fills the first ?. A null
     * array binds nothing and still runs the statement as prepared, and the SQL is echoed to
     * standard output on every call.
     */
    protected <T> T query(final String sql, final ResultSetPrepare<T> rsExtractor, final Object... args) throws DTDBException {
        System.out.println("---sql--:" + sql);
        return executePreparedStatement(sql, new PreparedStatementCallback<T>() {
            @Override
            public T doInPreparedStatement(PreparedStatement ps) throws SQLException {
                ResultSet rs = null;
                try {
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            setValue(ps,i + 1, arg);
                        }
                    }
                    rs = ps.executeQuery();
                    return rsExtractor.makeResult(rs);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                    throw new SQLException(e);
                }
                finally {
                    closeResultSet(rs);
                }
            }
        });
    }

    /**
     * Reads the column at index and normalises driver objects. A Blob becomes a byte array, a Clob
     * or BigDecimal becomes the text from getString, and timestamp-like objects are re-read with
     * getTimestamp. Driver types are matched by class name, so the driver's classes are not needed
     * at compile time. SQL NULL stays null, because every branch needs a non-null object or class
     * name.
     */
    public static Object getResultSetValue(ResultSet rs,int  index) throws  SQLException {
        Object obj = rs.getObject(index);
        String className = null;
        if (obj != null) {
            className = obj.getClass().getName();
        }

        if (obj instanceof Blob) {
            obj = rs.getBytes(index);
        } else if (obj instanceof Clob || obj instanceof BigDecimal) {
            /**TODO 暂定**/
            obj = rs.getString(index);
        } else if (className != null && ("java.sql.Timestamp".equals(className) || "oracle.sql.TIMESTAMP".equals(className))) {
            obj = rs.getTimestamp(index);
        } else if (className != null && className.startsWith("oracle.sql.DATE")) {
            String metaDataClassName = rs.getMetaData().getColumnClassName(index);
            if ("java.sql.Timestamp".equals(metaDataClassName) || "oracle.sql.TIMESTAMP".equals(metaDataClassName)) {
                obj = rs.getTimestamp(index);
            } else {
                obj = rs.getDate(index);
            }
        }
        else if (obj != null && obj instanceof java.sql.Date) {
            if ("java.sql.Timestamp".equals(rs.getMetaData().getColumnClassName(index))) {
                obj = rs.getTimestamp(index);
            }
        }
        return obj;
    }


    /**
     * Calls pss.setValues once for each index from 0 to getBatchSize()-1, adding each filled
     * parameter set to the batch. It then runs the batch and returns the driver's per-row counts.
     * Nothing here commits, so the result follows the connection's current auto-commit mode.
     */
    @Override
    public int[] batchUpdate(String sql, final BatchPreparedStatementSetter pss) throws DTDBException {
        return executePreparedStatement(sql,new PreparedStatementCallback<int[]>() {
            @Override
            public int[] doInPreparedStatement(PreparedStatement ps) throws SQLException {
                try {
                    int batchSize = pss.getBatchSize();
                    for (int i = 0; i < batchSize; i++) {
                        pss.setValues(ps, i);
                        ps.addBatch();
                    }
                    return ps.executeBatch();
                }
                finally {
                    ps.clearParameters();
                }
            }
        });
    }

    /**
     * Treats each map in dataList as one batch row. When fields is given, its order fixes the
     * parameter positions: fields {"id","name"} binds the map's id value to ?1 and its name value
     * to ?2. The per-row counts are folded into one int by CommonsUtil.intArrayVal.
     */
    public int batchUpdate(String sql, final List<Map> dataList,final  Object ... fields) throws DTDBException {
        int[] updateRows = batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                Map dataMap = dataList.get(index);
                if (fields != null && fields.length > 0) {
                    for (int i = 0; i < fields.length; i++) {
                        Object field = fields[i];
                        Object value = dataMap.get(field);
                        // A missing or null value is retried under the upper-cased field name, so
                        // "name" falls back to "NAME"; if that is null too, null is bound.
                        if (value == null) {
                            value = dataMap.get(String.valueOf(field).toUpperCase());
                        }
                        setValue(ps,i + 1, value);
                    }
                } else {
                    // Without fields, positions follow the map's own key iteration order, so the
                    // map type decides which value lands on which ?.
                    Iterator iterator = dataMap.keySet().iterator();
                    for (int i = 0; iterator.hasNext();) {
                        Object field = iterator.next();
                        // Null keys are skipped without advancing i, so they leave no gap in the
                        // parameter positions.
                        if (field == null) {
                            continue;
                        }
                        Object value = dataMap.get(field);
                        if (value == null) {
                            value = dataMap.get(String.valueOf(field).toUpperCase());
                        }
                        setValue(ps,i + 1, value);
                        i++;
                    }
                }
            }

            @Override
            public int getBatchSize() {
                return dataList.size();
            }
        });
        return CommonsUtil.intArrayVal(updateRows);
    }

    /**
     * Runs each SQL string as one statement batch in its own transaction: auto-commit is switched
     * off, the batch executed and committed, then auto-commit switched on. On failure the batch is
     * rolled back and auto-commit switched on before DTDBException is thrown, and errors during
     * that recovery are ignored. Either way the connection ends in auto-commit mode, whatever mode
     * it had before.
     */
    public int[] batchUpdate(final List<String> sqlList) throws DTDBException{
        Connection conn = getConnection();
        Statement stmt = null;
        int[] counts = null;
        try {
            stmt = conn.createStatement();
            conn.setAutoCommit(false);
            for (String sql : sqlList) {
                stmt.addBatch(sql);
            }
            counts = stmt.executeBatch();
            conn.commit();
            conn.setAutoCommit(true);
            return counts;
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                conn.rollback();
                conn.setAutoCommit(true);
            } catch (SQLException e1) {}
            throw new DTDBException("batchUpdate出错："+e);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Binds args to positions 1..n as the parameterised query does and returns the driver's update
     * count. The callback clears parameters in its own finally before executePreparedStatement
     * clears and closes the statement.
     */
    public int update(String sql,final Object... args) throws DTDBException {
        return executePreparedStatement(sql, new PreparedStatementCallback<Integer>() {
            @Override
            public Integer doInPreparedStatement(PreparedStatement ps) throws SQLException {
                try {
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            setValue(ps,i + 1, arg);
                        }
                    }
                    return ps.executeUpdate();
                }
                finally {
                    ps.clearParameters();
                }
            }
        });
    }

    /**
     * Runs an update on a plain Statement without parameters and returns the update count.
     */
    public int update(String sql) throws DTDBException{
        return executeStatement(new StatementCallback<Integer>() {
            @Override
            public Integer doInStatement(Statement ps) throws SQLException {
                return ps.executeUpdate(sql);
            }
        });
    }

    /**
     * Prepares sql asking for generated keys, lets pss bind the parameters and runs the update. It
     * returns column 1 of the first generated-key row as a Long, or null when the driver returns
     * no row. The key ResultSet is closed and the statement cleared and closed in finally, and
     * SQLException is wrapped in DTDBException.
     */
    public Long insertAndReturnId(String sql, PreparedStatementSetter pss) throws DTDBException{
        Connection con = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
            pss.setValues(ps);
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            Long retId = null;
            // Only the first generated-key row is read, so a multi-row insert yields just the
            // first id.
            if (rs.next()) {
                retId = rs.getLong(1);
            }
            return retId;
        }
        catch (SQLException e) {
            e.printStackTrace();
            try {
                if (ps != null) {
                    ps.clearParameters();
                }
            }
            catch (SQLException e1) {}
            throw new DTDBException(e);
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (SQLException e) {}
            try {
                if (ps != null) {
                    ps.clearParameters();
                }
            }
            catch (SQLException e) {}

            //关闭
            closeStatement(ps);
            ps = null;
        }
    }


    public <T> T executeProcedureResultByName(String procSql, Object[] args) throws DTDBException {
        return null;
    }

    /**
     * Calls a stored procedure by name, parsing each argument's toString text by its declared
     * parameter type. It returns a map from each OUT or IN/OUT parameter name to its string value,
     * plus the key "ResultSet" holding the first result set when the call yields one. Parameter
     * definitions are rows with NAME, TYPE and IN_OUT, loaded by the dialect's argument query for
     * this user and cached in proDefine.
     */
    public Map executeProcedure(String procName, Object[] args) throws SQLException {
        List procArgs = (List) proDefine.get(procName);
        // The cached definition is reloaded when it is absent or its length differs from args;
        // with args null, any cached definition is used as is.
        if (procArgs == null || (args != null && procArgs.size() != args.length)) {
            String argsDefineSql = getDialect().getProcArgumentsSQL(user, procName);
            // queryForList(String) returns null for no rows or on error, so procArgs may be null
            // here. That null is cached too, and the next call reloads it.
            procArgs = queryForList(argsDefineSql);
            // A count that still differs from args.length after reloading fails the call before
            // the cache is updated.
            if (procArgs != null && args != null && procArgs.size() != args.length) {
                throw new SQLException("过程参数个数有误：(" + args.length + " =? " + procArgs.size() + ")");
            }
            JdbcAccessor.proDefine.put(procName, procArgs);
        }
        if (this.log.isDebugEnabled()) {
            this.log.debug("getProcArguments  :" + procArgs);
        }
        CallableStatement pc = null;
        try {
            // One ? per argument: three args give "{call name(?,?,?)}", and with args null the
            // call has empty parentheses.
            String argsQu = "";
            for(int i = 0 ;args != null && i<args.length;i++){
                if (i > 0) {
                    argsQu += ",";
                }
                argsQu += "?";
            }
            pc = getConnection().prepareCall("{call " + procName + "(" + argsQu + ")}");
            Map outobjs = new HashMap();
            // Binding needs both the definition and args; the loop runs over the definition, whose
            // size matches args.length after the check above.
            if (procArgs != null && args != null) {
                for (int i = 0; i < procArgs.size(); i++) {
                    // Each argument is used through its trimmed toString text; a null argument
                    // throws NullPointerException, which the RuntimeException handler reports as
                    // SQLException.
                    String argn = args[i].toString().trim();
                    Map map = (Map) procArgs.get(i);
                    String mtype = (String) map.get("TYPE");
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("argument :" + i + " | " + argn);
                        this.log.debug("map :" + map);
                        this.log.debug("type :" + mtype);
                    }
                    // Types match by substring on the upper-cased TYPE, so branch order matters.
                    // VARCHAR is tested before CHAR, and TIMESTAMP before TIME, because each
                    // longer name contains the shorter one. A type such as DATETIME lands in the
                    // DATE branch, since DATE is tested before TIME.
                    mtype = mtype.toUpperCase();
                    if (mtype.indexOf("NUMERIC") != -1) {
                        // In each type branch, OUT and IN/OUT are registered as out parameters and
                        // recorded in outobjs as "TYPE,position". IN/OUT is also bound, OUT alone
                        // is not, and IN is only bound. Any other IN_OUT value throws
                        // IllegalArgumentException.
                        if (map.get("IN_OUT").equals("OUT") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set NUMERIC type out at " + (i + 1));
                            }
                            // NUMERIC values are bound with setString, leaving the conversion to
                            // the driver.
                            pc.registerOutParameter(i + 1, Types.NUMERIC);
                            outobjs.put(map.get("NAME"), map.get("TYPE") + "," + (i + 1));
                            if (map.get("IN_OUT").equals("IN/OUT")) {
                                pc.setString(i + 1, argn);
                            }
                        } else if (map.get("IN_OUT").equals("IN") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set NUMERIC type in at " + (i + 1));
                            }
                            pc.setString(i + 1, argn);
                        } else {
                            throw new IllegalArgumentException("类型或位置出错： " + i + "\n" + map);
                        }
                    } else if (mtype.indexOf("INT") != -1) {
                        if (map.get("IN_OUT").equals("OUT") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set INT type out at " + (i + 1));
                            }
                            pc.registerOutParameter(i + 1, Types.NUMERIC);
                            outobjs.put(map.get("NAME"), map.get("TYPE") + "," + (i + 1));
                            if (map.get("IN_OUT").equals("IN/OUT")) {
                                pc.setLong(i + 1, Long.parseLong(argn));
                            }
                        } else if (map.get("IN_OUT").equals("IN") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set INT type in at " + (i + 1));
                            }
                            pc.setLong(i + 1, Long.parseLong(argn));
                        } else {
                            throw new IllegalArgumentException("类型或位置出错： " + i + "\n" + map);
                        }
                    } else if (mtype.indexOf("VARCHAR") != -1) {
                        if (map.get("IN_OUT").equals("OUT") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set VARCHAR type out at " + (i + 1));
                            }
                            pc.registerOutParameter(i + 1, Types.VARCHAR);
                            outobjs.put(map.get("NAME"), map.get("TYPE") + "," + (i + 1));
                            if (map.get("IN_OUT").equals("IN/OUT")) {
                                pc.setString(i + 1, argn);
                            }
                        } else if (map.get("IN_OUT").equals("IN") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set VARCHAR type in at " + (i + 1));
                            }
                            pc.setString(i + 1, argn);
                        } else {
                            throw new IllegalArgumentException("类型或位置出错： " + i + "\n" + map);
                        }
                    } else if (mtype.indexOf("CHAR") != -1) {
                        if (map.get("IN_OUT").equals("OUT")||map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set CHAR type out at " + (i + 1));
                            }
                            pc.registerOutParameter(i + 1, Types.CHAR);
                            outobjs.put(map.get("NAME"), map.get("TYPE") + "," + (i + 1));
                            if (map.get("IN_OUT").equals("IN/OUT")) {
                                pc.setString(i + 1, argn);
                            }
                        } else if (map.get("IN_OUT").equals("IN") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set CHAR type in at " + (i + 1));
                            }
                            pc.setString(i + 1, argn);
                        } else {
                            throw new IllegalArgumentException("类型或位置出错： " + i + "\n" + map);
                        }
                    } else if (mtype.indexOf("DATE") != -1) {
                        if (map.get("IN_OUT").equals("OUT") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set DATE format yyyy-mm-dd (eg 2007-01-01) type out at " + (i + 1));
                            }
                            pc.registerOutParameter(i + 1, Types.DATE);
                            outobjs.put(map.get("NAME"), map.get("TYPE") + "," + (i + 1));
                            if (map.get("IN_OUT").equals("IN/OUT")) {
                                pc.setDate(i + 1, java.sql.Date.valueOf(argn));
                            }
                        } else if (map.get("IN_OUT").equals("IN") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set DATE format yyyy-mm-dd(eg 2007-01-01)  type in at " + (i + 1));
                            }
                            pc.setDate(i + 1, java.sql.Date.valueOf(argn));
                        } else {
                            throw new IllegalArgumentException("类型或位置出错： " + i + "\n" + map);
                        }
                    } else if (mtype.indexOf("TIMESTAMP") != -1) {
                        if (map.get("IN_OUT").equals("OUT") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set TIMESTAMP format  yyyy-mm-dd hh:mm:ss.fffffffff (eg  2007-01-01 24:59:59.000 ) type out at " + (i + 1));
                            }
                            pc.registerOutParameter(i + 1, Types.TIMESTAMP);
                            outobjs.put(map.get("NAME"), map.get("TYPE") + "," + (i + 1));
                            if (map.get("IN_OUT").equals("IN/OUT")) {
                                pc.setTimestamp(i + 1, Timestamp.valueOf(argn));
                            }
                        } else if (map.get("IN_OUT").equals("IN") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set TIMESTAMP format  yyyy-mm-dd hh:mm:ss.fffffffff (eg 2007-01-01 24:59:59.000 )  type in at " + (i + 1));
                            }
                            pc.setTimestamp(i + 1, Timestamp.valueOf(argn));
                        } else {
                            throw new IllegalArgumentException("类型或位置出错： " + i + "\n" + map);
                        }
                    } else if (mtype.indexOf("TIME") != -1) {
                        if (map.get("IN_OUT").equals("OUT") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set TIME format hh:mm:ss (eg 24:59:59) type out at " + (i + 1));
                            }
                            pc.registerOutParameter(i + 1, Types.TIME);
                            outobjs.put(map.get("NAME"), map.get("TYPE") + "," + (i + 1));
                            if (map.get("IN_OUT").equals("IN/OUT")) {
                                pc.setTime(i + 1, Time.valueOf(argn));
                            }
                        } else if (map.get("IN_OUT").equals("IN") || map.get("IN_OUT").equals("IN/OUT")) {
                            if (this.log.isDebugEnabled()) {
                                this.log.debug("set TIME format hh:mm:ss(eg 24:59:59)  type in at " + (i + 1));
                            }
                            pc.setTime(i + 1, Time.valueOf(argn));
                        } else {
                            throw new IllegalArgumentException("类型或位置出错： " + i + "\n" + map);
                        }
                    } else if (map.get("IN_OUT").equals("OUT")||map.get("IN_OUT").equals("IN/OUT")) {
                        if (this.log.isDebugEnabled()) {
                            this.log.debug("set UNKNOWN type out at " + (i + 1));
                        }
                        pc.registerOutParameter(i + 1, Types.VARCHAR);
                        outobjs.put(map.get("NAME"), map.get("TYPE") + "," + (i + 1));
                        if (map.get("IN_OUT").equals("IN/OUT")) {
                            pc.setString(i + 1, argn);
                        }
                    } else if (map.get("IN_OUT").equals("IN") || map.get("IN_OUT").equals("IN/OUT")) {
                        if (this.log.isDebugEnabled()) {
                            this.log.debug("set UNKNOWN type in at " + (i + 1));
                        }
                        pc.setString(i + 1, argn);
                    } else {
                        throw new IllegalArgumentException("类型或位置出错： " + i + "\n" + map);
                    }
                }
            }
            if (this.log.isDebugEnabled()) {
                this.log.debug("start execute ...");
            }
            // execute returns true when the first result is a ResultSet; out parameters are read
            // after it.
            boolean hasResultSet = pc.execute();
            Set set = outobjs.keySet();
            Iterator itr = set.iterator();
            // Values are replaced under keys that already exist, which does not structurally
            // change the HashMap, so putting while iterating its key set is allowed.
            while (itr.hasNext()) {
                String name = (String) itr.next();
                String type = (String) outobjs.get(name);
                // The position is the part after the comma in the recorded text: "NUMBER,3" gives
                // 3.
                int pos = Integer.parseInt(type.split(",")[1]);
                // Every branch reads with getString, so out values come back as strings or null.
                if (type.indexOf("NUMBER") != -1) {
                    outobjs.put(name, pc.getString(pos));
                } else if (type.indexOf("VARCHAR") != -1) {
                    outobjs.put(name, pc.getString(pos));
                } else {
                    outobjs.put(name, pc.getString(pos));
                }
            }
            // The result set is shaped into a map by MapValueResultSet and stored under
            // "ResultSet", which would overwrite an out parameter of that name.
            if(hasResultSet){
                ResultSet result = pc.getResultSet();
                MapValueResultSet rsExtractor = new MapValueResultSet();
                outobjs.put("ResultSet",rsExtractor.makeResult(result));
                result.close();
                if (this.log.isDebugEnabled()){
                    this.log.debug("final execute.");
                }
            }
            if (this.log.isDebugEnabled()){
                this.log.debug("out objects: " + outobjs);
            }
            return outobjs;
        } catch (SQLException e) {
            this.log.error(e.getMessage());
            throw new SQLException(e.getMessage(), e);
        } catch (RuntimeException e) {
            this.log.error(e.getMessage());
            throw new SQLException(e.getMessage(), e);
        } catch (Exception e) {
            this.log.error(e.getMessage());
            throw new SQLException(e.getMessage(), e);
        } finally {
            try {
                if (pc != null) {
                    pc.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns one value through SingleValueResultSet. With isCache and a non-null key, the value
     * is loaded through DataCache.cacheRepository. The loader throws NotResultException for a null
     * result, so nothing is cached and the miss surfaces as DTDBException, whereas the uncached
     * path returns null for the same query. A null key, which arises only with no args and null
     * SQL, falls through to the uncached query.
     */
    public  <T> T queryForObject(final String sql, final Object[] args, boolean isCache) throws DTDBException {
        T cacheObject = null;
        if (isCache) {
            // The key carries no connection or database identity, so any accessor issuing the same
            // SQL and args reads the same entry.
            String key = getCacheKey(sql, args);
            if (key != null) {
                try {
                    cacheObject = (T) DataCache.cacheRepository.get(key, new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            Object ret = queryVal(sql,args, new SingleValueResultSet());
                            if(ret == null){
                                throw new NotResultException("not value found");
                            }else{
                                return ret;
                            }
                        }
                    });
                }
                catch (Exception e) {
                    throw new DTDBException(e);
                }
                return cacheObject;
            }
        }
        return (T) queryVal(sql,args, new SingleValueResultSet());
    }

    /**
     * Follows the same caching rules as queryForObject, with the row shaped as a map by
     * MapValueResultSet; the type parameter T is not used.
     */
    public <T> Map<String,Object> queryForMap(final String sql, final Object[] args, boolean isCache) throws DTDBException {
        Map<String,Object> cacheObject = null;
        if (isCache) {
            String key = getCacheKey(sql, args);
            if (key != null) {
                try {
                    cacheObject = (Map) DataCache.cacheRepository.get(key,new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            Object ret = queryVal(sql,args, new MapValueResultSet());
                            if(ret == null){
                                throw new NotResultException("not value found");
                            }else {
                                return ret;
                            }
                        }
                    });
                }
                catch (Exception e) {
                    throw new DTDBException(e);
                }
                return cacheObject;
            }
        }
        return (Map) queryVal(sql,args, new MapValueResultSet());
    }

    /**
     * Follows the same caching rules, with rows collected by ListValueResultSet. Here an empty
     * list also counts as no result, so empty results are never cached and raise DTDBException
     * when isCache is set.
     */
    public <T> List<T> queryForList(final String sql,final  Object[] args, boolean isCache) throws DTDBException {
        List<T> cacheObject = null;
        if (isCache) {
            String key = getCacheKey(sql, args);
            if (key != null) {
                try {
                    cacheObject = (List) DataCache.cacheRepository.get(key,new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            List<T> ret = (List)queryVal(sql,args, new ListValueResultSet());
                            if(ret != null && ret.size() >0){
                                return ret;
                            }else {
                                throw new NotResultException("not value found");
                            }
                        }
                    });
                }
                catch (Exception e) {
                    throw new DTDBException(e);
                }
                return cacheObject;
            }
        }
        return (List) queryVal(sql,args, new ListValueResultSet());
    }

    /**
     * The path depends on args alone: null runs a plain Statement, while any array, even an empty
     * one, runs a PreparedStatement.
     */
    private  Object queryVal(final String sql,final Object[] args,  final ResultSetPrepare resultSetPrepare) throws DTDBException {
        Object ret = null;
        if (args == null) {
            ret = query(sql,resultSetPrepare);
        }
        else {
            ret = query(sql,resultSetPrepare, args);
        }
        return ret;
    }

    @Override
    public Object queryForObject(String sql) throws DTDBException {
        return queryForObject(sql, null, false);
    }

    @Override
    public Map<String, Object> queryForMap(String sql) {
        try {
            return queryForMap(sql, null, false);
        } catch (DTDBException e) {
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public List<Map<String, Object>> queryForList(String sql) {
        try {
            List<Map<String, Object>> results = queryForList(sql, null, false);
            int size = results != null ? results.size() : 0;
            return size != 0 ? results : null;
        } catch (DTDBException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long queryForLong(String sql, Object... args) throws DTDBException {
        Object result = queryForObject(sql, args, false);
        return result != null ? Long.valueOf(result.toString()) : 0;
    }

    @Override
    public int queryForInt(String sql, Object... args) throws DTDBException {
        // Follows the same conversion as queryForLong; a value outside int range throws
        // NumberFormatException.
        Object result = queryForObject(sql, args,false);
        return result != null ? Integer.valueOf(result.toString()) : 0;
    }

    @Override
    public Long getSequenceNext(String sequenceName) throws DTDBException {
        String sql = dialect.getSequenceNext(sequenceName.trim());
        return queryForLong(sql);
    }

    @Override
    public Dialect getDialect() {
        return dialect;
    }


    public String getUser(){
        return user;
    }

    public String getDbName(){
        return dbName;
    }
    /**
     * Compares with the type parsed by the URL constructor through StringUtil.isEquals.
     */
    public boolean isDbType(final String dbType){
        return  StringUtil.isEquals(this.dbType,dbType);
    }

    /**
     * Shows how the regex splits a call string. Only the matched "call ...(...)" part is replaced
     * and the braces stay, so the group-2 replacement turns "{call xxdafa(1,2)}" into "{1,2}" and
     * the group-1 replacement turns it into "{xxdafa}".
     */
    public static void main(String[] args) {
        String a = "{call xxdafa(1,2)}".replaceAll("(?s)call (.*?)\\((.*?)\\)", "$2");
        String b = "{call xxdafa(1,2)}".replaceAll("(?s)call (.*?)\\((.*?)\\)", "$1");

        System.out.println(a);
        System.out.println(b);
    }
}
