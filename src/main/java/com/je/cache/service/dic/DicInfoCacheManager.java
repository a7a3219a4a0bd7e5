/*
 * Keeps DynaBean values in dicInfoCache, a tenant area. get, put and remove without zhId use the
 * current user's tenant in SAAS mode, and the zhId overload of putCache writes for a given tenant.
 */
package com.je.cache.service.dic;

import com.je.cache.service.EhcacheManager;
import com.je.core.util.bean.DynaBean;

/**
 * 数据字典信息缓存（键为字典编码）
 */
public class DicInfoCacheManager {

	private static final String CACHE_NAME = "dicInfoCache";

	public static DynaBean getCacheValue(String key) {
		return (DynaBean) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, DynaBean value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	/**
	 * 放入某租户的值
	 */
	public static void putCache(String key, DynaBean value, String zhId) {
		EhcacheManager.putCache(CACHE_NAME, key, value, zhId);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

}
