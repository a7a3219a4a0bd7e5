/*
 * Integration tests that post button clicks to the button-log endpoint with an administrator
 * token, then read JE_CORE_BTNLOG directly through the DAO to check the stored rows. Each test
 * builds its button id from System.nanoTime. That lets a finally block find and delete its rows
 * without touching any other row.
 */
package com.je.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSONObject;
import com.je.core.dao.PCDaoTemplateImpl;
import com.je.test.ContextTest;

/**
 * The button log of /je/login/btnLog: a click logged under the logged-in user, and the status push.
 */
public class BtnLogControllerTest extends ContextTest {

    @Test
    public void insertBtnLog() throws Exception {
        String token = adminToken();
        // An id unique to this run, so the click count of this button starts from nothing.
        String btnId = "B" + System.nanoTime();
        try {
            // The answer echoes the parsed strData as obj, which the next lines check.
            JSONObject logged = answer(click(token, btnId).param("strData", "{\"a\":1}"));
            assertTrue(logged.getBooleanValue("success"));
            assertEquals(1, logged.getJSONObject("obj").getIntValue("a"));

            List<Map<String, Object>> rows = dao().queryForList("SELECT * FROM JE_CORE_BTNLOG WHERE BTNLOG_ANID=?", btnId);
            assertEquals(1, rows.size());
            // The stored button name is funcName followed by btnName in parentheses; the
            // apostrophe in funcName must come through unchanged.
            assertEquals("用户's(保存)", rows.get(0).get("BTNLOG_ANMC"));
            assertEquals("admin", rows.get(0).get("SY_CREATEUSERID"));
            // BTNLOG_DJCS is stored as text, "1" for the first click.
            assertEquals("1", rows.get(0).get("BTNLOG_DJCS"));
        } finally {
            dao().update("DELETE FROM JE_CORE_BTNLOG WHERE BTNLOG_ANID=?", btnId);
        }
    }

    /** Each click of a button is one more row, numbered by the clicks of that button so far. */
    @Test
    public void insertBtnLogCountsTheClicksOfTheButton() throws Exception {
        String token = adminToken();
        String btnId = "B" + System.nanoTime();
        try {
            answer(click(token, btnId));
            answer(click(token, btnId));
            // Two clicks give two rows with counts "1" and "2"; ordering by that column keeps the
            // comparison independent of the order the rows come back in.
            assertEquals(Arrays.asList("1", "2"), dao().getJdbcTemplate().queryForList(
                    "SELECT BTNLOG_DJCS FROM JE_CORE_BTNLOG WHERE BTNLOG_ANID=? ORDER BY BTNLOG_DJCS", String.class, btnId));
        } finally {
            dao().update("DELETE FROM JE_CORE_BTNLOG WHERE BTNLOG_ANID=?", btnId);
        }
    }

    @Test
    public void pushStatus() throws Exception {
        JSONObject pushed = answer(post("/je/login/btnLog/pushStatus").param("tokenId", adminToken()));
        assertTrue(pushed.getBooleanValue("success"));
        assertEquals("调用成功!", pushed.getString("obj"));
    }

    private MockHttpServletRequestBuilder click(String token, String btnId) {
        return post("/je/login/btnLog/insertBtnLog").param("tokenId", token).param("btnTypeName", "表单按钮")
                .param("btnTypeCode", "FORM").param("btnNatureCode", "SAVE").param("btnNatureName", "保存")
                .param("funcName", "用户's").param("btnName", "保存").param("btnId", btnId).param("funcId", "F1");
    }

    /**
     * Fetches the DAO bean from the web application context on each call instead of having it
     * injected.
     */
    private PCDaoTemplateImpl dao() {
        return wac.getBean(PCDaoTemplateImpl.class);
    }
}
