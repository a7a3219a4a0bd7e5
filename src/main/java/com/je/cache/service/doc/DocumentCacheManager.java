/*
 * DynaBean get, put and remove on the documentCache area through EhcacheManager, with keys used as
 * given rather than tenant-prefixed.
 */
package com.je.cache.service.doc;

import com.je.cache.service.EhcacheManager;
import com.je.core.util.bean.DynaBean;

/**
 * 文档信息缓存（键为文件路径或文档主键）
 */
public class DocumentCacheManager {

	private static final String CACHE_NAME = "documentCache";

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
