/*
 * Only invalidates the userHomeCache region of EhcacheManager, either one key or every key.
 * Nothing in this class writes or reads it.
 */
package com.je.cache.service.rbac;

import com.je.cache.service.EhcacheManager;

/**
 * 用户首页静态化信息缓存（键为用户ID）
 */
public class UserHomeCacheManager {

	private static final String CACHE_NAME = "userHomeCache";

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
