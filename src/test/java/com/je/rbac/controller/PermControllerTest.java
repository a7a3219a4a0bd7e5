/*
 * Builds menus, a role, a department and a post, and grants one menu through each of their roles.
 * A user who belongs to all three then logs in, and his menu tree is read back. The class also
 * covers button and function grants, graded administrators and a permission request that waits for
 * approval. Menus are inserted directly by menu, while grants go through doUpdatePerm in grant;
 * the role, department and post are created through their endpoints, which also create the
 * department and post roles.
 */
package com.je.rbac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Permissions /je/rbac/perm: menus granted to a role, to a department's role and to a post's role, read back as the
 * menu of a user who holds all three after he logs in; button and function permissions; administrators'
 * permissions /je/rbac/adminPerm.
 */
public class PermControllerTest extends RbacTestSupport {

    @Test
    public void grantsReadBackAsTheUsersMenu() throws Exception {
        // A module with four menus; M4 is granted to no role, so it must not appear in the user's
        // tree.
        String module = menu("M", "ROOT");
        String byRole = menu("M1", module);
        String byDept = menu("M2", module);
        String byPost = menu("M3", module);
        menu("M4", module);
        String role = json("/je/rbac/role/doSave", "tableCode", "JE_CORE_ROLE", "ROLENAME", "授权" + run, "ROLETYPE", "ROLE",
                "PARENT", "ROOT", "PATH", "/ROOT", "LAYER", "1", "NODETYPE", "LEAF", "STATUS", "1").getJSONObject("obj").getString("ROLEID");
        // Saving a department and a post each creates a role of its own, type DEPT or SENTRY,
        // which is looked up here to receive a grant.
        String dept = dept("PD", "ROOT");
        String post = sentry("PS");
        String deptRole = value("SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLETYPE='DEPT' AND DEPTID=?", dept);
        String postRole = value("SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLETYPE='SENTRY' AND SENTRYID=?", post);
        grant(role, module, byRole);
        grant(deptRole, module, byDept);
        grant(postRole, module, byPost);
        // The role's checked permissions must include the menu granted directly to it.
        JSONObject checked = json("/je/rbac/perm/getCheckedPerm", "tableCode", "JE_CORE_ROLE", "ROLEID", role, "PARENT", "ROOT", "permType", "PERM_ROLE");
        assertTrue(checked.getJSONArray("checkedPerm").contains(byRole));

        String code = "p" + run;
        String user = user(code, "授权人", "ROOT");
        // The user is joined to the role, then to the department and then to the post, so he
        // inherits all three grants.
        json("/je/rbac/role/doUpdateUsers", "ids", user, "pkValue", role);
        json("/je/rbac/dept/implUsers", "tableCode", "JE_CORE_DEPARTMENT", "DEPTID", dept, "ids", user);
        json("/je/rbac/sentry/implUsers", "ids", user, "pkValue", post);
        String userToken = answer(post("/rbac/login/login").param("j_username", code).param("j_password", "123456")).getString("obj");
        // The tree is built for the logged-in user from his token.
        JSONObject tree = JSON.parseObject(callAs(userToken, "/je/rbac/perm/getMenuTree", "node", "ROOT"));
        List<String> menus = new ArrayList<String>();
        // Only the module's node is searched, and the ids of its children are collected.
        for (Object node : tree.getJSONArray("children")) {
            if (module.equals(((JSONObject) node).getString("id"))) {
                for (Object child : ((JSONObject) node).getJSONArray("children")) {
                    menus.add(((JSONObject) child).getString("id"));
                }
            }
        }
        // Three menus: M1, M2 and M3, one through each role; M4, granted to none, is missing.
        assertEquals(3, menus.size());
        assertTrue(menus.contains(byRole) && menus.contains(byDept) && menus.contains(byPost));

        // buttons and functions: granted, read back, taken away again (by the same codes)
        json("/je/rbac/perm/doUpdatePerm", "tableCode", "JE_CORE_ROLE", "ROLEID", role, "PARENT", "ROOT", "permType", "PERM_ROLE",
                "addPermIds", module + "#FUNC#F" + run + "," + module + "#BUTTON#B" + run, "delPermIds", "", "module", module);
        // Permission ids take the form module#FUNC#code or module#BUTTON#code. After both are
        // added, the lookup by code finds both.
        assertEquals(2, json("/je/rbac/perm/getFuncCheckedPerm", "tableCode", "JE_CORE_ROLE", "ROLEID", role, "permType", "PERM_ROLE",
                "permCodeIds", "F" + run + ",B" + run).getJSONArray("checkedPerm").size());
        // Deleting only the button id leaves the function grant untouched, so the lookup returns
        // just F plus run.
        json("/je/rbac/perm/doUpdatePerm", "tableCode", "JE_CORE_ROLE", "ROLEID", role, "PARENT", "ROOT", "permType", "PERM_ROLE",
                "addPermIds", "", "delPermIds", module + "#BUTTON#B" + run, "module", module);
        JSONArray left = json("/je/rbac/perm/getFuncCheckedPerm", "tableCode", "JE_CORE_ROLE", "ROLEID", role, "permType", "PERM_ROLE",
                "permCodeIds", "F" + run + ",B" + run).getJSONArray("checkedPerm");
        assertEquals(1, left.size());
        assertEquals("F" + run, left.getString(0));
    }

    @Test
    public void administratorsPermissions() throws Exception {
        // The saved administrator's key comes back under obj and is used for each later call.
        String admin = json("/je/rbac/adminPerm/doSave", "tableCode", "JE_CORE_ADMININFO", "ADMININFO_NAME", "管理员" + run,
                "ADMININFO_CODE", "A" + run).getJSONObject("obj").getString("JE_CORE_ADMININFO_ID");
        String dept = dept("AD", "ROOT");
        // Three permission ids are added for one department, but the listing is expected to hold
        // two of them.
        json("/je/rbac/adminPerm/doUpdatePerm", "tableCode", "JE_CORE_ADMININFO", "JE_CORE_ADMININFO_ID", admin,
                "addPermIds", dept + "#DEPT_SELECT," + dept + "#DEPT_PERM," + dept + "#NOTATYPE", "delPermIds", "");
        assertEquals(2, JSON.parseArray(call("/je/rbac/adminPerm/getAdminPerm", "pkValue", admin)).size());
        String user = user("a" + run, "分级管理员", "ROOT");
        // Adding the user writes a JE_CORE_ADMIN_USER row that ties him to this administrator.
        assertEquals("导入成功!", json("/je/rbac/adminPerm/doUpdateUsers", "ids", user, "pkValue", admin).getString("obj"));
        assertEquals(admin, value("SELECT ADMINID FROM JE_CORE_ADMIN_USER WHERE USERID=?", user));
        json("/je/rbac/adminPerm/doUpdatePerm", "tableCode", "JE_CORE_ADMININFO", "JE_CORE_ADMININFO_ID", admin,
                "addPermIds", "", "delPermIds", dept + "#DEPT_PERM");
        // Removing DEPT_PERM drops the listing from two entries to one.
        assertEquals(1, JSON.parseArray(call("/je/rbac/adminPerm/getAdminPerm", "pkValue", admin)).size());
        json("/je/rbac/adminPerm/doRemoveUsers", "ids", user, "pkValue", admin);
        // After doRemoveUsers the user has no administrator row, so value returns null.
        assertEquals(null, value("SELECT ADMINID FROM JE_CORE_ADMIN_USER WHERE USERID=?", user));
    }

    @Test
    public void permissionRequestWaitsForApproval() throws Exception {
        String module = menu("R", "ROOT");
        String asked = menu("R1", module);
        String role = json("/je/rbac/role/doSave", "tableCode", "JE_CORE_ROLE", "ROLENAME", "申请" + run, "ROLETYPE", "ROLE",
                "PARENT", "ROOT", "PATH", "/ROOT", "LAYER", "1", "NODETYPE", "LEAF", "STATUS", "1").getJSONObject("obj").getString("ROLEID");
        grant(role, module, asked);
        String code = "w" + run;
        user(code, "申请人", "ROOT");
        String userToken = answer(post("/rbac/login/login").param("j_username", code).param("j_password", "123456")).getString("obj");
        // The new user holds no roles and no open request, so the check answers that he may apply.
        assertEquals("可以申请!", JSON.parseObject(callAs(userToken, "/je/rbac/perm/doCheckUserPerm")).getString("obj"));
        // startWf 1 opens the approval request for the role's menu; its key comes back under obj.
        JSONObject request = JSON.parseObject(callAs(userToken, "/je/rbac/perm/doSaveRoleCheckPerm", "roleIds", role, "permIds", asked, "startWf", "1"));
        String mainId = request.getJSONObject("obj").getString("JE_SYS_PERMWF_ID");
        // The request row stays at WAIT, and a second check reports that an approval is already
        // open.
        assertEquals("WAIT", value("SELECT SY_AUDFLAG FROM JE_SYS_PERMWF WHERE JE_SYS_PERMWF_ID=?", mainId));
        assertEquals("已有审批!", JSON.parseObject(callAs(userToken, "/je/rbac/perm/doCheckUserPerm")).getString("obj"));
        // The user's requested permissions are a JSON array holding only the asked menu's id.
        assertEquals("[\"" + asked + "\"]", call("/je/rbac/perm/loadUserDiyPerm", "mainId", mainId));
    }

    private String menu(String code, String parent) {
        String id = code + run;
        // The path handles one level below the module only: ROOT children get /ROOT/id, and others
        // get /ROOT/parent/id.
        String path = "ROOT".equals(parent) ? "/ROOT/" + id : "/ROOT/" + parent + "/" + id;
        // Menus are inserted straight into the table with status 1 and order 1, bypassing any menu
        // endpoint.
        jdbc.update("INSERT INTO JE_CORE_MENU(JE_CORE_MENU_ID,MENU_MENUNAME,MENU_NODEINFOTYPE,SY_PARENT,SY_PATH,SY_STATUS,SY_ORDERINDEX)"
                + " VALUES(?,?,'MENU',?,?,'1',1)", id, code, parent, path);
        return id;
    }

    private void grant(String roleId, String module, String menu) throws Exception {
        // Both the module and the menu are granted as MENU permissions in one call, and the call
        // must report success.
        assertTrue(json("/je/rbac/perm/doUpdatePerm", "tableCode", "JE_CORE_ROLE", "ROLEID", roleId, "PARENT", "ROOT", "permType", "PERM_ROLE",
                "addPermIds", module + "#MENU#" + module + "," + module + "#MENU#" + menu, "delPermIds", "", "module", "").getBooleanValue("success"));
    }
}
