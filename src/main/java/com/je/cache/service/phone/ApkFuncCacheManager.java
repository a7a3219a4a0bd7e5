/*
 * Gives typed ApkFuncVo access to the "apkFuncCache" store keyed by apkId. Reads, writes with or
 * without zhId, a full clear, single-key removal and keyword-based removal all go to
 * EhcacheManager with that fixed name.
 */
package com.je.cache.service.phone;

import com.je.cache.service.EhcacheManager;
import com.je.phone.vo.ApkFuncVo;

/**
 * APP 菜单权限功能缓存
 */
public class ApkFuncCacheManager {
	public static ApkFuncVo getCacheValue(String apkId) {
		String cacheName = "apkFuncCache";
		return (ApkFuncVo)EhcacheManager.getCacheValue(cacheName,apkId);
	}

	public static void putCache(String apkId, ApkFuncVo value) {
		String cacheName = "apkFuncCache";
		EhcacheManager.putCache(cacheName,apkId,value);
	}

	public static void putCache(String apkId, ApkFuncVo value,String zhId) {
		String cacheName = "apkFuncCache";
		// Only this put overload takes zhId, since reads and removals have no zhId form and go
		// through the key alone.
		EhcacheManager.putCache(cacheName,apkId,value,zhId);
	}

	public static void clearAllCache() {
		String cacheName = "apkFuncCache";
		EhcacheManager.clearAllCache(cacheName);
	}
	
	/**
	 * 移除APK缓存
	 * @param apkId
	 */
	public static void removeCache(String apkId) {
		String cacheName = "apkFuncCache";
		EhcacheManager.removeCache(cacheName,apkId);
	}
	
	/**
	 * 根据like条件，来移除模糊缓存
	 */
	public static void removeLikeCache(String keyWord) {
		String cacheName = "apkFuncCache";
		EhcacheManager.removeLikeCache(cacheName,keyWord);
	}
}
