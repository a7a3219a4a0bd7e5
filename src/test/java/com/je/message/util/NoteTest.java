package com.je.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.service.PCServiceTemplate;
import com.je.test.ContextTest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 短信：网关地址(JE_SYS_NOTE_URL)指向本机的小接收端，它收到号码与内容并答发送条数；日志记录；未配置网关的错误
 */
public class NoteTest extends ContextTest {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Written by the HTTP server's threads and read by the test, hence a copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private HttpServer gateway;
    private String token;
    private String[] previous;

    @Before
    public void startGateway() throws Exception {
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 9118), 0);
        gateway.createContext("/sms", exchange -> {
            String form = URLDecoder.decode(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), "UTF-8");
            received.add(form);
            // Pulls the mobile value out of the decoded form. For
            // "mobile=13800000001,13800000002&content=…" it yields the two numbers, so the
            // receiver answers "2".
            String mobiles = form.replaceAll(".*mobile=([^&]*).*", "$1");
            byte[] answer = String.valueOf(mobiles.split(",").length).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        gateway.start();
        token = adminToken();
        previous = writeSysVars(token, "JE_SYS_NOTE_URL", "http://127.0.0.1:9118/sms", "JE_SYS_NOTELOG", "1");
    }

    @After
    public void stopGateway() throws Exception {
        writeSysVars(token, previous);
        gateway.stop(0);
    }

    @Test
    public void sendNoteMsgReachesTheGateway() throws Exception {
        // nanoTime keeps the text unique, so the log row can be found by it.
        String text = "验证码" + System.nanoTime();
        assertEquals("短信已发送!", answer(post("/je/message/message/sendNoteMsg").param("tokenId", token)
                .param("phoneNumber", "13800000001,13800000002").param("toUser", "两人").param("context", "<b>" + text + "</b>")).getString("obj"));
        // Checked without waiting, so the send reaches the receiver before the endpoint answers.
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains("mobile=13800000001,13800000002"));
        // The HTML tags around the text are gone and the content continues with "【" right after
        // the text.
        assertTrue(received.get(0).contains("content=" + text + "【"));
        List<Map> logs = pcServiceTemplate.queryMapBySql("SELECT NOTELOG_STATUS,NOTELOG_SENDCOUNT FROM JE_SYS_NOTELOG WHERE NOTELOG_CONTEXT LIKE ?",
                new Object[]{text + "%"});
        assertEquals("1", logs.get(0).get("NOTELOG_STATUS"));
        // The logged send count is the receiver's answer of 2; comparing through String.valueOf
        // accepts either a numeric or a text column value.
        assertEquals("2", String.valueOf(logs.get(0).get("NOTELOG_SENDCOUNT")));

        // With an empty gateway URL the endpoint answers with the configuration error and sends
        // nothing, so the received count stays at 1.
        writeSysVars(token, "JE_SYS_NOTE_URL", "");
        assertEquals("未配置短信网关地址(JE_SYS_NOTE_URL)!", answer(post("/je/message/message/sendNoteMsg").param("tokenId", token)
                .param("phoneNumber", "13800000003").param("context", "x")).getString("obj"));
        assertEquals(1, received.size());
    }
}
