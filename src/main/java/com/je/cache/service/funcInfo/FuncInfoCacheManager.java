/*
 * Wraps the "funcInfoCache" store of EhcacheManager with FuncInfo-typed get, put, clear and remove
 * calls keyed by function code.
 */
package com.je.cache.service.funcInfo;

import com.je.cache.service.EhcacheManager;
import com.je.develop.vo.FuncInfo;

public class FuncInfoCacheManager {

	public static FuncInfo getCacheValue(String funcCode) {
		String cacheName = "funcInfoCache";
		// If EhcacheManager returns null, the cast passes it through unchanged, so a null comes
		// back rather than an exception.
		return (FuncInfo)EhcacheManager.getCacheValue(cacheName,funcCode);
	}
	
	public static void putCache(String funcCode,FuncInfo value) {
		String cacheName = "funcInfoCache";
		EhcacheManager.putCache(cacheName,funcCode,value);
	}
	
	public static void clearAllCache() {
		String cacheName = "funcInfoCache";
		EhcacheManager.clearAllCache(cacheName);
	}
	
	/**
	 * 移除FuncInfo缓存
	 * @param funcCode
	 */
	public static void removeCache(String funcCode) {
		String cacheName = "funcInfoCache";
		EhcacheManager.removeCache(cacheName,funcCode);
	}
	
}
