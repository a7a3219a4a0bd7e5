/*
 * String get and put on the jepfCache area through EhcacheManager, with keys used as given and, in
 * cluster mode, shared through Redis.
 */
package com.je.cache.service.config;

import com.je.cache.service.EhcacheManager;

/**
 * 平台授权信息缓存
 */
public class JepfCacheManager {

	private static final String CACHE_NAME = "jepfCache";

	public static String getCacheValue(String key) {
		return (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, String value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

}
