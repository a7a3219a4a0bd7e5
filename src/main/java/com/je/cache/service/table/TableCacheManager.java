/*
 * Gives typed static access to the tableCache region of EhcacheManager, one DynaBean per key. get
 * casts the value back, put stores it, removeCache drops one key and clearAllCache empties the
 * region.
 */
package com.je.cache.service.table;

import com.je.cache.service.EhcacheManager;
import com.je.core.util.bean.DynaBean;

/**
 * 资源表信息缓存（键为表编码，值为带 $TABLECOLUMNS$、$TABLEKEYS$ 的资源表）
 */
public class TableCacheManager {

	private static final String CACHE_NAME = "tableCache";

	public static DynaBean getCacheValue(String key) {
		return (DynaBean) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, DynaBean value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
