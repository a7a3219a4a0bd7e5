/*
 * Turns this JVM into cluster node 1 of a project named per run, using system properties. Each
 * test first registers a listener on the cluster channel, and the properties and listener are
 * removed again afterwards. The listener keeps only messages of this project and queues them, so
 * the test can inspect what a local cache change published. The first test replays such a message
 * as node 2's and waits for the local variable to follow the value in Redis. The second test runs
 * two lock objects on one key as two nodes.
 */
package com.je.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.je.cache.redis.RedisCache;
import com.je.cache.redis.service.RedisServiceManager;
import com.je.cache.service.EhcacheManager;
import com.je.core.util.JEUUID;
import com.je.core.util.WebUtils;
import com.je.test.ContextTest;

/**
 * Two nodes of a cluster on one Redis: the message that this node (index 1) publishes when it changes a cached
 * variable, handed on as node 2's change, makes this node read node 2's value; the Redis lock taken by one node
 * holds for the other. The cluster is a project of the test's own, so that no other program acts on its messages.
 */
public class ClusterTest extends ContextTest {

    /**
     * The channel the cluster publishes cache-sync messages on; the capture listener listens to it
     * and the test sends on it.
     */
    private static final String CHANNEL = "_plusClusterChannel";

    @Autowired
    private RedisMessageListenerContainer container;
    @Autowired
    private RedisServiceManager redisServiceManager;
    @Autowired
    private RedisCache redisCache;
    @Autowired
    @Qualifier("redisTemplate")
    private RedisTemplate redisTemplate;

    private final String project = "JE_TEST_I11_" + JEUUID.uuid();
    private final String var = "JE_TEST_I11_" + JEUUID.uuid();
    /**
     * Bounded at 100 entries; add throws IllegalStateException if the queue were ever full.
     */
    private final BlockingQueue<JSONObject> published = new ArrayBlockingQueue<JSONObject>(100);
    private final MessageListener capture = (message, pattern) -> {
        JSONObject body = JSON.parseObject(new String(message.getBody(), StandardCharsets.UTF_8));
        // Filters by project, so messages from any other program on the same Redis channel are
        // dropped.
        if (project.equals(body.getString("project"))) {
            published.add(body);
        }
    };

    @Before
    public void joinCluster() {
        System.setProperty("je.cluster", "1");
        System.setProperty("je.cluster.index", "1");
        System.setProperty("je.cluster.project", project);
        // Registered before the test body runs, so the message that putCache publishes is already
        // caught.
        container.addMessageListener(capture, new ChannelTopic(CHANNEL));
    }

    @After
    public void leaveCluster() {
        // Drops this node's cached entry so the variable does not outlive the test.
        EhcacheManager.removeCache("sysConfigCache", var);
        container.removeMessageListener(capture);
        System.clearProperty("je.cluster");
        System.clearProperty("je.cluster.index");
        System.clearProperty("je.cluster.project");
    }

    @Test
    public void aVariableChangedOnAnotherNodeIsSeenHere() throws Exception {
        EhcacheManager.putCache("sysConfigCache", var, "value of node 1");
        // poll gives null after 5 seconds with no message, and the next line then fails with a
        // NullPointerException.
        JSONObject message = published.poll(5, TimeUnit.SECONDS);
        assertEquals("cacheSync", message.getString("type"));
        assertEquals("_cacheRemove", message.getString("operation"));
        assertEquals("sysConfigCache", message.getString("cacheName"));
        assertEquals(var, message.getString("key"));
        // Index 1 marks the message as sent by this node, matching je.cluster.index.
        assertEquals("1", message.getString("index"));

        // Node 2's value goes into the shared Redis hash first, so after this node drops its
        // entry, the value it reads is node 2's.
        redisCache.hashPut("sysConfigCache", var, "value of node 2");
        // The captured message is re-marked with index 2, so it arrives as if the other node had
        // sent it.
        message.put("index", "2");
        redisServiceManager.sendMessage(CHANNEL, message.toJSONString());
        // The listener handles the message on another thread, so the test polls every 100 ms for
        // up to 5000 ms, about 50 checks, and lets the final assertion decide.
        long deadline = System.currentTimeMillis() + 5000;
        while (!"value of node 2".equals(WebUtils.getSysVar(var)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("value of node 2", WebUtils.getSysVar(var));
    }

    @Test
    public void aRedisLockHoldsAcrossNodes() {
        String key = "JE_TEST_I11_" + JEUUID.uuid();
        // Two lock objects on one key stand for the two nodes competing for it.
        RedisLock node1 = new RedisLock(key, redisTemplate);
        RedisLock node2 = new RedisLock(key, redisTemplate);
        assertTrue(node1.lock());
        assertFalse(node2.lock());
        // unlock reports true for the holder, and after it the other node's lock succeeds.
        assertTrue(node1.unlock());
        assertTrue(node2.lock());
        // Released so the random key does not stay locked in Redis.
        node2.unlock();
    }
}
