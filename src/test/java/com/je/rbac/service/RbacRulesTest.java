/*
 * Checks how role grants spread through the role tree and how a department move rewrites paths,
 * order indexes and department roles. Every row the tests make has an id or code starting with P,
 * so cleanUp can delete them all by prefix after each test. Menus are inserted by SQL, roles by a
 * plain insert after RbacSupport.fillNewNode, and departments through departmentManager.doSave,
 * which also makes their DEPT roles. Grants are read back through grant, and menu trees are walked
 * one level at a time through child.
 */
package com.je.rbac.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.je.core.entity.QueryInfo;
import com.je.core.entity.extjs.JSONTreeNode;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.bean.DynaBean;
import com.je.test.ContextTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The rules the role, permission and department jobs rest on: a role's grants flow down its role tree
 * (and follow a role that moves), the menu a role sees, and a department's paths after a move.
 */
public class RbacRulesTest extends ContextTest {

    /**
     * Every id and code made here starts with this prefix; each delete in cleanUp matches on LIKE
     * P%.
     */
    private static final String P = "P1T";

    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private RoleManager roleManager;
    @Autowired
    private DepartmentManager departmentManager;
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @After
    public void cleanUp() {
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_PERM WHERE ROLEID LIKE '" + P + "%' OR ROLEID IN (SELECT ROLEID FROM JE_CORE_ROLE WHERE DEPTID LIKE '" + P + "%')");
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE_USER WHERE USERID LIKE '" + P + "%'");
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ROLE WHERE ROLEID LIKE '" + P + "%' OR DEPTID LIKE '" + P + "%'");
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_PERMISSION WHERE PERMCODE LIKE '" + P + "%'");
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_MENU WHERE JE_CORE_MENU_ID LIKE '" + P + "%'");
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DEPARTMENT WHERE DEPTID LIKE '" + P + "%'");
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ENDUSER WHERE USERID LIKE '" + P + "%'");
    }

    @Test
    public void roleGrantsFlowDownTheRoleTreeAndFollowAMove() {
        // Module M under ROOT, with menus M1 and M2 under it.
        menu(P + "M", "ROOT", "模块");
        menu(P + "M1", P + "M", "菜单一");
        menu(P + "M2", P + "M", "菜单二");
        // A and C are top roles, and B starts as A's child.
        role(P + "A", "ROOT");
        role(P + "B", P + "A");
        role(P + "C", "ROOT");

        // The fourth argument lists grants as module#MENU#code entries joined by commas, and the
        // third names codes to take back; here A gets M and M1 and nothing is taken.
        permissionManager.doUpdatePermData(roleBean(P + "A"), "PERM_ROLE", "", P + "M#MENU#" + P + "M," + P + "M#MENU#" + P + "M1", false);
        // The role that was granted holds the row as SELF, while its child B gets a copy marked
        // EXTEND.
        assertEquals("SELF", grant(P + "A", P + "M1"));
        assertEquals("EXTEND", grant(P + "B", P + "M1"));
        // The permission row made for M1 records M as its module.
        assertEquals(P + "M", serviceTemplate.selectOne("JE_CORE_PERMISSION", " AND PERMCODE=?", new Object[]{P + "M1"}).getStr("MODULE"));

        // the menu role B sees: the module and menu one, not menu two
        List<DynaBean> targers = new ArrayList<DynaBean>();
        targers.add(roleBean(P + "B"));
        // B gets M and M1 only through its EXTEND rows from A.
        JSONTreeNode root = permissionManager.getMenuTree("ROOT", targers, false, "", "");
        JSONTreeNode module = child(root, P + "M");
        assertEquals(1, module.getChildren().size());
        assertEquals(P + "M1", module.getChildren().get(0).getId());
        // excluded menus drop out, with the menus under them
        assertEquals(0, child(permissionManager.getMenuTree("ROOT", targers, false, P + "M1", ""), P + "M").getChildren().size());
        // Excluding the module removes its node, so child finds nothing.
        assertEquals(null, child(permissionManager.getMenuTree("ROOT", targers, false, P + "M", ""), P + "M"));
        // the authorization tree of role B marks what it holds
        JSONTreeNode tree = permissionManager.getAuthorPermTree("ROOT", targers, "PERM_ROLE", new QueryInfo());
        // child returns null for a null node, so the two lookups chain without extra checks.
        assertTrue(child(child(tree, P + "M"), P + "M1").isChecked());
        assertFalse(child(child(tree, P + "M"), P + "M2").isChecked());

        // B moves under C: it loses what it inherited from A and inherits C's grants instead
        DynaBean move = roleBean(P + "B");
        move.set("PARENT", P + "C");
        // roleMove takes the new PARENT from the bean and recomputes B's place and inherited
        // grants.
        roleManager.roleMove(move);
        // The EXTEND copy of A's M1 grant is gone once B no longer sits under A.
        assertEquals(null, grant(P + "B", P + "M1"));
        assertEquals("/ROOT/" + P + "C/" + P + "B", serviceTemplate.selectOne("JE_CORE_ROLE", " AND ROLEID=?", new Object[]{P + "B"}).getStr("PATH"));
        permissionManager.doUpdatePermData(roleBean(P + "C"), "PERM_ROLE", "", P + "M#MENU#" + P + "M2", false);
        // A grant given to C after the move reaches B as EXTEND.
        assertEquals("EXTEND", grant(P + "B", P + "M2"));

        // taking a grant back from C takes it from B as well
        permissionManager.doUpdatePermData(roleBean(P + "C"), "PERM_ROLE", P + "M2", "", false);
        assertEquals(null, grant(P + "C", P + "M2"));
        // Taking the grant from C also removes B's inherited copy.
        assertEquals(null, grant(P + "B", P + "M2"));
    }

    @Test
    public void departmentPathsFollowAMove() {
        // doSave fills PATH, NODETYPE, TREEORDERINDEX and LAYER, and makes each department's DEPT
        // role.
        DynaBean x = departmentManager.doSave(dept(P + "X", "ROOT"));
        DynaBean y = departmentManager.doSave(dept(P + "Y", "ROOT"));
        departmentManager.doSave(dept(P + "C", P + "X"));
        departmentManager.doSave(dept(P + "D", P + "C"));
        // X has the child C, so it is GENERAL rather than LEAF.
        assertEquals("GENERAL", load(P + "X").getStr("NODETYPE"));
        assertEquals("/ROOT/" + P + "X/" + P + "C/" + P + "D", load(P + "D").getStr("PATH"));

        // $PK_CODE$ names the key column for the generic insert.
        DynaBean user = new DynaBean("JE_CORE_ENDUSER", false);
        user.set("$PK_CODE$", "USERID");
        user.set("USERID", P + "U");
        user.set("USERCODE", P + "U");
        user.set("USERNAME", P + "U");
        serviceTemplate.insert(user);
        DynaBean target = new DynaBean("JE_CORE_DEPARTMENT", false);
        target.set("DEPTID", P + "D");
        // implUsers puts the user into D and sets his DEPTID, checked on the next line.
        departmentManager.implUsers(P + "U", target);
        assertEquals(P + "D", serviceTemplate.selectOne("JE_CORE_ENDUSER", " AND USERID=?", new Object[]{P + "U"}).getStr("DEPTID"));

        DynaBean moved = new DynaBean("JE_CORE_DEPARTMENT", false);
        moved.set("DEPTID", P + "C");
        moved.set("PARENT", P + "Y");
        // Only DEPTID and the new PARENT are passed; the second argument is null.
        departmentManager.deptMove(moved, null);

        DynaBean c = load(P + "C");
        DynaBean d = load(P + "D");
        assertEquals(P + "Y", c.getStr("PARENT"));
        assertEquals("/ROOT/" + P + "Y/" + P + "C", c.getStr("PATH"));
        assertEquals("/ROOT/" + P + "Y", c.getStr("PARENTPATH"));
        assertEquals("/ROOT/" + P + "Y/" + P + "C/" + P + "D", d.getStr("PATH"));
        assertEquals("/ROOT/" + P + "Y/" + P + "C", d.getStr("PARENTPATH"));
        // Counting ROOT as 0, Y is layer 1, C is 2 and D is 3.
        assertEquals(3, d.getInt("LAYER"));
        // A department's TREEORDERINDEX begins with its parent's, so after the move C's begins
        // with Y's and D's with C's.
        assertTrue(c.getStr("TREEORDERINDEX").startsWith(y.getStr("TREEORDERINDEX")));
        assertTrue(d.getStr("TREEORDERINDEX").startsWith(c.getStr("TREEORDERINDEX")));
        // The user's copy of his department's order index follows D's new value.
        assertEquals(d.getStr("TREEORDERINDEX"), serviceTemplate.selectOne("JE_CORE_ENDUSER", " AND USERID=?", new Object[]{P + "U"}).getStr("DEPTORDERINDEX"));
        // X lost its only child and becomes LEAF, while Y gained one and becomes GENERAL.
        assertEquals("LEAF", load(P + "X").getStr("NODETYPE"));
        assertEquals("GENERAL", load(P + "Y").getStr("NODETYPE"));
        // x holds the bean doSave returned before the move, so only its index being non-empty is
        // checked.
        assertTrue(x.getStr("TREEORDERINDEX").length() > 0);

        // the department roles moved with the departments
        DynaBean roleC = serviceTemplate.selectOne("JE_CORE_ROLE", " AND ROLETYPE='DEPT' AND DEPTID=?", new Object[]{P + "C"});
        DynaBean roleY = serviceTemplate.selectOne("JE_CORE_ROLE", " AND ROLETYPE='DEPT' AND DEPTID=?", new Object[]{P + "Y"});
        DynaBean roleD = serviceTemplate.selectOne("JE_CORE_ROLE", " AND ROLETYPE='DEPT' AND DEPTID=?", new Object[]{P + "D"});
        assertEquals(roleY.getStr("ROLEID"), roleC.getStr("PARENT"));
        // Role paths are built from role ids, so D's role path is Y's role path plus C's and D's
        // role ids.
        assertEquals(roleY.getStr("PATH") + "/" + roleC.getStr("ROLEID") + "/" + roleD.getStr("ROLEID"), roleD.getStr("PATH"));
        // The user placed in D is a member of D's department role exactly once.
        assertEquals(1, serviceTemplate.selectCount("JE_CORE_ROLE_USER", " AND USERID=? AND ROLEID=?", new Object[]{P + "U", roleD.getStr("ROLEID")}));
    }

    /* ------------------------------------------------------------------ data */

    private void menu(String id, String parent, String name) {
        // The two-level path fits the menus used here, whose parents are ROOT or sit directly
        // under ROOT.
        String path = "ROOT".equals(parent) ? "/ROOT/" + id : "/ROOT/" + parent + "/" + id;
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_MENU(JE_CORE_MENU_ID,MENU_MENUNAME,MENU_NODEINFOTYPE,SY_PARENT,SY_PATH,SY_STATUS,SY_ORDERINDEX)"
                + " VALUES(?,?,'MENU',?,?,'1',1)", new Object[]{id, name, parent, path});
    }

    private void role(String id, String parent) {
        DynaBean role = new DynaBean("JE_CORE_ROLE", false);
        role.set("$PK_CODE$", "ROLEID");
        role.set("ROLEID", id);
        role.set("ROLENAME", id);
        role.set("ROLECODE", id);
        role.set("ROLETYPE", "ROLE");
        role.set("PARENT", parent);
        // fillNewNode runs before the insert, taking RbacSupport.ROLE as the kind of tree the role
        // joins.
        RbacSupport.fillNewNode(serviceTemplate, pcServiceTemplate, RbacSupport.ROLE, role);
        serviceTemplate.insert(role);
    }

    /**
     * Only the key is set, which is all the grant, menu-tree and move calls here need from a role.
     */
    private static DynaBean roleBean(String id) {
        DynaBean role = new DynaBean("JE_CORE_ROLE", false);
        role.set("$PK_CODE$", "ROLEID");
        role.set("ROLEID", id);
        return role;
    }

    private static DynaBean dept(String id, String parent) {
        DynaBean dept = new DynaBean("JE_CORE_DEPARTMENT", false);
        dept.set("DEPTID", id);
        dept.set("DEPTNAME", id);
        dept.set("DEPTCODE", id);
        dept.set("PARENT", parent);
        return dept;
    }

    private DynaBean load(String deptId) {
        return serviceTemplate.selectOne("JE_CORE_DEPARTMENT", " AND DEPTID=?", new Object[]{deptId});
    }

    /**
     * the TYPE of the role's grant of the resource, null when it has none
     */
    private String grant(String roleId, String code) {
        // Joins role-permission rows to permissions on PERID to read the TYPE of the role's row
        // for that permission code.
        List<Map> rows = pcServiceTemplate.queryMapBySql("SELECT R.TYPE FROM JE_CORE_ROLE_PERM R JOIN JE_CORE_PERMISSION P ON P.PERID=R.PERID WHERE R.ROLEID=? AND P.PERMCODE=?",
                new Object[]{roleId, code});
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).get("TYPE"));
    }

    /**
     * Searches only the node's direct children.
     */
    private static JSONTreeNode child(JSONTreeNode node, String id) {
        if (node == null) {
            return null;
        }
        for (JSONTreeNode child : node.getChildren()) {
            if (id.equals(child.getId())) {
                return child;
            }
        }
        return null;
    }
}
