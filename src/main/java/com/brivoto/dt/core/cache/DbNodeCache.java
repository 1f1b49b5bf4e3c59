/*
 * Short-lived cache of DbNodeMap values keyed by xpath, up to 200 entries, each dropped five
 * minutes after its last access.
 */
package com.brivoto.dt.core.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.brivoto.dt.core.jdbc.utils.DbNodeMap;

import java.util.concurrent.TimeUnit;

public class DbNodeCache {


	public static Cache<String, DbNodeMap> cacheRepository = CacheBuilder.newBuilder()
			// 设置最大缓存个数
			.maximumSize(200)
			// 设置访问缓存后多少分钟过期
			.expireAfterAccess(5, TimeUnit.MINUTES)
			.build();


	public static DbNodeMap getDbNode(String xpath) {
		// Returns null on a miss; callers must build the map and put it themselves.
		return cacheRepository.getIfPresent(xpath);
	}

	public static void putDbNode(String xpath, DbNodeMap dbNodeMap) {
		cacheRepository.put(xpath, dbNodeMap);
	}
}
