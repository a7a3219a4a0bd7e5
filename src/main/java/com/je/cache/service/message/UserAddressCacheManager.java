/*
 * Wraps the userAddressCache region of EhcacheManager with typed static calls, so callers can
 * store and read a HashMap of strings under a key without casting it themselves.
 */
package com.je.cache.service.message;

import java.util.HashMap;

import com.je.cache.service.EhcacheManager;

/**
 * 用户邮件地址簿缓存（键为用户ID）
 */
public class UserAddressCacheManager {

	private static final String CACHE_NAME = "userAddressCache";

	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getCacheValue(String key) {
		return (HashMap<String, String>) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, HashMap<String, String> value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

}
