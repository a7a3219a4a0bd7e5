/*
 * Defines one operation that sends a cluster cache element as a message.
 */
package com.je.cluster.service;

import com.je.cache.model.ClusterCacheElement;

/**
 * 集群消息处理服务类
 *
 */
public interface ClusterMessageManager {

    void sendClusterCacheMessage(ClusterCacheElement cacheElement);

}
