/*
 * Saves postils (notes) on a single record as admin, each naming repliers. It then checks the
 * messages the repliers receive, lists the postils as sent and as received, and marks some as read
 * by keyword. POSTIL_MODELID is always the marker, which ties every postil to one record and lets
 * removeRows delete them along with the repliers' messages.
 */
package com.je.postil.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.test.TwoUsersTest;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Postils on a record (/je/postil/postil): saved with a message to each replier, listed as sent or received, read.
 */
public class PostilControllerTest extends TwoUsersTest {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @After
    public void removeRows() {
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID IN (?,?)", new Object[]{userA, userB});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_POSTIL WHERE POSTIL_MODELID=?", new Object[]{marker});
    }

    @Test
    public void postilsOnARecordAreSentListedAndRead() throws Exception {
        String admin = adminToken();
        // The first note goes to both users and the second to userA only.
        body(save(admin, "first note", userA + "," + userB));
        String saved = body(save(admin, "second note", userA));
        // The answer to the second save is a JSON array with two entries, matching the two postils
        // now on the record.
        assertEquals(2, JSON.parseArray(saved).size());
        // Three unread PZ messages: two for the first note's repliers plus one for the second
        // note.
        assertEquals(3L, serviceTemplate.selectCount("JE_SYS_USERMSG", " AND USERMSG_JSR_ID IN (?,?) AND USERMSG_MSGTYPE_CODE='PZ' AND USERMSG_YD='0'", userA, userB));

        // The admin's sent list, searched by the marker, holds both notes.
        assertEquals(2, list(admin, "send", marker).getIntValue("totalCount"));
        String tokenB = login(userB);
        JSONObject received = list(tokenB, "receive", "");
        // userB replies only to the first note, so he receives one postil.
        assertEquals(1, received.getIntValue("totalCount"));
        assertEquals("first note", received.getJSONArray("rows").getJSONObject(0).getString("POSTIL_PZ"));

        String tokenA = login(userA);
        // The keyword limits read-all to userA's second note: its SY_FUNCEDIT turns to 1 while the
        // first note stays at 0, and exactly one of userA's messages is marked read.
        answer(post("/je/postil/postil/readAllPostil").param("tokenId", tokenA).param("keyword", "second"));
        assertEquals("1", serviceTemplate.selectOne("JE_CORE_POSTIL", " AND POSTIL_MODELID=? AND POSTIL_PZ='second note'", new Object[]{marker}).getStr("SY_FUNCEDIT"));
        assertEquals("0", serviceTemplate.selectOne("JE_CORE_POSTIL", " AND POSTIL_MODELID=? AND POSTIL_PZ='first note'", new Object[]{marker}).getStr("SY_FUNCEDIT"));
        assertEquals(1L, serviceTemplate.selectCount("JE_SYS_USERMSG", " AND USERMSG_JSR_ID=? AND USERMSG_YD='1'", userA));
    }

    private MockHttpServletRequestBuilder save(String token, String text, String repliers) {
        // POSTIL_HFRID takes the repliers as a comma-separated list of user ids.
        return post("/je/postil/postil/savePostil").param("tokenId", token).param("tableCode", "JE_CORE_POSTIL")
                .param("POSTIL_TABLECODE", "JE_SYS_LOGINLOG").param("POSTIL_MODELID", marker).param("POSTIL_FUNCNAME", marker)
                .param("POSTIL_PZ", text).param("POSTIL_HFRID", repliers);
    }

    private JSONObject list(String token, String type, String keyword) throws Exception {
        // type "send" or "receive" picks the list; an empty keyword applies no text filter.
        return answer(post("/je/postil/postil/loadPostil").param("tokenId", token).param("type", type).param("keyword", keyword)
                .param("start", "0").param("limit", "10"));
    }
}
