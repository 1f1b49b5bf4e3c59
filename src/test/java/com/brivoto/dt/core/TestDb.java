package com.brivoto.dt.core;

import com.brivoto.dt.core.bean.ServiceInfoExt;
import com.brivoto.dt.core.channel.ChannelTypeEnum;
import com.brivoto.dt.core.config.StepAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * The MySQL server the tests use: system property dt.db.host (or DT_DB_HOST) and so on, by
 * default MariaDB at 127.0.0.1:3306, root with an empty password, database test.
 */
public class TestDb {

    /**
     * A system property wins over the environment: "password" reads dt.db.password, then
     * DT_DB_PASSWORD, then the default.
     */
    public static String setting(String name, String defaultValue) {
        String value = System.getProperty("dt.db." + name);
        if (value == null) {
            value = System.getenv("DT_DB_" + name.toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    /**
     * Read once when the class loads; later changes to properties or environment are not seen.
     */
    public static final String HOST = setting("host", "127.0.0.1");
    public static final String PORT = setting("port", "3306");
    public static final String NAME = setting("name", "test");
    public static final String USER = setting("user", "root");
    public static final String PASSWORD = setting("password", "");

    /** A database service of the given dbType, as a caller configures it. */
    public static ServiceInfoExt service(String serviceCode, String dbType, String host, String port, String dbName,
            String user, String password) {
        ServiceInfoExt service = new ServiceInfoExt();
        // Id and code are both the given code.
        service.setServiceId(serviceCode);
        service.setServiceCode(serviceCode);
        service.setServiceType(ChannelTypeEnum.DATABASE);
        Map<String, Object> config = new HashMap<>();
        config.put(StepAttributes.key_dbType, dbType);
        config.put(StepAttributes.key_ip, host);
        config.put(StepAttributes.key_port, port);
        config.put(StepAttributes.key_dbName, dbName);
        config.put(StepAttributes.key_user, user);
        config.put(StepAttributes.key_pwd, password);
        service.setServiceConfigMap(config);
        return service;
    }

    /** The MySQL service on the test server. */
    public static ServiceInfoExt mysqlService(String serviceCode) {
        return service(serviceCode, "MySql", HOST, PORT, NAME, USER, PASSWORD);
    }
}
