package com.je.cache.redis.service;

import java.util.Collections;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;

/**
 * Redis 分布式锁（集群中多个节点争用同一业务时使用）。
 * <p>
 * 锁的值为持有者标识（requestId，如 "集群名/项目名/节点序号"），只有持有者才能释放，
 * 防止一个节点误删其它节点的锁；锁带过期时间，持有者宕机时自动失效。
 * 连接（Jedis）由调用方从连接池取得并负责关闭。
 */
@Service("redisLockService")
public class RedisLockService {

    private static final String LOCK_SUCCESS = "OK";
    private static final String SET_IF_NOT_EXIST = "NX";
    private static final String SET_WITH_EXPIRE_TIME = "PX";
    /** 值与持有者一致时才删除（原子操作） */
    private static final String RELEASE_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    /**
     * 尝试获取分布式锁（不等待）
     *
     * @param jedis      Redis 连接
     * @param lockKey    锁
     * @param requestId  持有者标识
     * @param expireTime 过期时间（毫秒）
     * @return 是否取得
     */
    public boolean tryGetDistributedLock(Jedis jedis, String lockKey, String requestId, int expireTime) {
        // NX and PX make set-if-absent and expiry one atomic command, so a node dying in between
        // cannot leave a lock that never expires. The reply is OK only when the key was set.
        String result = jedis.set(lockKey, requestId, SET_IF_NOT_EXIST, SET_WITH_EXPIRE_TIME, expireTime);
        return LOCK_SUCCESS.equals(result);
    }

    /**
     * 释放分布式锁：锁仍由 requestId 持有时删除
     *
     * @param jedis     Redis 连接
     * @param lockKey   锁
     * @param requestId 持有者标识
     * @return 是否释放
     */
    public boolean releaseDistributedLock(Jedis jedis, String lockKey, String requestId) {
        Object result = jedis.eval(RELEASE_SCRIPT, Collections.singletonList(lockKey), Collections.singletonList(requestId));
        // The script returns the DEL count as a Long: 1 when this requestId held the lock, 0 when
        // it had expired or another holder has it.
        return Long.valueOf(1L).equals(result);
    }
}
