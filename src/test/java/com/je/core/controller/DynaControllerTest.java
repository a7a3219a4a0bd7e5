package com.je.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.je.test.ContextTest;

/**
 * The generic actions of AbstractDynaController through /je/...: save, read by id, update, load with where, order
 * and paging, remove, on the plain table JE_SYS_LOGINLOG.
 */
public class DynaControllerTest extends ContextTest {

    private static final String TABLE = "JE_SYS_LOGINLOG";

    @Test
    public void saveReadUpdateLoadRemove() throws Exception {
        String marker = "M" + System.nanoTime();

        JSONObject saved = answer(post("/je/doSave").param("tableCode", TABLE)
                .param("LOGINLOG_DLR_NAME", "A" + marker).param("LOGINLOG_DLIP", "127.0.0.1"));
        assertTrue(saved.getBooleanValue("success"));
        String id = saved.getJSONObject("obj").getString("JE_SYS_LOGINLOG_ID");
        assertEquals(32, id.length());
        assertEquals("A" + marker, saved.getJSONObject("obj").getString("LOGINLOG_DLR_NAME"));

        JSONObject read = answer(post("/je/getInfoById").param("tableCode", TABLE).param("pkValue", id));
        assertEquals("127.0.0.1", read.getString("LOGINLOG_DLIP"));

        JSONObject updated = answer(post("/je/doUpdate").param("tableCode", TABLE)
                .param("JE_SYS_LOGINLOG_ID", id).param("LOGINLOG_DLR_NAME", "C" + marker));
        assertTrue(updated.getBooleanValue("success"));
        assertEquals("C" + marker, updated.getJSONObject("obj").getString("LOGINLOG_DLR_NAME"));

        answer(post("/je/doSave").param("tableCode", TABLE).param("LOGINLOG_DLR_NAME", "B" + marker));
        JSONObject page = answer(post("/je/load").param("tableCode", TABLE)
                .param("whereSql", " AND LOGINLOG_DLR_NAME LIKE '%" + marker + "'")
                .param("sort", "[{\"property\":\"LOGINLOG_DLR_NAME\",\"direction\":\"DESC\"}]")
                .param("start", "0").param("limit", "1"));
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals(1, page.getJSONArray("rows").size());
        assertEquals("C" + marker, page.getJSONArray("rows").getJSONObject(0).getString("LOGINLOG_DLR_NAME"));

        JSONObject all = answer(post("/je/load").param("tableCode", TABLE)
                .param("whereSql", " AND LOGINLOG_DLR_NAME LIKE '%" + marker + "'"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < all.getJSONArray("rows").size(); i++) {
            ids.append(i == 0 ? "" : ",").append(all.getJSONArray("rows").getJSONObject(i).getString("JE_SYS_LOGINLOG_ID"));
        }
        JSONObject removed = answer(post("/je/doRemove").param("tableCode", TABLE).param("ids", ids.toString()));
        assertTrue(removed.getBooleanValue("success"));
        assertEquals("2条记录被删除!", removed.getString("obj"));

        JSONObject gone = answer(post("/je/getInfoById").param("tableCode", TABLE).param("pkValue", id));
        assertFalse(gone.getBooleanValue("success"));
    }

    private JSONObject answer(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JSON.parseObject(body);
    }
}
