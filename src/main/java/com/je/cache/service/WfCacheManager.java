/*
 * Gives typed access to ProcessInfo entries held under the "jbpmCache" name, passing each call to
 * EhcacheManager with that name and the pdid as key; reads cast the stored object back to
 * ProcessInfo.
 */
package com.je.cache.service;

import com.je.wf.processVo.ProcessInfo;

/**
 * 流程处理器缓存管理器
 */
public class WfCacheManager {
    public static ProcessInfo getCacheValue(String pdid) {
        String cacheName = "jbpmCache";
        return (ProcessInfo)EhcacheManager.getCacheValue(cacheName,pdid);
    }

    public static void putCache(String pdid, ProcessInfo value) {
        String cacheName = "jbpmCache";
        EhcacheManager.putCache(cacheName,pdid,value);
    }

    public static void putCache(String pdid, ProcessInfo value,String zhId) {
        // This overload also forwards zhId to EhcacheManager, and how that affects storage is
        // decided there.
        String cacheName = "jbpmCache";
        EhcacheManager.putCache(cacheName,pdid,value,zhId);
    }

    public static void clearAllCache() {
        String cacheName = "jbpmCache";
        EhcacheManager.clearAllCache(cacheName);
    }

    public static void removeCache(String pdid) {
        String cacheName = "jbpmCache";
        EhcacheManager.removeCache(cacheName,pdid);
    }

}
