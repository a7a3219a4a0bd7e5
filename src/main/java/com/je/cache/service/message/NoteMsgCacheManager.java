/*
 * String get and put, plus clearing the whole area, on noteMsgCache through EhcacheManager, with
 * keys used without a tenant prefix.
 */
package com.je.cache.service.message;

import com.je.cache.service.EhcacheManager;

/**
 * 短信模版缓存（键为模版编码）
 */
public class NoteMsgCacheManager {

	private static final String CACHE_NAME = "noteMsgCache";

	public static String getCacheValue(String key) {
		return (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, String value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
