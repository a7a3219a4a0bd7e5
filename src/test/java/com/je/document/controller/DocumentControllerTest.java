/*
 * Covers the attachment endpoints through MockMvc, using an admin token taken in @Before. Two form
 * files are uploaded under one random key of the login-log table, counted, downloaded singly and
 * as a zip, and then one is removed. A JSP upload and an empty upload must leave no record. The
 * editor endpoint serves its config, stores an uploaded PNG where its returned URL points, and
 * refuses a text file. Each test uses its own random key, so counts see only that test's files.
 */
package com.je.document.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * 附件：表单附件的上传、列表、下载、打包下载、删除；禁止的类型与空上传；富文本编辑器的图片上传
 */
public class DocumentControllerTest extends ContextTest {

    private String token;

    @Before
    public void login() throws Exception {
        token = adminToken();
    }

    @Test
    public void uploadListDownloadZipAndRemoveFormFiles() throws Exception {
        String pk = JEUUID.uuid();
        String[] fields = {"tokenId", token, "tableCode", "JE_SYS_LOGINLOG", "funcCode", "JE_SYS_LOGINLOG", "pkValue", pk};
        JSONObject first = answer(multipart("/je/doc/document/uploadFile", fields, new Object[]{"formUploadFiles", "甲.txt", utf8("内容甲")}));
        assertTrue(first.getBooleanValue("success"));
        assertTrue(answer(multipart("/je/doc/document/uploadFile", fields, new Object[]{"formUploadFiles", "乙.txt", utf8("内容乙")})).getBooleanValue("success"));
        String where = " AND DOCUMENT_PKVALUE='" + pk + "'";
        // loadFormFiles pages with start and limit, while totalCount is the number of records
        // matching the where clause: here both uploads.
        assertEquals(2, answer(post("/je/doc/document/loadFormFiles").param("tokenId", token).param("tableCode", "JE_CORE_DOCUMENT")
                .param("whereSql", where).param("start", "0").param("limit", "10")).getIntValue("totalCount"));

        JSONObject doc = first.getJSONObject("obj");
        // The response body is the stored file itself; it decodes back to the uploaded text
        // because both sides use UTF-8.
        byte[] downloaded = mvc.perform(post("/je/doc/document/download").header("User-Agent", "Mozilla/5.0").param("tokenId", token).param("path", doc.getString("DOCUMENT_ADDRESS")))
                .andReturn().getResponse().getContentAsByteArray();
        assertEquals("内容甲", new String(downloaded, StandardCharsets.UTF_8));

        // The zip is requested by table code and key. Its entries carry the original file names,
        // and names are compared as sets so entry order doesn't matter.
        byte[] zip = mvc.perform(post("/je/doc/document/downLoadZIP").header("User-Agent", "Mozilla/5.0").param("tokenId", token).param("DOCUMENT_TABLECODE", "JE_SYS_LOGINLOG")
                .param("pkValue", pk)).andReturn().getResponse().getContentAsByteArray();
        Set<String> names = new HashSet<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("甲.txt", "乙.txt")), names);

        // Removing by document id, with the owning table passed as beanTableCode, leaves one of
        // the two records.
        assertEquals("文件已删除!", answer(post("/je/doc/document/removeFormFiles").param("tokenId", token).param("tableCode", "JE_CORE_DOCUMENT")
                .param("JE_CORE_DOCUMENT_ID", doc.getString("JE_CORE_DOCUMENT_ID")).param("beanTableCode", "JE_SYS_LOGINLOG")).getString("obj"));
        assertEquals(1, answer(post("/je/doc/document/loadFormFiles").param("tokenId", token).param("tableCode", "JE_CORE_DOCUMENT")
                .param("whereSql", where).param("start", "0").param("limit", "10")).getIntValue("totalCount"));
    }

    @Test
    public void forbiddenTypeAndEmptyUploadAreRefused() throws Exception {
        String pk = JEUUID.uuid();
        String[] fields = {"tokenId", token, "tableCode", "JE_SYS_LOGINLOG", "pkValue", pk};
        // A .jsp upload is answered with an empty body instead of a JSON answer, and must store
        // nothing. These uploads use the part name files, not formUploadFiles.
        assertEquals("", body(multipart("/je/doc/document/uploadFile", fields, new Object[]{"files", "x.jsp", utf8("<% out.print(1); %>")})));
        // An empty part with an empty file name is answered with the failure message; the count of
        // 0 below shows neither upload left a record.
        JSONObject empty = answer(multipart("/je/doc/document/uploadFile", fields, new Object[]{"files", "", new byte[0]}));
        assertEquals("上传失败!", empty.getString("obj"));
        assertEquals(0, answer(post("/je/doc/document/loadFormFiles").param("tokenId", token).param("tableCode", "JE_CORE_DOCUMENT")
                .param("whereSql", " AND DOCUMENT_PKVALUE='" + pk + "'").param("start", "0").param("limit", "10")).getIntValue("totalCount"));
    }

    @Test
    public void editorUploadsAnImageThatItsUrlServes() throws Exception {
        // The config action returns the editor configuration, which must name imageActionName.
        assertTrue(body(get("/je/doc/document/doUEditorOperation").param("action", "config").param("tokenId", token)).contains("\"imageActionName\""));
        // The relative path is resolved against the process working directory.
        byte[] png = Files.readAllBytes(new File("src/test/resources/red.png").toPath());
        // The multipart request has no form fields, so the action and token ride on the query
        // string.
        JSONObject state = answer(multipart("/je/doc/document/doUEditorOperation?action=uploadimage&tokenId=" + token, new String[0],
                new Object[]{"upfile", "red.png", png}));
        assertEquals("SUCCESS", state.getString("state"));
        String url = state.getString("url");
        // The returned URL is relative to the web application root. Joining it with the real path
        // of / gives the stored file, which must match the uploaded bytes, and a GET on the same
        // URL must return 200.
        assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(new File(wac.getServletContext().getRealPath("/") + url).toPath())));
        assertEquals(200, mvc.perform(get(url)).andReturn().getResponse().getStatus());

        // The same action with a .txt file reports the refusal in the state field.
        JSONObject refused = answer(multipart("/je/doc/document/doUEditorOperation?action=uploadimage&tokenId=" + token, new String[0],
                new Object[]{"upfile", "a.txt", utf8("text")}));
        assertEquals("不允许的文件类型", refused.getString("state"));
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
