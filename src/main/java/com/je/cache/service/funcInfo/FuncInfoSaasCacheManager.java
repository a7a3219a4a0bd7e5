/*
 * Gives typed FuncInfoSaas access to the "funcInfoSaasCache" store. Get and put each come in a
 * plain form and a form that also hands zhId to EhcacheManager, while clear and remove take no
 * zhId.
 */
package com.je.cache.service.funcInfo;

import com.je.cache.service.EhcacheManager;
import com.je.develop.vo.FuncInfoSaas;

public class FuncInfoSaasCacheManager {

	public static FuncInfoSaas getCacheValue(String key,String zhId) {
		String cacheName = "funcInfoSaasCache";
		// The zhId overload passes the extra argument straight through, and whether it reads a
		// different entry than the one-argument overload is decided by EhcacheManager.
		Object obj = EhcacheManager.getCacheValue(cacheName,key,zhId);
		FuncInfoSaas result = (FuncInfoSaas)obj;
		return result;
	}
	
	public static FuncInfoSaas getCacheValue(String key) {
		String cacheName = "funcInfoSaasCache";
		Object obj = EhcacheManager.getCacheValue(cacheName,key);
		FuncInfoSaas result = (FuncInfoSaas)obj;
		return result;
	}
	
	public static void putCache(String key,FuncInfoSaas value) {
		String cacheName = "funcInfoSaasCache";
		EhcacheManager.putCache(cacheName,key,value);
	}
	
	public static void putCache(String key,FuncInfoSaas value,String zhId) {
		String cacheName = "funcInfoSaasCache";
		EhcacheManager.putCache(cacheName,key,value,zhId);
	}
	
	public static void clearAllCache() {
		String cacheName = "funcInfoSaasCache";
		EhcacheManager.clearAllCache(cacheName);
	}
	
	/**
	 * 移除FuncInfoSaas缓存
	 * @param key
	 */
	public static void removeCache(String key) {
		String cacheName = "funcInfoSaasCache";
		EhcacheManager.removeCache(cacheName,key);
	}
	
}
