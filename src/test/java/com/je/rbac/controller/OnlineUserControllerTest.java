/*
 * Logs in two new users and records a PC login log for each. It then reports both as online and
 * checks the online-user list, before taking each offline again. Online state is set only through
 * updateOnLionUser's flag, and the list is narrowed by whereSql to this run's two users.
 */
package com.je.rbac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * Online users /je/rbac/onLineUser: two users log in, their login is logged, their clients report them online
 * (/rbac/im/updateOnLionUser) and both are listed with the time of their first login today; one goes offline.
 */
public class OnlineUserControllerTest extends RbacTestSupport {

    @Test
    public void twoLoggedInUsersAppear() throws Exception {
        String u1 = user("o1" + run, "在线甲", "ROOT");
        String u2 = user("o2" + run, "在线乙", "ROOT");
        for (String code : new String[]{"o1" + run, "o2" + run}) {
            // A login with the password 123456 returns the token under obj, and callAs makes the
            // next call as that user.
            String userToken = answer(post("/rbac/login/login").param("j_username", code).param("j_password", "123456")).getString("obj");
            callAs(userToken, "/je/rbac/onLineUser/doLoginLog", "loginType", "PC");
        }
        // value returns a string, so the single login-log row for u1 reads as "1".
        assertEquals("1", value("SELECT COUNT(*) FROM JE_SYS_LOGINLOG WHERE LOGINLOG_DLR_ID=?", u1));
        // flag 1 marks a user online and flag 0 marks him offline.
        call("/rbac/im/updateOnLionUser", "userId", u1, "flag", "1");
        call("/rbac/im/updateOnLionUser", "userId", u2, "flag", "1");

        // whereSql narrows the list to the two users of this run, so other online users do not
        // change the counts.
        String mine = " AND USERID IN ('" + u1 + "','" + u2 + "')";
        JSONArray rows = json("/je/rbac/onLineUser/load", "tableCode", "JE_CORE_ENDUSER", "start", "0", "limit", "10", "whereSql", mine).getJSONArray("rows");
        assertEquals(2, rows.size());
        // CREATETIME must show a real first-login time today, not the placeholder string.
        assertNotEquals("未知", rows.getJSONObject(0).getString("CREATETIME"));

        // Once u2 goes offline only u1 remains, checked by totalCount and USERID.
        call("/rbac/im/updateOnLionUser", "userId", u2, "flag", "0");
        JSONObject after = json("/je/rbac/onLineUser/load", "tableCode", "JE_CORE_ENDUSER", "start", "0", "limit", "10", "whereSql", mine);
        assertEquals(1, after.getIntValue("totalCount"));
        assertEquals(u1, after.getJSONArray("rows").getJSONObject(0).getString("USERID"));
        // u1 is taken offline too, so no user of this run stays marked online.
        call("/rbac/im/updateOnLionUser", "userId", u1, "flag", "0");
    }
}
