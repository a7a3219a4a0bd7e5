/*
 * Publishes a text message to a Redis channel through a raw connection taken from redisTemplate.
 */
package com.je.cache.redis.service;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 服务：向频道发布消息（集群中各节点通过订阅频道同步缓存、转发消息）
 */
@Component("redisServiceManager")
public class RedisServiceManager {

    @Autowired
    @Qualifier("redisTemplate")
    private RedisTemplate<?, ?> redisTemplate;

    /**
     * 向频道发布消息（原样的 UTF-8 文本，如集群消息的 JSON，由订阅方的序列化器解析）
     *
     * @param channel 频道，如 _plusClusterChannel
     * @param message 消息内容
     */
    public void sendMessage(String channel, String message) {
        // Encoding the channel and the message by hand as UTF-8 bypasses the template's
        // serializers. A null channel or message throws a NullPointerException here.
        redisTemplate.execute((RedisConnection connection) ->
                connection.publish(channel.getBytes(StandardCharsets.UTF_8), message.getBytes(StandardCharsets.UTF_8)));
    }
}
