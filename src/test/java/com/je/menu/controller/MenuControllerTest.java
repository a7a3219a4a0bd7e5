/*
 * Drives the menu endpoints through MockMvc as admin to build a folder under ROOT with two
 * function leaves. It checks what the server stores and what getTree lists, then grants one leaf
 * to userA through a role and compares the menus userA and userB are served. Finally it removes a
 * leaf and checks that its sibling remains. The marker value is the role id, the permission id and
 * the menu-code prefix, so removeRows can find every row the test wrote. save and menus wrap the
 * two request shapes used repeatedly.
 */
package com.je.menu.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.test.TwoUsersTest;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Menus (/je/menu/menu): the menu tree built under the root, a menu for a function, and the menus a logged-in user sees
 * (/je/staticize/staticize/loadStaticize type MENU) after the permissions of the user's role.
 */
public class MenuControllerTest extends TwoUsersTest {

    /**
     * Base path for getTree, doSave and doRemove; the staticize loader used by menus lives
     * elsewhere.
     */
    private static final String URL = "/je/menu/menu/";

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * JUnit runs this after each test even when an assertion failed. The link rows
     * (role-permission, role-user) go before the role and permission rows they join. Menus are
     * matched by MENU_CODE prefix because save builds every code as marker plus the menu name.
     */
    @After
    public void removeRows() {
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_PERM WHERE ROLEID=?", new Object[]{marker});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_PERMISSION WHERE PERID=?", new Object[]{marker});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_USER WHERE ROLEID=?", new Object[]{marker});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE WHERE ROLEID=?", new Object[]{marker});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_MENU WHERE MENU_CODE LIKE ?", new Object[]{marker + "%"});
    }

    @Test
    public void menuTreeAndWhatAUserSeesAfterPermissions() throws Exception {
        String token = adminToken();
        // The folder has type MENU, no function code and parent ROOT; save returns its generated
        // primary key, which later rows use as their parent.
        String top = save(token, "业务", "MENU", "", "ROOT", "/ROOT");
        String order = save(token, "订单", "MT", "ORDER_FUNC", top, "/ROOT/" + top);
        save(token, "其它", "MT", "OTHER_FUNC", top, "/ROOT/" + top);
        // save sent "/ROOT/<top>" for the child, yet the stored path ends with the child's own id.
        // For example, with top "a" and order "b" it reads "/ROOT/a/b", so the server appends the
        // row's id.
        assertEquals("/ROOT/" + top + "/" + order, serviceTemplate.selectOneByPk("JE_CORE_MENU", order).getStr("SY_PATH"));
        // save sent no node type for the folder; the stored GENERAL comes from the server.
        assertEquals("GENERAL", serviceTemplate.selectOneByPk("JE_CORE_MENU", top).getStr("SY_NODETYPE"));

        // Lists the children of the folder node; an empty excludes filters nothing out.
        JSONObject tree = answer(post(URL + "getTree").param("tokenId", token).param("tableCode", "JE_CORE_MENU").param("node", top).param("excludes", ""));
        assertEquals(2, tree.getJSONArray("children").size());
        // The child saved first is listed first.
        assertEquals("订单", tree.getJSONArray("children").getJSONObject(0).getString("text"));

        // Grants are built straight in the tables. A role uses marker as its id, name and code,
        // and userA is its member. An MT-type permission has the order menu's id as its code and
        // is linked to the role as enabled with type SELF.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE (ROLEID,ROLENAME,ROLECODE,ROLETYPE,STATUS) VALUES (?,?,?,'ROLE','1')", new Object[]{marker, marker, marker});
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE_USER (ROLEID,USERID) VALUES (?,?)", new Object[]{marker, userA});
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_PERMISSION (PERID,PERMCODE,PERMTYPE) VALUES (?,?,'MT')", new Object[]{marker, order});
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ROLE_PERM (PERID,ROLEID,ENABLED,TYPE) VALUES (?,?,'1','SELF')", new Object[]{marker, marker});
        // userA gets the folder back with only the permitted child under it, so the unpermitted
        // sibling is filtered out while its parent stays.
        JSONArray seen = menus(login(userA));
        assertEquals(1, seen.size());
        assertEquals("业务", seen.getJSONObject(0).getString("text"));
        assertEquals(1, seen.getJSONObject(0).getJSONArray("children").size());
        assertEquals("订单", seen.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("text"));
        // userB has no role, so nothing under ROOT is visible.
        assertEquals(0, menus(login(userB)).size());

        // Deletes by primary key; the sibling saved under the same folder must survive the
        // removal.
        answer(post(URL + "doRemove").param("tokenId", token).param("tableCode", "JE_CORE_MENU").param("ids", order));
        assertEquals(0L, serviceTemplate.selectCount("JE_CORE_MENU", " AND JE_CORE_MENU_ID=?", order));
        assertTrue(body(post(URL + "getTree").param("tokenId", token).param("tableCode", "JE_CORE_MENU").param("node", top).param("excludes", "")).contains("其它"));
    }

    /**
     * Every code is marker plus the Chinese name, which keeps codes unique per run and lets
     * removeRows match them. The new id is read from obj.JE_CORE_MENU_ID of the answer.
     */
    private String save(String token, String name, String type, String funcCode, String parent, String path) throws Exception {
        return answer(post(URL + "doSave").param("tokenId", token).param("tableCode", "JE_CORE_MENU").param("MENU_MENUNAME", name)
                .param("MENU_CODE", marker + name).param("MENU_NODEINFOTYPE", type).param("MENU_NODEINFO", funcCode)
                .param("SY_PARENT", parent).param("SY_PATH", path)).getJSONObject("obj").getString("JE_CORE_MENU_ID");
    }

    /**
     * Asks the staticize loader for MENU nodes from ROOT as the token's user and returns only the
     * top-level children array; each entry carries its own children.
     */
    private JSONArray menus(String token) throws Exception {
        return answer(post("/je/staticize/staticize/loadStaticize").param("tokenId", token).param("type", "MENU").param("node", "ROOT")
                .param("excludes", "")).getJSONArray("children");
    }
}
