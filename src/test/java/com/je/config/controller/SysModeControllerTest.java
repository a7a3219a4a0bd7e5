package com.je.config.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSONObject;
import com.je.core.constants.doc.JEFileType;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.document.util.DiskFileUtil;
import com.je.test.ContextTest;

/**
 * The licence through /je/sysConfig/sysMode: the licence information shown to the administrator, and the online
 * authorisation, which asks the maker's licence server at a fixed outside address that can't be reached here.
 */
public class SysModeControllerTest extends ContextTest {

    private static final String URL = "/je/sysConfig/sysMode/";
    /** where onlineAuthorize would store a granted licence, under the file root (je.file.root, default ./data) */
    private static final String LICENSE = "/JE/data/config/je.license";

    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    private String token;

    @Before
    public void logIn() throws Exception {
        token = adminToken();
    }

    @Test
    public void getAuthInfo() throws Exception {
        // this database holds no licence information (the column remark that getAuthInfo decodes)
        assertEquals(0L, serviceTemplate.selectCount("JE_CORE_TABLECOLUMN", " AND JE_CORE_TABLECOLUMN_ID=?",
                "402881e53f004304013f0082d40100d0"));

        JSONObject answer = answer(post(URL + "getAuthInfo").param("tokenId", token));
        assertTrue(answer.getBooleanValue("success"));
        // With no licence information, the answer holds only the auth key.
        assertEquals(Collections.singleton("auth"), answer.getJSONObject("obj").keySet());
        assertEquals("1", answer.getJSONObject("obj").getString("auth"));
    }

    @Test
    public void onlineAuthorizeEndsAtTheLicenceServer() throws Exception {
        // The file is resolved before the call so that it can be checked for afterwards.
        File license = DiskFileUtil.resolve(LICENSE, JEFileType.PLATFORM);

        try {
            // The request is expected to throw rather than answer, since the licence server can't
            // be reached.
            mvc.perform(post(URL + "onlineAuthorize").param("tokenId", token)
                    .param("VERIFY_UNIQUECODE", "J4-UNIQUE").param("VERIFY_PRIVATE_KEY", "J4-KEY"));
            fail("the licence server can't be reached, so no answer is written");
        } catch (Exception e) {
            // The thrown exception may wrap the IllegalStateException, so the cause chain is
            // walked to find it.
            Throwable cause = e;
            while (cause != null && !(cause instanceof IllegalStateException)) {
                cause = cause.getCause();
            }
            // The message has to name the licence server's getLicense address, which shows the
            // call got that far.
            assertTrue(String.valueOf(e), cause != null && cause.getMessage()
                    .contains("https://license.example/je/product/paas/clientCopyright/getLicense"));
        }
        // An unreachable server leaves no licence file behind.
        assertFalse("no licence file is written", license.exists());
    }
}
