/*
 * Provides typed static get, put, single-key remove and whole-region clear over the
 * userLeaderCache region of EhcacheManager. Each value is a UserLeader cast back on read.
 */
package com.je.cache.service.rbac;

import com.je.cache.service.EhcacheManager;
import com.je.rbac.model.UserLeader;

/**
 * 用户直属领导缓存（键为用户ID）
 */
public class UserLeaderCacheManager {

	private static final String CACHE_NAME = "userLeaderCache";

	public static UserLeader getCacheValue(String key) {
		return (UserLeader) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, UserLeader value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
