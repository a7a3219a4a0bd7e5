/*
 * Gives typed static access to the userCache region of EhcacheManager, which holds one DynaBean
 * per key. Callers can read it with a cast, store it, remove a single key, or clear the whole
 * region.
 */
package com.je.cache.service.rbac;

import com.je.cache.service.EhcacheManager;
import com.je.core.util.bean.DynaBean;

/**
 * 用户信息缓存（键为用户ID）
 */
public class UserCacheManager {

	private static final String CACHE_NAME = "userCache";

	public static DynaBean getCacheValue(String key) {
		return (DynaBean) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, DynaBean value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
