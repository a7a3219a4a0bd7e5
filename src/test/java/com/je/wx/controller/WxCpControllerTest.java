/*
 * Builds the WeChat Work and DingTalk address books (JE_CP_DEPT, JE_CP_USER) from the platform's
 * departments and users, and checks the rule that a sync needs exactly one top-level department.
 * It also checks that the public account refuses to start without its four settings. Each test
 * gets two new top-level departments and a user in the first; afterwards the derived rows are
 * removed first and then the source rows. System variables changed by a test are restored in
 * finally.
 */
package com.je.wx.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 企业微信、钉钉：由本系统的部门与人员建出通讯录(JE_CP_DEPT、JE_CP_USER)；同步前的一级部门规则；公众号的配置检查
 */
public class WxCpControllerTest extends ContextTest {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Unique ids: "t" plus 12 characters of a UUID, so the rows of different runs never clash.
     */
    private final String deptA = "t" + JEUUID.uuid().substring(0, 12);
    private final String deptB = "t" + JEUUID.uuid().substring(0, 12);
    private final String user = "t" + JEUUID.uuid().substring(0, 12);

    @Before
    public void addDepartmentsAndUser() {
        // Both departments hang directly under ROOT at layer 1, so there are at least two
        // top-level departments, which is what the sync refuses.
        for (String dept : new String[]{deptA, deptB}) {
            pcServiceTemplate.executeSql("INSERT INTO JE_CORE_DEPARTMENT (DEPTID,DEPTNAME,DEPTCODE,STATUS,PARENT,PATH,PARENTPATH,LAYER,NODETYPE,"
                    + "TREEORDERINDEX,ZHID) VALUES (?,?,?,'1','ROOT',?,'/ROOT',1,'LEAF','000001999999','SYSTEM')",
                    new Object[]{dept, "部门" + dept, dept, "/ROOT/" + dept});
        }
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_ENDUSER (USERID,USERCODE,BACKUSERCODE,USERNAME,DEPTID,STATUS,ZHID) VALUES (?,?,?,'成员',?,'1','SYSTEM')",
                new Object[]{user, user, user, deptA});
    }

    @After
    public void removeRows() {
        pcServiceTemplate.executeSql("DELETE FROM JE_CP_USER WHERE USER_BDYH_ID=?", new Object[]{user});
        pcServiceTemplate.executeSql("DELETE FROM JE_CP_DEPT WHERE DEPT_GJBM_ID IN (?,?)", new Object[]{deptA, deptB});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_ENDUSER WHERE USERID=?", new Object[]{user});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DEPARTMENT WHERE DEPTID IN (?,?)", new Object[]{deptA, deptB});
    }

    @Test
    public void addressBookBuiltFromTheSystemAndTheOneTopDepartmentRule() throws Exception {
        String token = adminToken();
        // The same initSysDeptUser call is made for both sides; the second element is the
        // DEPT_TYPE and USER_TYPE value the copied rows carry.
        for (String[] side : new String[][]{{"/je/wx/wxCp", "WX"}, {"/je/dingding/wxCp", "DD"}}) {
            assertEquals("初始化成功!", answer(post(side[0] + "/initSysDeptUser").param("tokenId", token)).getString("obj"));
            List<Map> depts = pcServiceTemplate.queryMapBySql("SELECT JE_CP_DEPT_ID,SY_PARENT FROM JE_CP_DEPT WHERE DEPT_TYPE=? AND DEPT_GJBM_ID=?",
                    new Object[]{side[1], deptA});
            // The copied department keeps ROOT as its parent, and the copied user points at the
            // copied department's id, not the platform's DEPTID.
            assertEquals("ROOT", depts.get(0).get("SY_PARENT"));
            List<Map> users = pcServiceTemplate.queryMapBySql("SELECT JE_CP_DEPT_ID,USER_NAME FROM JE_CP_USER WHERE USER_TYPE=? AND USER_BDYH_ID=?",
                    new Object[]{side[1], user});
            assertEquals(depts.get(0).get("JE_CP_DEPT_ID"), users.get(0).get("JE_CP_DEPT_ID"));
            assertEquals("成员", users.get(0).get("USER_NAME"));
        }
        // writeSysVars returns the earlier values, and finally writes them back even when an
        // assert fails.
        String[] previous = writeSysVars(token, "JE_WXCP_CORPID", "corp", "JE_WXCP_USERCORPSECRET", "secret");
        try {
            // The sync is refused before anything is sent, because of the two top-level
            // departments, with code 10099.
            JSONObject refused = answer(post("/je/wx/wxCp/syncWxDeptUser").param("tokenId", token).param("deptSql", " AND DEPT_TYPE='WX'")
                    .param("userSql", " AND USER_TYPE='WX'"));
            assertEquals("错误: Code=10099, Msg=因为微信强制要求，组织机构只能有一个一级部门，请维护后进行同步!", refused.getJSONObject("obj").getString("msg"));
        } finally {
            writeSysVars(token, previous);
        }
    }

    @Test
    public void publicAccountNeedsItsSettings() throws Exception {
        String token = adminToken();
        // With all four settings empty, the answer is compared as text with startsWith, since its
        // obj uses the unquoted key error.
        String[] previous = writeSysVars(token, "WX_GZH_APPID", "", "WX_GZH_APPSECRET", "", "WX_GZH_TOKEN", "", "WX_GZH_ENCODINGAESKEY", "");
        try {
            assertTrue(body(post("/je/wx/wxMp/checkWxInit").param("tokenId", token))
                    .startsWith("{\"success\":false,\"obj\":{error:\"由于传入的微信公众号参数有误导致微信服务没有正常启动...\"}}"));
            writeSysVars(token, "WX_GZH_APPID", "app", "WX_GZH_APPSECRET", "secret", "WX_GZH_TOKEN", "token", "WX_GZH_ENCODINGAESKEY", "aes");
            // Once all four settings are set, the check answers the plain text true.
            assertEquals("true", body(post("/je/wx/wxMp/checkWxInit").param("tokenId", token)));
        } finally {
            writeSysVars(token, previous);
        }
    }
}
