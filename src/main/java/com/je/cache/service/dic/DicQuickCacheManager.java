/*
 * Writes and removes lists of JSONTreeNode in dicQuickCache, a tenant area of EhcacheManager.
 * Plain putCache uses the current tenant in SAAS mode and the zhId overload uses a given one.
 * removeLikeCache clears by substring across all tenants.
 */
package com.je.cache.service.dic;

import java.util.List;

import com.je.cache.service.EhcacheManager;
import com.je.core.entity.extjs.JSONTreeNode;

/**
 * 数据字典树缓存（键为字典编码）
 */
public class DicQuickCacheManager {

	private static final String CACHE_NAME = "dicQuickCache";

	@SuppressWarnings("unchecked")

	public static void putCache(String key, List<JSONTreeNode> value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	/**
	 * 放入某租户的值
	 */
	public static void putCache(String key, List<JSONTreeNode> value, String zhId) {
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
