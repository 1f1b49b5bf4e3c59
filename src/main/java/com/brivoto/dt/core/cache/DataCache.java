/*
 * Shared Guava cache of up to 200 objects by string key, each evicted 30 seconds after its last
 * access.
 */
package com.brivoto.dt.core.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class DataCache {


	public static Cache<String, Object> cacheRepository = CacheBuilder.newBuilder()
			// 设置最大缓存个数
			.maximumSize(200)
			// 设置访问缓存后多少秒过期
			.expireAfterAccess(30, TimeUnit.SECONDS)
			.build();


}
