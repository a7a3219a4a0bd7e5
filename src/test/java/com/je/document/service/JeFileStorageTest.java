/*
 * Exercises disk storage behind DocumentManager and JeFileManager. The first test saves an
 * attachment and finds it at the expected place under the storage root. It reads back the
 * attachment's text and metadata row, removes it by table, field and key, and expects both the
 * file and the row to be gone. The second test passes paths containing .. to a write and to a read
 * and expects each to be refused with PlatformException.
 */
package com.je.document.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.je.core.constants.doc.JEFileType;
import com.je.core.exception.PlatformException;
import com.je.core.util.JEUUID;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.je.document.util.DiskFileUtil;
import com.je.test.ContextTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Files live under the storage root that the JVM property je.file.root names (default ./data), at the
 * /JE/data/... paths the code uses; a path that climbs out of the root is refused.
 */
public class JeFileStorageTest extends ContextTest {

    @Autowired
    private DocumentManager documentManager;
    @Autowired
    private JeFileManager jeFileManager;

    @Test
    public void savedDocumentLandsUnderTheStorageRootAndIsReadBack() throws Exception {
        String configured = System.getProperty(DiskFileUtil.ROOT_PROPERTY);
        // The root is resolved the same way storage resolves it: the JVM property if set,
        // otherwise DiskFileUtil.DEFAULT_ROOT, made absolute so the file can be found directly on
        // disk.
        File root = new File(StringUtil.isEmpty(configured) ? DiskFileUtil.DEFAULT_ROOT : configured).getAbsoluteFile();
        File source = File.createTempFile("je-doc", ".txt");
        Files.write(source.toPath(), "附件内容".getBytes(StandardCharsets.UTF_8));
        String pkValue = JEUUID.uuid();
        String path = "/JE/data/upload/test/" + pkValue + ".txt";

        documentManager.saveDocFile(source, path, "说明.txt", "text/plain", JEFileType.PROJECT,
                "JE_CORE_ENDUSER", "JE_CORE_ENDUSER", pkValue, "PHOTO");

        // The logical path without its leading slash, resolved against the root, is where the
        // saved bytes are expected to land.
        File stored = new File(root, "JE/data/upload/test/" + pkValue + ".txt");
        assertTrue(stored.isFile());
        // Reading through the manager with the PROJECT type must return the same UTF-8 text, so
        // writing and reading map the path to one location.
        assertEquals("附件内容", jeFileManager.readTxt(path, "UTF-8", "\n", JEFileType.PROJECT));
        DynaBean doc = documentManager.getDocInfo(path, "JE_CORE_ENDUSER");
        assertNotNull(doc);
        assertEquals("说明.txt", doc.getStr("DOCUMENT_DOCNAME"));
        assertTrue(jeFileManager.existsFile(doc));

        // Removal uses the same table, field and key triple that was passed to saveDocFile, and it
        // must delete both the file on disk and the metadata row.
        documentManager.doRemoveDocuments("JE_CORE_ENDUSER", "PHOTO", pkValue);
        assertFalse(stored.exists());
        assertNull(documentManager.getDocInfo(path, "JE_CORE_ENDUSER"));
        source.delete();
    }

    @Test
    public void pathClimbingOutOfTheRootIsRefused() {
        try {
            jeFileManager.createFile("/JE/data/../../../je-escape.txt", "x", "UTF-8", JEFileType.PLATFORM);
            fail("a path out of the storage root was written");
        } catch (PlatformException e) {
            // Once the write is refused, the escape target one level above the PLATFORM base path
            // must not exist, so nothing reached the disk before the check.
            assertFalse(new File(DiskFileUtil.getBasePath(JEFileType.PLATFORM), "../je-escape.txt").exists());
        }
        try {
            // A relative path that climbs toward system files must be refused on the read side as
            // well.
            jeFileManager.readFileIo("../../etc/passwd", JEFileType.PROJECT);
            fail("a path out of the storage root was read");
        } catch (PlatformException e) {
            // refused
        }
    }
}
