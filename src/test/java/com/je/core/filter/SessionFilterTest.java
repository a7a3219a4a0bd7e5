/*
 * Sends requests through MockMvc to the program's filter chain and checks how the login check
 * answers. A guarded report query is tried with no token, with an unknown token, with an admin
 * token as a parameter and as a header, and again after logout. assertRefused defines a refusal as
 * status 401 with success false and code NOLOGIN. Two open URLs must answer without any token.
 */
package com.je.core.filter;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.je.test.ContextTest;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The login check in front of the program: a /je request passes only with a valid login token; the URLs of
 * security-url.xml (login, status, the login page's variables) answer without one.
 */
public class SessionFilterTest extends ContextTest {

    /**
     * A guarded /je URL; with a valid token it runs the posted SQL and reports totalCount.
     */
    private static final String REPORT = "/je/report/select";

    @Test
    public void aRequestWithoutAValidTokenIsRefusedAndWithOnePasses() throws Exception {
        assertRefused(post(REPORT).param("sql", "SELECT 1"));
        assertRefused(post(REPORT).param("sql", "SELECT 1").param("tokenId", "no-such-token"));

        String token = adminToken();
        // The token is accepted as a tokenId header as well as a tokenId parameter.
        assertEquals(1, answer(post(REPORT).param("sql", "SELECT 1 AS N").param("tokenId", token)).getIntValue("totalCount"));
        assertEquals(1, answer(post(REPORT).param("sql", "SELECT 1 AS N").header("tokenId", token)).getIntValue("totalCount"));

        // After logout the same token must be refused again.
        answer(post("/rbac/login/logout").param("tokenId", token));
        assertRefused(post(REPORT).param("sql", "SELECT 1").param("tokenId", token));
    }

    @Test
    public void theOpenUrlsAnswerWithoutALogin() throws Exception {
        // The health URL answers with the plain text ok.
        assertEquals("ok", body(post("/je/status/healthy")));
        assertEquals(true, answer(post("/je/sysConfig/sysConfig/loadLoginSysVariables")).getBooleanValue("success"));
    }

    private void assertRefused(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andExpect(status().isUnauthorized()).andReturn().getResponse().getContentAsString();
        JSONObject answer = JSON.parseObject(body);
        assertEquals(false, answer.getBooleanValue("success"));
        assertEquals("NOLOGIN", answer.getString("code"));
    }
}
