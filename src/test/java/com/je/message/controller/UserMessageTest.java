/*
 * Adds a second user by copying admin's row under a new id and logs in as that user. Admin then
 * sends the same message, keyed by one business id, to admin and to the second user. The test
 * checks that the second user's inbox holds only its own message, that marking all as read leaves
 * admin's copy unread, and that removing the message empties the list. removeRows deletes the
 * messages addressed to the second user and the user row.
 */
package com.je.message.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 站内消息：发给两个用户，各自只读到自己的，一人全部标为已读不影响另一人，删除
 */
public class UserMessageTest extends ContextTest {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    private String second;

    @Before
    public void addSecondUser() {
        // "t" plus the first 12 characters of a fresh uuid; the same value serves as USERID,
        // USERCODE and BACKUSERCODE.
        second = "t" + JEUUID.uuid().substring(0, 12);
        // Copies admin's password, department, status, expiry and ZHID/ZHMC columns, so the login
        // below succeeds with the same password that admin uses. It fixes ISSYSUSER '1', ISMANAGER
        // '0', an unlocked login and a zero login count.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ENDUSER (USERID,USERCODE,BACKUSERCODE,USERNAME,PASSWORD,DEPTID,DEPTCODE,DEPTNAME,STATUS,VALID,"
                + "ISSYSUSER,ISMANAGER,EXPIRYDATE,LOGINLOCKED,LOGINNUMBER,ZHID,ZHMC) SELECT ?,?,?,'用户二',PASSWORD,DEPTID,DEPTCODE,DEPTNAME,STATUS,VALID,"
                + "'1','0',EXPIRYDATE,'0',0,ZHID,ZHMC FROM JE_CORE_ENDUSER WHERE USERID='admin'", new Object[]{second, second, second});
    }

    @After
    public void removeRows() {
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID=?", new Object[]{second});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ENDUSER WHERE USERID=?", new Object[]{second});
    }

    @Test
    public void sendToTwoUsersReadMarkAndRemove() throws Exception {
        String admin = adminToken();
        // The login answer's obj is the token used for the second user's calls.
        String other = answer(post("/rbac/login/login").param("j_username", second).param("j_password", "admin")).getString("obj");
        String pk = JEUUID.uuid();
        // Both sends share pk as the business id and in params, so the two rows differ only by
        // receiver.
        for (String[] to : new String[][]{{"admin", "管理员"}, {second, "用户二"}}) {
            assertEquals("发送成功", answer(post("/je/message/message/sendUserMsg").param("tokenId", admin).param("userId", to[0])
                    .param("userName", to[1]).param("title", "给" + to[1]).param("content", "内容").param("type", "MSG").param("typeName", "消息")
                    .param("pkValue", pk).param("params", "{\"id\":\"" + pk + "\"}")).getString("obj"));
        }
        // Only the message to the second user is listed and counted, and it is unread.
        JSONObject mine = inbox(other);
        assertEquals(1, mine.getIntValue("allCount"));
        assertEquals(1, mine.getIntValue("noReadCount"));
        assertEquals("给用户二", mine.getJSONArray("rows").getJSONObject(0).getString("USERMSG_BT"));

        answer(post("/je/portal/homePortal/readAllUserMsg").param("tokenId", other));
        // readAllUserMsg acts on the caller's messages only: admin's copy of the same business id
        // still has USERMSG_YD "0".
        assertEquals(0, inbox(other).getIntValue("noReadCount"));
        assertEquals("0", pcServiceTemplate.queryMapBySql("SELECT USERMSG_YD FROM JE_SYS_USERMSG WHERE USERMSG_YW_ID=? AND USERMSG_JSR_ID='admin'",
                new Object[]{pk}).get(0).get("USERMSG_YD"));

        // The primary key comes from the listing taken before the read-all.
        String id = mine.getJSONArray("rows").getJSONObject(0).getString("JE_SYS_USERMSG_ID");
        assertEquals("1条记录被删除!", answer(post("/je/message/message/doRemove").param("tokenId", other).param("tableCode", "JE_SYS_USERMSG")
                .param("ids", id)).getString("obj"));
        // After the removal the second user's total drops to zero.
        assertEquals(0, inbox(other).getIntValue("allCount"));
    }

    /** 用户的消息：列表按用户的ID过滤(前端的条件)，计数是当前用户的 */
    private JSONObject inbox(String token) throws Exception {
        // Always fetches the first page of up to 10 rows.
        return answer(post("/je/portal/homePortal/loadUserMsg").param("tokenId", token).param("tableCode", "JE_SYS_USERMSG")
                .param("whereSql", " AND USERMSG_JSR_ID='" + second + "'").param("start", "0").param("limit", "10"));
    }
}
