/*
 * Provides a Redis-backed lock keyed by prefix_key whose value is the lock's expiry in epoch
 * milliseconds. Acquiring tries SETNX and, when the key exists with a past expiry, takes it over
 * with GETSET; a Redis TTL is also set so the key disappears on its own. A local ReentrantLock
 * serializes lock and unlock calls on the same instance within this JVM. Neither lock method
 * waits: each returns false at once when the lock is held.
 */
package com.je.cluster;

import com.google.common.base.Charsets;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * redis分布式锁
 */
public class RedisLock {

    private static final String DEFAULT_LOCK_PREFIX = "jepaas_lock";
    /**
     * Default hold time in milliseconds, 30 seconds.
     */
    private static final int DEFAULT_LOCK_TIMEOUT = 30*1000;

    private String prefix;
    private String key;
    private RedisTemplate redisTemplate;
    /**
     * Guards only this object's own calls; other instances and other nodes meet only through the
     * Redis key.
     */
    private Lock lock = new ReentrantLock();

    private String getLockKey(){
        return String.format("%s_%s",prefix,key);
    }

    public RedisLock(String prefix,String key,RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
        this.prefix = prefix;
        this.key = key;
    }

    public RedisLock(String key,RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
        this.prefix = DEFAULT_LOCK_PREFIX;
        this.key = key;
    }

    public boolean lock(){
        lock.lock();
        //判断redis中是否存在key
        //若存在，则判断value+锁时长是否小于当前时间
        //如果大于则返回false，不执行方法
        //否则修改存入的value+锁时长，并写入redis中，并且返回true，执行方法
        //定时器中到期自动删除redis中key
        try {
            return doSetNX(DEFAULT_LOCK_TIMEOUT);
        }finally {
            lock.unlock();
        }
    }

    public boolean lock(int timeout){
        lock.lock();
        try {
            return doSetNX(timeout);
        }finally {
            lock.unlock();
        }
    }

    /**
     * Returns true only when DEL removed the key, false if it had already expired or been deleted.
     */
    public boolean unlock() {
        lock.lock();
        try {
            return (Boolean) redisTemplate.execute((RedisConnection connection) -> {
                long count = connection.del(getLockKey().getBytes(Charsets.UTF_8));
                if (count > 0) {
                    return true;
                } else {
                    return false;
                }
            });
        } finally {
            lock.unlock();
        }
    }

    private boolean doSetNX(int timeout) {
        return (Boolean) redisTemplate.execute((RedisConnection connection) -> {
            // With the default timeout and a clock of 1,000,000 ms the stored value is 1,030,001.
            long expireAt = System.currentTimeMillis() + timeout+1;//多毫秒缓冲
            boolean acquire = connection.setNX(getLockKey().getBytes(Charsets.UTF_8), String.valueOf(expireAt).getBytes(Charsets.UTF_8));
            if (acquire) {
                // The TTL is set in whole seconds, truncated: 30000 ms gives 30 s, 1500 ms gives 1
                // s.
                connection.expire(getLockKey().getBytes(Charsets.UTF_8), TimeUnit.MILLISECONDS.toSeconds(timeout));
                return true;
            } else {//存在锁
                byte[] value = connection.get(getLockKey().getBytes(Charsets.UTF_8));
                // A missing or empty value leaves the lock unacquired.
                if (Objects.nonNull(value) && value.length > 0) {
                    long expireTime = Long.parseLong(new String(value));
                    if (expireTime < System.currentTimeMillis()) {//如果锁已经过期
                        expireAt = System.currentTimeMillis() + timeout+1;//多毫秒缓冲
                        // GETSET returns the expiry written just before ours; only if that one has
                        // also passed did no other client renew it first. Example: an old 1,000
                        // against a clock of 2,000 wins, while a freshly written 32,001 loses.
                        byte[] oldValue = connection.getSet(getLockKey().getBytes(Charsets.UTF_8), String.valueOf(expireAt).getBytes(Charsets.UTF_8));
                        acquire = Long.parseLong(new String(oldValue)) < System.currentTimeMillis();//防止重复操作
                        if (acquire) {
                            connection.expire(getLockKey().getBytes(Charsets.UTF_8), TimeUnit.MILLISECONDS.toSeconds(timeout));
                        }
                        return acquire;
                    }
                }
            }
            return false;
        });
    }
}
