/*
 * DynaBean get and put, plus clearing the whole area, on emailMsgCache through EhcacheManager,
 * with keys used as given.
 */
package com.je.cache.service.message;

import com.je.cache.service.EhcacheManager;
import com.je.core.util.bean.DynaBean;

/**
 * 邮件模版缓存（键为模版编码）
 */
public class EmailMsgCacheManager {

	private static final String CACHE_NAME = "emailMsgCache";

	public static DynaBean getCacheValue(String key) {
		return (DynaBean) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, DynaBean value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void clearAllCache() {
		EhcacheManager.clearAllCache(CACHE_NAME);
	}
}
