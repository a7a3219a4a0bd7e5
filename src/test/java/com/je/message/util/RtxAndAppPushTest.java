package com.je.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.test.ContextTest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RTX 提醒与 APP 推送：服务器地址(JE_SYS_RTXIP/JE_SYS_RTXPORT、JE_SYS_PUSHURL)指向本机的小接收端，它收到接收人与内容
 */
public class RtxAndAppPushTest extends ContextTest {

    /**
     * Written by the HTTP server's threads and read by the test, hence a copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private String token;
    private String[] previous;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9119), 0);
        // The root context takes every path, so both the RTX path and the /push path land here.
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // A missing query is recorded as empty. The entry reads "path?query body", and the two
            // parts use different charsets.
            received.add(exchange.getRequestURI().getPath() + "?" + URLDecoder.decode(query == null ? "" : query, "GBK")
                    + " " + URLDecoder.decode(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), "UTF-8"));
            byte[] answer = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        token = adminToken();
        previous = writeSysVars(token, "JE_SYS_RTXIP", "127.0.0.1", "JE_SYS_RTXPORT", "9119", "JE_SYS_PUSHURL", "http://127.0.0.1:9119/push");
    }

    @After
    public void stopServer() throws Exception {
        writeSysVars(token, previous);
        server.stop(0);
    }

    @Test
    public void rtxNotifyAndAppPushReachTheirServers() throws Exception {
        assertEquals("发送成功!", answer(post("/je/message/message/sendMsg").param("tokenId", token).param("type", "rtx")
                .param("value", "u1,u2").param("context", "提醒内容")).getString("obj"));
        // The RTX notice goes out as /sendnotify.cgi with receiver, title and msg in the query,
        // and is recorded before the endpoint answers.
        assertTrue(received.get(0), received.get(0).startsWith("/sendnotify.cgi?receiver=u1,u2&title=调试RTX发送&msg=提醒内容"));

        answer(post("/je/message/message/sendGtMsg").param("tokenId", token).param("userIds", "admin,u2").param("title", "APP标题")
                .param("content", "APP内容").param("type", "MSG").param("params", "{\"id\":\"1\"}"));
        // The push may arrive later, so the test waits up to 50 × 100 ms for the second record.
        for (int i = 0; i < 50 && received.size() < 2; i++) {
            Thread.sleep(100);
        }
        String push = received.get(1);
        assertTrue(push, push.startsWith("/push/push/sendMsg?"));
        // The user ids, the title and the params JSON must all be in the recorded push request.
        assertTrue(push.contains("userIds=admin,u2") && push.contains("title=APP标题") && push.contains("\"params\":{\"id\":\"1\"}"));
    }
}
