/*
 * Exercises the RBAC query endpoints against data made here through RbacTestSupport: a department
 * top with a child sub, one user in top and two in sub, a role holding the first and third user,
 * and a post holding the second. Departments get codes run + code, posts code + run and users
 * q1/q2/q3 + run, so each run's rows stay apart. Every check goes through call or json, so each
 * request is posted with the administrator's token. The user queries are compared by USERNAME
 * sets. The counts are read from the answer's obj as text, and the app picker is checked through
 * each node's parent.
 */
package com.je.rbac.controller;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * RBAC queries /je/rbac/rbac: users of a department (with or without its sub-departments), of a role and of a post,
 * by id and by code, their counts, and the departments, roles and posts themselves.
 */
public class RbacControllerTest extends RbacTestSupport {

    @Test
    public void usersOfDepartmentsRolesAndPosts() throws Exception {
        String top = dept("QA", "ROOT");
        String sub = dept("QB", top);
        String u1 = user("q1" + run, "甲", top);
        String u2 = user("q2" + run, "乙", sub);
        String u3 = user("q3" + run, "丙", sub);

        // With cascade false only users whose own department is top come back, so 甲; the cascading
        // query below also reaches sub's 乙 and 丙.
        assertEquals(set("甲"), names(call("/je/rbac/rbac/queryUserByDeptId", "deptIds", top, "cascade", "false")));
        assertEquals(set("甲", "乙", "丙"), names(call("/je/rbac/rbac/queryUserByDeptId", "deptIds", top, "cascade", "true", "queryFields", "USERID,USERNAME")));
        // whereSql is an extra condition starting with AND; it narrows sub's two users to the q2
        // row, so only 乙 is left.
        assertEquals(set("乙"), names(call("/je/rbac/rbac/queryUserByDeptCode", "deptCodes", run + "QB", "cascade", "false",
                "whereSql", " AND USERCODE='q2" + run + "'")));
        // Cascading from QA counts 1 user in top plus 2 in sub, giving "3".
        assertEquals("3", json("/je/rbac/rbac/countUserByDeptCode", "deptCodes", run + "QA", "cascade", "true").getString("obj"));
        // An empty id list answers a count of "0".
        assertEquals("0", json("/je/rbac/rbac/countUserByDeptId", "deptIds", "", "cascade", "true").getString("obj"));
        // Cascading from top returns top itself and sub, two departments.
        assertEquals(2, JSON.parseArray(call("/je/rbac/rbac/queryDeptById", "deptIds", top, "cascade", "true")).size());
        assertEquals("1", json("/je/rbac/rbac/countDeptByCode", "deptCodes", run + "QA", "cascade", "false").getString("obj"));

        String role = json("/je/rbac/role/doSave", "tableCode", "JE_CORE_ROLE", "ROLENAME", "查询" + run, "ROLETYPE", "ROLE",
                "PARENT", "ROOT", "PATH", "/ROOT", "LAYER", "1", "NODETYPE", "LEAF", "STATUS", "1").getJSONObject("obj").getString("ROLEID");
        String roleCode = value("SELECT ROLECODE FROM JE_CORE_ROLE WHERE ROLEID=?", role);
        json("/je/rbac/role/doUpdateUsers", "ids", u1 + "," + u3, "pkValue", role);
        assertEquals(set("甲", "丙"), names(call("/je/rbac/rbac/queryUserByRoleId", "roleIds", role, "cascade", "false")));
        assertEquals(set("甲", "丙"), names(call("/je/rbac/rbac/queryUserByRoleCode", "roleCodes", roleCode, "cascade", "false")));
        assertEquals("2", json("/je/rbac/rbac/countUserByRoleCode", "roleCodes", roleCode, "cascade", "false").getString("obj"));
        JSONArray roles = JSON.parseArray(call("/je/rbac/rbac/queryRoleByCode", "roleCodes", roleCode, "cascade", "false"));
        assertEquals(role, roles.getJSONObject(0).getString("ROLEID"));

        String post = sentry("QS");
        json("/je/rbac/sentry/implUsers", "ids", u2, "pkValue", post);
        assertEquals(set("乙"), names(call("/je/rbac/rbac/queryUserBySentryCode", "sentryCodes", "QS" + run, "cascade", "false")));
        assertEquals("1", json("/je/rbac/rbac/countUserBySentryId", "sentryIds", post, "cascade", "false").getString("obj"));
        assertEquals("1", json("/je/rbac/rbac/countSentryByCode", "sentryCodes", "QS" + run, "cascade", "false").getString("obj"));

        // the phone's picker: departments, roles and posts with their users under them; onlyItem gives the users alone
        JSONArray picker = JSON.parseArray(call("/je/rbac/user/loadAppUser", "onlyItem", "0", "excludes", "checked",
                "whereSql", " AND USERCODE LIKE '%" + run + "'"));
        // A user is listed once under each department, role or post that holds him, so the parents
        // of u2's entries show where he sits.
        Set<String> parents = new HashSet<String>();
        for (int i = 0; i < picker.size(); i++) {
            if (u2.equals(picker.getJSONObject(i).getString("id"))) {
                parents.add(picker.getJSONObject(i).getString("parent"));
            }
        }
        // u2 is in department sub, in the post, and so in the post's role
        String postRole = value("SELECT ROLEID FROM JE_CORE_ROLE WHERE ROLETYPE='SENTRY' AND SENTRYID=?", post);
        // Besides sub and the post, u2 sits under the SENTRY-type role that the post manager made
        // along with the post.
        assertEquals(new HashSet<String>(java.util.Arrays.asList(sub, post, postRole)), parents);
        assertEquals(sub, picker.stream().map(n -> ((com.alibaba.fastjson.JSONObject) n).getString("id")).filter(sub::equals).findFirst().orElse(null));
        // The count of 7 is one entry per user per holder: u1 under top and the role, u2 under
        // sub, the post and its role, and u3 under sub and the role.
        assertEquals(7, JSON.parseArray(call("/je/rbac/user/loadAppUser", "onlyItem", "1", "excludes", "checked",
                "whereSql", " AND USERCODE LIKE '%" + run + "'")).size());
    }

    /**
     * Keeping only the USERNAME of each row in a set makes the checks blind to order and
     * duplicates.
     */
    private static Set<String> names(String answer) {
        Set<String> names = new HashSet<String>();
        for (Object row : JSON.parseArray(answer)) {
            names.add(((com.alibaba.fastjson.JSONObject) row).getString("USERNAME"));
        }
        return names;
    }

    /**
     * The first name is required, so an expected set is never empty.
     */
    private static Set<String> set(String first, String... rest) {
        Set<String> names = new HashSet<String>();
        names.add(first);
        for (String name : rest) {
            names.add(name);
        }
        return names;
    }
}
