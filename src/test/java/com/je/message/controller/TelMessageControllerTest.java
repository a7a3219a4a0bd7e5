package com.je.message.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.util.DateUtils;
import com.je.table.TableTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 手机短信：在用户设计的业务表(SJDX_* 字段)上保存记录，立即发送到本机的短信网关接收端，或保存定时任务到时由 msgNoticeService 发送
 */
public class TelMessageControllerTest extends TableTestSupport {

    /**
     * Written by the HTTP server's threads and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private HttpServer gateway;
    private String[] previous;

    @Before
    public void startGateway() throws Exception {
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 9121), 0);
        // Records each URL-decoded form body and answers a one-byte body "1"; the declared length
        // 1 matches the single byte written.
        gateway.createContext("/sms", exchange -> {
            received.add(URLDecoder.decode(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), "UTF-8"));
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write('1');
            }
        });
        gateway.start();
        // writeSysVars hands back the values it replaced; stopGateway writes them back.
        previous = writeSysVars(tokenId, "JE_SYS_NOTE_URL", "http://127.0.0.1:9121/sms");
    }

    @After
    public void stopGateway() throws Exception {
        // Restores the gateway URL before the receiver goes away.
        writeSysVars(tokenId, previous);
        gateway.stop(0);
    }

    @Test
    public void saveSendsAtOnceOrAtTheSetTime() throws Exception {
        String code = marker + "_SJDX";
        // Each field is given as NAME:TYPE. SJDX_RYDH holds the numbers, SJDX_DXNR the text,
        // SJDX_SFDS the timed flag and SJDX_DSFSSJ the send time.
        tableManager.createTable(design(code, "SJDX_RYDH:VARCHAR1000", "SJDX_DXNR:VARCHAR1000", "SJDX_SFDS:YESORNO", "SJDX_DSFSSJ:DATETIME"));
        String now = "立即" + marker;
        assertTrue(answer(post("/je/message/telMessage/doSave").param("tokenId", tokenId).param("tableCode", code)
                .param("SJDX_RYDH", "13900000001,13900000002").param("SJDX_DXNR", now).param("SJDX_SFDS", "0")).getBooleanValue("success"));
        // Two comma-separated numbers give two gateway requests that each contain the text.
        assertEquals(2L, waitFor(now, 2));

        String later = "定时" + marker;
        // Two seconds ahead, formatted with the same DateUtils call so it can be compared as a
        // string with TIMEDTASK_STARTTIME below.
        String at = DateUtils.formatDateTime(new Date(System.currentTimeMillis() + 2000));
        answer(post("/je/message/telMessage/doSave").param("tokenId", tokenId).param("tableCode", code)
                .param("SJDX_RYDH", "13900000003,13900000004").param("SJDX_DXNR", later).param("SJDX_SFDS", "1").param("SJDX_DSFSSJ", at));
        Map task = pcServiceTemplate.queryMapBySql("SELECT TIMEDTASK_BEAN,TIMEDTASK_STARTTIME FROM JE_SYS_TIMEDTASK WHERE TIMEDTASK_PARAMSVALUE LIKE ?",
                new Object[]{"%" + later + "%"}).get(0);
        assertEquals("msgNoticeService", task.get("TIMEDTASK_BEAN"));
        assertEquals(at, task.get("TIMEDTASK_STARTTIME"));
        // Checked right after saving, well inside the two seconds, so nothing for the timed text
        // may have arrived yet.
        assertEquals("not before its time", 0L, received.stream().filter(form -> form.contains(later)).count());
        assertEquals(2L, waitFor(later, 2));
        // Each number gets its own request, so one form carries mobile=13900000004 together with
        // the timed text.
        assertTrue(received.stream().anyMatch(form -> form.contains("mobile=13900000004") && form.contains(later)));
        // Both records were stored in the designed table, the timed one as well as the immediate
        // one.
        assertEquals(2, pcServiceTemplate.queryMapBySql("SELECT 1 FROM " + code).size());
    }

    /** 等到接收端收到 count 条含 text 的短信(最多 10 秒)，答收到的条数 */
    private long waitFor(String text, int count) throws InterruptedException {
        // Polls every 100 ms until count forms contain text or 10000 ms pass. It returns the last
        // count seen, so a timeout shows up in the caller's assertion as the smaller number.
        long end = System.currentTimeMillis() + 10000;
        long n;
        while ((n = received.stream().filter(form -> form.contains(text)).count()) < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return n;
    }
}
