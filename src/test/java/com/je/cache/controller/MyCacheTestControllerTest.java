package com.je.cache.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

/**
 * The cache admin of /je/mycache on a cache region of the test's own: put two values, list the keys and the values,
 * read one, remove one, clear the region; a wrong secret and a missing parameter get the code's answers.
 */
public class MyCacheTestControllerTest extends ContextTest {

    /**
     * Sent as sec with every call. The controller answers 秘钥错误 when it does not match.
     */
    private static final String SECRET = "CACHE_SECRET_PLACEHOLDER";

    /**
     * Each test instance gets its own region, which keeps the key count at exactly two.
     */
    private final String cacheName = "testCache" + JEUUID.uuid();
    private String token;

    @Before
    public void logIn() throws Exception {
        token = adminToken();
    }

    @Test
    public void putListReadRemoveAndClear() throws Exception {
        assertEquals("在[" + cacheName + "]中添加了key:[k1]:value:[v1]的信息", body(cache("putCache").param("key", "k1").param("value", "v1")));
        body(cache("putCache").param("key", "k2").param("value", "v2"));
        assertEquals(2, JSON.parseArray(body(cache("getKeys"))).size());
        assertEquals("v2", JSON.parseObject(body(cache("getAllCache"))).getString("k2"));
        // getOneValue returns the value as JSON, hence the quotes around v1.
        assertEquals("\"v1\"", body(cache("getOneValue").param("key", "k1")));

        body(cache("removeCache").param("key", "k1"));
        // A removed key is answered with 内容为空 rather than an empty body.
        assertEquals("内容为空", body(cache("getOneValue").param("key", "k1")));
        body(cache("clearAllCache"));
        assertEquals("[]", body(cache("getKeys")));

        assertEquals("秘钥错误", body(post("/je/mycache/getKeys").param("tokenId", token).param("cacheName", cacheName).param("sec", "wrong")));
        // Without a key parameter, the answer names key as null.
        assertEquals("参数异常cacheName:" + cacheName + ",key:null", body(cache("getOneValue")));
    }

    private MockHttpServletRequestBuilder cache(String action) {
        return post("/je/mycache/" + action).param("tokenId", token).param("cacheName", cacheName).param("sec", SECRET);
    }
}
