/*
 * Reads and clears the gtUserCache area through EhcacheManager; this class offers only those two
 * operations.
 */
package com.je.cache.service.message;

import com.je.cache.service.EhcacheManager;

/**
 * 个推用户缓存（键为用户ID，值为个推客户端ID）
 */
public class GtUserCacheManager {

	private static final String CACHE_NAME = "gtUserCache";

	public static String getCacheValue(String key) {
		return (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
