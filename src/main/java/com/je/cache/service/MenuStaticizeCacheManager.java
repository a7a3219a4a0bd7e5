/*
 * Holds strings in the menuStaticizeCache area through EhcacheManager. This area is not in
 * TENANT_CACHES, so keys are used as given, and in cluster mode every change also goes to Redis
 * and to the other nodes.
 */
package com.je.cache.service;

/**
 * 用户菜单静态化信息缓存（键为用户ID，英文版为 用户ID_en）
 */
public class MenuStaticizeCacheManager {

	private static final String CACHE_NAME = "menuStaticizeCache";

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
