/*
 * Records a Date per user ID in the onlineUserCache region of EhcacheManager and removes it again.
 * No read method is offered here.
 */
package com.je.cache.service.rbac;

import java.util.Date;

import com.je.cache.service.EhcacheManager;

/**
 * 在线用户缓存（键为用户ID，值为最近一次在线的时间）
 */
public class OnlineUserCache {

	private static final String CACHE_NAME = "onlineUserCache";

	public static void put(String userId, Date time) {
		EhcacheManager.putCache(CACHE_NAME, userId, time);
	}

	public static void deleteKey(String userId) {
		EhcacheManager.removeCache(CACHE_NAME, userId);
	}
}
