/*
 * Gives typed AppFuncVo access to the "appFuncCache" store keyed by apkId, and every method just
 * passes that fixed name and its arguments on to EhcacheManager.
 */
package com.je.cache.service.phone;

import com.je.cache.service.EhcacheManager;
import com.je.phone.vo.AppFuncVo;

/**
 * APP 菜单权限功能管理信息缓存管理
 */
public class AppFuncCacheManager {
	public static AppFuncVo getCacheValue(String apkId) {
		String cacheName = "appFuncCache";
		return (AppFuncVo)EhcacheManager.getCacheValue(cacheName,apkId);
	}

	public static void putCache(String apkId, AppFuncVo value) {
		String cacheName = "appFuncCache";
		EhcacheManager.putCache(cacheName,apkId,value);
	}

	/**
	 * The zhId argument is accepted only on writes, since no read, clear or removal here takes it.
	 */
	public static void putCache(String apkId, AppFuncVo value,String zhId) {
		String cacheName = "appFuncCache";
		EhcacheManager.putCache(cacheName,apkId,value,zhId);
	}

	public static void clearAllCache() {
		String cacheName = "appFuncCache";
		EhcacheManager.clearAllCache(cacheName);
	}
	
	/**
	 * 移除APK缓存
	 * @param apkId
	 */
	public static void removeCache(String apkId) {
		String cacheName = "appFuncCache";
		// Removes the one entry for apkId, while removeLikeCache below handles keyword-matched
		// groups of entries.
		EhcacheManager.removeCache(cacheName,apkId);
	}
	
	/**
	 * 根据like条件，来移除模糊缓存
	 */
	public static void removeLikeCache(String keyWord) {
		String cacheName = "appFuncCache";
		EhcacheManager.removeLikeCache(cacheName,keyWord);
	}
}
