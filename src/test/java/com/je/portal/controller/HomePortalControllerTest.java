/*
 * Drives the home portal endpoints over HTTP as two users and then checks the database directly.
 * It covers message counts and read-all, bubble posts with thumbs-up and comments, memo search and
 * paging, and saving a day's work log with a reviewer. Tokens come from login and are passed as
 * tokenId on each call. Every test leaves rows tagged with userA or userB, and removeRows deletes
 * them after each test so the counts in the next test start from zero.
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
 * The home portal (/je/portal/homePortal): the user's messages read, the bubble wall with thumbs-up and comments and the
 * bubble messages they send, memos, the day's work task with its reviewer.
 */
public class HomePortalControllerTest extends TwoUsersTest {

    private static final String URL = "/je/portal/homePortal/";

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @After
    public void removeRows() {
        // All five circle tables record their author in SY_CREATEUSERID, so rows written by either
        // test user are removed whichever endpoint created them.
        for (String table : new String[]{"JE_CIRCLE_WDDZ", "JE_CIRCLE_COMMENT", "JE_CIRCLE_MPXX", "JE_CIRCLE_BWL", "JE_CIRCLE_REPORT"}) {
            pcServiceTemplate.executeSql("DELETE FROM " + table + " WHERE SY_CREATEUSERID IN (?,?)", new Object[]{userA, userB});
        }
        // Message tables are keyed by receiver rather than creator, so these are cleared by
        // USERMSG_JSR_ID; the thumbs-up, comment and reviewer messages land here for the other
        // user.
        pcServiceTemplate.executeSql("DELETE FROM CRM_USER_MESSAGE WHERE USERMSG_JSR_ID IN (?,?)", new Object[]{userA, userB});
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID IN (?,?)", new Object[]{userA, userB});
    }

    @Test
    public void messagesAreCountedAndRead() throws Exception {
        // Each triple is id suffix, message type and read flag: two SYS messages (one unread, one
        // read) and one unread PZ message, all for userA.
        for (String[] message : new String[][]{{"1", "SYS", "0"}, {"2", "SYS", "1"}, {"3", "PZ", "0"}}) {
            pcServiceTemplate.executeSql("INSERT INTO JE_SYS_USERMSG (JE_SYS_USERMSG_ID,USERMSG_JSR_ID,USERMSG_MSGTYPE_CODE,USERMSG_YD,USERMSG_JSSJ) VALUES (?,?,?,?,'2030-01-01')",
                    new Object[]{marker + message[0], userA, message[1], message[2]});
        }
        String tokenA = login(userA);
        // The listing is expected to leave out the PZ row. Of the three rows, the two SYS rows
        // give totalCount 2, and only one of them has USERMSG_YD='0', so noReadCount is 1.
        JSONObject loaded = answer(post(URL + "loadUserMsg").param("tokenId", tokenA).param("tableCode", "JE_SYS_USERMSG")
                .param("whereSql", " AND USERMSG_JSR_ID='" + userA + "'").param("start", "0").param("limit", "10"));
        assertEquals(2, loaded.getIntValue("totalCount"));
        assertEquals(1, loaded.getIntValue("noReadCount"));
        answer(post(URL + "readAllUserMsg").param("tokenId", tokenA));
        // The unread count after read-all is 1, not 0: the PZ row stays unread, which shows
        // readAllUserMsg only marks the message kinds that the listing covers.
        assertEquals(1L, serviceTemplate.selectCount("JE_SYS_USERMSG", " AND USERMSG_JSR_ID=? AND USERMSG_YD='0'", userA));
    }

    @Test
    public void bubblesAreThumbedUpCommentedAndTheirMessagesSent() throws Exception {
        String tokenA = login(userA);
        // The saved bubble comes back under obj, and its generated key is kept for the thumbs-up,
        // comment and lookup calls that follow.
        String bubbleId = answer(post(URL + "sendBubbleMsg").param("tokenId", tokenA).param("MPXX_XXNR", marker)).getJSONObject("obj").getString("JE_CIRCLE_MPXX_ID");
        // A bubble with empty content must be refused with success false rather than saved.
        assertFalse(answer(post(URL + "sendBubbleMsg").param("tokenId", tokenA).param("MPXX_XXNR", "")).getBooleanValue("success"));

        String tokenB = login(userB);
        answer(post(URL + "thumbsUp").param("tokenId", tokenB).param("id", bubbleId).param("jebest", "1"));
        // userId and userName name userA, the bubble's owner; the thumbs-up and this comment each
        // give userA one unread bubble message, checked as 2 below.
        answer(post(URL + "doComment").param("tokenId", tokenB).param("COMMENT_YW_ID", bubbleId).param("COMMENT_PLNR", "好").param("COMMENT_LX", "comment")
                .param("userId", userA).param("userName", userA));
        JSONObject bubble = answer(post(URL + "findBubbleInfo").param("tokenId", tokenA).param("id", bubbleId)).getJSONObject("obj");
        // MPXX_DZL is read as a string and MPXX_PLL as an int; DZRID lists the ids of the users
        // who gave a thumbs-up, here only userB.
        assertEquals("1", bubble.getString("MPXX_DZL"));
        assertEquals(1, bubble.getIntValue("MPXX_PLL"));
        assertEquals(userB, bubble.getJSONArray("DZRID").getString(0));
        // With type "my" only userA's bubbles are listed, and cleanup leaves just the one sent
        // above, so row 0 is that bubble, carrying its single comment.
        assertEquals(1, answer(post(URL + "appFindCircle").param("tokenId", tokenA).param("type", "my").param("start", "0").param("limit", "5"))
                .getJSONArray("obj").getJSONObject(0).getJSONArray("comment").size());

        JSONObject messages = answer(post(URL + "loadBubble").param("tokenId", tokenA).param("tableCode", "CRM_USER_MESSAGE")
                .param("whereSql", " AND USERMSG_JSR_ID='" + userA + "'").param("start", "0").param("limit", "10"));
        // Two unread bubble messages: one from the thumbs-up and one from the comment.
        assertEquals(2, messages.getIntValue("noReadCount"));
        answer(post(URL + "readAllBubble").param("tokenId", tokenA));
        // After readAllBubble no unread CRM_USER_MESSAGE row remains for userA.
        assertEquals(0L, serviceTemplate.selectCount("CRM_USER_MESSAGE", " AND USERMSG_JSR_ID=? AND USERMSG_YD='0'", userA));
    }

    @Test
    public void findMemoireListsOnlyTheUsersOwnMemosAndCountsAllOfThem() throws Exception {
        String tokenA = login(userA);
        // Three memos by userA and one by userB, all with the same marker title, so the search
        // below matches rows of both users unless the endpoint filters by owner.
        for (String token : new String[]{tokenA, tokenA, tokenA, login(userB)}) {
            answer(post(URL + "saveOrUpdateMemoire").param("tokenId", token).param("BWL_BT", marker).param("BWL_NR", "内容"));
        }
        JSONObject page = answer(post(URL + "findMemoire").param("tokenId", tokenA).param("search", marker).param("start", "0").param("limit", "2"))
                .getJSONObject("obj");
        // totalCount is 3: userB's memo is excluded, and the total counts past the page of 2.
        assertEquals(3, page.getIntValue("totalCount"));
        assertEquals(2, page.getJSONArray("rows").size());
    }

    @Test
    public void memosAndTheDaysWorkTask() throws Exception {
        String tokenA = login(userA);
        answer(post(URL + "saveOrUpdateMemoire").param("tokenId", tokenA).param("BWL_BT", marker).param("BWL_NR", "内容"));
        assertEquals(1, answer(post(URL + "findMemoire").param("tokenId", tokenA).param("search", marker).param("start", "0").param("limit", "10"))
                .getJSONObject("obj").getIntValue("totalCount"));

        // A daily log (RZ) for 2030-01-02 with userB as reviewer (REPORT_DPR_ID); saving it is
        // expected to send userB one RZ message.
        answer(post(URL + "saveTask").param("tokenId", tokenA).param("tableCode", "JE_CIRCLE_REPORT").param("REPORT_BGLX_CODE", "RZ")
                .param("REPORT_KSSJ", "2030-01-02").param("REPORT_JSSJ", "2030-01-02").param("REPORT_YEAR", "2030").param("REPORT_MONTH", "1")
                .param("REPORT_DAY", "2").param("REPORT_GZZJ", marker).param("REPORT_DPR_ID", userB));
        // Loading by type and date returns that day's log under obj, and haveDates lists the dates
        // that hold a log, here just the one saved.
        JSONObject task = answer(post(URL + "loadWorkTask").param("tokenId", tokenA).param("type", "RZ").param("dateVal", "2030-01-02"));
        assertEquals(marker, task.getJSONObject("obj").getString("REPORT_GZZJ"));
        assertEquals("2030-01-02", task.getJSONArray("haveDates").getString(0));
        assertEquals(1L, serviceTemplate.selectCount("JE_SYS_USERMSG", " AND USERMSG_JSR_ID=? AND USERMSG_MSGTYPE_CODE='RZ'", userB));
        // saveOrUpdateWorkLog with type "other" and no other fields must report success false.
        assertFalse(answer(post(URL + "saveOrUpdateWorkLog").param("tokenId", tokenA).param("type", "other")).getBooleanValue("success"));
    }
}
