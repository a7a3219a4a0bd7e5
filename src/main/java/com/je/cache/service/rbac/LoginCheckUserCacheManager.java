/*
 * Offers typed static get, put and remove over the loginCheckUserCache region of EhcacheManager,
 * which holds a list of string IDs per key. Reads cast the stored object back to that list.
 */
package com.je.cache.service.rbac;

import java.util.List;

import com.je.cache.service.EhcacheManager;

/**
 * 登录确认用户缓存（键为确认状态ID，值为可确认的用户ID）
 */
public class LoginCheckUserCacheManager {

	private static final String CACHE_NAME = "loginCheckUserCache";

	@SuppressWarnings("unchecked")
	public static List<String> getCacheValue(String key) {
		return (List<String>) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, List<String> value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

}
