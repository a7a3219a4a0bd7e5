/*
 * Switches the develop log on and saves two charts under ROOT through the chart controller. It
 * then updates the second one, loads both back and reads the tree. Last it counts the log lines
 * the saves and the update wrote. removeRows sets the setting back to '0', reloads the settings
 * and deletes every chart and log row whose code starts with marker.
 */
package com.je.report.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.config.service.SysConfigManager;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.test.ContextTest;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Charts and reports (/je/sys/sysChart): saved in the chart tree, updated, loaded, with a develop-log line for each change.
 */
public class SysChartControllerTest extends ContextTest {

    private static final String URL = "/je/sys/sysChart/";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private SysConfigManager sysConfigManager;

    /**
     * nanoTime makes each test instance's codes distinct; both deletes in removeRows match on
     * marker + "%".
     */
    private final String marker = "CH" + System.nanoTime();

    @After
    public void removeRows() {
        // A changed setting only takes effect once doLoadSysConfigVariables reads the table again,
        // so each update is followed by a reload.
        pcServiceTemplate.executeSql("UPDATE JE_CORE_SETTING SET VALUE='0' WHERE CODE='JE_SYS_DEVELOPLOG'");
        sysConfigManager.doLoadSysConfigVariables();
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_CHARTS WHERE CHARTS_CODE LIKE ?", new Object[]{marker + "%"});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DEVELOPLOG WHERE DEVELOPLOG_CODE LIKE ?", new Object[]{marker + "%"});
    }

    @Test
    public void chartsAreSavedUpdatedLoadedAndLogged() throws Exception {
        String token = adminToken();
        pcServiceTemplate.executeSql("UPDATE JE_CORE_SETTING SET VALUE='1' WHERE CODE='JE_SYS_DEVELOPLOG'");
        sysConfigManager.doLoadSysConfigVariables();
        String id = null;
        // After the loop id holds the B chart's id, the one updated below.
        for (String code : new String[]{marker + "A", marker + "B"}) {
            id = answer(post(URL + "doSave").param("tokenId", token).param("tableCode", "JE_CORE_CHARTS").param("CHARTS_CODE", code)
                    .param("CHARTS_TEXT", code).param("SY_PARENT", "ROOT")).getJSONObject("obj").getString("JE_CORE_CHARTS_ID");
        }
        answer(post(URL + "doUpdate").param("tokenId", token).param("tableCode", "JE_CORE_CHARTS").param("JE_CORE_CHARTS_ID", id)
                .param("CHARTS_CODE", marker + "B").param("CHARTS_TEXT", "利润图"));
        JSONObject loaded = answer(post(URL + "load").param("tokenId", token).param("tableCode", "JE_CORE_CHARTS")
                .param("whereSql", " AND SY_JESYS='1' AND CHARTS_CODE LIKE '" + marker + "%'").param("orderSql", " ORDER BY CHARTS_CODE"));
        // The load relies on the saved charts carrying SY_JESYS='1', since whereSql requires it.
        assertEquals(2, loaded.getIntValue("totalCount"));
        // Ordering by code puts A at row 0 and B at row 1.
        assertEquals("利润图", loaded.getJSONArray("rows").getJSONObject(1).getString("CHARTS_TEXT"));
        assertTrue(body(post(URL + "getTree").param("tokenId", token).param("tableCode", "JE_CORE_CHARTS").param("node", "ROOT")
                .param("whereSql", " AND SY_JESYS='1'")).contains(marker + "A"));
        // Each of the two saves writes one CREATE log line, and the single update writes one
        // UPDATE line for B.
        assertEquals(2L, serviceTemplate.selectCount("JE_CORE_DEVELOPLOG", " AND DEVELOPLOG_CODE LIKE ? AND DEVELOPLOG_ACT_CODE='CREATE'", marker + "%"));
        assertEquals(1L, serviceTemplate.selectCount("JE_CORE_DEVELOPLOG", " AND DEVELOPLOG_CODE=? AND DEVELOPLOG_ACT_CODE='UPDATE'", marker + "B"));
    }
}
