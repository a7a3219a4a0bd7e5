/*
 * Keeps an Integer per key in the userErrorPwCache region of EhcacheManager. get casts the value
 * back, put overwrites it and remove drops the key; no increment is done here.
 */
package com.je.cache.service.rbac;

import com.je.cache.service.EhcacheManager;

/**
 * 用户密码错误次数缓存（键为账号；__CODE__账号 为验证码）
 */
public class UserErrorPwCacheManager {

	private static final String CACHE_NAME = "userErrorPwCache";

	public static Integer getCacheValue(String key) {
		return (Integer) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, Integer value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

}
