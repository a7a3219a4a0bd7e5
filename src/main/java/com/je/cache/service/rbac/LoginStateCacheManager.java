/*
 * Provides typed static get, put and remove of one DynaBean per key in the loginStateCache region
 * of EhcacheManager. get casts whatever the region holds for that key to DynaBean.
 */
package com.je.cache.service.rbac;

import com.je.cache.service.EhcacheManager;
import com.je.core.util.bean.DynaBean;

/**
 * 登录状态（单点登录）缓存（键为状态码）
 */
public class LoginStateCacheManager {

	private static final String CACHE_NAME = "loginStateCache";

	public static DynaBean getCacheValue(String key) {
		return (DynaBean) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, DynaBean value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

}
