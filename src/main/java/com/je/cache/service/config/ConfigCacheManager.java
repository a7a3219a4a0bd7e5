package com.je.cache.service.config;

import com.je.cache.service.EhcacheManager;

/**
 * 配置文件变量缓存（键为配置项名，如 struts.upload.path）
 */
public class ConfigCacheManager {

	private static final String CACHE_NAME = "configConfigCache";

	public static String getCacheValue(String key) {
		return (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, String value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

}
