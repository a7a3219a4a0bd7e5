/*
 * Follows one daily log through the work-log endpoints: userA saves two logs for reviewer userB,
 * userB lists them, opens one, comments on it, filters by read and commented, and then marks all
 * as read. Each step's effect is checked in the tables: JE_CIRCLE_REPORT, the comment table
 * REPORTDP and the read records READINFO. removeRows deletes every row the two users created or
 * received after each test.
 */
package com.je.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.test.TwoUsersTest;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Work logs (/je/workLog): a day's log saved for a reviewer, listed for the reviewer, opened (read), commented, all read.
 */
public class WorkLogControllerTest extends TwoUsersTest {

    private static final String URL = "/je/workLog/";

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @After
    public void removeRows() {
        // Comments and read records are removed before the reports they refer to, then the
        // reviewer messages.
        pcServiceTemplate.executeSql("DELETE FROM JE_CIRCLE_REPORTDP WHERE SY_CREATEUSERID IN (?,?)", new Object[]{userA, userB});
        pcServiceTemplate.executeSql("DELETE FROM JE_CIRCLE_REPORT_READINFO WHERE SY_CREATEUSERID IN (?,?)", new Object[]{userA, userB});
        pcServiceTemplate.executeSql("DELETE FROM JE_CIRCLE_REPORT WHERE SY_CREATEUSERID IN (?,?)", new Object[]{userA, userB});
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID IN (?,?)", new Object[]{userA, userB});
    }

    @Test
    public void logIsSavedListedReadAndCommented() throws Exception {
        String tokenA = login(userA);
        // Two logs, for days 2 and 3 of January 2030, each with userB as reviewer and content
        // marker plus the day number.
        for (String day : new String[]{"2", "3"}) {
            answer(post(URL + "saveTask").param("tokenId", tokenA).param("tableCode", "JE_CIRCLE_REPORT").param("REPORT_BGLX_CODE", "RZ")
                    .param("REPORT_KSSJ", "2030-01-0" + day).param("REPORT_JSSJ", "2030-01-0" + day).param("REPORT_YEAR", "2030").param("REPORT_MONTH", "1")
                    .param("REPORT_DAY", day).param("REPORT_GZZJ", marker + day).param("REPORT_DPR_ID", userB).param("REPORT_DPR_NAME", userB));
        }
        // The day-2 report's key is read straight from the table, since the save answer is not
        // used.
        String reportId = serviceTemplate.selectOne("JE_CIRCLE_REPORT", " AND REPORT_GZZJ=?", new Object[]{marker + "2"}).getStr("JE_CIRCLE_REPORT_ID");
        assertEquals(marker + "2", answer(post(URL + "loadWorkTask").param("tokenId", tokenA).param("type", "RZ").param("dateVal", "2030-01-02"))
                .getJSONObject("obj").getString("REPORT_GZZJ"));

        String tokenB = login(userB);
        // With type "other", userB sees the logs where he is the reviewer: both are listed, and
        // commentAuth 1 marks that he may comment.
        JSONObject list = answer(post(URL + "loadTaskList").param("tokenId", tokenB).param("type", "other").param("REPORT_BGLX_CODE", "RZ").param("start", "0").param("limit", "10"));
        assertEquals(2, list.getIntValue("totalCount"));
        assertEquals(1, list.getJSONArray("rows").getJSONObject(0).getIntValue("commentAuth"));

        // Opening the day-2 log as userB returns its content; this open is what the read filter
        // below counts.
        JSONObject opened = answer(post(URL + "loadTask").param("tokenId", tokenB).param("JE_CIRCLE_REPORT_ID", reportId));
        assertEquals(marker + "2", opened.getJSONObject("obj").getString("REPORT_GZZJ"));
        // An id holding quotes that would widen a WHERE clause must be refused with success false,
        // not answered with a row.
        assertFalse(answer(post(URL + "loadTask").param("tokenId", tokenB).param("JE_CIRCLE_REPORT_ID", "x' OR '1'='1")).getBooleanValue("success"));
        answer(post(URL + "saveTaskComment").param("tokenId", tokenB).param("tableCode", "JE_CIRCLE_REPORTDP").param("JE_CIRCLE_REPORT_ID", reportId)
                .param("REPORTDP_DPNR", "好"));
        assertEquals(1L, serviceTemplate.selectCount("JE_CIRCLE_REPORTDP", " AND JE_CIRCLE_REPORT_ID=? AND REPORTDP_DPNR='好'", reportId));

        // Filtering on read and commented leaves only the day-2 log, the one opened and commented,
        // so totalCount is 1.
        JSONObject read = answer(post(URL + "loadTaskList").param("tokenId", tokenB).param("type", "other").param("REPORT_BGLX_CODE", "RZ")
                .param("isRead", "1").param("isComment", "1").param("start", "0").param("limit", "10"));
        assertEquals(1, read.getIntValue("totalCount"));
        answer(post(URL + "readTaskAll").param("tokenId", tokenB).param("type", "other").param("REPORT_BGLX_CODE", "RZ"));
        // Two read records for userB: one from opening day 2, and one that readTaskAll adds for
        // day 3. This shows the day already read is not recorded twice.
        assertEquals(2L, serviceTemplate.selectCount("JE_CIRCLE_REPORT_READINFO", " AND SY_CREATEUSERID=?", userB));
    }
}
