/*
 * A static facade over one lazily built Ehcache CacheManager shared by every cache area, adding
 * tenant-prefixed keys and, in cluster mode, a second level in Redis. Reads check the local cache
 * first, then fall back to the Redis hash named after the area and copy any hit into the local
 * cache. Writes and removals change the local cache, then the Redis hash, then send a
 * ClusterCacheElement so other nodes drop their local copy. Listed keys are turned into strings,
 * so stored keys are expected to be strings.
 */
package com.je.cache.service;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.je.cache.model.ClusterCacheElement;
import com.je.cache.redis.RedisCache;
import com.je.cluster.service.ClusterMessageManager;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.SpringContextHolder;
import com.je.core.util.WebUtils;
import com.je.rbac.model.EndUser;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.PersistenceConfiguration;

/**
 * 平台缓存（Ehcache 2.6）。
 * <p>
 * 所有缓存区都在同一个 CacheManager 中，按名称在第一次使用时创建（类路径上有 /ehcache.xml 时按它的配置，
 * 否则缓存区只在内存中、不过期，每区最多 {@value #MAX_ENTRIES} 条，由各缓存管理器显式清除）。
 * <p>
 * 租户（SAAS）：带 zhId 的方法把键存为 "zhId_键"。{@link #TENANT_CACHES} 中的缓存区在 SAAS 模式下，
 * 不带 zhId 的取值、放值、移除使用当前用户的租户（没有登录用户时为 SYSTEM）。
 * <p>
 * 集群：集群部署（{@link WebUtils#isCluster()}）时，缓存分两级：本节点的 Ehcache 和各节点共用的 Redis
 * （每个缓存区一个哈希，键为缓存区名称，字段为存放时的键，RedisCacheController 按此查看）。放值、移除、清空同时改 Redis，
 * 再由 ClusterMessageManager 通知其它节点移除本地的旧值；本地没有时从 Redis 取。其它节点的 CacheClusterRedisListener
 * 收到后调用只改本节点的 ...WithNoCluster / clearKeysWithFlush 方法。按关键字移除（removeLikeCache）通知的是移除了的键
 * （收到的节点按键移除，不再通知）。{@link #LOCAL_CACHES} 中的缓存区（本节点的配置文件变量）只在本节点。
 */
public class EhcacheManager {

    private static final Logger logger = LoggerFactory.getLogger(EhcacheManager.class);

    /** 没有登录用户时使用的租户 */
    private static final String SYSTEM_ZHID = "SYSTEM";

    /** 按租户存放的缓存区 */
    private static final Set<String> TENANT_CACHES = new HashSet<String>(Arrays.asList(
            "funcStaticizeCache", "funcInfoSaasCache", "jbpmCache", "dicCache", "dicInfoCache",
            "dicQuickCache", "appFuncCache", "appFuncInfoCache"));

    /** 只在本节点、不经 Redis 共用的缓存区 */
    private static final Set<String> LOCAL_CACHES = Collections.singleton("configConfigCache");

    /** 每个缓存区在内存中最多的条数（超出时移除最久未用的） */
    private static final int MAX_ENTRIES = 100000;

    /**
     * volatile is required by the double-checked locking in getCacheManager. Without it, another
     * thread could see a non-null reference to a manager that is not fully built.
     */
    private static volatile CacheManager cacheManager;

    /**
     * The manager is built once, on first use. A /ehcache.xml resource on the classpath takes
     * precedence; otherwise the default cache configuration built here applies to every area that
     * getCache creates by name.
     */
    private static CacheManager getCacheManager() {
        if (cacheManager == null) {
            synchronized (EhcacheManager.class) {
                if (cacheManager == null) {
                    URL url = EhcacheManager.class.getResource("/ehcache.xml");
                    if (url != null) {
                        cacheManager = CacheManager.create(url);
                    } else {
                        Configuration configuration = new Configuration();
                        configuration.setName("jeCacheManager");
                        // Turning off the update check stops Ehcache from making its online
                        // version check when the manager starts.
                        configuration.setUpdateCheck(false);
                        CacheConfiguration defaultCache = new CacheConfiguration();
                        defaultCache.maxEntriesLocalHeap(MAX_ENTRIES).eternal(true)
                                .persistence(new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.NONE));
                        configuration.setDefaultCacheConfiguration(defaultCache);
                        cacheManager = CacheManager.create(configuration);
                    }
                }
            }
        }
        return cacheManager;
    }

    /**
     * 取得缓存区，没有时创建
     */
    public static Cache getCache(String cacheName) {
        CacheManager manager = getCacheManager();
        Cache cache = manager.getCache(cacheName);
        if (cache == null) {
            // addCacheIfAbsent does nothing if another thread has already added the area, so the
            // area is looked up again afterwards instead of being used from a local variable.
            manager.addCacheIfAbsent(cacheName);
            cache = manager.getCache(cacheName);
        }
        return cache;
    }

    /* ------------------------------------------------------------------ 取值 */

    /**
     * 取值，没有时为null
     */
    public static Object getCacheValue(String cacheName, String key) {
        // currentKey may prefix the current user's tenant, so in SAAS mode the same key reads
        // different entries for different users.
        return getValue(cacheName, currentKey(cacheName, key));
    }

    /**
     * 取某租户的值
     */
    public static Object getCacheValue(String cacheName, String key, String zhId) {
        // A null or empty zhId reads the unprefixed key, which is the same entry the two-argument
        // form reads outside SAAS mode.
        return getValue(cacheName, tenantKey(key, zhId));
    }

    /**
     * 缓存区中所有的值（键为存放时的键）
     */
    public static Map<String, Object> getAllCache(String cacheName) {
        Cache cache = getCache(cacheName);
        Map<String, Object> values = new HashMap<String, Object>();
        // Redis entries are added first and local ones after them, so for a key held in both, the
        // local value is returned. Keys are returned as stored, tenant prefix included.
        if (shared(cacheName)) {
            for (Map.Entry<Object, Object> entry : redis().hashGet(cacheName).entrySet()) {
                values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        for (Object key : cache.getKeys()) {
            // getQuiet reads without updating hit statistics or access time. An element can expire
            // or be evicted between getKeys and this call, hence the null check.
            Element element = cache.getQuiet(key);
            if (element != null) {
                values.put(String.valueOf(key), element.getObjectValue());
            }
        }
        return values;
    }

    /**
     * 缓存区中所有的键
     */
    public static List getKeys(String cacheName) {
        // Holds the local keys first, then the Redis keys not already present, with duplicates
        // dropped by the LinkedHashSet in keys.
        return new ArrayList<Object>(keys(cacheName));
    }

    /**
     * 查看某一级缓存中的值（不影响命中统计）
     * @param level "1" 本节点的 Ehcache，"2" 各节点共用的 Redis
     * @return 该级中没有这个键时为null
     */
    public static Object getTestCacheValue(String level, String cacheName, String key) {
        // The key gets the current tenant prefix. Level "2" reads that field of the Redis hash
        // even outside cluster mode; any other level reads the local cache.
        String realKey = currentKey(cacheName, key);
        if ("2".equals(level)) {
            return redis().hashGet(cacheName, realKey);
        }
        Element element = getCache(cacheName).getQuiet(realKey);
        return element == null ? null : element.getObjectValue();
    }

    /* ------------------------------------------------------------------ 放值 */

    public static void putCache(String cacheName, String key, Object value) {
        String realKey = currentKey(cacheName, key);
        putShared(cacheName, realKey, value);
    }

    /**
     * 放入某租户的值
     */
    public static void putCache(String cacheName, String key, Object value, String zhId) {
        String realKey = tenantKey(key, zhId);
        putShared(cacheName, realKey, value);
    }

    /* ------------------------------------------------------------------ 移除 */

    public static void removeCache(String cacheName, String key) {
        String realKey = currentKey(cacheName, key);
        removeShared(cacheName, realKey);
    }

    /**
     * 移除某租户的值
     */
    public static void removeCache(String cacheName, String key, String zhId) {
        String realKey = tenantKey(key, zhId);
        removeShared(cacheName, realKey);
    }

    /**
     * 按租户移除一个键
     * @param allZh true 移除所有租户的（含不带租户的键），false 移除当前租户以外其它租户的
     */
    public static void removeCache(String cacheName, String key, boolean allZh) {
        // Example with key k, current tenant T1 and stored keys k, T1_k, T2_k and a_b_k: allZh
        // true removes k, T1_k and T2_k, and allZh false removes only T2_k. With no logged-in
        // user, the current tenant is SYSTEM, so allZh false spares SYSTEM_k.
        String currentKey = tenantKey(key, currentZhId());
        List<String> removed = new ArrayList<String>();
        for (String stored : keys(cacheName)) {
            boolean match;
            if (stored.equals(key)) {
                match = allZh;
            } else if (stored.endsWith("_" + key)) {
                String zhId = stored.substring(0, stored.length() - key.length() - 1);
                // A tenant prefix must be non-empty and contain no underscore, so keys such as _k
                // or a_b_k never match.
                match = zhId.length() > 0 && zhId.indexOf('_') < 0 && (allZh || !stored.equals(currentKey));
            } else {
                match = false;
            }
            if (match) {
                removed.add(stored);
            }
        }
        // All matches are removed in one batch: one local removeAll, one Redis delete and one
        // _cacheRemoveKeys message.
        removeKeys(cacheName, removed);
    }

    /**
     * 按原样的键移除（不加租户）
     */
    public static void removeCacheWithNoZhId(String cacheName, String key) {
        removeShared(cacheName, key);
    }

    /**
     * 按原样的键移除，只在本节点（集群消息到达时调用）
     */
    public static void removeCacheWithNoCluster(String cacheName, String key) {
        // Touches only the local cache and sends nothing, so handling a cluster message does not
        // produce another message.
        getCache(cacheName).remove(key);
    }

    /**
     * 移除键中含有关键字的所有值（通知其它节点移除这些键）
     */
    public static void removeLikeCache(String cacheName, String keyWord) {
        // A null or empty keyword returns without removing anything; an empty keyword would
        // otherwise match every key.
        if (keyWord == null || keyWord.length() == 0) {
            return;
        }
        List<String> removed = new ArrayList<String>();
        for (String k : keys(cacheName)) {
            // This is a substring match over raw stored keys, tenant prefixes included: keyword AB
            // also matches T1_AB_EN and XAB.
            if (k.contains(keyWord)) {
                removed.add(k);
            }
        }
        removeKeys(cacheName, removed);
    }

    /**
     * 移除多个键（逗号分隔）并刷新缓存区，只在本节点（集群消息到达时调用）
     */
    public static void clearKeysWithFlush(String cacheName, String keys) {
        Cache cache = getCache(cacheName);
        if (keys != null) {
            // keys is the comma-joined list that removeKeys sends. Empty pieces, such as one left
            // by a trailing comma, are skipped.
            for (String key : keys.split(",")) {
                if (key.length() > 0) {
                    cache.remove(key);
                }
            }
        }
        // flush pushes the area's state to its disk store when /ehcache.xml gives the area one.
        cache.flush();
    }

    /**
     * 清空缓存区
     */
    public static void clearAllCache(String cacheName) {
        // The local cache is cleared first, then the whole Redis hash is deleted as one key, then
        // one _cacheRemoveAll message is sent.
        getCache(cacheName).removeAll();
        if (shared(cacheName)) {
            redis().remove(cacheName);
            notifyCluster("_cacheRemoveAll", cacheName, null);
        }
    }

    /**
     * 清空缓存区（内存层和磁盘层），只在本节点（集群消息到达时调用）
     */
    public static void clearAllDiskCacheWithNoCluster(String cacheName) {
        Cache cache = getCache(cacheName);
        cache.removeAll();
        cache.flush();
    }

    /* ------------------------------------------------------------------ 内部 */

    /**
     * 先取本节点的值，没有时取 Redis 中的值并放入本节点
     */
    private static Object getValue(String cacheName, String key) {
        Cache cache = getCache(cacheName);
        // get, unlike getQuiet, counts as a hit or miss and refreshes the element's access time.
        Element element = cache.get(key);
        if (element != null) {
            return element.getObjectValue();
        }
        // Outside cluster mode, a local miss is final. A null value is never cached, so a key
        // missing from both levels goes to Redis on every read.
        Object value = shared(cacheName) ? redis().hashGet(cacheName, key) : null;
        if (value != null) {
            cache.put(new Element(key, value));
        }
        return value;
    }

    private static void putShared(String cacheName, String key, Object value) {
        // The local cache is written before Redis, so this node keeps the value even if Redis
        // fails. A Redis error is only logged, and the message is still sent.
        getCache(cacheName).put(new Element(key, value));
        if (shared(cacheName)) {
            try {
                redis().hashPut(cacheName, key, value);
            } catch (RuntimeException e) {
                logger.error("缓存【" + cacheName + "】的【" + key + "】未能放入 Redis", e);
            }
            // The _cacheRemove message makes other nodes drop their local copy, so their next read
            // falls through to Redis and picks up the new value.
            notifyCluster("_cacheRemove", cacheName, key);
        }
    }

    private static void removeShared(String cacheName, String key) {
        // Unlike putShared, an error from Redis is not caught here. It propagates after the local
        // removal, and no message is sent.
        getCache(cacheName).remove(key);
        if (shared(cacheName)) {
            redis().hashDelete(cacheName, key);
            notifyCluster("_cacheRemove", cacheName, key);
        }
    }

    private static void removeKeys(String cacheName, List<String> keys) {
        // removeAll runs even for an empty list; Redis and the other nodes are only contacted when
        // something matched.
        getCache(cacheName).removeAll(keys);
        if (!keys.isEmpty() && shared(cacheName)) {
            // keys.toArray() becomes the varargs of hashDelete, so every field is deleted in one
            // call.
            redis().hashDelete(cacheName, keys.toArray());
            notifyCluster("_cacheRemoveKeys", cacheName, String.join(",", keys));
        }
    }

    /**
     * 缓存区中所有的键：本节点的，集群部署时加上 Redis 中的
     */
    private static Set<String> keys(String cacheName) {
        Set<String> keys = new LinkedHashSet<String>();
        for (Object key : getCache(cacheName).getKeys()) {
            keys.add(String.valueOf(key));
        }
        if (shared(cacheName)) {
            for (Object key : redis().hashGet(cacheName).keySet()) {
                keys.add(String.valueOf(key));
            }
        }
        return keys;
    }

    /**
     * 是否经 Redis 在各节点共用（集群部署，且不是只在本节点的缓存区）
     */
    private static boolean shared(String cacheName) {
        return !LOCAL_CACHES.contains(cacheName) && WebUtils.isCluster();
    }

    private static RedisCache redis() {
        // The bean is looked up from the Spring context on each call, because every member of this
        // class is static and nothing is injected.
        return SpringContextHolder.getBean("redisCache");
    }

    /**
     * 租户的键：zhId_键，zhId为空时为原键
     */
    private static String tenantKey(String key, String zhId) {
        // Example: key a with zhId T1 gives T1_a; with a null or empty zhId it stays a.
        if (zhId == null || zhId.length() == 0) {
            return key;
        }
        return zhId + "_" + key;
    }

    /**
     * 不带 zhId 调用时实际使用的键：SAAS 模式下的租户缓存区加上当前租户
     */
    private static String currentKey(String cacheName, String key) {
        // Outside SAAS mode, or for an area not in TENANT_CACHES, the key is used as given.
        // Otherwise key a for a user of tenant T1 becomes T1_a, and with no user it becomes
        // SYSTEM_a.
        if (!TENANT_CACHES.contains(cacheName) || !WebUtils.isSaas()) {
            return key;
        }
        return tenantKey(key, currentZhId());
    }

    private static String currentZhId() {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        // A missing user, or one whose zhId is null or empty, maps to SYSTEM, so work done without
        // a tenant shares the SYSTEM_ prefix.
        if (currentUser == null || currentUser.getZhId() == null || currentUser.getZhId().length() == 0) {
            return SYSTEM_ZHID;
        }
        return currentUser.getZhId();
    }

    /**
     * 通知其它节点（ClusterMessageManager 发到集群频道）。通知失败只记日志。
     */
    private static void notifyCluster(String operation, String cacheName, String key) {
        // Any exception, including a missing clusterMessageManager bean, is logged and dropped. A
        // failed notice therefore never fails or undoes the local and Redis change already made.
        try {
            ClusterCacheElement element = new ClusterCacheElement();
            element.setOperation(operation);
            element.setCacheName(cacheName);
            element.setKey(key);
            ClusterMessageManager clusterMessageManager = SpringContextHolder.getBean("clusterMessageManager");
            clusterMessageManager.sendClusterCacheMessage(element);
        } catch (Exception e) {
            logger.error("缓存【" + cacheName + "】集群同步消息发送失败", e);
        }
    }
}
