/*
 * Calls PortalManager.getPushInfo directly, without HTTP, to check the push entry it builds for
 * each requested type. Unread messages are seeded straight into JE_SYS_USERMSG through the message
 * helper, and removeMessages clears both receivers after each test.
 */
package com.je.portal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.je.core.constants.push.PushAct;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.portal.vo.PushActVo;
import com.je.test.ContextTest;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The numbers PortalManager pushes to a user's portal.
 */
public class PortalManagerTest extends ContextTest {

    @Autowired
    private PortalManager portalManager;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * System.nanoTime gives each test instance its own receiver id; userId + "X" serves as a
     * second receiver whose messages must not be counted.
     */
    private final String userId = "P2U" + System.nanoTime();

    @After
    public void removeMessages() {
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID IN (?,?)", new Object[]{userId, userId + "X"});
    }

    @Test
    public void theMessageNumberCountsOnlyTheUsersUnreadPortalMessages() {
        // Only the first of these four messages counts: the second is read, the third has type WF
        // and the fourth goes to another receiver, so the badge is 1.
        message(userId, "SYS", "0");
        message(userId, "SYS", "1");
        message(userId, "WF", "0");
        message(userId + "X", "SYS", "0");

        // Two types are asked for with the actions NUM and ALL; the entries come back in the order
        // of the types.
        List<PushActVo> vos = portalManager.getPushInfo(userId, new String[]{"MSG", "BUBBLEFUNC"}, new String[]{PushAct.NUM, PushAct.ALL});

        PushActVo msg = vos.get(0);
        assertEquals("MSG", msg.getType());
        assertTrue(msg.getNum());
        // For MSG only the number is set: badge and refresh stay false, while badgeObj carries the
        // count.
        assertFalse(msg.getBadge());
        assertFalse(msg.getRefresh());
        assertEquals(1, msg.getBadgeObj().getInt("badge"));
        PushActVo bubbleFunc = vos.get(1);
        // BUBBLEFUNC comes back as a refresh with no number, so it has no badgeObj at all.
        assertTrue(bubbleFunc.getRefresh());
        assertFalse(bubbleFunc.getNum());
        assertNull(bubbleFunc.getBadgeObj());
    }

    private void message(String receiver, String type, String read) {
        // A fresh UUID key for each row lets the same receiver, type and read flag be inserted
        // more than once.
        pcServiceTemplate.executeSql("INSERT INTO JE_SYS_USERMSG(JE_SYS_USERMSG_ID,USERMSG_JSR_ID,USERMSG_MSGTYPE_CODE,USERMSG_YD) VALUES(?,?,?,?)",
                new Object[]{JEUUID.uuid(), receiver, type, read});
    }
}
