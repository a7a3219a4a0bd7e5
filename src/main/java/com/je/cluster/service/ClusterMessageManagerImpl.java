/*
 * Turns a cache element into a cluster cache-sync message and publishes it through the Redis
 * service manager. The element's operation, cache name, key and removal pattern are combined with
 * this node's project, index, name, system name and Java version read from ClusterBooter. The map
 * is serialized to JSON and sent on one fixed channel.
 */
package com.je.cluster.service;

import com.je.cache.model.ClusterCacheElement;
import com.je.cache.redis.service.RedisServiceManager;
import com.je.cluster.ClusterBooter;
import com.je.cluster.ClusterMessageEnum;
import com.je.core.facade.extjs.JsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("clusterMessageManager")
public class ClusterMessageManagerImpl implements ClusterMessageManager {

    /**
     * One serializer is obtained for the class and shared by every message it builds.
     */
    private static JsonBuilder jsonBuilder = JsonBuilder.getInstance();

    @Autowired
    private RedisServiceManager redisServiceManager;

    @Override
    public void sendClusterCacheMessage(ClusterCacheElement cacheElement) {
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("type", ClusterMessageEnum.DEFAULT_CAHCE_SYNC.getCode());
        messageMap.put("operation", cacheElement.getOperation());
        messageMap.put("cacheName", cacheElement.getCacheName());
        messageMap.put("key", cacheElement.getKey());
        messageMap.put("removePattern", cacheElement.getRemovePattern());
        // The sender identity fields come from ClusterBooter's static getters, so they carry
        // whatever values that class holds at the moment of sending.
        messageMap.put("project", ClusterBooter.getClusterProject());
        messageMap.put("index", ClusterBooter.getClusterIndex());
        messageMap.put("name", ClusterBooter.getClusterName());
        messageMap.put("SystemName", ClusterBooter.getSystemName());
        messageMap.put("SystemVersion", ClusterBooter.getJavaVersion());
        // Every message goes to the same channel name, so a subscriber has to listen on that
        // channel to receive the JSON text.
        redisServiceManager.sendMessage("_plusClusterChannel", jsonBuilder.toJson(messageMap));
    }
}
