/*
 * Caches database accessors per service code, so a service's connection setup runs once and is
 * reused until 15 minutes pass without access or the 200-entry limit evicts it. Two separate
 * caches hold JdbcAccessor and JdbcTemplateAccessor instances. Each getter first looks up without
 * a lock, then locks its own cache and looks again before building from the service's config map.
 * The clear methods act only on the template cache.
 */
package com.brivoto.dt.core.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.brivoto.dt.core.bean.ServiceInfoExt;
import com.brivoto.dt.core.config.StepAttributes;
import com.brivoto.dt.core.exceptions.DTDBException;
import com.brivoto.dt.core.jdbc.JdbcAccessor;
import com.brivoto.dt.core.jdbc.JdbcTemplateAccessor;
import com.brivoto.dt.core.utils.StringUtil;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceCache {

    private static final Logger log = LoggerFactory.getLogger(DataSourceCache.class);

    public static Cache<String, JdbcAccessor> jdbcDataSourceMap = CacheBuilder.newBuilder()
            // 设置最大缓存个数
            .maximumSize(200)
            // 设置访问缓存后多少分钟过期
            .expireAfterAccess(15, TimeUnit.MINUTES)
            .build();


    public static Cache<String, JdbcTemplateAccessor> jdbcTemplateDataSourceMap = CacheBuilder.newBuilder()
            // 设置最大缓存个数
            .maximumSize(200)
            // 设置访问缓存后多少分钟过期
            .expireAfterAccess(15, TimeUnit.MINUTES)
            .build();


    public static JdbcAccessor getJdbcAccessor(ServiceInfoExt service) throws DTDBException {
        final JdbcAccessor jdbcAccessor = jdbcDataSourceMap.getIfPresent(service.getServiceCode());
        if (jdbcAccessor != null) {
            return jdbcAccessor;
        } else {
            // Check again under the lock: another thread may have built the accessor while this
            // one waited, and looking again stops a second one being created for the same service
            // code.
            synchronized (jdbcDataSourceMap) {
                JdbcAccessor accessor = jdbcDataSourceMap.getIfPresent(service.getServiceCode());
                if (accessor == null) {
                    // Connection settings come from the service config map under StepAttributes
                    // keys; a missing key passes null to the constructor.
                    Map<String, String> config = service.getServiceConfigMap();
                    String user = config.get(StepAttributes.key_user);
                    String pwd = config.get(StepAttributes.key_pwd);
                    String port = config.get(StepAttributes.key_port);
                    String ip = config.get(StepAttributes.key_ip);
                    String dbName = config.get(StepAttributes.key_dbName);
                    String dbType = config.get(StepAttributes.key_dbType);

                    accessor = new JdbcAccessor(dbType, ip, port, dbName, user, pwd);
                    jdbcDataSourceMap.put(service.getServiceCode(), accessor);
                }
                return accessor;
            }
        }

    }

    public static JdbcTemplateAccessor getJdbcTemplateAccessor(ServiceInfoExt service) throws DTDBException {

        // A blank service code is replaced by the service id on the passed object itself, so later
        // lookups and clears use the id as the key.
        if (StringUtil.isEmpty(service.getServiceCode())) {
            service.setServiceCode(service.getServiceId());
        }

        final JdbcTemplateAccessor jdbcTemplateAccessor = jdbcTemplateDataSourceMap.getIfPresent(service.getServiceCode());
        if (jdbcTemplateAccessor != null) {
            return jdbcTemplateAccessor;
        } else {
            synchronized (jdbcTemplateDataSourceMap) {
                JdbcTemplateAccessor jdbcTemplate = jdbcTemplateDataSourceMap.getIfPresent(service.getServiceCode());
                if (jdbcTemplate == null) {
                    Map<String, String> config = service.getServiceConfigMap();
                    String user = config.get(StepAttributes.key_user);
                    String pwd = config.get(StepAttributes.key_pwd);
                    String port = config.get(StepAttributes.key_port);
                    String ip = config.get(StepAttributes.key_ip);
                    String dbName = config.get(StepAttributes.key_dbName);
                    String dbType = config.get(StepAttributes.key_dbType);
                    // A connection failure is logged and rethrown as DTDBException carrying the
                    // service code and the cause's message; nothing is cached, so the next call
                    // tries again.
                    try {
                        jdbcTemplate = new JdbcTemplateAccessor(dbType, ip, port, dbName, user, pwd);
                        jdbcTemplateDataSourceMap.put(service.getServiceCode(), jdbcTemplate);
                    } catch (SQLException e) {
                        log.error("{}\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25!{}", service.getServiceCode(), e);
                        throw new DTDBException("{" + service.getServiceCode() + "}\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff01" + e.getMessage());
                    }

                }
                return jdbcTemplate;
            }

        }
    }

    /**
     * Dropping the entry makes the next getJdbcTemplateAccessor call for this code build a new
     * accessor.
     */
    public static void clear(String serviceCode) {
        jdbcTemplateDataSourceMap.invalidate(serviceCode);
    }

    public static void clear(ServiceInfoExt service) {
        jdbcTemplateDataSourceMap.invalidate(service.getServiceCode());
    }

    public static void clearAll() {
        jdbcTemplateDataSourceMap.invalidateAll();
    }


}
