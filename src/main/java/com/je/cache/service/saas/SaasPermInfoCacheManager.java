/*
 * Keeps one SaasPermInfo per zhId in the "saasPermInfoCache" store, with typed get and put, a full
 * clear and single-entry removal, all routed through EhcacheManager.
 */
package com.je.cache.service.saas;

import com.je.cache.service.EhcacheManager;
import com.je.saas.vo.SaasPermInfo;

/**
 * 切换租户而进行的权限缓存
 *
 */
public class SaasPermInfoCacheManager {

	public static SaasPermInfo getCacheValue(String zhId) {
		String cacheName = "saasPermInfoCache";
		return (SaasPermInfo)EhcacheManager.getCacheValue(cacheName,zhId);
	}

	public static void putCache(String zhId,SaasPermInfo value) {
		String cacheName = "saasPermInfoCache";
		// Here zhId serves as the key itself, not as the extra argument that other managers pass
		// to EhcacheManager.
		EhcacheManager.putCache(cacheName,zhId,value);
	}

	public static void clearAllCache() {
		String cacheName = "saasPermInfoCache";
		EhcacheManager.clearAllCache(cacheName);
	}

	/**
	 * 移除SaasPermInfo缓存
	 * @param zhId 租户ID
	 */
	public static void removeCache(String zhId) {
		String cacheName = "saasPermInfoCache";
		EhcacheManager.removeCache(cacheName,zhId);
	}

}
