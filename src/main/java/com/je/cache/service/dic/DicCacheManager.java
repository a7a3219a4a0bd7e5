/*
 * A string facade over dicCache, one of EhcacheManager's tenant areas. Without zhId, SAAS mode
 * prefixes the current user's tenant; the zhId overload writes for a named tenant. removeLikeCache
 * matches raw stored keys, so it reaches the entries of every tenant that contain the keyword.
 */
package com.je.cache.service.dic;

import com.je.cache.service.EhcacheManager;

/**
 * 数据字典项JSON缓存（键为字典编码，英文版为 编码_EN）
 */
public class DicCacheManager {

	private static final String CACHE_NAME = "dicCache";

	public static String getCacheValue(String key) {
		return (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, String value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	/**
	 * 放入某租户的值
	 */
	public static void putCache(String key, String value, String zhId) {
		EhcacheManager.putCache(CACHE_NAME, key, value, zhId);
	}

	/**
	 * 移除键中含有关键字的值（含各租户、英文版）
	 */
	public static void removeLikeCache(String keyWord) {
		EhcacheManager.removeLikeCache(CACHE_NAME, keyWord);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
