/*
 * Uploads two attachments under a random key of the login-log table, runs the document check over
 * them, deletes the stored file of one and runs the clear endpoint. No business row exists for
 * that key, so the check marks each record with status 0 and the business-data-missing message.
 * Clearing then removes only the record whose file is gone, which leaves one. The where clause on
 * DOCUMENT_PKVALUE limits both calls to these two records.
 */
package com.je.document.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.constants.doc.JEFileType;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.DocumentManager;
import com.je.document.service.JeFileManager;
import com.je.test.ContextTest;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 附件管理：检查附件(业务数据、文件是否存在)，清除文件已不存在的附件记录
 */
public class DocManagerControllerTest extends ContextTest {

    @Autowired
    private DocumentManager documentManager;
    @Autowired
    private JeFileManager jeFileManager;

    @Test
    public void checkAndClearMissingFiles() throws Exception {
        String token = adminToken();
        String pk = JEUUID.uuid();
        String[] fields = {"tokenId", token, "tableCode", "JE_SYS_LOGINLOG", "pkValue", pk};
        for (String name : new String[]{"a.txt", "b.txt"}) {
            body(multipart("/je/doc/document/uploadFile", fields, new Object[]{"formUploadFiles", name, name.getBytes(StandardCharsets.UTF_8)}));
        }
        String where = " AND DOCUMENT_PKVALUE='" + pk + "'";
        assertEquals("检查成功!", answer(post("/je/doc/docManager/doCheckDoc").param("tokenId", token).param("whereSql", where)).getString("obj"));
        DynaBean gone = documentManager.getDocInfoList(where + " AND DOCUMENT_DOCNAME='a.txt'", "").get(0);
        assertEquals("0", gone.getStr("DOCUMENT_CHECKSTATUS"));
        assertEquals("业务数据不存在", gone.getStr("DOCUMENT_CHECKINFO"));

        // Deleting the stored file behind a.txt makes it the only record the clear step removes.
        jeFileManager.deleteFile(gone.getStr("DOCUMENT_ADDRESS"), JEFileType.PROJECT);
        assertEquals("清除成功!", answer(post("/je/doc/docManager/doClearNoExistDoc").param("tokenId", token).param("whereSql", where)).getString("obj"));
        assertNull(documentManager.getDocInfoByPk(gone.getStr("JE_CORE_DOCUMENT_ID"), ""));
        assertEquals(1, documentManager.getDocInfoList(where, "").size());
    }
}
