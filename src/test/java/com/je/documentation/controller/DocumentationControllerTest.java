/*
 * Drives the document library controller through MockMvc as admin and checks the results mostly by
 * reading JE_SYS_DOCUMENTATION rows by primary key. Folders are created through saveDirs under
 * ROOT and files are uploaded into them. Each row's SY_PATH is expected to be its parent's path
 * plus its own id, so moves and copies are verified through that column and SY_LAYER. The tests
 * also cover sharing through the visible-user ids and the recycle bin flow of disable, restore and
 * permanent removal. They further cover new files copied from templates and copying a folder into
 * itself.
 */
package com.je.documentation.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.constants.doc.JEFileType;
import com.je.core.util.JEUUID;
import com.je.core.util.bean.DynaBean;
import com.je.document.service.JeFileManager;
import com.je.test.ContextTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 文档库：在根目录下建两个文件夹，上传文件，复制、移动到另一个文件夹，共享，放入回收站、还原、彻底删除
 */
public class DocumentationControllerTest extends ContextTest {

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private JeFileManager jeFileManager;

    @Test
    public void foldersFilesMoveShareAndRecycleBin() throws Exception {
        String token = adminToken();
        String dirA = JEUUID.uuid();
        String dirB = JEUUID.uuid();
        // Each strData entry has pId NO, and the folders end up under the request's pId, ROOT, as
        // the path assertion below expects.
        JSONObject dirs = answer(post("/je/doc/documentation/saveDirs").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                .param("pId", "ROOT").param("fileMode", "USER").param("strData", "[{\"id\":\"" + dirA + "\",\"pId\":\"NO\",\"name\":\"甲\"},"
                        + "{\"id\":\"" + dirB + "\",\"pId\":\"NO\",\"name\":\"乙\"}]"));
        assertEquals(2, dirs.getJSONArray("obj").size());
        assertEquals("/ROOT/" + dirA, row(dirA).getStr("SY_PATH"));

        // The multipart helper takes name/value field pairs first, then the file part as field,
        // file name and bytes; the answer's obj carries the new row's primary key.
        String fileId = answer(multipart("/je/doc/documentation/uploadFile", new String[]{"tokenId", token, "tableCode", "JE_SYS_DOCUMENTATION",
                "SY_PARENT", dirA, "DOCUMENTATION_FILEMODE", "USER"}, new Object[]{"DOCUMENTATION_ADDRESS", "说明.txt",
                "文档内容".getBytes(StandardCharsets.UTF_8)})).getJSONObject("obj").getString("JE_SYS_DOCUMENTATION_ID");
        assertEquals("/ROOT/" + dirA + "/" + fileId, row(fileId).getStr("SY_PATH"));

        // Copying creates a new row under dirB, while the original fileId stays in dirA until
        // treeMove re-parents it and rewrites its SY_PATH.
        JSONObject copied = answer(post("/je/doc/documentation/paste").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                .param("JE_SYS_DOCUMENTATION_ID", dirB).param("ids", fileId).param("oper", "copy").param("fileMode", "USER"));
        assertEquals(dirB, copied.getJSONArray("obj").getJSONObject(0).getString("SY_PARENT"));
        assertTrue(answer(post("/je/doc/documentation/treeMove").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                .param("JE_SYS_DOCUMENTATION_ID", fileId).param("SY_PARENT", dirB)).getBooleanValue("success"));
        assertEquals("/ROOT/" + dirB + "/" + fileId, row(fileId).getStr("SY_PATH"));

        // The update is sent with cascadeChild 0 and is checked only on dirB's own
        // DOCUMENTATION_SEEUSERIDS.
        answer(post("/je/doc/documentation/doUpdatePerm").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                .param("ids", dirB).param("DOCUMENTATION_SEEUSERIDS", "someone").param("cascadeChild", "0"));
        assertEquals("someone", row(dirB).getStr("DOCUMENTATION_SEEUSERIDS"));

        // Disabling dirB must also set SY_STATUS 0 on the file moved into it, and restoring dirB
        // sets the file back to 1.
        assertEquals("删除成功!", answer(post("/je/doc/documentation/doDisable").param("tokenId", token).param("ids", dirB)).getString("obj"));
        assertEquals("0", row(fileId).getStr("SY_STATUS"));
        answer(post("/je/doc/documentation/doRestore").param("tokenId", token).param("ids", dirB));
        assertEquals("1", row(fileId).getStr("SY_STATUS"));
        // Without ids the endpoint still answers, with an error text in obj instead of a failed
        // request.
        assertEquals("传入主键信息错误!", answer(post("/je/doc/documentation/doDisable").param("tokenId", token)).getString("obj"));

        // dirB is disabled again before doRemove. After removal no row whose path contains dirB
        // remains, which covers the folder, the moved file and the copy, while dirA stays active.
        answer(post("/je/doc/documentation/doDisable").param("tokenId", token).param("ids", dirB));
        answer(post("/je/doc/documentation/doRemove").param("tokenId", token).param("ids", dirB).param("fileMode", "USER"));
        assertEquals(0, serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND SY_PATH LIKE '%" + dirB + "%'").size());
        assertEquals("1", row(dirA).getStr("SY_STATUS"));
    }

    /** 新建文件：复制文件根目录下的模板 doc.<类型>；没有模板的类型报未找到 */
    @Test
    public void newFileFromTemplate() throws Exception {
        String token = adminToken();
        String name = "新建" + JEUUID.uuid();
        // Each type is copied from the template doc.<type> in the platform newDoc folder; the
        // stored project file must match the template byte for byte, and the shown name is
        // fileName plus the extension.
        for (String type : new String[]{"txt", "docx"}) {
            String id = answer(post("/je/doc/documentation/newFile").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                    .param("SY_PARENT", "ROOT").param("DOCUMENTATION_FILEMODE", "USER").param("fileName", name).param("fileType", type))
                    .getJSONObject("obj").getString("JE_SYS_DOCUMENTATION_ID");
            DynaBean file = row(id);
            assertEquals(name + "." + type, file.getStr("DOCUMENTATION_TEXT"));
            assertArrayEquals(Files.readAllBytes(jeFileManager.readFile("/JE/data/documentation/newDoc/doc." + type, JEFileType.PLATFORM).toPath()),
                    Files.readAllBytes(jeFileManager.readFile(file.getStr("DOCUMENTATION_ADDRESS"), JEFileType.PROJECT).toPath()));
        }
        // A type without a template makes the handler throw, and the exception surfaces through
        // perform; its stack trace names the missing template path.
        try {
            mvc.perform(post("/je/doc/documentation/newFile").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                    .param("SY_PARENT", "ROOT").param("fileName", name).param("fileType", "none"));
            fail();
        } catch (Exception e) {
            assertTrue(ExceptionUtils.getStackTrace(e).contains("newDoc/doc.none]未找到!"));
        }
        // Only the two successful types leave rows with the generated name prefix, so the failed
        // call created no row.
        assertEquals(2, serviceTemplate.selectList("JE_SYS_DOCUMENTATION", " AND DOCUMENTATION_TEXT LIKE '" + name + "%'").size());
    }

    /** 移动文件夹：其中文件的路径换成新位置下的路径，层级随之改变 */
    @Test
    public void movedFolderCarriesChildPathAndLayer() throws Exception {
        String token = adminToken();
        String dirA = JEUUID.uuid();
        String dirB = JEUUID.uuid();
        answer(post("/je/doc/documentation/saveDirs").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                .param("pId", "ROOT").param("fileMode", "USER").param("strData", "[{\"id\":\"" + dirA + "\",\"pId\":\"NO\",\"name\":\"甲\"},"
                        + "{\"id\":\"" + dirB + "\",\"pId\":\"NO\",\"name\":\"乙\"}]"));
        String fileId = answer(multipart("/je/doc/documentation/uploadFile", new String[]{"tokenId", token, "tableCode", "JE_SYS_DOCUMENTATION",
                "SY_PARENT", dirA, "DOCUMENTATION_FILEMODE", "USER"}, new Object[]{"DOCUMENTATION_ADDRESS", "说明.txt",
                "文档内容".getBytes(StandardCharsets.UTF_8)})).getJSONObject("obj").getString("JE_SYS_DOCUMENTATION_ID");
        // Moving the whole folder dirA into dirB must rewrite its descendants too: the file's path
        // becomes dirB's path, then dirA, then the file id. Its layer is two below dirB's; for
        // example, dirB at layer 2 puts the file at layer 4.
        assertTrue(answer(post("/je/doc/documentation/treeMove").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                .param("JE_SYS_DOCUMENTATION_ID", dirA).param("SY_PARENT", dirB)).getBooleanValue("success"));
        assertEquals(row(dirB).getStr("SY_PATH") + "/" + dirA + "/" + fileId, row(fileId).getStr("SY_PATH"));
        assertEquals(row(dirB).getInt("SY_LAYER") + 2, row(fileId).getInt("SY_LAYER"));
    }

    /** 把文件夹复制到它自己里面：只复制一份，不复制这次新建的副本 */
    @Test(timeout = 30000)
    public void folderCopiedIntoItselfOnce() throws Exception {
        String token = adminToken();
        String dirA = JEUUID.uuid();
        answer(post("/je/doc/documentation/saveDirs").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                .param("pId", "ROOT").param("fileMode", "USER").param("strData", "[{\"id\":\"" + dirA + "\",\"pId\":\"NO\",\"name\":\"甲\"}]"));
        // The test timeout bounds this case: pasting a folder into itself must make exactly one
        // copy and must not go on to copy the copy it just created.
        assertEquals(1, answer(post("/je/doc/documentation/paste").param("tokenId", token).param("tableCode", "JE_SYS_DOCUMENTATION")
                .param("JE_SYS_DOCUMENTATION_ID", dirA).param("ids", dirA).param("oper", "copy").param("fileMode", "USER")).getJSONArray("obj").size());
        // Exactly one row has dirA as its parent afterwards, the single copy.
        assertEquals(1L, serviceTemplate.selectCount("JE_SYS_DOCUMENTATION", " AND SY_PARENT=?", dirA));
    }

    /**
     * Loads the current row for an id, so assertions see what the controller persisted rather than
     * only its answer.
     */
    private DynaBean row(String id) {
        return serviceTemplate.selectOneByPk("JE_SYS_DOCUMENTATION", id);
    }
}
