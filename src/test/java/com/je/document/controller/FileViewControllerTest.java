/*
 * Uploads a text attachment, reads it back through the file view endpoint, saves new content and
 * reads it again. A save with no content is refused, a path given as name*path reads the same
 * file, and a path with no file behind it gets the not-found message.
 */
package com.je.document.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.util.JEUUID;
import com.je.test.ContextTest;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * 文件查看：读出文本附件，保存改过的内容后读回；不存在的文件
 */
public class FileViewControllerTest extends ContextTest {

    @Test
    public void loadAndSaveFileData() throws Exception {
        String token = adminToken();
        String[] fields = {"tokenId", token, "tableCode", "JE_SYS_LOGINLOG", "pkValue", JEUUID.uuid()};
        String path = answer(multipart("/je/doc/document/uploadFile", fields,
                new Object[]{"formUploadFiles", "v.txt", "原来的内容".getBytes(StandardCharsets.UTF_8)})).getJSONObject("obj").getString("DOCUMENT_ADDRESS");
        assertEquals("原来的内容", data(token, path));
        assertEquals("保存成功...", answer(post("/je/doc/fileview/saveFile").param("tokenId", token).param("path", path)
                .param("fileContent", "改过的内容")).getString("obj"));
        assertEquals("改过的内容", data(token, path));
        assertEquals("文件内容为空", answer(post("/je/doc/fileview/saveFile").param("tokenId", token).param("path", path)).getString("obj"));
        // A path prefixed with the file name and * reads the same content as the bare path.
        assertEquals("改过的内容", data(token, "v.txt*" + path));
        assertEquals("该文件不存在", answer(post("/je/doc/fileview/loadFileData").param("tokenId", token)
                .param("path", "/JE/data/upload/none-" + JEUUID.uuid() + ".txt")).getString("obj"));
    }

    /**
     * Returns the data field inside obj; the not-found case answers with a plain message in obj,
     * so that case is read directly instead.
     */
    private String data(String token, String path) throws Exception {
        JSONObject answer = answer(post("/je/doc/fileview/loadFileData").param("tokenId", token).param("path", path));
        return answer.getJSONObject("obj").getString("data");
    }
}
