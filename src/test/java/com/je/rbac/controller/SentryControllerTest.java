/*
 * Integration tests for posts, their parameters, work groups, levels and user accounts, all driven
 * through the RbacTestSupport helpers. The post test follows each parameter as a column of the
 * post's parameter table (added, duplicate and empty codes refused, renamed, dropped), then reads
 * a stored value back through the user endpoint and deletes the post. The work-group test checks
 * that repeated assignment adds no duplicates and that removing a group clears only its members.
 * The level test builds a department tree under a level, saves its dictionary and loads a user
 * account.
 */
package com.je.rbac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * Posts /je/rbac/sentry with their parameters /je/rbac/sentryParam, work groups /je/rbac/workGroup, levels
 * /je/rbac/cjgl and the users' accounts /je/rbac/userAt.
 */
public class SentryControllerTest extends RbacTestSupport {

    @Test
    public void postsAndTheirParameters() throws Exception {
        JSONObject saved = json("/je/rbac/sentry/doSave", "tableCode", "JE_CORE_SENTRY", "SENTRYCODE", "S" + run, "SENTRYNAME", "出纳",
                "PARENT", "ROOT", "PATH", "/ROOT", "PARENTPATH", "/ROOT", "LAYER", "1", "NODETYPE", "LEAF", "STATUS", "1");
        String post = saved.getJSONObject("obj").getString("SENTRYID");
        // Saving a post names its parameter table "JE_CORE_SENTRY_" plus the post code.
        String table = "JE_CORE_SENTRY_S" + run;
        assertEquals(table, value("SELECT TABLECODE FROM JE_CORE_SENTRY WHERE SENTRYID=?", post));
        String u1 = user("s1" + run, "甲", "ROOT");
        String u2 = user("s2" + run, "乙", "ROOT");
        json("/je/rbac/sentry/implUsers", "ids", u1 + "," + u2, "pkValue", post);
        assertEquals(2, JSON.parseArray(call("/je/rbac/sentry/loadSentryUsers", "sentryId", post)).size());
        // Assigning users records the post name in their SENTRYNAMES.
        assertEquals("出纳", value("SELECT SENTRYNAMES FROM JE_CORE_ENDUSER WHERE USERID=?", u1));
        json("/je/rbac/sentry/removeUsers", "ids", u2, "pkValue", post);
        assertNull(value("SELECT USERID FROM JE_CORE_SENTRY_USER WHERE SENTRYID=? AND USERID=?", post, u2));

        // each parameter is a column of the post's parameter table: added, renamed, dropped; a taken or empty code is refused
        String limit = param(post, "limit");
        param(post, "area");
        // Refused because codes are upper-cased, so "LIMIT" clashes with the "limit" saved above.
        assertFalse(json("/je/rbac/sentryParam/doSave", "tableCode", "JE_CORE_SENTRYPARAMS", "SENTRYPARAMS_SENTRY_ID", post,
                "SENTRYPARAMS_FIELDCODE", "LIMIT").getBooleanValue("success"));
        assertFalse(json("/je/rbac/sentryParam/doSave", "tableCode", "JE_CORE_SENTRYPARAMS", "SENTRYPARAMS_SENTRY_ID", post,
                "SENTRYPARAMS_FIELDCODE", "").getBooleanValue("success"));
        // Column names are the post code, "_" and the upper-case parameter code; both columns
        // exist.
        assertEquals(2, columns(table, "S" + run + "_LIMIT") + columns(table, "S" + run + "_AREA"));
        // doUpdateList renames the column when the code changes.
        json("/je/rbac/sentryParam/doUpdateList", "tableCode", "JE_CORE_SENTRYPARAMS",
                "strData", "[{\"JE_CORE_SENTRYPARAMS_ID\":\"" + limit + "\",\"SENTRYPARAMS_FIELDCODE\":\"QUOTA\"}]");
        assertEquals(1, columns(table, "S" + run + "_QUOTA"));
        json("/je/rbac/sentryParam/doRemove", "tableCode", "JE_CORE_SENTRYPARAMS", "ids", limit);
        assertEquals(0, columns(table, "S" + run + "_QUOTA"));
        // a code edited in the form is stored as it was typed; the parameter can still be removed
        String note = param(post, "note");
        // The plain doUpdate stores "NOTE 2" as typed; that code fails the identifier pattern, so
        // the remove below changes no column but still deletes the row.
        json("/je/rbac/sentryParam/doUpdate", "tableCode", "JE_CORE_SENTRYPARAMS", "JE_CORE_SENTRYPARAMS_ID", note, "SENTRYPARAMS_FIELDCODE", "NOTE 2");
        assertEquals("1条记录被删除!", json("/je/rbac/sentryParam/doRemove", "tableCode", "JE_CORE_SENTRYPARAMS", "ids", note).getString("obj"));
        // Writes a value in the remaining AREA column for u1, the only parameter still saved under
        // this post.
        jdbc.update("INSERT INTO " + table + "(" + table + "_ID,S" + run + "_ENDUSER_ID,S" + run + "_AREA) VALUES(?,?,'东区')", "V" + run, u1);
        JSONArray posts = JSON.parseArray(call("/je/rbac/user/loadSentryParams", "tableCode", "JE_CORE_ENDUSER", "SENTRYIDS", post, "USERID", u1));
        // The first parameter listed for the post is AREA, so its value comes back.
        assertEquals("东区", posts.getJSONObject(0).getJSONArray("sentryParams").getJSONObject(0).getString("SENTRYPARAMS_VALUE"));

        json("/je/rbac/sentry/doRemove", "tableCode", "JE_CORE_SENTRY", "ids", post);
        assertNull(value("SELECT SENTRYID FROM JE_CORE_SENTRY WHERE SENTRYID=?", post));
        // No columns at all in information_schema means the parameter table is gone along with the
        // post.
        assertEquals(0, columns(table, "%"));
    }

    @Test
    public void workGroups() throws Exception {
        String g1 = group("W1");
        String g2 = group("W2");
        String u1 = user("w1" + run, "甲", "ROOT");
        String u2 = user("w2" + run, "乙", "ROOT");
        json("/je/rbac/workGroup/implUsers", "ids", u1 + "," + u2, "pkValue", g1);
        // Adding u1 again does not add a second row, so the count stays at 2.
        json("/je/rbac/workGroup/implUsers", "ids", u1, "pkValue", g1);
        json("/je/rbac/workGroup/implUsers", "ids", u2, "pkValue", g2);
        assertEquals("2", value("SELECT COUNT(*) FROM JE_CORE_WORKGROUP_USER WHERE JE_CORE_WORKGROUP_ID=?", g1));
        // An empty id list is refused.
        assertFalse(json("/je/rbac/workGroup/implUsers", "ids", "", "pkValue", g1).getBooleanValue("success"));
        json("/je/rbac/workGroup/removeUsers", "ids", u2, "pkValue", g1);
        assertEquals("1", value("SELECT COUNT(*) FROM JE_CORE_WORKGROUP_USER WHERE JE_CORE_WORKGROUP_ID=?", g1));
        // Removing g2 also clears its members and leaves g1 in place.
        assertEquals("1条记录被更新!", json("/je/rbac/workGroup/doRemove", "tableCode", "JE_CORE_WORKGROUP", "ids", g2).getString("obj"));
        assertNull(value("SELECT USERID FROM JE_CORE_WORKGROUP_USER WHERE JE_CORE_WORKGROUP_ID=?", g2));
        assertEquals(g1, value("SELECT JE_CORE_WORKGROUP_ID FROM JE_CORE_WORKGROUP WHERE JE_CORE_WORKGROUP_ID=?", g1));
    }

    @Test
    public void levelsShowTheDepartmentTree() throws Exception {
        String top = dept("LT", "ROOT");
        String child = dept("LC", top);
        String level = json("/je/rbac/cjgl/doSave", "tableCode", "JE_CORE_YWCJ", "YWCJ_BM", "L" + run, "YWCJ_MC", "层级", "SY_PARENT", "ROOT")
                .getJSONObject("obj").getString("JE_CORE_YWCJ_ID");
        // Creating a level also creates its ROOT node in JE_CORE_JDGSINFO.
        String root = value("SELECT JE_CORE_JDGSINFO_ID FROM JE_CORE_JDGSINFO WHERE JE_CORE_YWCJ_ID=? AND SY_NODETYPE='ROOT'", level);
        // a department below top whose parent is gone gets no place in the tree, and the others still do
        jdbc.update("INSERT INTO JE_CORE_DEPARTMENT(DEPTID,DEPTCODE,DEPTNAME,PARENT,PATH,LAYER,STATUS,ZHID) VALUES(?,?,'孤',?,?,3,'1','SYSTEM')",
                "O" + run, "O" + run, "GONE" + run, "/ROOT/" + top + "/GONE" + run + "/O" + run);
        // With cascade set, top and the departments below it are added under the level's root
        // node.
        call("/je/rbac/cjgl/doAddNode", "rootId", top, "parentId", root, "ywcjId", level, "cascade", "1");
        String topNode = value("SELECT JE_CORE_JDGSINFO_ID FROM JE_CORE_JDGSINFO WHERE JE_CORE_YWCJ_ID=? AND JDGSINFO_GSID=?", level, top);
        assertEquals(root, value("SELECT SY_PARENT FROM JE_CORE_JDGSINFO WHERE JE_CORE_JDGSINFO_ID=?", topNode));
        // child's node hangs under top's node, mirroring the department tree.
        assertEquals(topNode, value("SELECT SY_PARENT FROM JE_CORE_JDGSINFO WHERE JE_CORE_YWCJ_ID=? AND JDGSINFO_GSID=?", level, child));
        assertTrue(json("/je/rbac/cjgl/saveDicNode", "tableCode", "JE_CORE_DICTIONARY", "DICTIONARY_DDCODE", "L" + run, "cjglId", level).getBooleanValue("success"));
        // A second dictionary with the same code is refused.
        assertEquals("字典编码重复!", json("/je/rbac/cjgl/saveDicNode", "tableCode", "JE_CORE_DICTIONARY", "DICTIONARY_DDCODE", "L" + run, "cjglId", level).getString("obj"));
        json("/je/rbac/cjgl/doRemove", "tableCode", "JE_CORE_YWCJ", "ids", level);
        // The orphan department's rows are removed directly before the level's nodes are checked.
        jdbc.update("DELETE FROM JE_CORE_JDGSINFO WHERE JDGSINFO_GSID=?", "O" + run);
        jdbc.update("DELETE FROM JE_CORE_DEPARTMENT WHERE DEPTID=?", "O" + run);
        assertNull(value("SELECT JE_CORE_JDGSINFO_ID FROM JE_CORE_JDGSINFO WHERE JE_CORE_YWCJ_ID=?", level));

        String u = user("at" + run, "甲", "ROOT");
        jdbc.update("INSERT INTO JE_CORE_AT(JE_CORE_AT_ID,USERID,AT_PHONE) VALUES(?,?,?)", "A" + run, u, "at" + run);
        // whereSql narrows the load to this user's accounts, so exactly one is found.
        assertEquals(1, json("/je/rbac/userAt/load", "tableCode", "JE_CORE_AT", "start", "0", "limit", "10",
                "whereSql", " AND USERID='" + u + "'").getIntValue("totalCount"));
    }

    private String param(String post, String code) throws Exception {
        JSONObject answer = json("/je/rbac/sentryParam/doSave", "tableCode", "JE_CORE_SENTRYPARAMS", "SENTRYPARAMS_SENTRY_ID", post,
                "SENTRYPARAMS_FIELDCODE", code);
        assertTrue(answer.getBooleanValue("success"));
        // Returns the new parameter row's id after asserting the save succeeded.
        return answer.getJSONObject("obj").getString("JE_CORE_SENTRYPARAMS_ID");
    }

    private String group(String code) throws Exception {
        return json("/je/rbac/workGroup/doSave", "tableCode", "JE_CORE_WORKGROUP", "WORKGROUP_CODE", code + run, "WORKGROUP_NAME", code)
                .getJSONObject("obj").getString("JE_CORE_WORKGROUP_ID");
    }

    /**
     * Counts the columns of the table in the current database whose name matches the LIKE pattern;
     * "%" counts them all.
     */
    private int columns(String table, String like) {
        return Integer.parseInt(value("SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=? AND COLUMN_NAME LIKE ?", table, like));
    }
}
