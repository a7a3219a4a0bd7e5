/*
 * Drives the user endpoints end to end. It saves two users and checks their rows, phone account
 * and role link by SQL, then takes them through the code uniqueness check, update, disable and
 * enable, a department move, password reset and change, a photo update and removal. The steps
 * share the two user ids and must run in order, because removal deletes both rows. A second test
 * checks which manager remains leader of the old department after one of two managers moves. The
 * private save helper posts the user form and returns the new USERID.
 */
package com.je.rbac.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * Users /je/rbac/user: two users saved as the user form posts them (each save posts a licence event, so this class
 * runs in a JVM of its own), a duplicate code refused, then update, disable and enable, move to another department,
 * password reset and change, photo, remove.
 */
public class UserControllerTest extends RbacTestSupport {

    @Test
    public void users() throws Exception {
        String dept = dept("UD1", "ROOT");
        String other = dept("UD2", "ROOT");
        String code = "u" + run;
        String first = save(code, "张三", dept);
        // The second code is the first with b appended, so the check below for the first code
        // finds exactly one holder.
        String second = save(code + "b", "李四", dept);
        assertEquals(code, value("SELECT USERCODE FROM JE_CORE_ENDUSER WHERE USERID=?", first));
        // The form posts no password, so this checks that saving stores the default hash.
        assertEquals(PASSWORD_MD5, value("SELECT PASSWORD FROM JE_CORE_ENDUSER WHERE USERID=?", second));
        // the user's login code is his phone account (JE_CORE_AT), and he holds the department's role
        assertEquals(code, value("SELECT AT_PHONE FROM JE_CORE_AT WHERE USERID=?", first));
        assertEquals(dept, value("SELECT R.DEPTID FROM JE_CORE_ROLE R JOIN JE_CORE_ROLE_USER U ON U.ROLEID=R.ROLEID WHERE U.USERID=?", first));

        // the form checks the code before saving: taken, and free
        assertFalse(json("/je/rbac/user/checkFieldUniquen", "tableCode", "JE_CORE_ENDUSER", "FIELDCODE", "BACKUSERCODE",
                "BACKUSERCODE", code, "whereSql", " AND STATUS='1'").getBooleanValue("success"));
        // With x appended no user holds the code, so the check passes; whereSql restricts both
        // checks to rows with STATUS 1.
        assertTrue(json("/je/rbac/user/checkFieldUniquen", "tableCode", "JE_CORE_ENDUSER", "FIELDCODE", "BACKUSERCODE",
                "BACKUSERCODE", code + "x", "whereSql", " AND STATUS='1'").getBooleanValue("success"));

        // The code and department are posted unchanged beside the new name.
        json("/je/rbac/user/doUpdate", "tableCode", "JE_CORE_ENDUSER", "USERID", first, "BACKUSERCODE", code, "USERNAME", "张三丰", "DEPTID", dept);
        assertEquals("张三丰", value("SELECT USERNAME FROM JE_CORE_ENDUSER WHERE USERID=?", first));

        // The message carries the number of rows disabled, here 1, and STATUS drops to 0.
        assertEquals("1条记录已禁用!", json("/je/rbac/user/doDisable", "ids", second).getString("obj"));
        assertEquals("0", value("SELECT STATUS FROM JE_CORE_ENDUSER WHERE USERID=?", second));
        // An empty id list is refused with success false rather than disabling nothing.
        assertFalse(json("/je/rbac/user/doDisable", "ids", "").getBooleanValue("success"));
        json("/je/rbac/user/doEnabled", "ids", second);
        assertEquals("1", value("SELECT STATUS FROM JE_CORE_ENDUSER WHERE USERID=?", second));
        // Enabling sets VALID to 1 as well as STATUS.
        assertEquals("1", value("SELECT VALID FROM JE_CORE_ENDUSER WHERE USERID=?", second));

        json("/je/rbac/user/doUpdateDept", "ids", second, "deptId", other);
        assertEquals(other, value("SELECT DEPTID FROM JE_CORE_ENDUSER WHERE USERID=?", second));

        // the administrator resets the password; the user changes it himself, and the old one is refused
        jdbc.update("UPDATE JE_CORE_ENDUSER SET PASSWORD='x' WHERE USERID=?", first);
        // The stored password was overwritten with x just before, so the login with 123456 that
        // follows can succeed only through this reset.
        assertEquals("密码已重置为123456!", json("/je/rbac/user/resetPassWord", "ids", first).getString("obj"));
        // The user's own token, so modifyPassWord acts on this user rather than the administrator.
        String userToken = answer(post("/rbac/login/login").param("j_username", code).param("j_password", "123456")).getString("obj");
        JSONObject wrong = JSONObject.parseObject(callAs(userToken, "/je/rbac/user/modifyPassWord", "oldPw", "nope", "newPw", "n1"));
        assertEquals("原始密码不正确，请重新输入!", wrong.getString("obj"));
        // With the right old password the change goes through, and logging in with n1 shows it was
        // stored.
        callAs(userToken, "/je/rbac/user/modifyPassWord", "oldPw", "123456", "newPw", "n1");
        assertTrue(answer(post("/rbac/login/login").param("j_username", code).param("j_password", "n1")).getBooleanValue("success"));

        // Only PHOTO is posted besides the key.
        json("/je/rbac/user/doUpdateInfo", "tableCode", "JE_CORE_ENDUSER", "USERID", first, "PHOTO", "/JE/data/photo.png");
        assertEquals("/JE/data/photo.png", value("SELECT PHOTO FROM JE_CORE_ENDUSER WHERE USERID=?", first));

        // Both ids go in one comma-separated call, and the count in the message is 2.
        assertEquals("2条记录已删除!", json("/je/rbac/user/doRemove", "ids", first + "," + second).getString("obj"));
        // value yields null when no row matches, so neither user row remains and, below, no role
        // link either.
        assertNull(value("SELECT USERID FROM JE_CORE_ENDUSER WHERE USERID IN (?,?)", first, second));
        assertNull(value("SELECT USERID FROM JE_CORE_ROLE_USER WHERE USERID=?", first));
    }

    @Test
    public void movingOneOfTwoManagersLeavesTheOtherAsLeaderOfTheOldDepartment() throws Exception {
        String dept = dept("UM1", "ROOT");
        String other = dept("UM2", "ROOT");
        String stays = user("m1" + run, "甲", dept);
        String leaves = user("m2" + run, "乙", dept);
        // Both users are flagged as managers directly in the table, since neither save sets
        // ISMANAGER.
        jdbc.update("UPDATE JE_CORE_ENDUSER SET ISMANAGER='1' WHERE USERID IN (?,?)", stays, leaves);
        json("/je/rbac/user/doUpdateDept", "ids", leaves, "deptId", other);
        // ZGLDID of the old department must name the manager who stayed.
        assertEquals(stays, value("SELECT ZGLDID FROM JE_CORE_DEPARTMENT WHERE DEPTID=?", dept));
    }

    /**
     * Posts the fields the user form posts, asserts success and reads USERID from the saved record
     * in obj.
     */
    private String save(String code, String name, String dept) throws Exception {
        JSONObject answer = json("/je/rbac/user/doSave", "tableCode", "JE_CORE_ENDUSER", "BACKUSERCODE", code, "USERNAME", name,
                "DEPTID", dept, "STATUS", "1", "ISSYSUSER", "1", "GENDER", "MAN");
        assertTrue(answer.getBooleanValue("success"));
        return answer.getJSONObject("obj").getString("USERID");
    }
}
