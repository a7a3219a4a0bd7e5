package com.je.documentation.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/**
 * 文件夹文件：上传两个文件，列出，打包下载，删除
 */
public class FileControllerTest extends ContextTest {

    @Test
    public void uploadListPackageAndRemove() throws Exception {
        String token = adminToken();
        String folder = JEUUID.uuid();
        String[] fields = {"tokenId", token, "tableCode", "JE_SYS_FILE", "FILE_PLUGIN_ID", folder};
        String first = answer(multipart("/je/doc/file/uploadFile", fields, new Object[]{"FILE_ADDRESS", "一.txt", "1".getBytes(StandardCharsets.UTF_8)}))
                .getJSONObject("obj").getString("JE_SYS_FILE_ID");
        String second = answer(multipart("/je/doc/file/uploadFile", fields, new Object[]{"FILE_ADDRESS", "二.txt", "2".getBytes(StandardCharsets.UTF_8)}))
                .getJSONObject("obj").getString("JE_SYS_FILE_ID");
        String where = " AND FILE_PLUGIN_ID='" + folder + "'";
        assertEquals(2, answer(post("/je/doc/file/load").param("tokenId", token).param("tableCode", "JE_SYS_FILE").param("whereSql", where)
                .param("start", "0").param("limit", "10")).getIntValue("totalCount"));

        byte[] zip = mvc.perform(post("/je/doc/file/downloadPackage").header("User-Agent", "Mozilla/5.0").param("tokenId", token)
                .param("ids", first + "," + second)).andReturn().getResponse().getContentAsByteArray();
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            while (in.getNextEntry() != null) {
                entries++;
            }
        }
        assertEquals(2, entries);

        assertEquals("删除成功!", answer(post("/je/doc/file/doRemove").param("tokenId", token).param("ids", first)).getString("obj"));
        assertEquals("传入主键信息错误!", answer(post("/je/doc/file/doRemove").param("tokenId", token)).getString("obj"));
        assertEquals(1, answer(post("/je/doc/file/load").param("tokenId", token).param("tableCode", "JE_SYS_FILE").param("whereSql", where)
                .param("start", "0").param("limit", "10")).getIntValue("totalCount"));
    }
}
