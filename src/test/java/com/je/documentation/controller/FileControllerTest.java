/*
 * Drives the folder-file controller under /je/doc/file through MockMvc as admin, with JE_SYS_FILE
 * rows grouped by FILE_PLUGIN_ID. Each test uses a fresh uuid as the folder key, so counts from
 * load only see that test's rows. The tests cover upload, paged listing, zip download of several
 * files and removal. They also cover new files copied from the platform templates and copy-paste
 * into another FILE_DIC_ID with its own stored file.
 */
package com.je.documentation.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.constants.doc.JEFileType;
import com.je.core.util.JEUUID;
import com.je.document.service.JeFileManager;
import com.je.test.ContextTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 文件夹文件：上传两个文件，列出，打包下载，删除
 */
public class FileControllerTest extends ContextTest {

    @Autowired
    private JeFileManager jeFileManager;

    @Test
    public void uploadListPackageAndRemove() throws Exception {
        String token = adminToken();
        String folder = JEUUID.uuid();
        // Both uploads reuse the same field pairs, so both rows carry the folder key that the
        // whereSql filter below matches.
        String[] fields = {"tokenId", token, "tableCode", "JE_SYS_FILE", "FILE_PLUGIN_ID", folder};
        String first = answer(multipart("/je/doc/file/uploadFile", fields, new Object[]{"FILE_ADDRESS", "一.txt", "1".getBytes(StandardCharsets.UTF_8)}))
                .getJSONObject("obj").getString("JE_SYS_FILE_ID");
        String second = answer(multipart("/je/doc/file/uploadFile", fields, new Object[]{"FILE_ADDRESS", "二.txt", "2".getBytes(StandardCharsets.UTF_8)}))
                .getJSONObject("obj").getString("JE_SYS_FILE_ID");
        String where = " AND FILE_PLUGIN_ID='" + folder + "'";
        assertEquals(2, answer(post("/je/doc/file/load").param("tokenId", token).param("tableCode", "JE_SYS_FILE").param("whereSql", where)
                .param("start", "0").param("limit", "10")).getIntValue("totalCount"));

        // The response body is the zip itself, so it is read as raw bytes; counting its entries
        // with ZipInputStream shows that both selected files were packed.
        byte[] zip = mvc.perform(post("/je/doc/file/downloadPackage").header("User-Agent", "Mozilla/5.0").param("tokenId", token)
                .param("ids", first + "," + second)).andReturn().getResponse().getContentAsByteArray();
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            while (in.getNextEntry() != null) {
                entries++;
            }
        }
        assertEquals(2, entries);

        // Removing the first file leaves one row for the folder; a call without ids answers with
        // the error text instead of removing anything.
        assertEquals("删除成功!", answer(post("/je/doc/file/doRemove").param("tokenId", token).param("ids", first)).getString("obj"));
        assertEquals("传入主键信息错误!", answer(post("/je/doc/file/doRemove").param("tokenId", token)).getString("obj"));
        assertEquals(1, answer(post("/je/doc/file/load").param("tokenId", token).param("tableCode", "JE_SYS_FILE").param("whereSql", where)
                .param("start", "0").param("limit", "10")).getIntValue("totalCount"));
    }

    /** 新建文件：复制文件根目录下的模板 doc.<类型> 为文件夹文件 */
    @Test
    public void newFileFromTemplate() throws Exception {
        String token = adminToken();
        String folder = JEUUID.uuid();
        // Each type copies doc.<type> from the platform newDoc folder; the new row's FILE_NAME is
        // fileName plus the extension, and its stored bytes equal the template's.
        for (String type : new String[]{"xlsx", "pptx"}) {
            JSONObject file = answer(post("/je/doc/file/newFile").param("tokenId", token).param("tableCode", "JE_SYS_FILE")
                    .param("FILE_PLUGIN_ID", folder).param("fileName", "新建").param("fileType", type)).getJSONObject("obj");
            assertEquals("新建." + type, file.getString("FILE_NAME"));
            assertArrayEquals(Files.readAllBytes(jeFileManager.readFile("/JE/data/documentation/newDoc/doc." + type, JEFileType.PLATFORM).toPath()),
                    Files.readAllBytes(jeFileManager.readFile(file.getString("FILE_ADDRESS"), JEFileType.PROJECT).toPath()));
        }
        // No paging parameters are given here, and both new rows must be counted for the folder.
        assertEquals(2, answer(post("/je/doc/file/load").param("tokenId", token).param("tableCode", "JE_SYS_FILE")
                .param("whereSql", " AND FILE_PLUGIN_ID='" + folder + "'")).getIntValue("totalCount"));
    }

    /** 复制粘贴到另一文件夹：副本属于目标文件夹，有自己的存储文件 */
    @Test
    public void pastedCopyBelongsToTargetFolderWithOwnFile() throws Exception {
        String token = adminToken();
        String folder = JEUUID.uuid();
        // The original sits in dictionary folder <uuid>A and is pasted into <uuid>B. The copy must
        // report B, and its FILE_ADDRESS must differ from the original's and point at an existing
        // file, so the copy has storage of its own.
        JSONObject file = answer(multipart("/je/doc/file/uploadFile", new String[]{"tokenId", token, "tableCode", "JE_SYS_FILE", "FILE_PLUGIN_ID", folder,
                "FILE_DIC_ID", folder + "A"}, new Object[]{"FILE_ADDRESS", "一.txt", "1".getBytes(StandardCharsets.UTF_8)})).getJSONObject("obj");
        JSONObject copy = answer(post("/je/doc/file/paste").param("tokenId", token).param("tableCode", "JE_SYS_FILE").param("FILE_DIC_ID", folder + "B")
                .param("ids", file.getString("JE_SYS_FILE_ID")).param("oper", "copy")).getJSONArray("obj").getJSONObject(0);
        assertEquals(folder + "B", copy.getString("FILE_DIC_ID"));
        assertNotEquals(file.getString("FILE_ADDRESS"), copy.getString("FILE_ADDRESS"));
        assertTrue(jeFileManager.readFile(copy.getString("FILE_ADDRESS"), JEFileType.PROJECT).exists());
    }
}
