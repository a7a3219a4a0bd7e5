/*
 * Follows one record of a deployed process through its phone app. The process info is linked to an
 * apk and an app whose ids are built from the test key. initWFData is then read three times:
 * before the start, while the task waits for user B, and after the end. User B's WF badge goes 0,
 * 1, 0 as the task is submitted to B and finished by B. The steps must run in this order, because
 * each submit moves the one process instance that the following checks read.
 */
package com.je.phone.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.wf.WfTest;

/**
 * The workflow endpoints of /je/phone/app that the phone app calls around a process run: the
 * workflow data of a form (processes to start, or the task to do with its history), the pending
 * badge, the task list of the app and the comment details of a submit.
 */
public class PhoneAppControllerTest extends WfTest {

    private int pendingBadge(String token, String apk) throws Exception {
        // Asks for the WF push type with empty codes and reads the first entry's badge. This
        // relies on the answer holding the WF entry first.
        JSONArray badges = JSON.parseArray(body(as(token, "/je/phone/app/loadPortalBadge", "apkId", apk, "pushTypes", "WF", "pushCodes", "")));
        return badges.getJSONObject(0).getJSONObject("badgeObj").getIntValue("badge");
    }

    @Test
    public void workflowOfThePhoneApp() throws Exception {
        String apk = "APK" + key;
        String app = "APP" + key;
        String pdid = deployProcess();
        // The JSON ties the process of this key to the apk APK+key and the app APP+key, with
        // appCode LEAVE. The badge, task list and initWFData calls below pass these same ids, and
        // LEAVE comes back in the task list.
        jdbcTemplate.update("UPDATE JE_CORE_PROCESSINFO SET PROCESSINFO_APPFUNCINFOS=? WHERE PROCESSINFO_PROCESSKEY=?", "[{\"apkId\":\"" + apk
                + "\",\"apkName\":\"手机\",\"apkKey\":\"JEAPP\",\"appId\":\"" + app + "\",\"appCode\":\"LEAVE\",\"appName\":\"请假\"}]", key);
        String record = newRecord("手机审批");

        JSONObject fresh = answer(as(admin, "/je/phone/app/initWFData", "appId", app, "tableCode", TABLE, "pkValue", record, "form", "1")).getJSONObject("info");
        // Before any start, audFlag is NOSTATUS and startNodes offers the definition that was just
        // deployed.
        assertEquals("NOSTATUS", fresh.getString("audFlag"));
        assertEquals(pdid, fresh.getJSONArray("startNodes").getJSONObject(0).getString("processDefinitionId"));

        start(admin, pdid, record);
        assertEquals(0, pendingBadge(tokenB, apk));
        // Submits to B from the phone with a commentDetails array. getWfCommentDetail later
        // returns that array unchanged.
        submit(admin, pdid, record, "to_submit", "targerTaskName", "审核", "assigeeId", userB, "assigeeName", "用户B", "phone", "1",
                "commentDetails", "[{\"name\":\"批注.png\"}]");
        assertEquals(1, pendingBadge(tokenB, apk));
        // The task list is filtered by apkId. Its first row is this record, tagged with the linked
        // appCode.
        JSONObject listed = answer(as(tokenB, "/je/jbpm/taskInfo/getCurrentTask", "queryType", "PI_PREAPPROV", "start", "0", "limit", "10", "apkId", apk))
                .getJSONArray("rows").getJSONObject(0);
        assertEquals(record, listed.getString("pkValue"));
        assertEquals("LEAVE", listed.getString("appCode"));

        JSONObject waiting = answer(as(tokenB, "/je/phone/app/initWFData", "appId", app, "tableCode", TABLE, "pkValue", record, "form", "1")).getJSONObject("info");
        assertEquals("WAIT", waiting.getString("audFlag"));
        assertEquals("审核", waiting.getString("doTaskName"));
        assertEquals(openTask(record), waiting.getString("taskId"));
        assertEquals("审核", waiting.getJSONObject("currentNode").getString("name"));
        assertEquals("填写", JSON.parseArray(waiting.getString("history")).getJSONObject(0).getString("nodeName"));

        // The comment detail row is found by COMMENTDETAIL_YWZJ, which holds the record's key. The
        // endpoint returns the stored JSON in msg.
        String detail = jdbcTemplate.queryForObject("SELECT JE_CORE_COMMENTDETAIL_ID FROM JE_CORE_COMMENTDETAIL WHERE COMMENTDETAIL_YWZJ=?", String.class, record);
        assertEquals("[{\"name\":\"批注.png\"}]", answer(as(tokenB, "/je/phone/app/getWfCommentDetail", "pkValue", detail)).getString("msg"));

        // B passes the task on through tran_pass to the end node. Afterwards the badge drops back
        // to 0 and audFlag reads ENDED.
        submit(tokenB, pdid, record, "to_submit", "targerTaskName", "结束", "targerTransition", "tran_pass", "phone", "1");
        assertEquals(0, pendingBadge(tokenB, apk));
        JSONObject ended = answer(as(tokenB, "/je/phone/app/initWFData", "appId", app, "tableCode", TABLE, "pkValue", record, "form", "1")).getJSONObject("info");
        assertEquals("ENDED", ended.getString("audFlag"));
        assertEquals("结束", ended.getJSONObject("currentNode").getString("name"));
    }
}
