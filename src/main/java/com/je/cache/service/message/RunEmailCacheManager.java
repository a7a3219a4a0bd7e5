/*
 * Reads and removes string values in runEmailCache through EhcacheManager; this class offers no
 * put.
 */
package com.je.cache.service.message;

import com.je.cache.service.EhcacheManager;

/**
 * 正在发送的邮件缓存（键为邮件ID，值为运行状态）
 */
public class RunEmailCacheManager {

	private static final String CACHE_NAME = "runEmailCache";

	public static String getCacheValue(String key) {
		return (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

}
