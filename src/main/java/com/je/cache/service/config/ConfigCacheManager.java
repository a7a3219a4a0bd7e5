/*
 * Reads configuration values, preferring a JVM system property of the same name over the
 * configConfigCache area. EhcacheManager keeps that area on this node only, never in Redis.
 */
package com.je.cache.service.config;

import com.je.cache.service.EhcacheManager;

/**
 * 配置文件变量缓存（键为配置项名，如 struts.upload.path）。
 * 启动参数（-D）中有同名的值时取启动参数，以便同一份程序启动集群的各个节点（如 -Dje.cluster=1 -Dje.cluster.index=2）。
 */
public class ConfigCacheManager {

	private static final String CACHE_NAME = "configConfigCache";

	public static String getCacheValue(String key) {
		String value = System.getProperty(key);
		// Only a missing property, where getProperty returns null, falls back to the cache.
		return value != null ? value : (String) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, String value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

}
