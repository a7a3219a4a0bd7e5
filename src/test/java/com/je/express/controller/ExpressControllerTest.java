/*
 * Tests the express endpoints with the admin and the two users that TwoUsersTest provides. The
 * admin saves an outbox row with the unique subject marker for both receivers, and saving must
 * mark it sent and create one unread inbox row per receiver. User A then lists their inbox and
 * reads their row with INBOX_SFHZ 1. This marks the row read and records A in OUTBOX_YYRID on the
 * sender's row.
 */
package com.je.express.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.service.PCServiceTemplate;
import com.je.core.util.bean.DynaBean;
import com.je.test.TwoUsersTest;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Express (/je/express/express): a sent express reaches each receiver's inbox; reading it with a receipt marks the sender's copy.
 */
public class ExpressControllerTest extends TwoUsersTest {

    private static final String URL = "/je/express/express/";

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Cleanup matches the unique subject marker in both tables, so rows from other tests stay
     * untouched.
     */
    @After
    public void removeRows() {
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_INBOX WHERE INBOX_SUBJECT=?", new Object[]{marker});
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_OUTBOX WHERE OUTBOX_SUBJECT=?", new Object[]{marker});
    }

    @Test
    public void sentExpressReachesTheInboxesAndTheReceiptIsKept() throws Exception {
        // Receivers are given as a comma-separated id list, which is why two unread inbox rows are
        // expected for this outbox id.
        String outboxId = answer(post(URL + "doSave").param("tokenId", adminToken()).param("tableCode", "JE_SYS_OUTBOX").param("OUTBOX_TYPE", "OUTBOX")
                .param("OUTBOX_SUBJECT", marker).param("OUTBOX_RECEIVE_ID", userA + "," + userB).param("OUTBOX_CKHZ_CODE", "1"))
                .getJSONObject("obj").getString("JE_SYS_OUTBOX_ID");
        assertEquals("1", serviceTemplate.selectOneByPk("JE_SYS_OUTBOX", outboxId).getStr("OUTBOX_SEND"));
        assertEquals(2L, serviceTemplate.selectCount("JE_SYS_INBOX", " AND INBOX_OUTBOX_ID=? AND INBOX_READ='0'", outboxId));

        String tokenA = login(userA);
        assertEquals(1, answer(post(URL + "load").param("tokenId", tokenA).param("tableCode", "JE_SYS_INBOX")
                .param("whereSql", " AND INBOX_RECEIVE_ID='" + userA + "'").param("start", "0").param("limit", "10")).getIntValue("totalCount"));
        DynaBean inbox = serviceTemplate.selectOne("JE_SYS_INBOX", " AND INBOX_OUTBOX_ID=? AND INBOX_RECEIVE_ID=?", new Object[]{outboxId, userA});
        // doRead gets the inbox id and the outbox id, so the reader can be written back onto the
        // sender's outbox row.
        answer(post(URL + "doRead").param("tokenId", tokenA).param("tableCode", "JE_SYS_INBOX").param("JE_SYS_INBOX_ID", inbox.getStr("JE_SYS_INBOX_ID"))
                .param("INBOX_SFHZ", "1").param("INBOX_OUTBOX_ID", outboxId).param("INBOX_READ", "1"));
        assertEquals("1", serviceTemplate.selectOneByPk("JE_SYS_INBOX", inbox.getStr("JE_SYS_INBOX_ID")).getStr("INBOX_READ"));
        assertEquals(userA, serviceTemplate.selectOneByPk("JE_SYS_OUTBOX", outboxId).getStr("OUTBOX_YYRID"));
    }
}
