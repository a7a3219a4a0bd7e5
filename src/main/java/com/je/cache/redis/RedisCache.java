/*
 * A thin Spring component over the redisTemplate bean for plain values, hashes, lists and sets.
 * EhcacheManager uses the hash methods to keep one Redis hash per cache area. Methods that return
 * counts or flags turn a null reply from the template into 0 or false, so callers always get
 * primitives.
 */
package com.je.cache.redis;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 缓存操作（spring-data-redis 的 redisTemplate）：字符串值、哈希、列表、集合。
 */
@Component("redisCache")
public class RedisCache {

    @Autowired
    @Qualifier("redisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    /* ------------------------------------------------------------------ 值 */

    /**
     * 取值，没有时为null
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // Unchecked cast: the caller's expected type is not verified here, so a mismatch shows up
        // as a ClassCastException where the result is used.
        return (T) redisTemplate.opsForValue().get(key);
    }

    public void put(String key, Object value) {
        redisTemplate.opsForValue().set(key, value);
    }

    /**
     * 删除键
     */
    public void remove(String key) {
        redisTemplate.delete(key);
    }

    /* ------------------------------------------------------------------ 哈希 */

    /**
     * 哈希中的全部字段和值，没有时为空Map
     */
    public Map<Object, Object> hashGet(String key) {
        // Reads the whole hash in one call. EhcacheManager uses this to list every key and value
        // of a shared cache area, so the cost grows with the size of the area.
        return redisTemplate.opsForHash().entries(key);
    }

    /**
     * 哈希中一个字段的值
     */
    public Object hashGet(String key, String field) {
        return redisTemplate.opsForHash().get(key, field);
    }

    public void hashPut(String key, String field, Object value) {
        redisTemplate.opsForHash().put(key, field, value);
    }

    /**
     * 删除哈希中的字段
     */
    public void hashDelete(String key, Object... fields) {
        // The fields go out as one varargs array, so several fields are deleted in a single call.
        redisTemplate.opsForHash().delete(key, fields);
    }

    /* ------------------------------------------------------------------ 列表 */

    /**
     * 列表长度
     */
    public long listSize(String key) {
        Long size = redisTemplate.opsForList().size(key);
        return size == null ? 0L : size;
    }

    /**
     * 列表中 start 到 end（含，-1 为最后一个）的元素
     */
    public List<Object> listRange(String key, long start, long end) {
        // Indexes follow Redis LRANGE: 0 to -1 returns the whole list, and a missing key gives an
        // empty list.
        return redisTemplate.opsForList().range(key, start, end);
    }

    /* ------------------------------------------------------------------ 集合 */

    /**
     * 加入集合，返回新加入的个数
     */
    public long setAdd(String key, String value) {
        Long added = redisTemplate.opsForSet().add(key, value);
        return added == null ? 0L : added;
    }

    /**
     * 从集合移除，返回移除的个数
     */
    public long setRemove(String key, String value) {
        Long removed = redisTemplate.opsForSet().remove(key, value);
        return removed == null ? 0L : removed;
    }

    /**
     * 是否在集合中
     */
    public boolean setIsMember(String key, String value) {
        Boolean member = redisTemplate.opsForSet().isMember(key, value);
        return member != null && member;
    }
}
