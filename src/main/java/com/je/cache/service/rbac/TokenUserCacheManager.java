/*
 * Maps a key to an EndUser in the tokenUserCache region of EhcacheManager through typed static
 * get, put and remove. get casts the stored object to EndUser.
 */
package com.je.cache.service.rbac;

import com.je.cache.service.EhcacheManager;
import com.je.rbac.model.EndUser;

/**
 * 令牌用户缓存（键为 tokenId）
 */
public class TokenUserCacheManager {

	private static final String CACHE_NAME = "tokenUserCache";

	public static EndUser getCacheValue(String key) {
		return (EndUser) EhcacheManager.getCacheValue(CACHE_NAME, key);
	}

	public static void putCache(String key, EndUser value) {
		EhcacheManager.putCache(CACHE_NAME, key, value);
	}

	public static void removeCache(String key) {
		EhcacheManager.removeCache(CACHE_NAME, key);
	}

}
