/*
 * Wraps Spring's JdbcTemplate and NamedParameterJdbcTemplate over a Druid connection pool, and
 * resolves a Dialect for the connected database. The constructor used picks the setup path. An
 * existing JdbcTemplate, or a URL with credentials, gets its dialect from connection metadata. A
 * database type with host, port and name gets its dialect first and builds the URL from it.
 * Single-value queries turn empty or multi-row results into null, while list, update and batch
 * methods pass straight through to Spring.
 */
package com.brivoto.dt.core.jdbc;

import com.alibaba.druid.pool.DruidDataSource;
import com.brivoto.dt.core.exceptions.DTDBException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.util.Assert;

public class JdbcTemplateAccessor {

  /**
   * Set only by init, so it exists only on the URL and database-type constructor paths.
   */
  private DruidDataSource druidDataSource;
  private JdbcTemplate jdbcTemplate;//普通jdbc访问类
  /**
   * Also set only by init; the named-parameter methods need an accessor built from a URL or a
   * database type.
   */
  private NamedParameterJdbcTemplate namedParameterJdbcTemplate;//提供命名参数支持
  /**
   * Set before init by the database-type constructor, or later by setDialect from metadata;
   * setDialect does nothing when it is already set.
   */
  private Dialect dialect;
  /**
   * url, user and password hold the values given to init. On the JdbcTemplate path, url and user
   * come from metadata instead, and password stays null.
   */
  private String url;
  private String user;
  private String password;
  /**
   * The same object as druidDataSource once init runs; getDataSource reads the template's source
   * instead.
   */
  private DataSource dataSource;
 

  /**
   * Map : 属性名称 - 属性值<br>
   * List : 目标表的记录
   * 
   * @param sql
   * @return
   */
  public List<Map<String, Object>> queryForList(String sql) {
    // No null conversion here: zero rows give Spring's empty list, and SQL errors surface as
    // Spring's unchecked exceptions.
    return getJdbcTemplate().queryForList(sql);
  }
 
  
  public Integer queryForInt(String sql) {
      try {
    	  // Spring throws EmptyResultDataAccessException for zero rows and
    	  // IncorrectResultSizeDataAccessException for more than one row. Both become null here,
    	  // so callers must null-check before unboxing.
    	  return this.getJdbcTemplate().queryForObject(sql,Integer.class);
       } catch (EmptyResultDataAccessException e) {
           return null;
       } catch (IncorrectResultSizeDataAccessException e) {
           return null;
       }
  }
  
  /**
   * Same null-on-wrong-row-count rule, with args bound to '?' placeholders in order.
   */
  public Integer queryForInt(String sql, Object... args) {
      try {
    	  return this.getJdbcTemplate().queryForObject(sql,Integer.class,args);
       } catch (EmptyResultDataAccessException e) {
           return null;
       } catch (IncorrectResultSizeDataAccessException e) {
           return null;
       }
  }
  
  /**
   * Long variant; zero or several rows give null.
   */
  public Long queryForLong(String sql) {
      try {
    	  return this.getJdbcTemplate().queryForObject(sql,Long.class);
       } catch (EmptyResultDataAccessException e) {
           return null;
       } catch (IncorrectResultSizeDataAccessException e) {
           return null;
       }
  }
  
  /**
   * Long variant with positional args; zero or several rows give null.
   */
  public Long queryForLong(String sql, Object... args) {
      try {
    	  return this.getJdbcTemplate().queryForObject(sql,Long.class,args);
       } catch (EmptyResultDataAccessException e) {
           return null;
       } catch (IncorrectResultSizeDataAccessException e) {
           return null;
       }
  }
  
  
  
  /**
   * Passes args as an Object[] ahead of the mapper, matching JdbcTemplate's (sql, args, rowMapper)
   * overload; rowMapper maps the single row.
   */
  public Object queryForObject(String sql, RowMapper rowMapper, Object... args) {
      try {
    	  return this.getJdbcTemplate().queryForObject(sql, args, rowMapper);
       } catch (EmptyResultDataAccessException e) {
           return null;
       } catch (IncorrectResultSizeDataAccessException e) {
           return null;
       }
  }
  
  /**
   * Converts the single column of the single row to requiredType; a wrong row count gives null.
   */
  public <T> T queryForObject(String sql, Class<T> requiredType, Object... args) {
      try {
    	  return this.getJdbcTemplate().queryForObject(sql, args,requiredType);   
       } catch (EmptyResultDataAccessException e) {
           return null;
       } catch (IncorrectResultSizeDataAccessException e) {
           return null;
       }
  }
  
  /**
   * Returns column name to value for exactly one row; zero or several rows give null rather than
   * an exception.
   */
  public Map<String, Object> queryForMap(String sql,Object... args) {
      try {
    	  return this.getJdbcTemplate().queryForMap(sql,args);    
       } catch (EmptyResultDataAccessException e) {
           return null;
       } catch (IncorrectResultSizeDataAccessException e) {
           return null;
       }
  }
  
  
 
  /**
   * RowMapper行映射
   */
  public List queryForList(String sql, RowMapper rm, Object... args) {
    // Maps every row with rm; an empty result gives an empty list, not null.
    return this.getJdbcTemplate().query(sql, args, rm);
  }

  /**
   * Map : 属性名称 - 属性值<br>
   * List : 目标表的记录
   * 
   * @param sql
   * @param args
   * @return
   */
  public List<Map<String, Object>> queryForList(String sql, Object... args) {
    // One map per row, keyed by column name; args bind positionally.
    return getJdbcTemplate().queryForList(sql, args);
  }

  public int update(String sql, Object... args) throws SQLException {
    // Returns the affected row count. Spring reports SQL errors as unchecked DataAccessException,
    // so callers see that rather than the declared SQLException.
    return getJdbcTemplate().update(sql, args);
  }
  
  public int update(String sql, Map<String,Object> args) throws SQLException {
    // The keys of args fill the :name placeholders.
    return namedParameterJdbcTemplate.update(sql, args);
  }
  

  public Long getSequenceNext(String sequenceName) throws DTDBException {
    // Trims the name, asks the dialect for its next-value SQL, and runs it through queryForLong,
    // so an empty result gives null; dialect must be non-null.
    String sql = dialect.getSequenceNext(sequenceName.trim());
    return queryForLong(sql);
  }

  /**
   * Runs sql once per map in dataList, binding valueNames[i] to parameter i+1. For example,
   * {"id","name"} sets ?1 from map.get("id") and ?2 from map.get("name"). A null or empty list
   * returns 0 without touching the database.
   */
  public int batchExcute(String sql, final List<Map> dataList , final String[] valueNames ){
    if (dataList != null && dataList.size() > 0) {
      int[] countArray = getJdbcTemplate().batchUpdate(sql,
              new BatchPreparedStatementSetter() {

                @Override
                public void setValues(PreparedStatement ps, int index)
                        throws SQLException {
                  // A key missing from the map yields null from get, and that null is bound as the
                  // parameter.
                  Map o = dataList.get(index);
                  // 设置具体值
                  for (int i = 0; i < valueNames.length; i++)
                      ps.setObject(i + 1, o.get(valueNames[i]));
                 
                }

                @Override
                public int getBatchSize() {
                  // One batch entry per map, so Spring calls setValues with indexes 0 to size-1.
                  return dataList.size();
                }
              });

      return batchExcuteCount(countArray);
    }
    return 0;
  }
  
  /**
   * Sums the driver update counts; for example, {1, SUCCESS_NO_INFO, 3} totals 5. Other negative
   * codes are added as they are, and a null or empty array gives 0.
   */
  public int batchExcuteCount(int[] array){
    int val = 0;
    if(array != null && array.length != 0){
      // SUCCESS_NO_INFO counts as one affected row
      for(int i = 0 ; i < array.length ; i++)
        val += (array[i]== Statement.SUCCESS_NO_INFO)? 1:array[i];
    }
    else{
      return val;
    }
   
    return val;
  }
  
  /**
   * Each map in params supplies the :name values for one batch entry; params must be non-null.
   */
  public int batchExcuteByNameParameter(String sql, List<Map> params){
    int[] countArray = namedParameterJdbcTemplate.batchUpdate(sql,
            params.toArray(new Map[params.size()]));
    return batchExcuteCount(countArray);
  }

  
  public DataSource getDataSource(){
    // Reads from jdbcTemplate, so it also works on the JdbcTemplate path, where the dataSource
    // field stays null.
    return jdbcTemplate.getDataSource();
  }
  
  public Connection getConnection() throws SQLException{
    // Each call borrows a fresh pooled connection; the caller owns it and must close it to return
    // it.
    return jdbcTemplate.getDataSource().getConnection();
  }

  public JdbcTemplate getJdbcTemplate() {
    return jdbcTemplate;
  }
  public Dialect getDialect() {
    return dialect;
  }

  public String getUrl() {
    return url;
  }

  public String getUser() {
    return user;
  }
  public String getPassword(){
    return password;
  }

  /**
   * Builds a Druid pool of at most 20 active connections, starting with 1 and keeping at least 1
   * idle. It waits up to 60 s for a free connection, and every 3 s evicts connections idle for
   * over 5 minutes. Prepared statements are cached, up to 20 per connection.
   */
  private void init(String url, String username, String password) throws SQLException {
    druidDataSource = new DruidDataSource();
    druidDataSource.setUrl(url);
    druidDataSource.setUsername(username);
    druidDataSource.setPassword(password);
    //<!-- 配置初始化大小、最小、最大 -->
    druidDataSource.setMaxActive(20);
    druidDataSource.setInitialSize(1);
    druidDataSource.setMaxWait(60000);//<!-- 配置获取连接等待超时的时间 -->
    druidDataSource.setMinIdle(1);
    druidDataSource.setTimeBetweenEvictionRunsMillis(3000);//<!-- 配置间隔多久才进行一次检测，检测需要关闭的空闲连接，单位是毫秒 -->
    druidDataSource.setTimeBetweenConnectErrorMillis(600000);//<!-- 配置当发生异常时，间隔多久才重新进行检测数据库是否连通，单位是毫秒 -->
    druidDataSource.setMinEvictableIdleTimeMillis(300000);//<!-- 配置一个连接在池中最小生存的时间，单位是毫秒 -->
    druidDataSource.setTestOnBorrow(false);
    druidDataSource.setTestOnReturn(false);
    druidDataSource.setPoolPreparedStatements(true);
    druidDataSource.setMaxPoolPreparedStatementPerConnectionSize(20);
    
    dataSource = druidDataSource;
    this.url = url;
    user = username;
    this.password = password;
    // Both templates are created after dataSource is assigned, so they share the one pool.
    jdbcTemplate = new JdbcTemplate(dataSource);
    namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

  }
  
  /**
   * Opens a single connection to read the product name, picks the dialect, and copies url and user
   * from metadata only when no URL was given. The finally block closes the connection even if the
   * lookup throws. dialect can still end up null for products other than Oracle, SQL Server and
   * MySQL.
   */
  private void setDialect() throws SQLException {
    if (dialect != null) {
      return;
    }
    Connection connection = null;
    try {
      // A null template fails here with IllegalArgumentException, before any connection is
      // requested.
      Assert.notNull(jdbcTemplate, "Property 'jdbcTemplate' is required");
      connection = getConnection();
      DatabaseMetaData md = connection.getMetaData();
      dialect = DialectFactory.getInstance(md.getDatabaseProductName());
      if (url == null) {
        url = md.getURL();
        user = md.getUserName();
      }
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
  }
  
  /**
   * Leaves every field null.
   */
  public JdbcTemplateAccessor(){
  }

  /**
   * Reuses the caller's template and its data source; no Druid pool or named-parameter template is
   * created.
   */
  public JdbcTemplateAccessor(JdbcTemplate jdbcTemplate) throws SQLException {
    this.jdbcTemplate = jdbcTemplate;
    setDialect();
  }

  public JdbcTemplateAccessor(String url, String username, String password) throws SQLException {
    // init must run first, because setDialect needs jdbcTemplate to open its metadata connection.
    init(url,username,password);
    try {
      setDialect();
    } catch (SQLException | RuntimeException e) {
      // No caller gets this accessor, so its pool is closed here.
      closeConnection();
      throw e;
    }
  }
  
  public JdbcTemplateAccessor(String dbType, String ip, String port, String dbName,
          String username, String password) throws SQLException {
    // The dialect must be resolved before init, because the JDBC URL comes from
    // dialect.getLinkUrl. An unsupported dbType leaves dialect null, and the next line then throws
    // NullPointerException.
    this.dialect = DialectFactory.getInstance(dbType);
    String linkUrl = dialect.getLinkUrl(ip, port, dbName);
    init(linkUrl,username,password);
  }
  
  public void closeConnection(){
    // Closes the Druid pool; druidDataSource is null on the JdbcTemplate constructor path.
    druidDataSource.close();
  }
  
  /**
   * Prepares sql with RETURN_GENERATED_KEYS, lets pss bind the parameters, and returns the single
   * generated key as a long. Any failure is wrapped in DTDBException that carries the SQL text.
   * This includes no key, where getKey returns null, and several keys.
   */
  public Long insertAndReturnId(String sql, final PreparedStatementSetter pss) throws DTDBException{
    try{
      KeyHolder keyHolder = new GeneratedKeyHolder();
      jdbcTemplate.update(new PreparedStatementCreator() {
        public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
          PreparedStatement ps = connection.prepareStatement(sql,
                  Statement.RETURN_GENERATED_KEYS);
          pss.setValues(ps);
          return ps;
        }
      }, keyHolder);
      return keyHolder.getKey().longValue();
    }
    catch(Exception ex){
      throw new DTDBException("sql语句:"+sql, ex);
    }
    
  }
  
  
  /**
   * Named-parameter form: the map keys fill the :name placeholders through MapSqlParameterSource,
   * with the same single-key rule and DTDBException wrapping.
   */
  public Long insertAndReturnId(String sql, Map<String,Object> map) throws DTDBException{
    try{
      KeyHolder keyHolder = new GeneratedKeyHolder();
      namedParameterJdbcTemplate.update(sql, new MapSqlParameterSource(map), keyHolder);
      return keyHolder.getKey().longValue();
    }
    catch(Exception ex){
      throw new DTDBException("sql语句:"+sql, ex);
    }
    
  }
  
  
}
