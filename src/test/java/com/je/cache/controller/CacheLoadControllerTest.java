/*
 * Integration tests that post to the /je/cache/calendarLoad endpoints with an admin token and then
 * check JE_CORE_CACHELOADLOG rows and cache contents. Each test inserts its own upgrade-history,
 * load-configuration or phone-app rows under fresh ids, and removeRows deletes them after each
 * test. The tests cover getUpgradeInfo followed by doCache, doUserCache storing a permission list
 * per app function, and doCache building a tree dictionary's item tree.
 */
package com.je.cache.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSONObject;
import com.je.cache.service.EhcacheManager;
import com.je.cache.service.phone.AppFuncPermCacheManager;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

/**
 * The cache loading of /je/cache/calendarLoad: the load configuration of an upgrade (getUpgradeInfo), then the
 * public caches it names loaded (doCache), each item logged in JE_CORE_CACHELOADLOG.
 */
public class CacheLoadControllerTest extends ContextTest {

    /**
     * JUnit 4 builds a new instance for each test method, so every test gets fresh ids.
     */
    private final String historyId = JEUUID.uuid();
    private final String loadId = JEUUID.uuid();

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Runs after every test, whichever rows it created; deleting ids that were never inserted does
     * nothing.
     */
    @After
    public void removeRows() {
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_UPHISTORY WHERE JE_CORE_UPHISTORY_ID=?", new Object[]{historyId});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_LOADCACHE WHERE JE_CORE_LOADCACHE_ID=?", new Object[]{loadId});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_CACHELOADLOG WHERE JE_CORE_LOADCACHE_ID=?", new Object[]{loadId});
        // Both test apps carry loadId as their APP_APK_ID, so this single delete removes them.
        pcServiceTemplate.executeSql("DELETE FROM JE_PHONE_APP WHERE APP_APK_ID=?", new Object[]{loadId});
    }

    @Test
    public void getUpgradeInfoThenDoCache() throws Exception {
        String token = adminToken();
        // Two table codes whose names line up with them by position.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_UPHISTORY (JE_CORE_UPHISTORY_ID,UPHISTORY_TABLECODES,UPHISTORY_TABLENAMES) VALUES (?,?,?)",
                new Object[]{historyId, "JE_CORE_SETTING,JE_SYS_TIMEDTASK", "系统设置,定时任务"});
        JSONObject info = answer(post("/je/cache/calendarLoad/getUpgradeInfo").param("tokenId", token).param("pkValue", historyId));
        JSONObject values = info.getJSONObject("obj");
        // getUpgradeInfo returns the history's table codes under LOADCACHE_TABLECODE in obj.
        assertEquals("JE_CORE_SETTING,JE_SYS_TIMEDTASK", values.getString("LOADCACHE_TABLECODE"));

        // The load row reuses those codes, so doCache below loads exactly the two tables.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_LOADCACHE (JE_CORE_LOADCACHE_ID,LOADCACHE_BT,LOADCACHE_TABLECODE,LOADCACHE_ZHTYPE_CODE) VALUES (?,?,?,'0')",
                new Object[]{loadId, "test load", values.getString("LOADCACHE_TABLECODE")});
        // A successful doCache answers with an empty JSON array.
        assertEquals("[]", body(post("/je/cache/calendarLoad/doCache").param("tokenId", token).param("pkValue", loadId)));
        // Sorted by code so the expected string below does not depend on insertion order.
        List<Map> logs = pcServiceTemplate.queryMapBySql("SELECT CACHELOADLOG_LOADTYPE_CODE,CACHELOADLOG_CODE,CACHELOADLOG_DOSTATS_CODE"
                + " FROM JE_CORE_CACHELOADLOG WHERE JE_CORE_LOADCACHE_ID=? ORDER BY CACHELOADLOG_CODE", new Object[]{loadId});
        // Three log rows: one TABLE row for each listed table and one CONFIG row, all with status
        // 1.
        assertEquals("[{CACHELOADLOG_LOADTYPE_CODE=TABLE, CACHELOADLOG_CODE=JE_CORE_SETTING, CACHELOADLOG_DOSTATS_CODE=1},"
                + " {CACHELOADLOG_LOADTYPE_CODE=TABLE, CACHELOADLOG_CODE=JE_SYS_TIMEDTASK, CACHELOADLOG_DOSTATS_CODE=1},"
                + " {CACHELOADLOG_LOADTYPE_CODE=CONFIG, CACHELOADLOG_CODE=sysConfigCache, CACHELOADLOG_DOSTATS_CODE=1}]", logs.toString());
    }

    @Test
    public void doUserCacheKeepsThePermissionsOfEachAppFunction() throws Exception {
        // LOADCACHE_APKID is loadId, which matches the APP_APK_ID of the two apps below.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_LOADCACHE (JE_CORE_LOADCACHE_ID,LOADCACHE_BT,LOADCACHE_APKID,LOADCACHE_APPFUNCCODE) VALUES (?,?,?,?)",
                new Object[]{loadId, "test load", loadId, "F1,F2"});
        String app1 = JEUUID.uuid();
        String app2 = JEUUID.uuid();
        pcServiceTemplate.executeSql("INSERT INTO JE_PHONE_APP (JE_PHONE_APP_ID,APP_APK_ID,APP_TYPE,APP_CODE) VALUES (?,?,'func','F1'),(?,?,'func','F2')",
                new Object[]{app1, loadId, app2, loadId});
        // The response body is not checked; only the cache entries are.
        body(post("/je/cache/calendarLoad/doUserCache").param("tokenId", adminToken()).param("pkValue", loadId));
        // Keys are apk id, "_admin_" and app id, with one entry for each function app.
        assertEquals("[]", AppFuncPermCacheManager.getCacheValue(loadId + "_admin_" + app1));
        assertEquals("[]", AppFuncPermCacheManager.getCacheValue(loadId + "_admin_" + app2));
    }

    @Test
    public void doCacheBuildsTheItemTreeOfATreeDictionary() throws Exception {
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_LOADCACHE (JE_CORE_LOADCACHE_ID,LOADCACHE_BT,LOADCACHE_DDCODE,LOADCACHE_ZHTYPE_CODE) VALUES (?,?,?,'0')",
                new Object[]{loadId, "test load", "JE_WF_CLASSIFY"});
        body(post("/je/cache/calendarLoad/doCache").param("tokenId", adminToken()).param("pkValue", loadId));
        List<String> ids = new ArrayList<>();
        // The dictionary's items are cached in dicQuickCache under the dictionary code and
        // "SYSTEM".
        for (JSONTreeNode node : (List<JSONTreeNode>) EhcacheManager.getCacheValue("dicQuickCache", "JE_WF_CLASSIFY", "SYSTEM")) {
            ids.add(node.getId());
        }
        // The message lists every cached id if one of the two expected nodes is missing.
        assertTrue(ids.toString(), ids.contains("JE_WF_CLASSIFY_ROOT") && ids.contains("JE_WF_CLASSIFY_CYLC"));
        // The dictionary load is logged as a DIC row with status 1.
        assertEquals("1", pcServiceTemplate.queryMapBySql("SELECT CACHELOADLOG_DOSTATS_CODE FROM JE_CORE_CACHELOADLOG WHERE JE_CORE_LOADCACHE_ID=?"
                + " AND CACHELOADLOG_LOADTYPE_CODE='DIC'", new Object[]{loadId}).get(0).get("CACHELOADLOG_DOSTATS_CODE"));
    }
}
