/*
 * Caches net.sf.json JSONObject values in the "appFuncInfoCache" store, with typed get and put
 * (plain or with zhId), a full clear and single-key or keyword-based removal through
 * EhcacheManager.
 */
package com.je.cache.service.phone;

import com.je.cache.service.EhcacheManager;

import net.sf.json.JSONObject;

/**
 * APP 菜单权限功能缓存
 */
public class AppFuncInfoCacheManager {
	public static JSONObject getCacheValue(String key) {
		String cacheName = "appFuncInfoCache";
		// This is a cast and not a conversion, so the stored object must already be a JSONObject
		// or a ClassCastException follows.
		return (JSONObject)EhcacheManager.getCacheValue(cacheName,key);
	}

	public static void putCache(String key, JSONObject value) {
		String cacheName = "appFuncInfoCache";
		EhcacheManager.putCache(cacheName,key,value);
	}

	/**
	 * The zhId value is only passed on, and no reader in this class supplies it.
	 */
	public static void putCache(String key, JSONObject value,String zhId) {
		String cacheName = "appFuncInfoCache";
		EhcacheManager.putCache(cacheName,key,value,zhId);
	}

	public static void clearAllCache() {
		String cacheName = "appFuncInfoCache";
		EhcacheManager.clearAllCache(cacheName);
	}
	
	/**
	 * 移除APK缓存
	 * @param key
	 */
	public static void removeCache(String key) {
		String cacheName = "appFuncInfoCache";
		EhcacheManager.removeCache(cacheName,key);
	}
	
	/**
	 * 根据like条件，来移除模糊缓存
	 */
	public static void removeLikeCache(String keyWord) {
		String cacheName = "appFuncInfoCache";
		EhcacheManager.removeLikeCache(cacheName,keyWord);
	}
}
