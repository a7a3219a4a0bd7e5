package com.je.rbac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * Departments /je/rbac/dept as a tree: saved under ROOT and under another department as the tree form posts them
 * (each save posts a licence event, so this class runs in a JVM of its own), a taken code, a move, the tree, removal.
 */
public class DeptControllerTest extends RbacTestSupport {

    @Test
    public void departmentTree() throws Exception {
        // The form posts the parent's path and the layer. The server appends the new id: b's path
        // is "/ROOT/" + a + "/" + b.
        String a = save("DA", "ROOT", "/ROOT", "1");
        String b = save("DB", a, "/ROOT/" + a, "2");
        String c = save("DC", "ROOT", "/ROOT", "1");
        assertEquals("/ROOT/" + a + "/" + b, value("SELECT PATH FROM JE_CORE_DEPARTMENT WHERE DEPTID=?", b));
        // Each save posts NODETYPE LEAF, yet a turns GENERAL once b is saved under it.
        assertEquals("GENERAL", value("SELECT NODETYPE FROM JE_CORE_DEPARTMENT WHERE DEPTID=?", a));
        // each department has its department role
        assertEquals(run + "DB", value("SELECT ROLECODE FROM JE_CORE_ROLE WHERE ROLETYPE='DEPT' AND DEPTID=?", b));

        // A code already taken answers false; an unused one answers true.
        assertFalse(json("/je/rbac/dept/checkDeptCode", "deptCode", run + "DA").getBooleanValue("success"));
        assertTrue(json("/je/rbac/dept/checkDeptCode", "deptCode", run + "DZ").getBooleanValue("success"));

        // Moving b under c rewrites b's path, and a, left without children, goes back to LEAF.
        json("/je/rbac/dept/treeMove", "tableCode", "JE_CORE_DEPARTMENT", "DEPTID", b, "SY_PARENT", c);
        assertEquals("/ROOT/" + c + "/" + b, value("SELECT PATH FROM JE_CORE_DEPARTMENT WHERE DEPTID=?", b));
        assertEquals("LEAF", value("SELECT NODETYPE FROM JE_CORE_DEPARTMENT WHERE DEPTID=?", a));

        // the tree from c holds b
        JSONObject tree = json("/je/rbac/dept/getTree", "tableCode", "JE_CORE_DEPARTMENT", "node", c);
        JSONArray children = tree.getJSONArray("children");
        assertEquals(1, children.size());
        assertEquals(b, children.getJSONObject(0).getString("id"));

        // a department with a child or a user stays; a leaf goes, with its role
        assertEquals("删除的节点存在子部门!", json("/je/rbac/dept/doRemove", "tableCode", "JE_CORE_DEPARTMENT", "ids", c).getString("obj"));
        // A user in a keeps a from being removed, even though a has no child.
        user("du" + run, "部门人员", a);
        assertEquals("删除的部门下有人员!", json("/je/rbac/dept/doRemove", "tableCode", "JE_CORE_DEPARTMENT", "ids", a).getString("obj"));
        assertEquals("1条记录被删除!", json("/je/rbac/dept/doRemove", "tableCode", "JE_CORE_DEPARTMENT", "ids", b).getString("obj"));
        assertNull(value("SELECT DEPTID FROM JE_CORE_DEPARTMENT WHERE DEPTID=?", b));
        assertNull(value("SELECT ROLEID FROM JE_CORE_ROLE WHERE DEPTID=?", b));
    }

    @Test
    public void managerMovedInFromAnotherDepartmentIsNoLeaderThere() throws Exception {
        String a = dept("DM1", "ROOT");
        String b = dept("DM2", "ROOT");
        String manager = user("dm" + run, "主管", a);
        // The manager flag is set in a, then he is imported into b.
        jdbc.update("UPDATE JE_CORE_ENDUSER SET ISMANAGER='1' WHERE USERID=?", manager);
        json("/je/rbac/dept/implUsers", "tableCode", "JE_CORE_DEPARTMENT", "DEPTID", b, "ids", manager);
        assertEquals("0", value("SELECT ISMANAGER FROM JE_CORE_ENDUSER WHERE USERID=?", manager));
        // b's ZGLDID is an empty string, not null.
        assertEquals("", value("SELECT ZGLDID FROM JE_CORE_DEPARTMENT WHERE DEPTID=?", b));
    }

    /**
     * Saves as the tree form does, asserts success and answers the new DEPTID.
     */
    private String save(String code, String parent, String parentPath, String layer) throws Exception {
        JSONObject answer = json("/je/rbac/dept/doSave", "tableCode", "JE_CORE_DEPARTMENT", "DEPTCODE", run + code, "DEPTNAME", code,
                "PARENT", parent, "PATH", parentPath, "LAYER", layer, "NODETYPE", "LEAF", "STATUS", "1");
        assertTrue(answer.getBooleanValue("success"));
        return answer.getJSONObject("obj").getString("DEPTID");
    }
}
