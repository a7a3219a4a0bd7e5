/*
 * Keeps one Map per key in the saasConfigCache area through EhcacheManager. The area is not in
 * TENANT_CACHES, so keys are never tenant-prefixed.
 */
package com.je.cache.service.config;

import java.util.Map;

import com.je.cache.service.EhcacheManager;

/**
 * 租户变量缓存（键为租户主键 JE_SAAS_YH_ID，值为该租户的变量）
 */
public class SaasCacheManager {

	private static final String CACHE_NAME = "saasConfigCache";

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getCacheValue(String key) {
		// Only the Map type is checked at runtime; the types of the keys and values inside are
		// not.
		return (Map<String, Object>) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, Map<String, Object> value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
