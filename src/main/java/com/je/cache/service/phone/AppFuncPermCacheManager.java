/*
 * Keeps string values in the "appUserFuncPerm" store, with typed read and write, a full clear, and
 * removal by exact key or by keyword, each passed to EhcacheManager under that fixed name.
 */
package com.je.cache.service.phone;

import com.je.cache.service.EhcacheManager;

/**
 * APP 菜单权限功能缓存
 */
public class AppFuncPermCacheManager {
    public static String getCacheValue(String key) {
        String cacheName = "appUserFuncPerm";
        return (String) EhcacheManager.getCacheValue(cacheName, key);
    }

    public static void putCache(String key, String value) {
        String cacheName = "appUserFuncPerm";
        EhcacheManager.putCache(cacheName, key, value);
    }


    public static void clearAllCache() {
        String cacheName = "appUserFuncPerm";
        EhcacheManager.clearAllCache(cacheName);
    }

    /**
     * 移除APK缓存
     * @param key
     */
    public static void removeCache(String key) {
        String cacheName = "appUserFuncPerm";
        EhcacheManager.removeCache(cacheName, key);
    }

    /**
     * 根据like条件，来移除模糊缓存
     */
    public static void removeLikeCache(String keyWord) {
        String cacheName = "appUserFuncPerm";
        // The keyWord value is handed over unchanged, so how it matches keys is set by
        // EhcacheManager.removeLikeCache.
        EhcacheManager.removeLikeCache(cacheName, keyWord);
    }
}
