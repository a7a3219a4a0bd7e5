/*
 * Runs a DwrServlet on the test web context with active reverse Ajax enabled. openPage talks to it
 * through mock requests the way a page does: it fetches a DWR session id, declares the page loaded
 * and registers the user behind a token. The test then sends one DWR message to another user and
 * one to admin and polls admin's script session. The poll must show a call to JE.showPush with
 * admin's message and nothing of the other.
 */
package com.je.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.directwebremoting.servlet.DwrServlet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * 网页推送：页面像 engine.js 那样打开脚本会话并以令牌登记用户，消息以回调方法调用的形式到达接收人的页面
 */
public class WebPushTest extends ContextTest {

    /**
     * Matches a DWR reply such as handleCallback("0","0","abc") or handleCallback("2","0",null).
     * Group 2 is the quoted value without quotes, or null when the reply is null.
     */
    private static final Pattern CALLBACK = Pattern.compile("handleCallback\\(\"\\d+\",\"0\",(\"([^\"]*)\"|null)\\)");

    private DwrServlet servlet;

    @Before
    public void startDwr() throws Exception {
        // The servlet is named dwr-invoker; with active reverse Ajax, scripts pushed to a session
        // come back on the next poll.
        MockServletConfig config = new MockServletConfig(wac.getServletContext(), "dwr-invoker");
        config.addInitParameter("activeReverseAjaxEnabled", "true");
        servlet = new DwrServlet();
        servlet.init(config);
    }

    @After
    public void stopDwr() {
        servlet.destroy();
    }

    @Test
    public void messageReachesOnlyTheReceiversPage() throws Exception {
        String token = adminToken();
        // The array holds {DWR session, script session, registered user}, and admin's token
        // registers "admin".
        String[] adminPage = openPage(token);
        assertEquals("admin", adminPage[2]);
        // A token that is not valid registers no user, so the callback value is null.
        assertEquals(null, openPage("not-a-token")[2]);

        String mine = "给管理员" + JEUUID.uuid();
        String others = "给别人" + JEUUID.uuid();
        // The message to another user is sent first; the poll below must not contain its title.
        body(post("/je/message/message/sendDwrMsg").param("tokenId", token).param("userId", "someone-else").param("title", others)
                .param("callFunction", "JE.showPush"));
        body(post("/je/message/message/sendDwrMsg").param("tokenId", token).param("userId", "admin").param("title", mine)
                .param("context", "内容").param("callFunction", "JE.showPush"));
        String pushed = "";
        for (int i = 0; i < 50 && !pushed.contains("JE.showPush"); i++) {
            Thread.sleep(100);
            // Polls as admin's page with batch id "3" and no call. The reply is unescaped so that
            // the Chinese title can be compared.
            pushed = unescape(dwr("/call/plainpoll/ReverseAjax.dwr", batch(adminPage[1], "3", null, null), adminPage[0], null));
        }
        assertTrue(pushed, pushed.contains("JE.showPush({title:\"" + mine + "\",context:\"内容\""));
        assertFalse(pushed.contains(others));
    }

    /** 打开页面：generateId 取得 DWR 会话，pageLoaded，带令牌调用 DwrUtil.onPageLoad；答 {DWR会话, 脚本会话, 登记的用户ID} */
    private String[] openPage(String token) throws Exception {
        // generateId answers with the new DWR session id as its callback value.
        Matcher id = CALLBACK.matcher(dwr("/call/plaincall/__System.generateId.dwr", batch("", "0", "__System", "generateId"), null, null));
        assertTrue(id.find());
        String dwrSession = id.group(2);
        // The script session id is the DWR session plus "/" plus 10 characters of a uuid.
        String scriptSession = dwrSession + "/" + JEUUID.uuid().substring(0, 10);
        dwr("/call/plaincall/__System.pageLoaded.dwr", batch(scriptSession, "1", "__System", "pageLoaded"), dwrSession, null);
        // The token travels as a tokenId header; the callback value is the user id that onPageLoad
        // registered.
        Matcher user = CALLBACK.matcher(dwr("/call/plaincall/DwrUtil.onPageLoad.dwr", batch(scriptSession, "2", "DwrUtil", "onPageLoad"), dwrSession, token));
        assertTrue(user.find());
        return new String[]{dwrSession, scriptSession, user.group(2)};
    }

    /**
     * Builds a DWR plain-text batch. With a script it describes one call c0 to script.method, for
     * example batch("", "0", "__System", "generateId"). With null it describes a poll starting at
     * reverse-Ajax index 0. Page and instance are fixed.
     */
    private static String batch(String scriptSession, String batchId, String script, String method) {
        String calls = script == null ? "partialResponse=0\nnextReverseAjaxIndex=0\n" : "c0-scriptName=" + script + "\nc0-methodName=" + method + "\nc0-id=0\n";
        return "callCount=1\n" + calls + "batchId=" + batchId + "\ninstanceId=0\npage=%2Fportal.html\nscriptSessionId=" + scriptSession + "\n";
    }

    /**
     * Sets the servlet path and the path info separately so that DWR can route by the path info.
     * The DWRSESSIONID cookie and the tokenId header are added only when given, and the response
     * body is returned as text.
     */
    private String dwr(String pathInfo, String body, String dwrSession, String token) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(wac.getServletContext(), "POST", "/dwr" + pathInfo);
        request.setServletPath("/dwr");
        request.setPathInfo(pathInfo);
        request.setContentType("text/plain");
        request.addHeader("User-Agent", "Mozilla/5.0");
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        if (dwrSession != null) {
            request.setCookies(new Cookie("DWRSESSIONID", dwrSession));
        }
        if (token != null) {
            request.addHeader("tokenId", token);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getContentAsString();
    }

    private static String unescape(String script) {
        Matcher matcher = Pattern.compile("\\\\u([0-9A-Fa-f]{4})").matcher(script);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(text, String.valueOf((char) Integer.parseInt(matcher.group(1), 16)));
        }
        return matcher.appendTail(text).toString();
    }
}
