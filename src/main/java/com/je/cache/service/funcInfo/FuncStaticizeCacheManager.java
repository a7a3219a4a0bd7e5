/*
 * Keeps String values and JSONTreeNode values side by side in the one "funcStaticizeCache" store,
 * with typed get and put methods for each and access to the raw Ehcache Cache.
 */
package com.je.cache.service.funcInfo;

import com.je.cache.service.EhcacheManager;
import com.je.core.entity.extjs.JSONTreeNode;

import net.sf.ehcache.Cache;

public class FuncStaticizeCacheManager {
	/**
	 * Returns the Cache object itself, so callers can work on it directly instead of through the
	 * typed methods.
	 */
	public static Cache getCache() {
		String cacheName = "funcStaticizeCache";
		Cache cache = EhcacheManager.getCache(cacheName);
		return cache;
	}
	
	public static String getCacheValue(String key) {
		String cacheName = "funcStaticizeCache";
		Object obj = EhcacheManager.getCacheValue(cacheName,key);
		String result = (String)obj;
		return result;
	}
	
	public static void putCache(String key,String value) {
		String cacheName = "funcStaticizeCache";
		EhcacheManager.putCache(cacheName,key,value);
	}
	
	public static void clearAllCache() {
		String cacheName = "funcStaticizeCache";
		EhcacheManager.clearAllCache(cacheName);
	}
	
	/**
	 * 移除FuncStaticizeCache缓存
	 * @param key
	 */
	public static void removeCache(String key) {
		String cacheName = "funcStaticizeCache";
		EhcacheManager.removeCache(cacheName,key);
	}
	
	/**
	 * This method shares keys with getCacheValue. Reading an entry written by putTreeCache through
	 * getCacheValue, or the reverse, fails the cast with ClassCastException, so each key must be
	 * read by the method that matches its writer.
	 */
	public static JSONTreeNode getTreeCacheValue(String key) {
		String cacheName = "funcStaticizeCache";
		Object obj = EhcacheManager.getCacheValue(cacheName,key);
		JSONTreeNode result = (JSONTreeNode)obj;
		return result;
	}
	
	public static void putTreeCache(String key,JSONTreeNode value) {
		String cacheName = "funcStaticizeCache";
		EhcacheManager.putCache(cacheName,key,value);
	}
}
