/*
 * Stores a list of string maps per user ID in the loginDetailTokenCache region of EhcacheManager.
 * get casts the stored object back, put replaces the user's whole list rather than appending to
 * it, and deleteKey drops the user's entry.
 */
package com.je.cache.service.rbac;

import java.util.List;
import java.util.Map;

import com.je.cache.service.EhcacheManager;

/**
 * 用户登录明细缓存（键为用户ID，值为该用户每次登录的信息：uid、tokenId、loginType）
 */
public class LoginDetailTokenCacheManager {

	private static final String CACHE_NAME = "loginDetailTokenCache";

	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> get(String userId) {
		return (List<Map<String, String>>) EhcacheManager.getCacheValue(CACHE_NAME, userId);
	}

	public static void put(String userId, List<Map<String, String>> loginInfos) {
		EhcacheManager.putCache(CACHE_NAME, userId, loginInfos);
	}

	public static void deleteKey(String userId) {
		EhcacheManager.removeCache(CACHE_NAME, userId);
	}
}
