/*
 * A serializable message that carries one cache change from a node to the others: an operation
 * name, the cache area, and either one key, a comma-joined key list or a pattern.
 * EhcacheManager.notifyCluster sets only operation, cacheName and key, so removePattern stays null
 * in the messages it sends.
 */
package com.je.cache.model;

import java.io.Serializable;

/**
 * 集群缓存同步消息的内容：某节点改动本地缓存后，通知其它节点做同样的操作
 * （由 CacheClusterRedisListener 按 operation 处理）。
 */
public class ClusterCacheElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 操作：_cacheRemove、_cacheRemoveAll、_cacheRemoveKeys、_cacheRemovePattern */
    private String operation;
    /** 缓存区名称 */
    private String cacheName;
    /** 键（_cacheRemoveKeys 时为多个键） */
    private String key;
    /** 按模式删除时的模式（_cacheRemovePattern） */
    private String removePattern;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRemovePattern() {
        return removePattern;
    }

    public void setRemovePattern(String removePattern) {
        this.removePattern = removePattern;
    }
}
