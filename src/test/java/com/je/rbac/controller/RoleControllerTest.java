/*
 * Integration tests for roles and role groups built on RbacTestSupport's helpers: json and call
 * post to an endpoint, value reads one column, and dept and user create rows named with the run
 * suffix. The first test covers a role's life: path building, adding and removing users, refusing
 * to delete a role that has a child, moving, deleting, and a role group removed together with its
 * permissions. The second checks that when a child role loses the group that gave it a permission
 * its parent also grants, its row changes from GROUP to EXTEND instead of being deleted.
 */
package com.je.rbac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * Roles /je/rbac/role and role groups /je/rbac/roleGroup: roles added under ROOT and under a role, users put in and
 * taken out, a role with a child kept, a move, removal; a role group removed with its permissions.
 */
public class RoleControllerTest extends RbacTestSupport {

    @Test
    public void rolesAndTheirUsers() throws Exception {
        // Path and layer are sent for the parent; the server appends the new role's own id, as the
        // next asserts show.
        String a = save("角色A" + run, "ROOT", "/ROOT", "1");
        String b = save("角色B" + run, a, "/ROOT/" + a, "2");
        assertEquals("/ROOT/" + a + "/" + b, value("SELECT PATH FROM JE_CORE_ROLE WHERE ROLEID=?", b));
        assertEquals("/ROOT/" + a, value("SELECT PARENTPATH FROM JE_CORE_ROLE WHERE ROLEID=?", b));
        String dept = dept("RD", "ROOT");
        String u1 = user("r1" + run, "甲", dept);
        String u2 = user("r2" + run, "乙", dept);

        assertEquals("更新成功!", json("/je/rbac/role/doUpdateUsers", "ids", u1 + "," + u2, "pkValue", a).getString("obj"));
        assertEquals(2, JSON.parseArray(call("/je/rbac/role/loadRoleUsers", "roleId", a)).size());
        // ROLEIDS on the user row holds the role id after the assignment.
        assertEquals(a, value("SELECT ROLEIDS FROM JE_CORE_ENDUSER WHERE USERID=?", u1));
        assertEquals("1个人员被移除!", json("/je/rbac/role/removeUsers", "ids", u2, "pkValue", a).getString("obj"));
        assertNull(value("SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID=? AND USERID=?", a, u2));

        // a still has b as a child, so the delete is refused with a message.
        assertEquals("删除的节点存在子角色!", json("/je/rbac/role/doRemove", "ids", a).getString("obj"));
        // After the move b hangs under ROOT and its path is rebuilt.
        json("/je/rbac/role/roleMove", "tableCode", "JE_CORE_ROLE", "ROLEID", b, "PARENT", "ROOT");
        assertEquals("/ROOT/" + b, value("SELECT PATH FROM JE_CORE_ROLE WHERE ROLEID=?", b));
        // With b moved, a has no child and both can be deleted in one call.
        assertTrue(json("/je/rbac/role/doRemove", "ids", a + "," + b).getBooleanValue("success"));
        assertNull(value("SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLEID IN (?,?)", a, b));
        assertNull(value("SELECT USERID FROM JE_CORE_ROLE_USER WHERE ROLEID=?", a));

        JSONObject group = json("/je/rbac/roleGroup/doSave", "tableCode", "JE_CORE_ROLEGROUP", "ROLEGROUP_NAME", "组" + run, "SY_PARENT", "ROOT");
        String groupId = group.getJSONObject("obj").getString("JE_CORE_ROLEGROUP_ID");
        // The group's permission is inserted directly so the test can check that removal clears
        // it.
        jdbc.update("INSERT INTO JE_CORE_ROLEGROUP_PERM(ROLEGROUPID,PERID) VALUES(?,?)", groupId, "P" + run);
        json("/je/rbac/roleGroup/doRemove", "tableCode", "JE_CORE_ROLEGROUP", "ids", groupId);
        assertNull(value("SELECT JE_CORE_ROLEGROUP_ID FROM JE_CORE_ROLEGROUP WHERE JE_CORE_ROLEGROUP_ID=?", groupId));
        assertNull(value("SELECT PERID FROM JE_CORE_ROLEGROUP_PERM WHERE ROLEGROUPID=?", groupId));
    }

    @Test
    public void aPermissionTheParentGrantsStaysWhenTheChildsGroupIsTakenAway() throws Exception {
        String a = save("角色A" + run, "ROOT", "/ROOT", "1");
        String b = save("角色B" + run, a, "/ROOT/" + a, "2");
        String group = json("/je/rbac/roleGroup/doSave", "tableCode", "JE_CORE_ROLEGROUP", "ROLEGROUP_NAME", "组" + run, "SY_PARENT", "ROOT")
                .getJSONObject("obj").getString("JE_CORE_ROLEGROUP_ID");
        // A menu permission id built from the run suffix.
        String perm = "M" + run + "#MENU#M" + run;
        json("/je/rbac/perm/doUpdatePerm", "tableCode", "JE_CORE_ROLEGROUP", "JE_CORE_ROLEGROUP_ID", group, "permType", "PERM_ROLEGROUP", "addPermIds", perm);
        // b joins the group and so receives the permission as a GROUP row.
        json("/je/rbac/role/doUpdate", "tableCode", "JE_CORE_ROLE", "ROLEID", b, "GROUPCODE", group, "GROUPNAME", "组" + run);
        // a gets the permission as SELF; b already holds it, and an inherited grant does not
        // replace an existing row.
        json("/je/rbac/perm/doUpdatePerm", "tableCode", "JE_CORE_ROLE", "ROLEID", a, "PARENT", "ROOT", "permType", "PERM_ROLE", "addPermIds", perm);
        assertEquals("GROUP", value("SELECT TYPE FROM JE_CORE_ROLE_PERM WHERE ROLEID=?", b));
        // With its groups cleared, b keeps the permission as EXTEND because its parent a still
        // holds it.
        json("/je/rbac/role/doUpdate", "tableCode", "JE_CORE_ROLE", "ROLEID", b, "GROUPCODE", "", "GROUPNAME", "");
        assertEquals("EXTEND", value("SELECT TYPE FROM JE_CORE_ROLE_PERM WHERE ROLEID=?", b));
    }

    /**
     * Creates a leaf role, asserts success and returns the new ROLEID.
     */
    private String save(String name, String parent, String parentPath, String layer) throws Exception {
        JSONObject answer = json("/je/rbac/role/doSave", "tableCode", "JE_CORE_ROLE", "ROLENAME", name, "ROLETYPE", "ROLE",
                "PARENT", parent, "PATH", parentPath, "LAYER", layer, "NODETYPE", "LEAF", "STATUS", "1");
        assertTrue(answer.getBooleanValue("success"));
        return answer.getJSONObject("obj").getString("ROLEID");
    }
}
