/*
 * Exercises icon import and the custom stylesheet and script endpoints. A css file with four rules
 * is written under the platform upload folder and imported twice with a class prefix and an
 * excluded class. Exactly two icons must exist afterwards, so import skips existing icons, rules
 * without the prefix and the excluded class. A script saved with type public must then come back
 * from getCustomCss with type js.
 */
package com.je.icon.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.constants.doc.JEFileType;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.document.service.JeFileManager;
import com.je.test.ContextTest;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Icons (/je/icon/icon): font icons imported from a stylesheet, the custom css and the business script saved and read.
 */
public class IconControllerTest extends ContextTest {

    private static final String URL = "/je/icon/icon/";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private JeFileManager jeFileManager;

    /**
     * A nanoTime-based font name keeps each run's icon classes and files apart; cleanup deletes
     * icons whose class starts with that name and a space.
     */
    private final String font = "ic" + System.nanoTime();
    private final String file = "/JE/data/upload/" + font + ".css";

    @After
    public void removeIcons() {
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_ICON WHERE ICON_CLS LIKE ?", new Object[]{font + " %"});
        jeFileManager.deleteFile(file, JEFileType.PLATFORM);
    }

    @Test
    public void fontIconsAreImportedOnceAndTheStylesheetWritten() throws Exception {
        String token = adminToken();
        jeFileManager.createFile(file, "." + font + "-home:before { content: \"\\e600\"; }\n." + font + "-user::before{content:\"\\e601\"}\n"
                + ".other:before { content: \"\\e602\"; }\n." + font + "-skip:before { content: \"\\e603\"; }\n", "UTF-8", JEFileType.PLATFORM);
        for (int i = 0; i < 2; i++) {
            assertTrue(answer(post(URL + "importFont").param("tokenId", token).param("file", file).param("font", font)
                    .param("fontB", font + "-").param("noFont", font + "-skip")).getBooleanValue("success"));
        }
        // Only home and user are kept, and the user rule uses ::before without spaces, so both
        // selector forms are parsed. ICON_CLS is the font, a space and the full class, and
        // ICON_NAME is the class minus the fontB prefix, so <font>-home gives home.
        assertEquals(2L, serviceTemplate.selectCount("JE_SYS_ICON", " AND ICON_CLS LIKE ?", font + " %"));
        assertEquals("home", serviceTemplate.selectOne("JE_SYS_ICON", " AND ICON_CLS=?", new Object[]{font + " " + font + "-home"}).getStr("ICON_NAME"));
        // Import also writes a stylesheet named after the font under the resource css folder; the
        // test deletes it itself because cleanup removes only the upload file.
        assertTrue(jeFileManager.readTxt("/JE/resource/css/" + font + ".css", "UTF-8", "\n", JEFileType.PLATFORM).contains(font + "-user"));
        jeFileManager.deleteFile("/JE/resource/css/" + font + ".css", JEFileType.PLATFORM);

        answer(post(URL + "saveSysSingleton").param("tokenId", token).param("type", "public").param("cssContext", "var SingletonUtil = {v:'" + font + "'};"));
        // The script is saved with type public and read back with type js, so both type values
        // reach the same stored script.
        assertEquals("var SingletonUtil = {v:'" + font + "'};", body(post(URL + "getCustomCss").param("tokenId", token).param("type", "js")));
    }
}
