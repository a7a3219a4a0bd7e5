/*
 * String get and put on sysAddressCache through EhcacheManager, with keys used as given and, in
 * cluster mode, shared through Redis.
 */
package com.je.cache.service.message;

import com.je.cache.service.EhcacheManager;

/**
 * 系统邮件地址缓存（键为邮箱地址，值为用户名）
 */
public class SysAddressCacheManager {

	private static final String CACHE_NAME = "sysAddressCache";

	public static String getCacheValue(String key) {
		return (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, String value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

}
