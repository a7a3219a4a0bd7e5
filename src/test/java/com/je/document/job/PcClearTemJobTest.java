/*
 * Checks the temp-folder cleanup job end to end: a uniquely named text file is written under the
 * platform upload tem folder, the job's clearTemDoc runs once, and that same file must then be
 * gone.
 */
package com.je.document.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.je.core.constants.doc.JEFileType;
import com.je.core.util.JEUUID;
import com.je.document.service.JeFileManager;
import com.je.test.ContextTest;

import java.io.File;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 临时目录清除任务：一次执行清空存储根目录下的 /JE/data/upload/tem/
 */
public class PcClearTemJobTest extends ContextTest {

    @Autowired
    private PcClearTemJob pcClearTemJob;
    @Autowired
    private JeFileManager jeFileManager;

    @Test
    public void clearTemDoc() {
        String path = "/JE/data/upload/tem/" + JEUUID.uuid() + ".txt";
        jeFileManager.createFile(path, "temp", "UTF-8", JEFileType.PLATFORM);
        // The File handle is taken before the job runs, so the last assertion checks the same disk
        // path after cleanup.
        File file = jeFileManager.readFile(path, JEFileType.PLATFORM);
        assertTrue(file.isFile());
        pcClearTemJob.clearTemDoc();
        assertFalse(file.exists());
    }
}
