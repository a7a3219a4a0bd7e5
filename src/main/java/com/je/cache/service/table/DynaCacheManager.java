/*
 * Keeps a String per key in the dynaCache region of EhcacheManager. It offers typed static get and
 * put, removal of a single key, and clearing of the whole region.
 */
package com.je.cache.service.table;

import com.je.cache.service.EhcacheManager;

/**
 * 表模型缓存（键为表编码）
 */
public class DynaCacheManager {

	private static final String CACHE_NAME = "dynaCache";

	public static String getCacheValue(String key) {
		return (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, String value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
