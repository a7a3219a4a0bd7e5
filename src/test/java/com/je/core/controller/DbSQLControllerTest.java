/*
 * Integration tests for the SQL report endpoints: one asks for the column model of a query, the
 * others page through its rows. A token is fetched before every test. All requests use one fixed
 * SELECT over JE_CORE_SETTING whose literal columns give known types and values.
 */
package com.je.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.test.ContextTest;

/**
 * The SQL report of /je/report: the column model of a typed SELECT, and its rows.
 */
public class DbSQLControllerTest extends ContextTest {

    private String token;

    @Before
    public void logIn() throws Exception {
        token = adminToken();
    }

    /**
     * The literals 7 and 1.5 yield an integer and a decimal column; ORDER BY CODE keeps the row
     * order the same between calls.
     */
    private static final String SQL = "SELECT CODE, 7 AS N, 1.5 AS F FROM JE_CORE_SETTING ORDER BY CODE";

    @Test
    public void getSelectModel() throws Exception {
        // This endpoint answers a bare JSON array of fields, so the body is parsed directly
        // instead of going through answer.
        JSONArray fields = JSON.parseArray(body(post("/je/report/getSelectModel").param("tokenId", token).param("sql", SQL)));
        assertEquals(3, fields.size());
        assertEquals("CODE", fields.getJSONObject(0).getString("name"));
        assertEquals("string", fields.getJSONObject(0).getString("type"));
        assertEquals("int", fields.getJSONObject(1).getString("type"));
        assertEquals("float", fields.getJSONObject(2).getString("type"));
    }

    @Test
    public void select() throws Exception {
        // start=1 with limit=2 asks for two rows after skipping one; the total counts all rows, so
        // the assert relies on the seeded table holding more than two settings.
        JSONObject page = answer(post("/je/report/select").param("tokenId", token).param("sql", SQL).param("start", "1").param("limit", "2"));
        assertTrue(page.getIntValue("totalCount") > 2);
        JSONArray rows = page.getJSONArray("rows");
        assertEquals(2, rows.size());
        // Every row carries the literal 7 in column N.
        assertEquals(7, rows.getJSONObject(0).getIntValue("N"));
    }

    @Test
    public void selectStartPastTheLastRowAnswersNoRows() throws Exception {
        // With beforeLimit=2 only two rows are read, so start=5 lies past them: the total is 2 and
        // no rows come back.
        JSONObject page = answer(post("/je/report/select").param("tokenId", token).param("sql", SQL).param("beforeLimit", "2")
                .param("start", "5").param("limit", "2"));
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals(0, page.getJSONArray("rows").size());
    }

    /** beforeLimit caps the rows read; the total counts only those. */
    @Test
    public void selectReadsAtMostBeforeLimitRows() throws Exception {
        JSONObject page = answer(post("/je/report/select").param("tokenId", token).param("sql", SQL).param("beforeLimit", "2"));
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals(2, page.getJSONArray("rows").size());
    }

    /** Only a statement that starts with SELECT is run. */
    @Test
    public void selectRefusesAnEmptyOrNonSelectSql() throws Exception {
        // An empty sql gets its own message, different from the one for a non-SELECT statement
        // below.
        JSONObject empty = answer(post("/je/report/select").param("tokenId", token).param("sql", ""));
        assertFalse(empty.getBooleanValue("success"));
        assertEquals("传入的SQL为空!", empty.getString("obj"));

        // WHERE 1=0 means the statement would change no row even if it ran; the answer must still
        // be a refusal.
        JSONObject update = answer(post("/je/report/select").param("tokenId", token).param("sql", " UPDATE JE_CORE_SETTING SET VALUE=VALUE WHERE 1=0"));
        assertFalse(update.getBooleanValue("success"));
        assertEquals("传入的SQL无法执行!", update.getString("obj"));
    }
}
