/*
 * Uploads a tiny PNG as a logo, saves it into the logo folder and checks that the logo list names
 * it. It also checks that a path climbing out with ".." is refused. The test then saves a code
 * whose settings name that logo and a width of 240, reads the QR picture written for it, and posts
 * two scans. The scan counter and the scan rows must both reach 2. marker tags the rows and the
 * logo file, so removeRows can clear them after each test.
 */
package com.je.mk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.je.core.constants.doc.JEFileType;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.document.service.JeFileManager;
import com.je.test.ContextTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The code library (/je/mk/mk): logos saved and listed, a code saved with its QR picture, scans counted.
 */
public class MkControllerTest extends ContextTest {

    private static final String URL = "/je/mk/mk/";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    @Autowired
    private PCServiceTemplate pcServiceTemplate;
    @Autowired
    private JeFileManager jeFileManager;

    /**
     * Unique per test instance; it is the code's MK_MM and the logo file name.
     */
    private final String marker = "MK" + System.nanoTime();

    @After
    public void removeRows() {
        // Deletes the scan and code rows tagged with marker, plus the saved logo copy.
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_MKTJ WHERE MKTJ_MM=?", new Object[]{marker});
        pcServiceTemplate.executeSql("DELETE FROM JE_SYS_MK WHERE MK_MM=?", new Object[]{marker});
        jeFileManager.deleteFile("/JE/resource/qrcode/logo/" + marker + ".png", JEFileType.PLATFORM);
    }

    @Test
    public void logoAndCodeAreSavedAndScansCounted() throws Exception {
        String token = adminToken();
        String upload = "/JE/data/upload/" + marker + ".png";
        // readFile gives the File object for the path; the parent folders are created before a
        // black 20×20 PNG is written there.
        File logo = jeFileManager.readFile(upload, JEFileType.PLATFORM);
        logo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(logo)) {
            ImageIO.write(new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        }
        // saveLogo answers the url of the copy under /JE/resource/qrcode/logo with the same file
        // name.
        assertEquals("/JE/resource/qrcode/logo/" + marker + ".png", answer(post(URL + "saveLogo").param("tokenId", token).param("url", upload)).getString("url"));
        // A url with ".." is answered with success false.
        assertFalse(answer(post(URL + "saveLogo").param("tokenId", token).param("url", "/JE/data/../../etc/passwd")).getBooleanValue("success"));
        JSONArray logos = JSON.parseArray(body(post(URL + "loadLogo").param("tokenId", token)));
        assertTrue(logos.toJSONString().contains(marker + ".png"));
        // The uploaded file is deleted once saved; the logo copy stays for removeRows.
        jeFileManager.deleteFile(upload, JEFileType.PLATFORM);

        // MK_MYPZXX holds the QR settings as JSON (logo, colors, width). The scan counter
        // MK_LJSMCS starts at 0.
        String saved = body(post(URL + "createOrUpdate").param("tokenId", token).param("tableCode", "JE_SYS_MK").param("MK_MM", marker)
                .param("MK_LJSMCS", "0").param("MK_MYPZXX", "{\"logo\":\"/JE/resource/qrcode/logo/" + marker + ".png\",\"color\":\"#000000\",\"bgcolor\":\"#FFFFFF\",\"width\":240}"));
        String id = JSON.parseObject(saved).getJSONObject("obj").getString("id");
        // The QR picture is written to /JE/data/mk/qr/<id>.png and takes its width, 240, from the
        // settings.
        File qr = jeFileManager.readFile("/JE/data/mk/qr/" + id + ".png", JEFileType.PLATFORM);
        assertEquals(240, ImageIO.read(qr).getWidth());
        qr.delete();

        // Each post counts one scan, so the counter goes 0 → 1 → 2 and two JE_SYS_MKTJ rows point
        // at the code.
        for (String city : new String[]{"北京", "上海"}) {
            mvc.perform(post(URL + "saveShowInfo").param("tokenId", token).param("mId", id).param("country", "中国").param("city", city));
        }
        assertEquals(2, serviceTemplate.selectOneByPk("JE_SYS_MK", id).getInt("MK_LJSMCS"));
        assertEquals(2L, serviceTemplate.selectCount("JE_SYS_MKTJ", " AND JE_SYS_MK_ID=?", id));
    }
}
