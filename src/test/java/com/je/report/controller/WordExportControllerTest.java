package com.je.report.controller;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.je.core.constants.doc.JEFileType;
import com.je.core.service.PCServiceTemplate;
import com.je.document.service.JeFileManager;
import com.je.test.ContextTest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Word export (/je/word): the menu manual holds the menus and their functions' help; a report table becomes a .doc.
 */
public class WordExportControllerTest extends ContextTest {

    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private JeFileManager jeFileManager;

    /**
     * nanoTime keeps each test instance's ids and codes distinct; removeRows deletes by that
     * marker.
     */
    private final String marker = "W" + System.nanoTime();

    @After
    public void removeRows() {
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_MENU WHERE MENU_CODE LIKE ?", new Object[]{marker + "%"});
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_FUNCINFO WHERE FUNCINFO_FUNCCODE=?", new Object[]{marker});
    }

    @Test
    public void menuManualHoldsTheMenusAndTheFunctionHelp() throws Exception {
        String token = adminToken();
        // The manual folder is cleared first so the export writes into an empty folder.
        jeFileManager.deleteFolder("/JE/data/upload/manual/", JEFileType.PLATFORM);
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_FUNCINFO (JE_CORE_FUNCINFO_ID,FUNCINFO_FUNCCODE,FUNCINFO_FUNCNAME,FUNCINFO_NODEINFOTYPE,FUNCINFO_HELP)"
                + " VALUES (?,?,'订单','FUNC','<p>订单功能的帮助</p>')", new Object[]{marker, marker});
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_MENU (JE_CORE_MENU_ID,MENU_CODE,MENU_MENUNAME,MENU_NODEINFOTYPE,MENU_HELP,SY_PARENT) VALUES (?,?,'业务模块','MENU','模块说明','ROOT')",
                new Object[]{marker, marker});
        // A menu of type MT whose MENU_NODEINFO holds the function's code, placed under the module
        // through SY_PARENT.
        pcServiceTemplate.executeSql("INSERT INTO JE_CORE_MENU (JE_CORE_MENU_ID,MENU_CODE,MENU_MENUNAME,MENU_NODEINFOTYPE,MENU_NODEINFO,SY_PARENT) VALUES (?,?,'订单菜单','MT',?,?)",
                new Object[]{marker + "1", marker + "1", marker, marker});

        String path = answer(post("/je/word/exportMenu").param("tokenId", token).param("id", marker).param("proName", marker)
                .param("versionNum", "1.0").param("producer", "九组").param("headName", "页眉")).getString("obj");
        // ISO-8859-1 maps each byte to one char, so the escapes in the RTF text reach rtfText
        // unchanged.
        String doc = rtfText(jeFileManager.readTxt(path, "ISO-8859-1", "\n", JEFileType.PLATFORM));
        for (String text : new String[]{"业务模块", "模块说明", "订单菜单", "订单功能的帮助", "页眉"}) {
            // The missing text is the failure message.
            assertTrue(text, doc.contains(text));
        }
        jeFileManager.deleteFile(path, JEFileType.PLATFORM);

        String report = answer(post("/je/word/report2word").param("tokenId", token).param("code", marker).param("name", "报表")
                .param("htmlContent", "<table>\n<tr><td>名称</td><td>数量</td></tr>\n<tr><td>甲</td><td>3</td></tr>\n</table>")).getString("obj");
        assertTrue(rtfText(jeFileManager.readTxt(report, "ISO-8859-1", "\n", JEFileType.PLATFORM)).contains("数量"));
        // The report export also records a JE_CORE_DOCUMENT row at the file's address, removed
        // here with the file.
        pcServiceTemplate.executeSql("DELETE FROM JE_CORE_DOCUMENT WHERE DOCUMENT_ADDRESS=?", new Object[]{report});
        jeFileManager.deleteFile(report, JEFileType.PLATFORM);
    }

    /** The text of an RTF file: each \\uN? escape (signed 16-bit) as its character */
    private static String rtfText(String rtf) {
        StringBuffer text = new StringBuffer();
        // Matches a backslash, u, a signed decimal number and the closing question mark.
        Matcher matcher = Pattern.compile("\\\\u(-?\\d+)\\?").matcher(rtf);
        while (matcher.find()) {
            matcher.appendReplacement(text, String.valueOf((char) Integer.parseInt(matcher.group(1))));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}
