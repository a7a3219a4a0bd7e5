package com.je.rbac.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.rbac.service.DepartmentManager;
import com.je.rbac.service.SentryManager;
import com.je.test.ContextTest;

import java.util.List;

import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The users-and-permissions job tests: posts with the administrator's token, and data each test makes for itself
 * (codes unique to the run) through the program's own managers, which post no licence event.
 */
public abstract class RbacTestSupport extends ContextTest {

    /** md5 of "123456", the default password (JE_SYS_PASSWORD) */
    protected static final String PASSWORD_MD5 = "e14fcd72fc01736928c70c08a0328de5";

    /**
     * Eight upper-case characters of a fresh uuid. They go into every code made here, so tests do
     * not collide and rows can be found again.
     */
    protected final String run = JEUUID.uuid().substring(0, 8).toUpperCase();

    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected DepartmentManager departmentManager;
    @Autowired
    protected SentryManager sentryManager;

    protected String token;

    @Before
    public void logIn() throws Exception {
        // A fresh administrator token before every test.
        token = adminToken();
    }

    /** Posts the fields (name, value, name, value ...) with the administrator's token; the answer's text. */
    protected String call(String url, String... fields) throws Exception {
        return callAs(token, url, fields);
    }

    protected String callAs(String tokenId, String url, String... fields) throws Exception {
        MockHttpServletRequestBuilder request = post(url).param("tokenId", tokenId);
        // Fields go in name/value pairs; a trailing name without a value is dropped.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            request.param(fields[i], fields[i + 1]);
        }
        return body(request);
    }

    protected JSONObject json(String url, String... fields) throws Exception {
        return JSON.parseObject(call(url, fields));
    }

    /** A department under the parent, saved by the department manager (with its department role). */
    protected String dept(String code, String parent) {
        DynaBean dept = new DynaBean("JE_CORE_DEPARTMENT", true);
        // Department codes take run as a prefix, while post codes take it as a suffix (code +
        // run). Queries by code must follow suit.
        dept.set("DEPTCODE", run + code);
        dept.set("DEPTNAME", code);
        dept.set("PARENT", parent);
        dept.set("STATUS", "1");
        dept.set("ZHID", "SYSTEM");
        return departmentManager.doSave(dept).getStr("DEPTID");
    }

    /** A post under ROOT, saved by the post manager (with its post role and parameter table). */
    protected String sentry(String code) {
        DynaBean sentry = new DynaBean("JE_CORE_SENTRY", true);
        sentry.set("SENTRYCODE", code + run);
        sentry.set("SENTRYNAME", code);
        sentry.set("PARENT", "ROOT");
        sentry.set("STATUS", "1");
        return sentryManager.doSave(sentry).getStr("SENTRYID");
    }

    /** A system user of the department who may log in with his code and 123456; answers his id. */
    protected String user(String code, String name, String deptId) {
        String id = JEUUID.uuid();
        // The code is used as USERCODE, BACKUSERCODE and PHONE. The user is active, valid and a
        // system user, so he can log in with 123456.
        jdbc.update("INSERT INTO JE_CORE_ENDUSER(USERID,USERCODE,BACKUSERCODE,USERNAME,PASSWORD,DEPTID,STATUS,VALID,ISSYSUSER,SHADOW,ZHID,PHONE,ORDERINDEX)"
                + " VALUES(?,?,?,?,?,?,'1','1','1','0','SYSTEM',?,1)", id, code, code, name, PASSWORD_MD5, deptId, code);
        return id;
    }

    /** The first column of the first row, or null. */
    protected String value(String sql, Object... args) {
        // queryForList gives an empty list when no row matches, where queryForObject would throw.
        List<String> values = jdbc.queryForList(sql, String.class, args);
        return values.isEmpty() ? null : values.get(0);
    }
}
