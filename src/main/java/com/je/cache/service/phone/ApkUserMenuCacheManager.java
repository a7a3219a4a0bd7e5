/*
 * Holds plain string values in the "apkUserMenuCache" store, one per key, with typed read and
 * write, a full clear and single-key or keyword-based removal, all passed to EhcacheManager.
 */
package com.je.cache.service.phone;

import com.je.cache.service.EhcacheManager;

/**
 * APP 菜单权限功能缓存
 */
public class ApkUserMenuCacheManager {
    public static String getCacheValue(String key) {
        String cacheName = "apkUserMenuCache";
        // Because of the cast to String, any non-string value stored under this cache name by
        // other code would throw ClassCastException here.
        return (String) EhcacheManager.getCacheValue(cacheName, key);
    }

    public static void putCache(String key, String value) {
        String cacheName = "apkUserMenuCache";
        EhcacheManager.putCache(cacheName, key, value);
    }


    public static void clearAllCache() {
        String cacheName = "apkUserMenuCache";
        EhcacheManager.clearAllCache(cacheName);
    }

    /**
     * 移除APK缓存
     * @param key
     */
    public static void removeCache(String key) {
        String cacheName = "apkUserMenuCache";
        EhcacheManager.removeCache(cacheName, key);
    }

    /**
     * 根据like条件，来移除模糊缓存
     */
    public static void removeLikeCache(String keyWord) {
        String cacheName = "apkUserMenuCache";
        EhcacheManager.removeLikeCache(cacheName, keyWord);
    }
}
