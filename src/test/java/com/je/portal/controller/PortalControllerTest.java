/*
 * Drives the portal and developer-portal endpoints and checks their answers against rows the test
 * writes. The first test saves three portals as admin and lists them as userA; it then seeds one
 * unread message and reads the portal badge numbers. The second seeds a menu and a develop-log row
 * and reads the developer menus, users and log. removeRows deletes everything tagged with the
 * marker or the test users after each test.
 */
package com.je.portal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.test.TwoUsersTest;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Portals (/je/portal/portal) and the developer portal (/je/portal/developPortal): the portals a user may see, the numbers
 * on them, the developers' menus with their counts and the develop log.
 */
public class PortalControllerTest extends TwoUsersTest {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @After
    public void removeRows() {
        // Portal titles all begin with the marker, so a prefix LIKE finds every portal saved in
        // the test.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_PROTAL WHERE PROTAL_BT LIKE ?", new Object[]{marker + "%"});
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_USERMSG WHERE USERMSG_JSR_ID=?", new Object[]{userA});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_MENU WHERE MENU_MENUNAME=?", new Object[]{marker});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DEVELOPLOG WHERE DEVELOPLOG_USERID=?", new Object[]{userB});
    }

    @Test
    public void portalsAUserMaySeeAndTheirNumbers() throws Exception {
        String token = adminToken();
        // Each triple is title suffix, PROTAL_GG_CODE and department: a public portal with no
        // department, one for ROOT and one for OTHER.
        for (String[] portal : new String[][]{{"公共", "1", ""}, {"部门", "0", "ROOT"}, {"别的部门", "0", "OTHER"}}) {
            answer(post("/je/portal/portal/doSave").param("tokenId", token).param("tableCode", "JE_CORE_PROTAL").param("PROTAL_BT", marker + portal[0])
                    .param("PROTAL_GG_CODE", portal[1]).param("PROTAL_DEPARTMENT_ID", portal[2]));
        }
        String tokenA = login(userA);
        // whereSql limits the list to this run's portals; orderSql fixes the row order so the
        // first row can be asserted.
        JSONObject seen = answer(post("/je/portal/portal/load").param("tokenId", tokenA).param("tableCode", "JE_CORE_PROTAL").param("initSys", "true")
                .param("whereSql", " AND PROTAL_BT LIKE '" + marker + "%'").param("orderSql", " ORDER BY PROTAL_BT"));
        // Two of the three are visible to userA: the public one and the ROOT one; the OTHER
        // department's portal is filtered out.
        assertEquals(2, seen.getIntValue("totalCount"));
        assertEquals(marker + "公共", seen.getJSONArray("rows").getJSONObject(0).getString("PROTAL_BT"));

        pcServiceTemplate.executeSql("INSERT INTO JE_SYS_USERMSG (JE_SYS_USERMSG_ID,USERMSG_JSR_ID,USERMSG_MSGTYPE_CODE,USERMSG_YD) VALUES (?,?,'SYS','0')",
                new Object[]{marker, userA});
        // getPortalNum answers with a bare JSON array, read from the raw body, with one entry per
        // pushTypes item in the order given.
        JSONArray numbers = JSON.parseArray(body(post("/je/portal/portal/getPortalNum").param("tokenId", tokenA).param("pushTypes", "MSG,CALENDAR")));
        // MSG shows 1 for the single unread SYS message inserted above; CALENDAR shows 0.
        assertEquals(1, numbers.getJSONObject(0).getJSONObject("badgeObj").getIntValue("badge"));
        assertEquals(0, numbers.getJSONObject(1).getJSONObject("badgeObj").getIntValue("badge"));
    }

    @Test
    public void developerPortalShowsItsMenusCountsAndLog() throws Exception {
        String token = adminToken();
        // The fixed key with ON DUPLICATE KEY UPDATE lets the insert run again on later runs
        // without a key clash; it only renames the row to the current marker.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_MENU (JE_CORE_MENU_ID,MENU_MENUNAME,MENU_NODEINFO,MENU_NODEINFOTYPE,SY_PARENT)"
                + " VALUES ('c0eece32-ddc0-4a54-b896-29d5059738a2',?,'SYS_MENU','MT','ROOT') ON DUPLICATE KEY UPDATE MENU_MENUNAME=VALUES(MENU_MENUNAME)", new Object[]{marker});
        JSONObject info = answer(post("/je/portal/developPortal/getMenuInfo").param("tokenId", token));
        JSONObject menuNum = info.getJSONArray("menuNum").getJSONObject(0);
        assertEquals("SYS_MENU", menuNum.getString("code"));
        // The SYS_MENU count must equal the number of menu rows whose SY_NODETYPE is null or
        // anything other than ROOT, counted straight from the table.
        assertEquals(serviceTemplate.selectCount("JE_CORE_MENU", " AND (SY_NODETYPE IS NULL OR SY_NODETYPE<>'ROOT')"), menuNum.getLongValue("num"));
        // The developer users answer is checked only for containing the quoted string admin.
        assertTrue(body(post("/je/portal/developPortal/getDevelopUsers").param("tokenId", token)).contains("\"admin\""));

        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_DEVELOPLOG (JE_CORE_DEVELOPLOG_ID,DEVELOPLOG_USERID,DEVELOPLOG_NAME,SY_CREATETIME) VALUES (?,?,'改表','2030-01-01 00:00:00')",
                new Object[]{marker, userB});
        // The log is filtered by userId, so only userB's row is counted; its name is the one
        // inserted above.
        JSONObject log = answer(post("/je/portal/developPortal/loadDevelopUserLog").param("tokenId", token).param("userId", userB).param("start", "0").param("limit", "5"));
        assertEquals(1, log.getIntValue("totalCount"));
        assertEquals("改表", log.getJSONArray("rows").getJSONObject(0).getString("DEVELOPLOG_NAME"));
    }
}
