/*
 * Integration tests for login, user choice, logout and password change. They post to the login
 * endpoints through MockMvc and check the answers, the token cache, the wrong-password counters
 * and the user table. The twice helper encodes names and passwords the way the login form does.
 * Tests that insert users, contact rows or codes delete them in a finally block. The @After method
 * clears the administrator's miss counters, so a locked account does not carry into the next test.
 */
package com.je.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.je.cache.service.rbac.TokenUserCacheManager;
import com.je.cache.service.rbac.UserErrorPwCacheManager;
import com.je.core.util.JEUUID;
import com.je.rbac.model.EndUser;
import com.je.test.ContextTest;

/**
 * Log in and out through /rbac/login: the login form posts u / p as base64(base64(x)), which DecryptFilter turns
 * into j_username / j_password; the answer's obj is the token, sent back as tokenId.
 */
public class LoginControllerTest extends ContextTest {

    /** md5 of the seeded administrator's password "admin" */
    private static final String ADMIN_MD5 = "21232f297a57a5a743894a0e4a801fc3";

    /**
     * Plain JDBC for setup and cleanup rows, going around the platform services.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @After
    public void clearErrorCount() {
        // Misses are counted under the login name and under the same name prefixed with
        // "__CODE__"; both keys are removed.
        UserErrorPwCacheManager.removeCache("admin");
        UserErrorPwCacheManager.removeCache("__CODE__admin");
    }

    @Test
    public void login() throws Exception {
        JSONObject answer = login("admin", "admin");
        assertTrue(answer.getBooleanValue("success"));
        assertEquals("OK", answer.getString("code"));
        String token = answer.getString("obj");
        // The token is 32 characters long.
        assertEquals(32, token.length());

        // the token stands for the administrator, with his department
        EndUser user = TokenUserCacheManager.getCacheValue(token);
        // The user is read back from the cache by token; its back-end code and department are
        // those of the seeded administrator.
        assertEquals("admin", user.getBackUserCode());
        assertEquals("ROOT", user.getDeptId());

        // one web login a user (JE_SYS_PCLOGIN = 0): logging in again ends the earlier token
        String next = login("admin", "admin").getString("obj");
        assertNotEquals(token, next);
        assertNull(TokenUserCacheManager.getCacheValue(token));
        assertEquals("admin", TokenUserCacheManager.getCacheValue(next).getUserId());
    }

    @Test
    public void loginWrongPasswordIsCountedUntilLocked() throws Exception {
        // JE_CORE_ERRORPW = 5 in the seed
        JSONObject first = login("admin", "wrong");
        assertFalse(first.getBooleanValue("success"));
        assertEquals("WARNLOCKED", first.getString("code"));
        assertEquals("账号或密码错误,您还剩余[4]次个人密码登录机会!", first.getString("message"));

        // from the second miss on, a picture code comes back and must be posted with the next try
        JSONObject second = login("admin", "wrong");
        assertEquals("WARNCODE", second.getString("code"));
        assertEquals("账号或密码错误,您还剩余[3]次个人密码登录机会!", second.getString("message"));
        // The right password without a code is refused for the code alone; it costs no try, as the
        // next miss still reports 2 left.
        JSONObject noCode = login("admin", "admin");
        assertEquals("WARNCODE", noCode.getString("code"));
        assertEquals("验证码错误!", noCode.getString("message"));

        // obj carries the picture code to post with the next try; each answer hands out a new one.
        String code = noCode.getString("obj");
        // Three more misses count down 2, 1, 0, making five with the first two.
        for (int left = 2; left >= 0; left--) {
            JSONObject miss = answer(loginPost("admin", "wrong").param("code", code));
            assertEquals("WARNCODE", miss.getString("code"));
            assertEquals("账号或密码错误,您还剩余[" + left + "]次个人密码登录机会!", miss.getString("message"));
            code = miss.getString("obj");
        }
        // five misses: even the right password with the right code is refused
        JSONObject locked = answer(loginPost("admin", "admin").param("code", code));
        assertFalse(locked.getBooleanValue("success"));
        assertEquals("WARNLOCKED", locked.getString("code"));
        assertEquals("账号或者密码错误超过[5]次,请使用其他方式登录!", locked.getString("message"));
    }

    @Test
    public void rightLoginClearsTheMissesOfTheLoginName() throws Exception {
        // JE_CORE_VERIFY = BM: the login name is BACKUSERCODE, here not the USERCODE
        String name = "j1" + System.nanoTime();
        // USERCODE is "u" plus the name while BACKUSERCODE is the name itself, so logging in by
        // name goes through the back-end code; the password hash is that of "admin".
        jdbcTemplate.update("INSERT INTO JE_CORE_ENDUSER (USERID,USERCODE,BACKUSERCODE,USERNAME,PASSWORD,DEPTID,"
                + "STATUS,ISSYSUSER,VALID,EXPIRYDATE,ZHID) VALUES (?,?,?,?,?,'ROOT','1','1','1','YJ','SYSTEM')",
                JEUUID.uuid(), "u" + name, name, name, ADMIN_MD5);
        try {
            // Two misses; the second answers the picture code that the right login then needs.
            login(name, "wrong");
            String code = login(name, "wrong").getString("obj");
            assertEquals("OK", answer(loginPost(name, "admin").param("code", code)).getString("code"));
            // After the right login the next miss leaves 4 again, so that login reset the count.
            JSONObject miss = login(name, "wrong");
            assertEquals("WARNLOCKED", miss.getString("code"));
            assertEquals("账号或密码错误,您还剩余[4]次个人密码登录机会!", miss.getString("message"));
        } finally {
            jdbcTemplate.update("DELETE FROM JE_CORE_ENDUSER WHERE BACKUSERCODE=?", name);
            UserErrorPwCacheManager.removeCache(name);
            UserErrorPwCacheManager.removeCache("__CODE__" + name);
        }
    }

    @Test
    public void loginWithoutUserName() throws Exception {
        // An empty u is refused like a wrong password, counting a miss with 4 tries left.
        JSONObject answer = answer(post("/rbac/login/login").param("u", "").param("p", twice("admin")));
        assertFalse(answer.getBooleanValue("success"));
        assertEquals("WARNLOCKED", answer.getString("code"));
        assertEquals("账号或密码错误,您还剩余[4]次个人密码登录机会!", answer.getString("message"));
        // No token is issued.
        assertNull(answer.get("obj"));
    }

    @Test
    public void checkUser() throws Exception {
        // one account code on two users: login answers the users to choose from, checkUser logs in the chosen one
        String code = "j1" + System.nanoTime();
        // Two users share one code and the same "admin" password hash.
        String first = insertUser(code);
        String second = insertUser(code);
        try {
            JSONObject check = login(code, "admin");
            assertTrue(check.getBooleanValue("success"));
            assertEquals("CHECK", check.getString("code"));
            JSONArray rows = JSON.parseArray(check.getString("obj"));
            assertEquals(2, rows.size());
            // The state id comes from the first row and is posted along with the chosen user's id.
            String checkStateId = rows.getJSONObject(0).getString("CHECKID");

            JSONObject chosen = answer(post("/rbac/login/checkUser").param("checkStateId", checkStateId).param("userId", second));
            assertTrue(chosen.getBooleanValue("success"));
            assertEquals("OK", chosen.getString("code"));
            // The new token belongs to the chosen second user, not the first.
            assertEquals(second, TokenUserCacheManager.getCacheValue(chosen.getString("obj")).getUserId());

            // the choice is spent: the same state again is refused
            JSONObject again = answer(post("/rbac/login/checkUser").param("checkStateId", checkStateId).param("userId", first));
            assertFalse(again.getBooleanValue("success"));
            assertEquals("OTHER", again.getString("code"));
            assertEquals("状态机不对，请重新登录!", again.getString("message"));
        } finally {
            jdbcTemplate.update("DELETE FROM JE_CORE_ENDUSER WHERE BACKUSERCODE=?", code);
        }
    }

    @Test
    public void logout() throws Exception {
        String token = login("admin", "admin").getString("obj");
        // Logging out removes the token from the cache.
        JSONObject answer = answer(post("/rbac/login/logout").param("tokenId", token));
        assertTrue(answer.getBooleanValue("success"));
        assertEquals("成功", answer.getString("obj"));
        assertNull(TokenUserCacheManager.getCacheValue(token));

        // a request with the ended token has no user
        JSONObject after = answer(post("/rbac/login/setPhoneQRcode").param("tokenId", token).param("code", "123456"));
        assertFalse(after.getBooleanValue("success"));
        assertEquals("账号未登录!", after.getString("msg"));
    }

    @Test
    public void modifyPw() throws Exception {
        String email = "j1" + System.nanoTime() + "@example.com";
        // A JE_CORE_AT row ties the administrator to a fresh address, which the reset below posts
        // in place of a login name.
        jdbcTemplate.update("INSERT INTO JE_CORE_AT (JE_CORE_AT_ID,USERID,AT_EMAIL) VALUES (?,?,?)",
                JEUUID.uuid(), "admin", email);
        try {
            // the code is sent to the e-mail address, then posted with the new password
            JSONObject sent = answer(post("/rbac/login/sendRandom").param("type", "EMAIL").param("cz", "ZH").param("email", email));
            assertTrue(sent.getBooleanValue("success"));
            // The sent code is read back from the active JE_CORE_RANDOMNUM row for this address.
            String code = jdbcTemplate.queryForObject(
                    "SELECT RANDOMNUM_YZM FROM JE_CORE_RANDOMNUM WHERE RANDOMNUM_ZH=? AND SY_STATUS='1'", String.class, email);

            // Prefixing "x" guarantees a code that differs from the stored one.
            JSONObject wrongCode = answer(post("/rbac/login/modifyPw").param("u", twice(email)).param("p", twice("new-pw"))
                    .param("type", "EMAIL").param("code", "x" + code));
            assertFalse(wrongCode.getBooleanValue("success"));
            assertEquals("验证码过期或错误!", wrongCode.getString("message"));

            JSONObject changed = answer(post("/rbac/login/modifyPw").param("u", twice(email)).param("p", twice("new-pw"))
                    .param("type", "EMAIL").param("code", code));
            assertTrue(changed.getBooleanValue("success"));
            assertEquals("密码修改成功!", changed.getString("message"));

            // After the change the old password counts as a miss.
            JSONObject old = login("admin", "admin");
            assertFalse(old.getBooleanValue("success"));
            assertEquals("WARNLOCKED", old.getString("code"));
            // The new password works; the @After clears the miss left by the login just above.
            assertTrue(login("admin", "new-pw").getBooleanValue("success"));
        } finally {
            // Restores the seeded hash so later tests can log in as admin with "admin".
            jdbcTemplate.update("UPDATE JE_CORE_ENDUSER SET PASSWORD=? WHERE USERID='admin'", ADMIN_MD5);
            jdbcTemplate.update("DELETE FROM JE_CORE_AT WHERE AT_EMAIL=?", email);
            jdbcTemplate.update("DELETE FROM JE_CORE_RANDOMNUM WHERE RANDOMNUM_ZH=?", email);
        }
    }

    /**
     * Inserts an active user under ROOT, using the given code as both user codes and as the name,
     * with the "admin" password hash; returns its new id.
     */
    private String insertUser(String code) {
        String id = JEUUID.uuid();
        jdbcTemplate.update("INSERT INTO JE_CORE_ENDUSER (USERID,USERCODE,BACKUSERCODE,USERNAME,PASSWORD,DEPTID,"
                + "STATUS,ISSYSUSER,VALID,EXPIRYDATE,ZHID) VALUES (?,?,?,?,?,'ROOT','1','1','1','YJ','SYSTEM')",
                id, code, code, code, ADMIN_MD5);
        return id;
    }

    private JSONObject login(String user, String password) throws Exception {
        return answer(loginPost(user, password));
    }

    /**
     * Both values are encoded twice as the form does; callers add a code parameter for the
     * picture-code step.
     */
    private MockHttpServletRequestBuilder loginPost(String user, String password) {
        return post("/rbac/login/login").param("u", twice(user)).param("p", twice(password));
    }

    /** what the login form posts: base64(base64(x)) */
    private static String twice(String value) {
        // Encodes the UTF-8 bytes once, then base64-encodes those bytes again: "admin" becomes
        // "YWRtaW4=" and then "WVdSdGFXND0=".
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(encoder.encode(value.getBytes(StandardCharsets.UTF_8)));
    }
}
