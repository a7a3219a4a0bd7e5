/*
 * Gives typed FuncUserPerm access to the "funcUserPermCache" store, with a full clear, removal of
 * a single key and keyword-based removal of groups of entries.
 */
package com.je.cache.service.funcInfo;

import com.je.cache.service.EhcacheManager;
import com.je.develop.vo.FuncUserPerm;

public class FuncUserPermCacheManager {

	public static FuncUserPerm getCacheValue(String key) {
		String cacheName = "funcUserPermCache";
		Object obj = EhcacheManager.getCacheValue(cacheName,key);
		// A value of any other type stored under this cache name would make this cast throw
		// ClassCastException.
		FuncUserPerm result = (FuncUserPerm)obj;
		return result;
	}
	
	public static void putCache(String key,FuncUserPerm value) {
		String cacheName = "funcUserPermCache";
		EhcacheManager.putCache(cacheName,key,value);
	}
	
	public static void clearAllCache() {
		String cacheName = "funcUserPermCache";
		EhcacheManager.clearAllCache(cacheName);
	}
	
	/**
	 * 移除FuncUserPerm缓存
	 * @param key
	 */
	public static void removeCache(String key) {
		String cacheName = "funcUserPermCache";
		EhcacheManager.removeCache(cacheName,key);
	}
	
	/**
	 * 根据like条件，来移除模糊缓存
	 */
	public static void removeLikeCache(String keyWord) {
		String cacheName = "funcUserPermCache";
		// The match rule for keyWord is applied inside EhcacheManager.removeLikeCache, and this
		// method only fixes the cache name.
		EhcacheManager.removeLikeCache(cacheName,keyWord);
	}
}
