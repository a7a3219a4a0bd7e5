package com.je.cache.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.je.cache.service.EhcacheManager;
import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

/**
 * The Redis cache admin of /je/app/redisCache, on a node of a cluster (the caches kept in Redis): list a cache that
 * the dictionary JE_CORE_CACHE names, read one value, remove it, clear a whole cache; a missing name is refused.
 * The cluster is a project of the test's own, so that no other program on the Redis server acts on its messages.
 */
public class RedisCacheControllerTest extends ContextTest {

    private static final String URL = "/je/app/redisCache/";

    private String token;

    @Before
    public void joinCluster() throws Exception {
        System.setProperty("je.cluster", "1");
        // A project name of its own per run keeps messages from other programs on the same Redis
        // out of this test's cluster.
        System.setProperty("je.cluster.project", "JE_TEST_I11_" + JEUUID.uuid());
        token = adminToken();
    }

    @After
    public void leaveCluster() {
        // Cleared after each test so that later tests run as a single node again.
        System.clearProperty("je.cluster");
        System.clearProperty("je.cluster.project");
    }

    @Test
    public void loadGetDataAndDoRemove() throws Exception {
        String key = "JE_TEST_I11_" + JEUUID.uuid();
        // The entry is put straight into dicCache, so load has to list it under CACHE_BM by the
        // same key.
        EhcacheManager.putCache("dicCache", key, "[\"cached\"]");

        JSONArray rows = answer(post(URL + "load").param("tokenId", token).param("cacheName", "dicCache")).getJSONArray("rows");
        assertTrue(rows.toJSONString(), rows.toJSONString().contains("\"CACHE_BM\":\"" + key + "\""));
        assertEquals("[\"cached\"]", body(post(URL + "getData").param("tokenId", token).param("cacheName", "dicCache").param("cacheKey", key)));

        assertEquals("清除[dicCache][" + key + "]成功",
                answer(post(URL + "doRemove").param("tokenId", token).param("key", "dicCache").param("childKey", key)).getString("obj"));
        // After removal getData answers the text "null", and the local cache holds nothing for the
        // key.
        assertEquals("null", body(post(URL + "getData").param("tokenId", token).param("cacheName", "dicCache").param("cacheKey", key)));
        assertNull(EhcacheManager.getCacheValue("dicCache", key));

        String ownCache = "testCache" + JEUUID.uuid();
        EhcacheManager.putCache(ownCache, "k", "v");
        // Without childKey, doRemove clears the whole named cache, so its only entry k is gone
        // too.
        answer(post(URL + "doRemove").param("tokenId", token).param("key", ownCache));
        assertNull(EhcacheManager.getTestCacheValue("2", ownCache, "k"));

        // A doRemove without a cache name is refused with success false.
        assertFalse(answer(post(URL + "doRemove").param("tokenId", token)).getBooleanValue("success"));
    }
}
