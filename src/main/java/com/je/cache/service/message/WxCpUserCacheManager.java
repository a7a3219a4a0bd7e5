/*
 * Gives typed static access to the wxCpUserCache region of EhcacheManager, which holds a list of
 * DynaBean per key. Callers can read a list (cast back on the way out), store one, or empty the
 * whole region at once.
 */
package com.je.cache.service.message;

import java.util.List;

import com.je.cache.service.EhcacheManager;
import com.je.core.util.bean.DynaBean;

/**
 * 企业微信用户缓存（键为用户ID）
 */
public class WxCpUserCacheManager {

	private static final String CACHE_NAME = "wxCpUserCache";

	@SuppressWarnings("unchecked")
	public static List<DynaBean> getCacheValue(String key) {
		return (List<DynaBean>) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, List<DynaBean> value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
