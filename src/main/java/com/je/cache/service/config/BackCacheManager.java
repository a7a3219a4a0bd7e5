/*
 * A string facade over the backConfigCache area of EhcacheManager. Keys are used without a tenant
 * prefix, and in cluster mode writes and removals reach Redis and the other nodes.
 */
package com.je.cache.service.config;

import java.util.Map;

import com.je.cache.service.EhcacheManager;

/**
 * 后台变量缓存（键为变量编码）
 */
public class BackCacheManager {

	private static final String CACHE_NAME = "backConfigCache";

	public static String getCacheValue(String key) {
		return (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, String value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	/**
	 * 所有变量（变量编码 -> 值）
	 */
	public static Map<String, Object> getCacheValues() {
		// Merges Redis and local entries, with the local value winning for a key held in both.
		return EhcacheManager.getAllCache(CACHE_NAME);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
