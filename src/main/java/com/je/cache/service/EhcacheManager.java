package com.je.cache.service;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

import com.je.cluster.ClusterBooter;
import com.je.cluster.ClusterMessageEnum;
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
 * 集群：集群部署（{@link WebUtils#isCluster()}）时，放值、移除、清空后通过 Redis 通知其它节点移除本地的旧值，
 * 其它节点的 CacheClusterRedisListener 收到后调用不再通知的 ...WithNoCluster / clearKeysWithFlush 方法。
 * 按关键字移除（removeLikeCache）只在本节点执行：监听器收到模式移除消息时也调用它，若再通知会来回往复。
 */
public class EhcacheManager {

    private static final Logger logger = LoggerFactory.getLogger(EhcacheManager.class);

    /** 集群消息频道 */
    private static final String CLUSTER_CHANNEL = "_plusClusterChannel";

    /** 没有登录用户时使用的租户 */
    private static final String SYSTEM_ZHID = "SYSTEM";

    /** 按租户存放的缓存区 */
    private static final Set<String> TENANT_CACHES = new HashSet<String>(Arrays.asList(
            "funcStaticizeCache", "funcInfoSaasCache", "jbpmCache", "dicCache", "dicInfoCache",
            "dicQuickCache", "appFuncCache", "appFuncInfoCache"));

    /** 每个缓存区在内存中最多的条数（超出时移除最久未用的） */
    private static final int MAX_ENTRIES = 100000;

    private static volatile CacheManager cacheManager;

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
        return getValue(getCache(cacheName), currentKey(cacheName, key));
    }

    /**
     * 取某租户的值
     */
    public static Object getCacheValue(String cacheName, String key, String zhId) {
        return getValue(getCache(cacheName), tenantKey(key, zhId));
    }

    /**
     * 缓存区中所有的值（键为存放时的键）
     */
    public static Map<String, Object> getAllCache(String cacheName) {
        Cache cache = getCache(cacheName);
        Map<String, Object> values = new HashMap<String, Object>();
        for (Object key : cache.getKeys()) {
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
        return new ArrayList<Object>(getCache(cacheName).getKeys());
    }

    /**
     * 查看某个键所在的存储层中的值（不影响命中统计）
     * @param level "1" 内存层，"2" 磁盘层
     * @return 该层中没有这个键时为null
     */
    public static Object getTestCacheValue(String level, String cacheName, String key) {
        Cache cache = getCache(cacheName);
        String realKey = currentKey(cacheName, key);
        boolean inLevel = "2".equals(level) ? cache.isElementOnDisk(realKey) : cache.isElementInMemory(realKey);
        if (!inLevel) {
            return null;
        }
        Element element = cache.getQuiet(realKey);
        return element == null ? null : element.getObjectValue();
    }

    /* ------------------------------------------------------------------ 放值 */

    public static void putCache(String cacheName, String key, Object value) {
        String realKey = currentKey(cacheName, key);
        getCache(cacheName).put(new Element(realKey, value));
        notifyCluster("_cacheRemove", cacheName, realKey);
    }

    /**
     * 放入某租户的值
     */
    public static void putCache(String cacheName, String key, Object value, String zhId) {
        String realKey = tenantKey(key, zhId);
        getCache(cacheName).put(new Element(realKey, value));
        notifyCluster("_cacheRemove", cacheName, realKey);
    }

    /* ------------------------------------------------------------------ 移除 */

    public static void removeCache(String cacheName, String key) {
        String realKey = currentKey(cacheName, key);
        getCache(cacheName).remove(realKey);
        notifyCluster("_cacheRemove", cacheName, realKey);
    }

    /**
     * 移除某租户的值
     */
    public static void removeCache(String cacheName, String key, String zhId) {
        String realKey = tenantKey(key, zhId);
        getCache(cacheName).remove(realKey);
        notifyCluster("_cacheRemove", cacheName, realKey);
    }

    /**
     * 按租户移除一个键
     * @param allZh true 移除所有租户的（含不带租户的键），false 移除当前租户以外其它租户的
     */
    public static void removeCache(String cacheName, String key, boolean allZh) {
        Cache cache = getCache(cacheName);
        String currentKey = tenantKey(key, currentZhId());
        List<String> removed = new ArrayList<String>();
        for (Object k : cache.getKeys()) {
            String stored = String.valueOf(k);
            boolean match;
            if (stored.equals(key)) {
                match = allZh;
            } else if (stored.endsWith("_" + key)) {
                String zhId = stored.substring(0, stored.length() - key.length() - 1);
                match = zhId.length() > 0 && zhId.indexOf('_') < 0 && (allZh || !stored.equals(currentKey));
            } else {
                match = false;
            }
            if (match) {
                removed.add(stored);
            }
        }
        cache.removeAll(removed);
        if (!removed.isEmpty()) {
            notifyCluster("_cacheRemoveKeys", cacheName, String.join(",", removed));
        }
    }

    /**
     * 按原样的键移除（不加租户）
     */
    public static void removeCacheWithNoZhId(String cacheName, String key) {
        getCache(cacheName).remove(key);
        notifyCluster("_cacheRemove", cacheName, key);
    }

    /**
     * 按原样的键移除，只在本节点（集群消息到达时调用）
     */
    public static void removeCacheWithNoCluster(String cacheName, String key) {
        getCache(cacheName).remove(key);
    }

    /**
     * 移除键中含有关键字的所有值，只在本节点
     */
    public static void removeLikeCache(String cacheName, String keyWord) {
        if (keyWord == null || keyWord.length() == 0) {
            return;
        }
        Cache cache = getCache(cacheName);
        List<Object> removed = new ArrayList<Object>();
        for (Object k : cache.getKeys()) {
            if (String.valueOf(k).contains(keyWord)) {
                removed.add(k);
            }
        }
        cache.removeAll(removed);
    }

    /**
     * 移除多个键（逗号分隔）并刷新缓存区，只在本节点（集群消息到达时调用）
     */
    public static void clearKeysWithFlush(String cacheName, String keys) {
        Cache cache = getCache(cacheName);
        if (keys != null) {
            for (String key : keys.split(",")) {
                if (key.length() > 0) {
                    cache.remove(key);
                }
            }
        }
        cache.flush();
    }

    /**
     * 清空缓存区
     */
    public static void clearAllCache(String cacheName) {
        getCache(cacheName).removeAll();
        notifyCluster("_cacheRemoveAll", cacheName, null);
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

    private static Object getValue(Cache cache, String key) {
        Element element = cache.get(key);
        return element == null ? null : element.getObjectValue();
    }

    /**
     * 租户的键：zhId_键，zhId为空时为原键
     */
    private static String tenantKey(String key, String zhId) {
        if (zhId == null || zhId.length() == 0) {
            return key;
        }
        return zhId + "_" + key;
    }

    /**
     * 不带 zhId 调用时实际使用的键：SAAS 模式下的租户缓存区加上当前租户
     */
    private static String currentKey(String cacheName, String key) {
        if (!TENANT_CACHES.contains(cacheName) || !WebUtils.isSaas()) {
            return key;
        }
        return tenantKey(key, currentZhId());
    }

    private static String currentZhId() {
        EndUser currentUser = SecurityUserHolder.getCurrentUser();
        if (currentUser == null || currentUser.getZhId() == null || currentUser.getZhId().length() == 0) {
            return SYSTEM_ZHID;
        }
        return currentUser.getZhId();
    }

    /**
     * 集群部署时通知其它节点（消息格式与 CacheClusterRedisListener 读取的一致）。通知失败只记日志。
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void notifyCluster(String operation, String cacheName, String key) {
        try {
            if (!WebUtils.isCluster()) {
                return;
            }
            Map<String, Object> message = new HashMap<String, Object>();
            message.put("type", ClusterMessageEnum.DEFAULT_CAHCE_SYNC.getCode());
            message.put("index", ClusterBooter.getClusterIndex());
            message.put("project", ClusterBooter.getClusterProject());
            message.put("operation", operation);
            message.put("cacheName", cacheName);
            if (key != null) {
                message.put("key", key);
            }
            RedisTemplate redisTemplate = (RedisTemplate) SpringContextHolder.getBean("redisTemplate");
            redisTemplate.convertAndSend(CLUSTER_CHANNEL, message);
        } catch (Exception e) {
            logger.error("缓存【" + cacheName + "】集群同步消息发送失败", e);
        }
    }
}
