/*
 * Runs in the full application context with an admin token from ContextTest. Each test seeds
 * caches or a JE_CORE_SETTING row directly and then checks what one admin call changed. After each
 * test the removeVariable hook deletes the row and reloads the system variables, so the variable
 * cache matches the database again.
 */
package com.je.cache.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.je.cache.service.EhcacheManager;
import com.je.config.service.SysConfigManager;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.WebUtils;
import com.je.document.util.JeFileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import com.je.test.ContextTest;

/**
 * The cache admin of /je/app/cache: clearing the function caches leaves the dictionaries, clearing all empties both
 * and loads the system variables again from the database; the cache configuration is written from its template.
 */
public class CacheControllerTest extends ContextTest {

    /**
     * Fixed code of the throwaway setting row, so the cleanup can always delete it by the same
     * code.
     */
    private static final String VAR = "JE_TEST_I11_VAR";

    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private SysConfigManager sysConfigManager;

    @After
    public void removeVariable() {
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_SETTING WHERE CODE=?", new Object[]{VAR});
        // The reload is needed because clearAll put the test's row into the variable cache;
        // deleting the row alone would leave it readable there.
        sysConfigManager.doLoadSysConfigVariables();
    }

    @Test
    public void clearFuncThenClearAll() throws Exception {
        // A random suffix keeps this key clear of real cache entries and of keys from earlier
        // runs.
        String key = "JE_TEST_I11_" + JEUUID.uuid();
        EhcacheManager.putCache("funcInfoCache", key, "func");
        EhcacheManager.putCache("dicCache", key, "dic");
        // Inserted straight into the table with no reload, so WebUtils.getSysVar can return it
        // only after clearAll reads the variables from the database again.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_SETTING (JE_CORE_SETTING_ID,CODE,VALUE,TYPE) VALUES (?,?,?,'SYS')",
                new Object[]{JEUUID.uuid(), VAR, key});
        String token = adminToken();

        body(post("/je/app/cache/clearFunc").param("tokenId", token));
        assertNull(EhcacheManager.getCacheValue("funcInfoCache", key));
        assertEquals("dic", EhcacheManager.getCacheValue("dicCache", key));

        body(post("/je/app/cache/clearAll").param("tokenId", token));
        assertNull(EhcacheManager.getCacheValue("dicCache", key));
        assertEquals(key, WebUtils.getSysVar(VAR));
    }

    @Test
    public void applyCacheConfigWritesTheSystemCaches() throws Exception {
        // applyCacheConfig writes this ehcache.xml under the classpath root; the finally block
        // deletes it even when an assertion fails.
        File config = new File(JeFileUtil.absClassPath, "ehcache.xml");
        try {
            assertEquals("成功!", answer(post("/je/app/cache/applyCacheConfig").param("tokenId", adminToken())).getString("obj"));
            String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
            assertTrue(xml.contains("<defaultCache") && xml.contains("name=\"dynaCache\"") && xml.contains("name=\"gtUserCache\""));
        } finally {
            config.delete();
        }
    }
}
